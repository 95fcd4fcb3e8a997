/*
 * Backs a PrimeFaces dialog that lets the user browse the server's file system as a tree and pick
 * a folder, or also a file when file listing is on. A caller opens the dialog through one of the
 * openDialog overloads, which pass the starting path and the listing flag as request parameters.
 * getRoot reads them once per view and builds the tree, creating nodes only one level beyond what
 * is shown and expanding the branch down to the starting path. Expanding a node loads the next
 * level on demand. closeDialog hands the selected File back to the opener, whose onDirectoryChosen
 * turns it into a forward-slash path callback parameter.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.faces.context.FacesContext;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.event.NodeUnselectEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("directorySelectionBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DirectorySelectionBean extends AbstractBackingBean {

    private static final long serialVersionUID = 298196284864071625L;
    private static final Log log = LogFactory.getLog(DirectorySelectionBean.class);
    /**
     * Invisible top node of the tree; getRoot builds it lazily and it is reused for the life of
     * the view, so the request parameters are read only on the first call.
     */
    private TreeNode<File> root;
    /**
     * Node whose File closeDialog returns; null means nothing is chosen, and closeDialog then
     * cancels instead.
     */
    private TreeNode<File> selectedNode;
    /**
     * Whether regular files are listed as well as folders; set from the request when the tree is
     * first built, and read again by populateChildNodes and onNodeExpand.
     */
    private boolean listFiles;
    /**
     * Query parameter that carries the starting path; openDialog converts it to forward slashes
     * and URL-encodes it, and getRoot decodes it.
     */
    public static final String URL_PARAM_SELECTED_FILE = "selectedFile";
    public static final String URL_PARAM_LIST_FILES = "listFiles";
    /**
     * Name of the Ajax callback parameter that carries the chosen path back to the page.
     */
    public static final String CALLBACK_PARAM_PATH = "path";

    /**
     * Clears the selection without rebuilding the tree: the node reference is dropped and every
     * node's selected flag is reset recursively, so no node shows as highlighted afterwards.
     */
    @Override
    protected void init() {
        setSelectedNode(null);
        if (getRoot() != null) {
            getRoot().setSelected(false);
            deselectNodes(getRoot().getChildren());
        }
    }

    /**
     * Builds the tree on the first call from the request parameters. A listFiles value counts as
     * true only if Boolean.valueOf accepts it ("true" in any case); a blank or absent value means
     * false. The selected path is used only when it decodes to an existing, non-hidden directory,
     * so a file path, a missing path or a decoding error falls back to the directory from
     * OsUtils.getMvHome().
     */
    public TreeNode<File> getRoot() {
        if (root == null) {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext()
                    .getRequestParameterMap();
            boolean listFiles = false;
            if (StringUtils.isNotBlank(params.get(URL_PARAM_LIST_FILES))) {
                listFiles = Boolean.valueOf(params.get(URL_PARAM_LIST_FILES));
            }
            // The field has to be set before buildInitialTreeNode runs, because populateChildNodes
            // reads the field rather than the local flag.
            this.listFiles = listFiles;
            String path = params.get(URL_PARAM_SELECTED_FILE);
            if (StringUtils.isNotBlank(path)) {
                try {
                    File file = new File(URLDecoder.decode(params.get(URL_PARAM_SELECTED_FILE)));
                    if (file.exists() && file.isDirectory() && !file.isHidden()) {
                        root = buildInitialTreeNode(listFiles, file);
                    }
                } catch (UnsupportedEncodingException e) {
                    log.error("Error URL decoding file path: " + path, e);
                }
            }

            if (root == null) {
                root = buildInitialTreeNode(listFiles, new File(OsUtils.getMvHome()));
            }

        }
        return root;
    }

    public void setRoot(TreeNode<File> root) {
        this.root = root;
    }

    public TreeNode<File> getSelectedNode() {
        return selectedNode;
    }

    public void setSelectedNode(TreeNode<File> selectedNode) {
        this.selectedNode = selectedNode;
    }

    /**
     * Opens the dialog at the given size, starting from path when it is not blank; no listFiles
     * parameter is sent, so the tree shows folders only. The size strings must be whole numbers,
     * or Integer.parseInt throws NumberFormatException before the dialog opens.
     */
    public void openDialog(String width, String height, String contentWidth, String contentHeight, boolean modal,
            boolean draggable, String resizable, String path) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("modal", modal);
        options.put("draggable", draggable);
        options.put("resizable", resizable);
        options.put("height", Integer.parseInt(height));
        options.put("width", Integer.parseInt(width));
        options.put("contentWidth", Integer.parseInt(contentWidth));
        options.put("contentHeight", Integer.parseInt(contentHeight));
        // Stays null when path is blank, so the dialog opens with no parameters and starts at the
        // default directory.
        Map<String, List<String>> params = null;
        if (StringUtils.isNotBlank(path)) {
            params = new HashMap<>();
            List<String> paths = new ArrayList<>();
            // Backslashes become forward slashes before encoding; for example, C:\data\app is sent
            // as the encoded form of C:/data/app, which getRoot decodes back into a File.
            paths.add(URLEncoder.encodeQuietly(FilenameUtils.separatorsToUnix(path)));
            params.put(URL_PARAM_SELECTED_FILE, paths);
        }
        PrimeFaces.current().dialog().openDynamic("/resources/rapiddeploy-faces/directoryDialog", options, params);
    }

    /**
     * Same as the overload above, but it always sends listFiles, so passing true makes the tree
     * show readable, non-hidden regular files next to folders.
     */
    public void openDialog(String width, String height, String contentWidth, String contentHeight, boolean modal,
            boolean draggable, String resizable, String path, boolean listFiles) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("modal", modal);
        options.put("draggable", draggable);
        options.put("resizable", resizable);
        options.put("height", Integer.parseInt(height));
        options.put("width", Integer.parseInt(width));
        options.put("contentWidth", Integer.parseInt(contentWidth));
        options.put("contentHeight", Integer.parseInt(contentHeight));
        Map<String, List<String>> params = new HashMap<>();
        if (StringUtils.isNotBlank(path)) {
            List<String> paths = new ArrayList<>();
            paths.add(URLEncoder.encodeQuietly(FilenameUtils.separatorsToUnix(path)));
            params.put(URL_PARAM_SELECTED_FILE, paths);
        }
        List<String> files = new ArrayList<>();
        files.add(Boolean.toString(listFiles));
        params.put(URL_PARAM_LIST_FILES, files);
        PrimeFaces.current().dialog().openDynamic("/resources/rapiddeploy-faces/directoryDialog", options, params);
    }

    /**
     * Opens the dialog with no parameters, so the tree starts at the default directory and lists
     * folders only.
     */
    public void openDialog(String width, String height, String contentWidth, String contentHeight, boolean modal,
            boolean draggable, String resizable) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("modal", modal);
        options.put("draggable", draggable);
        options.put("resizable", resizable);
        options.put("height", Integer.parseInt(height));
        options.put("width", Integer.parseInt(width));
        options.put("contentWidth", Integer.parseInt(contentWidth));
        options.put("contentHeight", Integer.parseInt(contentHeight));
        PrimeFaces.current().dialog().openDynamic("/resources/rapiddeploy-faces/directoryDialog", options, null);
    }

    /**
     * Returns the chosen File to the opener as the dialog result, or closes with a null result
     * when there is no selected node or the node holds no File.
     */
    public void closeDialog() {
        if (getSelectedNode() != null && getSelectedNode().getData() != null) {
            PrimeFaces.current().dialog().closeDynamic(getSelectedNode().getData());
        } else {
            cancelDialog();
        }
    }

    public void cancelDialog() {
        PrimeFaces.current().dialog().closeDynamic(null);
    }

    /**
     * Handles the dialog result on the opening page. The returned File is resolved to its
     * canonical path, its separators become forward slashes, and it is added as the path callback
     * parameter; if canonical resolution throws, the absolute path is used instead. A null event
     * or result adds nothing.
     */
    public void onDirectoryChosen(SelectEvent<File> event) {
        if (event != null && event.getObject() != null) {
            try {
                String path = FilenameUtils.separatorsToUnix(event.getObject().getCanonicalPath());
                PrimeFaces.current().ajax().addCallbackParam(CALLBACK_PARAM_PATH, path);
            } catch (IOException e) {
                String path = FilenameUtils.separatorsToUnix(event.getObject().getAbsolutePath());
                PrimeFaces.current().ajax().addCallbackParam(CALLBACK_PARAM_PATH, path);
            }
        }
    }

    /**
     * Walks the whole subtree depth first and clears every selected flag; a null child list ends
     * the recursion.
     */
    private void deselectNodes(List<TreeNode<File>> nodes) {
        if (nodes != null) {
            for (TreeNode<File> treeNode : nodes) {
                treeNode.setSelected(false);
                deselectNodes(treeNode.getChildren());
            }
        }
    }

    /**
     * Adds one "Root" node for each file-system root that has at least one qualifying entry, and
     * fills in that root's first level. Roots with no such entry are left out, and the break stops
     * the scan at the first qualifying entry so each root is added only once. The tree is then
     * expanded towards selectedFile.
     */
    private TreeNode<File> buildInitialTreeNode(boolean listFiles, File selectedFile) {
        TreeNode<File> root = new DefaultTreeNode();
        if (log.isDebugEnabled()) {
            log.debug("buildInitialTreeNode: /");
        }
        for (File fsroot : File.listRoots()) {
            for (File file : FileServices.listFiles(fsroot, null, false)) {
                // An entry qualifies if it is readable, not hidden and either a directory or
                // listFiles is true; the grouped condition reduces to isDirectory() || listFiles.
                if (file.canRead() && !file.isHidden() && (!listFiles && file.isDirectory() || listFiles)) {
                    createChildTreeNodes(new DefaultTreeNode("Root", fsroot, root), fsroot, listFiles, selectedFile);
                    break;
                }
            }
        }
        expandToSelectedFile(listFiles, selectedFile, root);
        return root;
    }

    /**
     * Loads the nodes along the path to selectedFile. getFileSystem yields the path top down; for
     * example, /opt/app/conf gives /, /opt, /opt/app, /opt/app/conf. Each entry is located
     * anywhere in the tree and populated one level ahead, so the node for /opt/app/conf already
     * exists by the time /opt/app is handled, and createNode selects and expands it as it is
     * created.
     */
    private void expandToSelectedFile(boolean listFiles, File selectedFile, TreeNode<File> root) {
        List<File> files = getFileSystem(selectedFile);
        for (File file : files) {
            populateChildNodes(selectedFile, findChildNode(root.getChildren(), file));
        }
        populateChildNodes(selectedFile, findChildNode(root.getChildren(), selectedFile));
    }

    /**
     * If the node already has children, this loads each child's children so the next level is
     * ready; otherwise it loads the node's own children. A null node, as when a path entry is not
     * in the tree, is ignored.
     */
    private void populateChildNodes(File selectedFile, TreeNode<File> node) {
        if (node != null) {
            if (node.getChildCount() != 0) {
                for (TreeNode<File> childNode : node.getChildren()) {
                    createChildTreeNodes(childNode, null, listFiles, selectedFile);
                }
            } else {
                createChildTreeNodes(node, null, listFiles, selectedFile);
            }
        }
    }

    /**
     * Depth-first search of the subtrees for the node whose File has the same canonical path as
     * file, comparing absolute paths when canonicalisation throws; returns the first match, or
     * null.
     */
    private TreeNode<File> findChildNode(List<TreeNode<File>> children, File file) {
        if (children != null && !children.isEmpty()) {
            for (TreeNode<File> node : children) {
                File nodeFile = node.getData();
                try {
                    if (nodeFile.getCanonicalPath().equals(file.getCanonicalPath())) {
                        return node;
                    }
                    TreeNode<File> foundNode = findChildNode(node.getChildren(), file);
                    if (foundNode != null) {
                        return foundNode;
                    }
                } catch (IOException e) {
                    if (nodeFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                        return node;
                    }
                    TreeNode<File> foundNode = findChildNode(node.getChildren(), file);
                    if (foundNode != null) {
                        return foundNode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns file and all of its ancestors, ordered from the file-system root down; the list is
     * empty for null.
     */
    private List<File> getFileSystem(File file) {
        List<File> files = new ArrayList<File>();
        if (file != null) {
            files.add(file);
            File parent = file.getParentFile();
            while (parent != null) {
                files.add(parent);
                parent = parent.getParentFile();
            }
            Collections.reverse(files);
            return files;
        } else {
            return files;
        }
    }

    /**
     * Adds child nodes under parentNode for the entries of parentFile, or of the node's own File
     * when parentFile is null, and returns only the newly created nodes. Entries that already have
     * a child node are removed first, so calling this again on the same node, as expansion does,
     * never adds anything twice.
     */
    private List<TreeNode<File>> createChildTreeNodes(TreeNode<File> parentNode, File parentFile, boolean showFiles, File selectedFile) {
        if (parentFile == null) {
            parentFile = parentNode.getData();
        }

        List<TreeNode<File>> nodes = new ArrayList<TreeNode<File>>();
        Collection<File> files = FileServices.listFiles(parentFile, null, false);
        for (TreeNode<File> treeNode : parentNode.getChildren()) {
            files.remove(treeNode.getData());
        }
        for (File file : files) {
            // Readable, non-hidden folders are always added, and regular files only when showFiles
            // is set; each node is tagged with the type "Folder" or "File".
            if (file.isDirectory() && file.canRead() && !file.isHidden()) {
                nodes.add(createNode(parentNode, file, "Folder", selectedFile));
            } else if (showFiles && file.isFile() && file.canRead() && !file.isHidden()) {
                nodes.add(createNode(parentNode, file, "File", selectedFile));
            }
        }

        return nodes;
    }

    /**
     * Creates the node under parentNode. When its File matches selectedFile by canonical path, or
     * by absolute path if that throws, the node is selected and its whole ancestry is expanded. A
     * null type gives a node with the default type.
     */
    private TreeNode<File> createNode(TreeNode<File> parentNode, File childNode, String type, File selectedFile) {
        TreeNode<File> newNode = null;
        if (type != null) {
            newNode = new DefaultTreeNode(type, childNode, parentNode);
        } else {
            newNode = new DefaultTreeNode(childNode, parentNode);
        }
        if (log.isDebugEnabled()) {
            log.debug("Created node: " + newNode.getData());
        }
        if (selectedFile != null && newNode != null && newNode.getData() != null && newNode.getData() instanceof File) {
            try {
                if (newNode.getData().getCanonicalPath().equals(selectedFile.getCanonicalPath())) {
                    expandAndSelectNode(newNode);
                }
            } catch (IOException e) {
                if (newNode.getData().getAbsolutePath().equals(selectedFile.getAbsolutePath())) {
                    expandAndSelectNode(newNode);
                }
            }
        }

        return newNode;
    }

    /**
     * Records the node as the current selection after expanding the chain above it.
     */
    private void expandAndSelectNode(TreeNode<File> newNode) {
        expandParentNodes(newNode);
        newNode.setSelected(true);
        setSelectedNode(newNode);
    }

    /**
     * Marks the node itself and each ancestor, up to the invisible root, as expanded.
     */
    private void expandParentNodes(TreeNode<File> node) {
        if (node != null) {
            node.setExpanded(true);
            expandParentNodes(node.getParent());
        }
    }

    /**
     * A node that holds a File is only logged, and selectedNode keeps the value it was given
     * elsewhere. A missing node, or one without data, clears the selection, so closeDialog then
     * cancels.
     */
    public void onNodeSelect(NodeSelectEvent event) {
        if (event.getTreeNode() != null) {
            File selectFile = (File) event.getTreeNode().getData();
            if (selectFile != null) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Selected File: " + FilenameUtils.separatorsToUnix(selectFile.getCanonicalPath()));
                    }
                } catch (IOException e) {
                    log.error(e);
                }
            } else {
                setSelectedNode(null);
            }
        } else {
            setSelectedNode(null);
        }
    }

    /**
     * Clearing the selection makes closeDialog cancel rather than return a file.
     */
    public void onNodeUnselect(NodeUnselectEvent event) {
        setSelectedNode(null);
    }

    /**
     * Loads the next level under each directory child of the expanded node, so those children
     * already have their own children when the user expands them. selectedFile is null here, so no
     * node is reselected, and entries already loaded are skipped by createChildTreeNodes.
     */
    @SuppressWarnings("unchecked")
    public void onNodeExpand(NodeExpandEvent event) {
        if (event.getTreeNode() != null) {
            List<TreeNode<?>> children = event.getTreeNode().getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                for (TreeNode<?> child : children) {
                    if (child.getData() instanceof File) {
                        TreeNode<File> node = (TreeNode<File>) child;
                        if (log.isDebugEnabled()) {
                            log.debug("Found node: " + node.getData().toString());
                        }
                        if (node.getData().isDirectory()) {
                            createChildTreeNodes(node, null, listFiles, null);
                        }
                    }
                }
            }
        }
    }

}
