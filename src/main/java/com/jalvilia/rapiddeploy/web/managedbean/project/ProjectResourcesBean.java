/*
 * A view-scoped Spring bean behind a page that shows a project's working directory as a PrimeFaces
 * tree and lets the user view, edit, create, upload, rename and delete files through the project's
 * SCM plugin handler. init takes the project from projectAdminBean, gets the handler and its root
 * directory, and records the project's special files, which the isSavable and isDeletable checks
 * exclude. getRoot builds the tree lazily, and node selection sets selectedFile and loads its text
 * into resourceText. Each changing action runs between handler.startCmOperation and
 * handler.completeCmOperation. All of them except save then call refreshPageData, which rebuilds
 * the tree and clears the selection.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.admin.ProjectAdminBean;

import jakarta.faces.event.ActionEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.event.NodeUnselectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The "view" scope with a class-based proxy means each call through an injected reference is
 * routed to the instance for the current scope. The tree, the selection and the editor text
 * therefore persist between requests of one page view.
 */
@Component("projectResourcesBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectResourcesBean extends AbstractBackingBean
{

    private static final long serialVersionUID = -387358339899279350L;

    private static final Log log = LogFactory.getLog(ProjectResourcesBean.class);

    /**
     * Holds an unnamed top node whose single child is the project root directory. It stays null
     * until the first getRoot call, and refreshPageData replaces it.
     */
    private TreeNode<File>   root;
    /**
     * Bound by the tree component through setSelectedNode. createNode compares each rebuilt node
     * against it by absolute path so the selection can be restored.
     */
    private TreeNode<File>   selectedNode;
    /**
     * The File behind the selected node, or null after unselect or refresh. Directories are the
     * targets for add and upload; regular files are the targets for edit; delete and rename take
     * either.
     */
    private File             selectedFile;
    private ProjectAdminBean projectAdminBean;
    /**
     * Contents shown in the editor, and the text written by save. It is "" whenever no readable
     * text file is selected.
     */
    private String           resourceText    = ""; 
    /**
     * Taken from handler.getRoot(). It is the top of the tree and can never be deleted.
     */
    private File             projectRootFile;
    /**
     * The protected files are matched with File.equals, which compares path names rather than
     * canonical locations. They guard only when the helper paths are spelled the same way as the
     * File objects in the tree. A field left null by a failed init never matches.
     */
    private File             orchestrationFile;
    private File             classpathFile;
    private File             resourcesFile;
    private File             dataDictionaryFile;
    private File             packagesInfoFile;
    private File             log4jFile;

    /**
     * Chosen per project in init. It stays null if projectAdminBean was not found or getCmType
     * threw.
     */
    private IPluginScm       handler    = null;
    private Project          selectedProject = null;

    /**
     * Passed as the comment argument to every handler call made in this class.
     */
    private final String     DEFAULT_CC_COMMENT = "via_RapidDeploy";

    public ProjectResourcesBean()
    {

    }

    /**
     * Gets the project from projectAdminBean and fills the handler, the root and the protected
     * files in order. If a RapidDeployException is thrown it is only logged, and every field after
     * the failing call stays null.
     */
    @Override
    protected void init()
    {
        projectAdminBean = FacesUtils.getManagedBean("projectAdminBean", ProjectAdminBean.class);
        if (this.projectAdminBean != null)
        {
            selectedProject = projectAdminBean.getSelectedProject();
            try
            {
                handler = CmHandlerFactory.getCmType(selectedProject);
                // The handler's root, not a path from ProjectFilesHelper, is the directory the
                // tree shows.
                projectRootFile = new File(handler.getRoot());
                // Find the following files:
                orchestrationFile = new File(ProjectFilesHelper.getOrchestrationFilePath(selectedProject));
                log4jFile = new File(ProjectFilesHelper.getLog4JFilePath(selectedProject));
                classpathFile = new File(ProjectFilesHelper.getClasspathFilePath(selectedProject));
                resourcesFile = new File(ProjectFilesHelper.getResourcesFilePath(selectedProject));
                // These two helpers return File objects directly; the four above return path
                // strings that are wrapped here.
                dataDictionaryFile = ProjectFilesHelper.getDictionaryFile(selectedProject);
                packagesInfoFile = ProjectFilesHelper.getPackagesInfoFile(selectedProject);
            }
            catch (RapidDeployException e)
            {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Every node built in this class stores a File as its data, which is why the cast matches.
     */
    public void onNodeSelect(NodeSelectEvent event)
    {
        if (log.isDebugEnabled())
        {
            log.debug("onNodeSelect");
        }
        selectEvent(true, (File) event.getTreeNode().getData());
    }

    /**
     * Passing null takes the non-file branch of selectEvent, so the selection and the editor text
     * are both cleared.
     */
    public void onNodeUnselect(NodeUnselectEvent event)
    {
        if (log.isDebugEnabled())
        {
            log.debug("onNodeUnselect");
        }
        selectEvent(false, null);
    }

    /**
     * Records the selection. For a regular file it prefills the rename box and loads the text; for
     * a directory or null it empties the text. An IOException is only logged, and resourceText
     * keeps whatever value it had before.
     */
    private void selectEvent(boolean isSelect, File fileSelected)
    {
        selectedFile = fileSelected;
        try
        {
            if (selectedFile != null && selectedFile.isFile())
            {
                // Keeps the part after the last OsUtils.getFileSep(). For example,
                // "/proj/conf/app.xml" with "/" gives "app.xml". If no separator is found,
                // lastIndexOf returns -1, and adding 1 gives index 0, the whole path.
                setNewFileRename(selectedFile.getAbsolutePath().substring(selectedFile.getAbsolutePath().lastIndexOf(OsUtils.getFileSep()) + 1));
                String msg = "";
                if (isSelect)
                {
                    msg = "Selected";
                }
                else
                {
                    msg = "Unselected";
                }
                if (log.isDebugEnabled())
                {
                    log.debug(msg + " File: " + fileSelected.getCanonicalPath());
                }
                
                // Decides from the file name alone whether the contents are read at all; the bytes
                // are not inspected here.
                if (FileServices.isReadableToString(selectedFile.getName()))
                {
                    resourceText = FileServices.readFileAsString(selectedFile);
                }
                else
                {
                    resourceText = "";
                }
                // Text that does not decode as US-ASCII is blanked, so binary content never
                // reaches the editor. A file whose name fails isReadableToString shows empty text.
                if (!isAsciText(resourceText)) resourceText = ""; 
            }
            else
            {
                resourceText = "";
            }
        }
        catch (IOException e)
        {
            log.error("Error reading file: " + selectedFile.getAbsolutePath(),e);
        }
    }

    /**
     * Builds the subtree depth-first and eagerly: each regular file becomes a leaf, and each
     * directory becomes a node that is recursed into at once. Entries that are neither a file nor
     * a directory, such as a dangling link, get no node. When parentFile is null, the path is
     * rebuilt from the parent node's data.
     */
    private void createChildTreeNodes(TreeNode<File> parentNode, File parentFile)
    {
        if (parentFile == null) parentFile = new File(parentNode.getData().toString());
        for (File file : FileServices.listFiles(parentFile, null, false, true))
        {
            if (log.isDebugEnabled()) log.debug("    Found child node: " + file.getAbsolutePath());
            if (file.isFile())
            {
                createNode(true, parentNode, file);
            }
            else if (file.isDirectory())
            {
                createChildTreeNodes(createNode(false, parentNode, file), file);
            }
        }
    }

    /**
     * The type strings "file" and "directory" let the tree pick a rendering per node. Nodes are
     * new objects on every rebuild, so a previous selection is matched by absolute path. A match
     * is then selected, expanded and has all its ancestors expanded, so it stays visible.
     */
    private TreeNode<File> createNode(boolean isFile, TreeNode<File> parentNode, File childNode)
    {
        TreeNode<File> newNode = null;
        if (isFile)
        {
            newNode = new DefaultTreeNode("file", childNode, parentNode);
        }
        else
        {
            newNode = new DefaultTreeNode("directory", childNode, parentNode);
        }
        if (selectedNode != null && selectedNode.getData() != null && selectedNode.getData().getAbsolutePath().equals(childNode.getAbsolutePath())) {
            newNode.setSelected(true);
            newNode.setExpanded(true);
            expandParent(newNode);
        }
        if (log.isDebugEnabled())
        {
            log.debug("Created " + childNode.getName() + " node: " + newNode.getData());
        }
        return newNode;
    }

    /**
     * Walks upward until it reaches the top node, whose parent is null, expanding every ancestor
     * on the way.
     */
    private void expandParent(TreeNode<File> node) {
        TreeNode<File> parent = node.getParent();
        if (parent != null) {
            parent.setExpanded(true);
            expandParent(parent);
        }
    }
    
    /**
     * The no-argument DefaultTreeNode acts as an invisible container. The project root is its only
     * child and is expanded so the first level shows right away.
     */
    private TreeNode<File> buildInitialTreeNode()
    {
        TreeNode<File> root = new DefaultTreeNode();
        TreeNode<File> node = new DefaultTreeNode("directory", projectRootFile, root);

        node.setExpanded(true);

        createChildTreeNodes(node, projectRootFile);
        return root;
    }

    /**
     * Building happens only on the first call or after refreshPageData nulls and rebuilds the
     * tree. Later calls return the cached tree, even if the disk has changed.
     */
    public TreeNode<File> getRoot()
    {
        if (root == null)
        {
            root = buildInitialTreeNode();
        }
        if (log.isDebugEnabled()) log.debug("getRoot: " + root);
        return root;
    }

    public TreeNode<File> getSelectedNode()
    {
        return selectedNode;
    }

    public void setSelectedNode(TreeNode<File> selectedNode)
    {
        this.selectedNode = selectedNode;
    }
    
    public String getResourceText()
    {
        return resourceText;
    }

    /**
     * Receives the edited text from the page, and saveFileActionListener writes exactly this
     * value.
     */
    public void setResourceText(String resourceText)
    {
        this.resourceText = resourceText;
    }

    public String getNewFileName()
    {
        return newFileName;
    }

    public void setNewFileName(String newFileName)
    {
        this.newFileName = newFileName;
    }

    public String getNewDirName()
    {
        return newDirName;
    }

    public void setNewDirName(String newDirName)
    {
        this.newDirName = newDirName;
    }

    public String getNewFileRename()
    {
        return newFileRename;
    }

    public void setNewFileRename(String newFileRename)
    {
        this.newFileRename = newFileRename;
    }

    /**
     * Unlike the page flags, this method does not check isDeletable itself. The handler steps run
     * in order, and an exception in any of them skips the rest of the steps, the selection move
     * and the refresh; it shows the root-cause message instead.
     */
    public void deleteFileActionListener(ActionEvent event)
    {
        if (selectedFile != null)
        {
            try
            {
                //start the cm operation
                handler.startCmOperation(null, DEFAULT_CC_COMMENT);

                handler.delete(selectedFile, DEFAULT_CC_COMMENT);
                    
                //commit the operation
                handler.completeCmOperation(null, DEFAULT_CC_COMMENT);
                addInfoMessage("Deleted File", "Deleted the file named: " + FilenameUtils.separatorsToUnix(selectedFile.getAbsolutePath())
                        + " from the file system.");
                
                // The deleted node no longer exists on disk, so the selection moves to its parent.
                // The rebuild then re-selects and expands the containing directory.
                if(selectedNode != null) {
                    selectedNode = selectedNode.getParent();
                }
                refreshPageData();
            }
            catch (Exception e)
            {
                log.error("Error Deleting File: The file named: : " + FilenameUtils.separatorsToUnix(selectedFile.getAbsolutePath())
                        + " could not be deleted from the file system.", e);
                addErrorMessage("Error Deleting File", "The file named: " + FilenameUtils.separatorsToUnix(selectedFile.getAbsolutePath())
                        + " could not be deleted from the file system. Error: "+ExceptionUtils.getRootCauseMessage(e));
            }
        }
    }
    /**
     * Rebuild everything in the page. 
     */
    private void refreshPageData() 
    {
        // The order matters: the tree is rebuilt while selectedNode still holds the old value, so
        // createNode can re-select and expand the matching node. The selection is cleared only
        // afterwards, which means every action needs a new selection before it can run again.
        root = buildInitialTreeNode();
        resourceText = "";
        selectedNode = null;
        selectedFile = null;
    }
    
    /**
     * isAsciText returns false for a null or directory selection, so those cases go to the warning
     * branch. For a text file, the file is checked out, written, checked in and the operation
     * completed. The tree is not rebuilt because its structure does not change.
     */
    public void saveFileActionListener(ActionEvent event)
    {
        
        if (isAsciText(resourceText))
        {
            try
            { 
                //start the cm operation
                handler.startCmOperation(null, DEFAULT_CC_COMMENT);
                
                //before you write to a file, make sure you get its ownership:
                handler.checkout(selectedFile, DEFAULT_CC_COMMENT);
                //do your changes to the file now:
                FileServices.setContents(selectedFile, resourceText);
                //save the work to the CM
                handler.checkin(selectedFile, DEFAULT_CC_COMMENT);
                
                //commit the operation
                handler.completeCmOperation(null, DEFAULT_CC_COMMENT);
                
                addInfoMessage("Saved File", "Saved the file named: " + FilenameUtils.separatorsToUnix(selectedFile.getAbsolutePath())
                        + " to the file system.");
            }
            catch (Exception e)
            {
                log.error("Error Saving File, the file named: : " + FilenameUtils.separatorsToUnix(selectedFile.getAbsolutePath())
                        + " could not be saved to the file system.", e);
                addErrorMessage("Error Saving File", "The file named: " + FilenameUtils.separatorsToUnix(selectedFile.getAbsolutePath())
                        + " could not be saved to the file system. Error: " + ExceptionUtils.getRootCauseMessage(e));
            }
        }
        else 
        {
            // A non-null regular file reaches this point only because the edited text failed the
            // US-ASCII decode, for example after typing an accented letter.
            if(selectedFile != null && !selectedFile.isDirectory()) {
                addWarningMessage("Error Saving File", "The file named: " + FilenameUtils.separatorsToUnix(selectedFile.getAbsolutePath()) 
                        + " is a binary file and is not editable through this tool.");
            }
            else {
                addWarningMessage("Error Saving File", "The file named: " + FilenameUtils.separatorsToUnix(selectedFile.getAbsolutePath()) 
                        + " is a directory.");
            }
        }
    }
    /**
     * Save is possible only for a selected file whose name passes isReadableToString, that is not
     * one of five protected files, and whose current text is ASCII. The log4j file is not in this
     * list, so it can be edited even though it cannot be deleted.
     */
    public boolean isSavable() 
    {
        // If no file has been selected, save not possible
        if(selectedFile==null) return false;

        // Rules to determine whether to enable or disable file save capability.
        if ( FileServices.isReadableToString(selectedFile.getName()) && 
                !selectedFile.equals(orchestrationFile) && 
                !selectedFile.equals(classpathFile) && 
                !selectedFile.equals(resourcesFile) &&
                !selectedFile.equals(dataDictionaryFile) &&
                !selectedFile.equals(packagesInfoFile)) {
            return isAsciText(resourceText);
        }
        else return false;
    }

    /**
     * Delete the file only if the following are true:
     *   - a file has been selected for delete use
     * and
     *   - selected file is not the root directory
     *    or: log4j file
     *    or: orchestration file
     *    or: resources file
     *    or: classpath file
     *    or: datadictionary file
     *    or: packages info file
     */
    public boolean isDeletable() {
        // If no file has been selected, delete not possible
        if(selectedFile==null) return false;
        
        // Rules to determine whether to enable or disable file deletion.
        if (selectedFile.equals(projectRootFile) ||
                selectedFile.equals(log4jFile) || 
                selectedFile.equals(orchestrationFile) || 
                selectedFile.equals(classpathFile) || 
                selectedFile.equals(resourcesFile) ||
                selectedFile.equals(dataDictionaryFile) ||
                selectedFile.equals(packagesInfoFile)) {
            // A null protected field never matches, because File.equals(null) returns false.
            return false;
        }
        else return true;
    }

    /**
     * True only for a selected directory, the same target that doFileUpload, addDirectory and
     * addFile require.
     */
    public boolean isAddable()
    {
        if ((selectedFile != null) && (selectedFile.isDirectory()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns false for a null or directory selection whatever the text is. Otherwise it encodes
     * the text with the platform default charset and decodes it strictly as US-ASCII; a new
     * decoder reports bad input, so any byte of 0x80 or above throws. For example, "abc" gives 61
     * 62 63 and passes, while "é" in UTF-8 gives C3 A9 and fails.
     */
    private boolean isAsciText(String text)
    {
        if(selectedFile == null || selectedFile.isDirectory()) return false;
        
        byte[] bytearray = text.getBytes();
        

        CharsetDecoder d = Charset.forName("US-ASCII").newDecoder();
        try
        {
            CharBuffer r = d.decode(ByteBuffer.wrap(bytearray));
            r.toString();
            return true;
        }
        catch (CharacterCodingException e)
        {
            return false;
        }
    }

    /**
     * Uploads the selected file into the selected directory of the project.
     */
    public void upload()  
    {
        // Requires an uploaded file with a non-blank name, then hands the trimmed name and the
        // stream to doFileUpload. Whatever the outcome, the finally block closes the stream and
        // calls delete on the UploadedFile; a failing delete is only logged.
        if (log.isDebugEnabled())
        {
            log.debug("upload");
        }
        if (getUploadedFile() != null && StringUtils.isNotBlank(getUploadedFile().getFileName()))
        {

            // Starting at null lets the finally block run even when getInputStream throws, and
            // IOUtils.closeQuietly ignores a null stream.
            InputStream in = null;
            try
            {
                in = getUploadedFile().getInputStream();
                doFileUpload(getUploadedFile().getFileName().trim(), in);
            }
            catch (IOException e)
            {
                addErrorMessage("Error uploading file.", e);
            }
            finally
            {
                IOUtils.closeQuietly(in);
                try
                {
                    getUploadedFile().delete();
                }
                catch (IOException e)
                {
                    log.error(e.getMessage(),e);
                }

            }
        }
        else
        {
            addErrorMessage("Failed File Upload", "Source file has not been selected.");
        }
    }
 
    /**
     * Writes the stream as a new file inside the selected directory. A name that already exists
     * there is refused, so nothing is ever overwritten. The handler creates the file, the bytes
     * are copied in, the file is checked in and the operation completed, and then the tree is
     * rebuilt with the target directory still selected.
     */
    private void doFileUpload(String fileName, InputStream in)
    {
        if (selectedFile != null && selectedFile.isDirectory()) // Verifying that the target directory is properly set.
        {
            // Removes any client-side folders from the name. Converting separators does not change
            // the length, so the index of the last "/" also works on the original string. For
            // example, "C:\docs\app.properties" gives "app.properties".
            String newFileName = fileName.substring(FilenameUtils.separatorsToUnix(fileName).lastIndexOf("/") + 1);
            if (log.isDebugEnabled()) log.debug("Upload file name: " + newFileName);
            File newFile = new File(selectedFile.getAbsoluteFile() + OsUtils.getFileSep() + newFileName);
            if (log.isDebugEnabled()) log.debug("New file path: " + newFile);
            if (!newFile.exists())
            {
                try
                {
                    //start the cm operation
                    handler.startCmOperation(newFile, DEFAULT_CC_COMMENT);
                    //create the file
                    handler.createFile(newFile, DEFAULT_CC_COMMENT);
                    //write into the new file the contents from the inputstream:
                    FileServices.copyFile(newFile, in);
                    //save the work to the CM
                    handler.checkin(newFile, DEFAULT_CC_COMMENT);
                    //finish the CM operation
                    handler.completeCmOperation(newFile, DEFAULT_CC_COMMENT);
                    
                    // selectedNode still points at the target directory here, so the rebuild
                    // re-selects and expands it and the new file becomes visible.
                    refreshPageData();

                    addInfoMessage("Succesful File Upload", FilenameUtils.separatorsToUnix(newFile.getAbsolutePath()) + " has been loaded into the project.");
                }
                catch (Exception e)
                {
                    log.error("Unsuccesful File Upload: " + FilenameUtils.separatorsToUnix(fileName) + " is not uploaded.", e);
                    addErrorMessage("Unsuccesful File Upload", FilenameUtils.separatorsToUnix(fileName) + " is not uploaded. Error: "+
                            ExceptionUtils.getRootCauseMessage(e));
                }
            }
            else
            {
                addWarningMessage("Failed File Upload", "File already exists in the target.");
            }
        }
        else
        {
            addWarningMessage("Failed File Upload", "Target directory has not been selected.");
        }
    }

    private UploadedFile       uploadedFile      = null;
    private String             newFileName       = "";
    private String             newDirName        = "";
    private String             newFileRename     = "";

    public UploadedFile getUploadedFile()
    {
        return uploadedFile;
    }

    public void setUploadedFile(UploadedFile uploadedFile)
    {
        this.uploadedFile = uploadedFile;
    }

    /**
     * getName first reduces the input to its last path segment, so "a/b" gives "b" where "/"
     * separates paths. Names with a forbidden character are refused. Without a selected directory,
     * nothing happens and no message is shown. Here completeCmOperation receives the parent
     * directory, while the earlier calls receive the new directory.
     */
    public void addDirectory(ActionEvent event)
    {
        String directoryName = getNewDirName();
        if (StringUtils.isNotBlank(directoryName))
        {
            directoryName = new File(directoryName).getName();

            // Copying the chars into a List<Character> allows StringUtils.join with ", ", which
            // shows the user the list "/, \, :, *, ?, ", <, >, |".
            char[] chars = {'/', '\\', ':', '*', '?', '"', '<', '>', '|'};
            if (StringUtils.containsAny(directoryName, chars))
            {
                List<Character> characters = new ArrayList<Character>();
                for (char c : chars)
                {
                    characters.add(c);
                }
                addWarningMessage("Unsuccesful Directory Creation", "A directory name can't contain any of the following characters: " + StringUtils.join(characters, ", "));
            }
            else
            {
                if (selectedFile != null && selectedFile.isDirectory()) // Verifying that the target directory is properly set.
                {
                    File newDir = new File(selectedFile.getAbsolutePath() + OsUtils.getFileSep() + directoryName);
                    if (!newDir.exists())
                    {
                        try
                        {
                            //start the cm operation
                            handler.startCmOperation(newDir, DEFAULT_CC_COMMENT);
                            //create the directory
                            handler.makeDirectory(newDir, DEFAULT_CC_COMMENT);
                            //save the work to the CM
                            handler.checkin(newDir, DEFAULT_CC_COMMENT);
                            //finish the CM operation
                            handler.completeCmOperation(selectedFile, DEFAULT_CC_COMMENT);

                            //refresh the page so that all the files appear
                            refreshPageData();
                            
                            addInfoMessage("Succesful Directory Creation", FilenameUtils.separatorsToUnix(newDir.getAbsolutePath()) + " has been created.");
                        }
                        catch (Exception e)
                        {
                            log.error("Unsuccesful Directory Creation: " + FilenameUtils.separatorsToUnix(newDir.getAbsolutePath()) + " could not be created.", e);
                            addErrorMessage("Unsuccesful Directory Creation",  FilenameUtils.separatorsToUnix(newDir.getAbsolutePath()) +
                                    " could not be created Error: " +ExceptionUtils.getRootCauseMessage(e));
                        }
                    }
                    else
                    {
                        addWarningMessage("Unsuccesful Directory Creation", FilenameUtils.separatorsToUnix(newDir.getAbsolutePath()) + " already exists.");
                    }
                }
            }
        }
        // Runs on every path, including refusals, so the input box is always cleared after a
        // submit.
        setNewDirName("");
    }

    /**
     * Works like addDirectory, but the handler creates an empty file, and each handler step
     * receives the new file.
     */
    public void addFile(ActionEvent event)
    {
        String fileName = getNewFileName();
        if (StringUtils.isNotBlank(fileName))
        {
            fileName = new File(fileName).getName();

            char[] chars = {'/', '\\', ':', '*', '?', '"', '<', '>', '|'};
            if (StringUtils.containsAny(fileName, chars))
            {
                List<Character> characters = new ArrayList<Character>();
                for (char c : chars)
                {
                    characters.add(c);
                }
                addWarningMessage("Unsuccesful File Creation", "A file name can't contain any of the following characters: " + StringUtils.join(characters, ", "));
            }
            else
            {
                if (selectedFile != null && selectedFile.isDirectory()) // Verifying that the target directory is properly set.
                {
                    File newFile = new File(selectedFile.getAbsolutePath() + OsUtils.getFileSep() + fileName);
                    if (!newFile.exists())
                    {
                        try
                        {
                            //start the cm operation
                            handler.startCmOperation(newFile, DEFAULT_CC_COMMENT);
                            handler.createFile(newFile, DEFAULT_CC_COMMENT);
                            handler.checkin(newFile, DEFAULT_CC_COMMENT);
                            //finish the CM operation
                            handler.completeCmOperation(newFile, DEFAULT_CC_COMMENT);

                            //refresh the page so that all the files appear
                            refreshPageData();
                            
                            addInfoMessage("Succesful File Creation", FilenameUtils.separatorsToUnix(newFile.getAbsolutePath()) + " has been created.");

                        }
                        catch (Exception e)
                        {
                            log.error("Unsuccesful File Creation: " + FilenameUtils.separatorsToUnix(newFile.getAbsolutePath()) + " could not be created.", e);
                            addErrorMessage("Unsuccesful File Creation", FilenameUtils.separatorsToUnix(newFile.getAbsolutePath()) + " could not be created. Error: "+
                                    ExceptionUtils.getRootCauseMessage(e));
                        }
                    }
                    else
                    {
                        addWarningMessage("Unsuccesful File Creation", FilenameUtils.separatorsToUnix(newFile.getAbsolutePath()) + " already exists.");
                    }
                }
            }
        }
        // Runs on every path, so the input box is always cleared after a submit.
        setNewFileName("");
    }

    /**
     * Refills the rename box with the last path segment of the selection, using the same substring
     * rule as selectEvent, or with "" when nothing is selected.
     */
    public void updateNewFileRename(ActionEvent event)
    {
        if (selectedFile != null)
        {
            setNewFileRename(selectedFile.getAbsolutePath().substring(selectedFile.getAbsolutePath().lastIndexOf(OsUtils.getFileSep()) + 1));
        }
        else
        {
            setNewFileRename("");
        }
    }

    /**
     * Renames the selection within its own parent directory. There is no isFile check, so a
     * directory can be renamed too. checkin and completeCmOperation receive the old File object.
     * The success message is built before the selection moves to the parent and the tree is
     * rebuilt.
     */
    public void renameFile(ActionEvent event)
    {
        String renamedFileName = getNewFileRename();
        if (StringUtils.isNotBlank(renamedFileName))
        {
            renamedFileName = new File(renamedFileName).getName();
            char[] chars = {'/', '\\', ':', '*', '?', '"', '<', '>', '|'};
            if (StringUtils.containsAny(renamedFileName, chars))
            {
                List<Character> characters = new ArrayList<Character>();
                for (char c : chars)
                {
                    characters.add(c);
                }
                addWarningMessage("Unsuccesful File Creation", "A file name can't contain any of the following characters: " + StringUtils.join(characters, ", "));
            }
            else
            {
                if (selectedFile != null)
                {                    
                    
                    // Only the name changes; the parent comes from the old file, so a rename never
                    // moves anything to another directory.
                    File newFile = new File(selectedFile.getParent() + OsUtils.getFileSep() + renamedFileName);

                    if (!newFile.exists())
                    {
                        try
                        {
                            //start the cm operation for the old file:
                            handler.startCmOperation(selectedFile, DEFAULT_CC_COMMENT);
                            //rename the file
                            handler.rename(selectedFile, newFile, DEFAULT_CC_COMMENT);
                            //save the work to the CM
                            handler.checkin(selectedFile, DEFAULT_CC_COMMENT);
                            //finish the CM operation
                            handler.completeCmOperation(selectedFile, DEFAULT_CC_COMMENT);

                            addInfoMessage("Succesful File Rename", FilenameUtils.separatorsToUnix(selectedFile.getAbsolutePath()) + " has been renamed to "
                                    + FilenameUtils.separatorsToUnix(newFile.getAbsolutePath()));
                            
                            //the old node is gone after the rename, so keep its parent selected instead:
                            if (selectedNode != null)
                            {
                                selectedNode = selectedNode.getParent();
                            }
                            refreshPageData();

                        }
                        catch (Exception e)
                        {
                            log.error("Unsuccesful File Rename: " + FilenameUtils.separatorsToUnix(selectedFile.getAbsolutePath())
                                    + " could not been renamed to " + FilenameUtils.separatorsToUnix(newFile.getAbsolutePath()), e);
                            addErrorMessage("Unsuccesful File Rename", FilenameUtils.separatorsToUnix(selectedFile.getAbsolutePath())
                                            + " could not been renamed to " 
                                            + FilenameUtils.separatorsToUnix(newFile.getAbsolutePath())+". Error: "+
                                            ExceptionUtils.getRootCauseMessage(e));
                        }
                    }
                    else
                    {
                        addWarningMessage("Unsuccesful File Rename", FilenameUtils.separatorsToUnix(newFile.getAbsolutePath()) + " already exists.");
                    }

                }
            }

        }
        // Runs on every path, so the rename box is cleared even when the rename was refused.
        setNewFileRename("");
    }

    /**
     * Only replaces the field. The handler, the root and the protected files keep the values
     * computed in init.
     */
    public void setSelectedProject(Project selectedProject)
    {
        this.selectedProject = selectedProject;
    }
    
    public Project getSelectedProject()
    {
        return selectedProject;
    }
}
