/*
 * Builds the project editor's navigation tree and marks the node for the current editor as
 * selected. It also keeps the set of expanded nodes in the session map across views. Expand and
 * collapse events add nodes to or remove them from that shared set. On init the set is read back
 * and applied by matching node types, because each view rebuilds the tree from new node objects.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project.editor;

import jakarta.faces.context.FacesContext;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Navigation menu bean for the project editor.  
 *
 */
@Component("projectMenuBean")
@Scope(value="view", proxyMode=ScopedProxyMode.TARGET_CLASS)
public class ProjectMenuBean extends AbstractProjectEditorBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Session map key under which the expanded-node set is shared by every view in the session.
	 */
	private static final String EXPANDED_NODES = "EXPANDED_NODES";
	
	/**
	 * Built by init or by the first getter call; until then it is null.
	 */
	private TreeNode<String> menuRootNode;
	
	private Set<TreeNode<String>> expandedNodes;

	@Override
	protected void init() {
		// Without a project, neither the tree nor the saved expansion is set up here, and the
		// getters build them when first asked.
		if (getProject() != null) {
			buildMenuNodes();
			// restore the expanded state kept in the session
			setExpandedNodes(
				(Set<TreeNode<String>>)FacesContext.getCurrentInstance().getExternalContext().getSessionMap().get(EXPANDED_NODES));
		}
	}

	public TreeNode<String> getMenuRootNode() {
		if(menuRootNode == null){
			buildMenuNodes();
		}
		return menuRootNode;
	}
	
	/**
	 * Each node's type is an editor key and its data is the label shown. Calling this again
	 * replaces the whole tree and loses every expanded flag.
	 */
	private void buildMenuNodes() {
		menuRootNode = new DefaultTreeNode("root", null);

		createMenuNode("general", "General Settings", menuRootNode);
		
		TreeNode<String> orchestration = createMenuNode("orchestration", "Orchestration", menuRootNode);
		createMenuNode("classpath", "Classpath", orchestration);
		createMenuNode("notification", "Notification Settings", menuRootNode);
		TreeNode<String> plugins = createMenuNode("plugins", "Plugins", menuRootNode);
		createMenuNode("scm", "Source Control", plugins);
		createMenuNode("build", "Build Engine", plugins);
		TreeNode<String> artifact = createMenuNode("artifact", "Artifact Repository", plugins);
		createMenuNode("packages", "Packages", artifact);
		
		TreeNode<String> defaults = createMenuNode("defaults", "Default Settings", menuRootNode);
		createMenuNode("data_dictionary", "Data Dictionary", defaults);
		TreeNode<String> projectServer = createMenuNode("server", "Server", defaults);
		createMenuNode("node", "Node", projectServer);
		
		createMenuNode("targets", "Targets", menuRootNode);
		createMenuNode("resources", "Resources", menuRootNode);
		createMenuNode("security", "Security", menuRootNode);
		createMenuNode("jobs", "Jobs", menuRootNode);
		
	}
	
	private TreeNode<String> createMenuNode(String type, String data, TreeNode<String> parent){
		// A node created with a parent is added to that parent's children. Every type in the menu
		// is distinct, so at most one node matches the editor and is selected.
		TreeNode<String> node = new DefaultTreeNode(type, data, parent);
		if (node.getType().equals(getEditor())) {
			node.setSelected(true);
		}
		return node;
	}
	
	/**
	 * The set is created and put in the session on first use. Later expand and collapse calls
	 * change that same stored set, so no further put is needed.
	 */
	public Set<TreeNode<String>> getExpandedNodes() {
		if(expandedNodes == null ){
			expandedNodes = new HashSet<>();
			FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put(EXPANDED_NODES, expandedNodes);
		}
		return expandedNodes;
	}

	/**
	 * A null argument, as when the session has nothing saved, falls through to getExpandedNodes,
	 * which creates and registers an empty set. A non-empty set is applied to the tree, which is
	 * built first if needed.
	 */
	public void setExpandedNodes(Set<TreeNode<String>> expandedNodes) {
		this.expandedNodes = expandedNodes;
		if (getExpandedNodes().isEmpty()) return;
		TreeNode<String> root = getMenuRootNode();
		if (root != null) {
			processChildren(root.getChildren(), getExpandedNodes());
		}
	}
	
	public void onNodeExpand(NodeExpandEvent  event) {
	    // Events that carry no node are ignored.
	    if(event != null && event.getTreeNode() != null) {
	    	getExpandedNodes().add(event.getTreeNode());
	    }
	}
	
	public void onNodeCollapse(NodeCollapseEvent  event) {
		if(event != null && event.getTreeNode() != null) {
			getExpandedNodes().remove(event.getTreeNode());
		}
	}
	
	// expands every node whose type matches one of the remembered expanded nodes
	private void processChildren(List<TreeNode<String>> children, Set<TreeNode<String>> expandedNodes) {
		// Walks depth first and recurses into every child, whether or not that child was expanded.
		if(children == null || children.isEmpty()) return; 
		for(TreeNode<String> treeNode : children) {
			for(TreeNode<String> expandedNode : expandedNodes) {
				if(treeNode.getType().equals(expandedNode.getType())) {
					treeNode.setExpanded(true);
					break;
				}
			}
			processChildren(treeNode.getChildren(), expandedNodes);
		}
	}
	

}
