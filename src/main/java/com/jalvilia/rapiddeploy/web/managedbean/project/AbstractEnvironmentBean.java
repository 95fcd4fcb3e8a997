/*
 * Base backing bean for project environment screens. It holds the current project, a list of
 * selectable nodes and the pending configuration changes that the approval service reports for
 * that project. A node is marked locked when a pending promote or edit targets its dotted name.
 * When a pending change is set, the bean is in approve mode, and authoriseEnvironmentEdit approves
 * or rejects that change, then clears state and forwards to the welcome page.
 * loadPendingProjectChanges must run with a project set before isLockedByCurrentUser is used,
 * because that method iterates the loaded change list.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project;

import com.jalvilia.rapiddeploy.domain.common.RequestContext;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChangeType;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.environment.TargetChangeRequest;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.AbortProcessingException;
import jakarta.faces.event.ComponentSystemEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractEnvironmentBean extends AbstractBackingBean {

    /**
     * default serial number
     */
    private static final long serialVersionUID = -7257327017393823685L;

    /**
     * Starts with '&', so it can only be appended after a URL that already has a query parameter.
     */
    public static final String PROJECT_ENVS_TAB_INDEX_PARAM = "&tabIndex=4";

    protected static final Log log = LogFactory.getLog(AbstractEnvironmentBean.class);

    /**
     * Resolved once in the constructor, so the bean keeps the user who was current when it was
     * created.
     */
    private final UserDetail userDetail;

    /**
     * Null until loadPendingProjectChanges runs with a project set, and reset to null when it runs
     * without one.
     */
    private List<EnvConfigPendingChange> projectEnvironmentChanges;

    private Project project = null;

    /**
     * Starts empty, so getNodesWithoutSelected and loadPendingProjectChanges can loop before any
     * nodes are supplied.
     */
    private List<SelectableNode> nodes = new ArrayList<SelectableNode>();

    private SelectableNode selectedNode = null;

    private SelectableNode[] selectedNodes = null;

    private TargetChangeRequest currentRequest;

    private EnvConfigPendingChange envConfigPendingChange;

    /**
     * Sent to the approval service only when a PROMOTE change is approved.
     */
    private PromoteEnvironmentConfig promoteEnvironmentConfig = new PromoteEnvironmentConfig();
    
    private boolean backToWelcome = false;

    public AbstractEnvironmentBean() {
        super();
        this.userDetail = getSecurityService().loadCurrentUser();
    }

    public UserDetail getUserDetail() {
        return userDetail;
    }

    public void setSelectedNode(SelectableNode selectedNode) {
        if (log.isDebugEnabled() && selectedNode != null) {
            log.debug("setSelectedNode: " + selectedNode.getSelectableNodeName());
        }
        this.selectedNode = selectedNode;
    }

    public String getSelectedNodeName() {
        return getNodeName(selectedNode);
    }

    public SelectableNode[] getSelectedNodes() {
        return selectedNodes;
    }

    public void setSelectedNodes(SelectableNode[] selectedNodes) {
        this.selectedNodes = selectedNodes;
    }

    public List<SelectableNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<SelectableNode> nodes) {
        this.nodes = nodes;
    }

    /**
     * Builds a new list on each call, skipping locked nodes (a null lock flag counts as unlocked)
     * and the node equal to selectedNode. For example, nodes A (unlocked), B (locked) and C
     * (selected) yield [A].
     */
    public List<SelectableNode> getNodesWithoutSelected() {
        List<SelectableNode> newNodes = new ArrayList<SelectableNode>();
        for (SelectableNode selectableNode : nodes) {
            if ((selectableNode.getLocked() == null || !selectableNode.getLocked()) && !selectableNode.equals(selectedNode)) {
                newNodes.add(selectableNode);
            }
        }
        return newNodes;
    }

    /**
     * Page event listener that reloads the project's pending changes by project name and then
     * recomputes each node's lock flag from them. With no project, the change list is cleared, but
     * existing lock flags are left as they were.
     */
    public void loadPendingProjectChanges(ComponentSystemEvent cse) throws AbortProcessingException {
        if (project != null) {
            setProjectEnvironmentChanges(getApprovalService().findPendingChangesByProjectName(project.getName()));
            if (nodes != null) {
                for (SelectableNode node : nodes) {
                    node.setLocked(!isRowEditable(node));
                }
            }
        } else {
            setProjectEnvironmentChanges(null);
        }

    }

    public SelectableNode getSelectedNode() {
        return selectedNode;
    }
    
    /**
     * Needs a node with a parent and a grandparent, and joins the three names with dots. For
     * example, node "web" under "dev" under "srv1" gives "srv1.dev.web". Any shallower or null
     * node gives the literal "Not Selected".
     */
    protected String getNodeName(SelectableNode selectedNode) {
        if (selectedNode != null && selectedNode.getParent() != null && selectedNode.getParent().getParent() != null) {
            return selectedNode.getParent().getParent().getSelectableNodeName() + "." + selectedNode.getParent().getSelectableNodeName() +
                    "." + selectedNode.getSelectableNodeName();
        } else {
            if (log.isDebugEnabled()) {
                log.debug("getSelectedNodeName: Not Selected");
            }
            return "Not Selected";
        }
    }
    
    /**
     * Uses the same two-ancestor check as getNodeName and returns the grandparent's name, or null
     * for a shallower node.
     */
    protected String getServerName(SelectableNode selectableNode) {
        if (selectableNode != null && selectableNode.getParent() != null && selectableNode.getParent().getParent() != null) {
            return selectableNode.getParent().getParent().getSelectableNodeName();
        }
        return null;
    }
    
    /**
     * Uses the same two-ancestor check and returns the parent's name, or null for a shallower
     * node.
     */
    protected String getEnvironmentName(SelectableNode selectableNode) {
        if (selectableNode != null && selectableNode.getParent() != null && selectableNode.getParent().getParent() != null) {
            return selectableNode.getParent().getSelectableNodeName();
        }
        return null;
    }

    /**
     * Returns false (locked) as soon as any pending change names this node, so any matching change
     * is enough to lock it. Requires projectEnvironmentChanges to be non-null.
     */
    private boolean isRowEditable(SelectableNode node) {
        if (node == null) {
            return false;
        }

        String nodeName = getNodeName(node);

        // A node is locked if any pending change (promotion or edit) targets it
        for (EnvConfigPendingChange change : projectEnvironmentChanges) {
            // A PROMOTE change stores its targets as XML. After it is deserialised, each entry of
            // selectedEnvList is compared with the full dotted node name.
            if (change.getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.PROMOTE)) {
                PromoteEnvironmentConfig peConfig = XMLFileToObjectReader.xmlToObject
                        (PromoteEnvironmentConfig.class,
                         change.getEnvironmentConfiguration());

                // If deserialisation yields null, that change is skipped and cannot lock anything.
                if (peConfig != null) {
                    for (int i = 0; i < peConfig.getSelectedEnvList().length; i++) {
                        if (nodeName.equals(peConfig.getSelectedEnvList()[i])) {
                            return false;
                        }
                    }
                }
            } else {
                // Every change type other than PROMOTE is matched here by rebuilding the same
                // three-part name from the change's environment parent, its environment and its
                // deployment component.
                StringBuffer buffer = new StringBuffer();
                buffer.append(change.getEnvironment().getParent().getSelectableNodeName()).append(".");
                buffer.append(change.getEnvironment().getSelectableNodeName()).append(".");
                buffer.append(change.getDeploymentComponent().getSelectableNodeName());
                if (buffer.toString().equals(nodeName)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Changes are checked in list order. The first EDIT matching the node decides the result by
     * comparing its requester with the current user, even when that is false and a later PROMOTE
     * would match. A PROMOTE counts only when it was requested by the current user and its
     * environment list contains the node name.
     */
    public boolean isLockedByCurrentUser(SelectableNode node) {
        if (node == null) {
            return false;
        }

        String nodeName = getNodeName(node);

        for (EnvConfigPendingChange change : projectEnvironmentChanges) {
            if (change.getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.EDIT)) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(change.getEnvironment().getParent().getSelectableNodeName()).append(".");
                buffer.append(change.getEnvironment().getSelectableNodeName()).append(".");
                buffer.append(change.getDeploymentComponent().getSelectableNodeName());
                if (buffer.toString().equals(nodeName)) {
                    return getCurrentUsername().equals(change.getRequester().getUsername());
                }
            }
            if (change.getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.PROMOTE)) {
                if (getCurrentUsername().equals(change.getRequester().getUsername())) {
                    try {
                        // Unlike isRowEditable, this deserialises into the class named by the
                        // change itself. An unknown class name is logged, and that change is then
                        // ignored.
                        PromoteEnvironmentConfig promoteEnvironmentConfig =
                                (PromoteEnvironmentConfig) XMLFileToObjectReader.xmlToObject(Class.forName(change.getEnvironmentClass()),
                                        change.getEnvironmentConfiguration());

                        for (String envName : promoteEnvironmentConfig.getSelectedEnvList()) {
                            if (envName.equals(nodeName)) {
                                return true;
                            }
                        }
                    } catch (ClassNotFoundException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Unboxes the lock flag, so the node must already have it set, as loadPendingProjectChanges
     * does.
     */
    public String getRowStyleClass(SelectableNode node) {
        return node.getLocked()
                ? "ui-state-active"
                : "ui-widget-content";
    }

    public String getRowLockedIcon(SelectableNode node) {
        return node.getLocked()
                ? "ui-icon-locked"
                : "ui-icon-unlocked";
    }

    public String getLockedTooltip(SelectableNode node) {
        return node.getLocked()
                ? "Locked, work-flow in progress for this target"
                : "Unlocked, work-flow in progress for this target";
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public TargetChangeRequest getCurrentRequest() {
        return currentRequest;
    }

    /**
     * Also replaces the project with the request's project, so the argument must be non-null.
     */
    public void setCurrentRequest(TargetChangeRequest env) {
        this.currentRequest = env;
        setProject(env.getProject());
    }

    public List<EnvConfigPendingChange> getProjectEnvironmentChanges() {
        return projectEnvironmentChanges;
    }

    public void setProjectEnvironmentChanges(List<EnvConfigPendingChange> projectEnvironmentChanges) {
        this.projectEnvironmentChanges = projectEnvironmentChanges;
    }

    /**
     * Approve mode is driven solely by whether a pending change is held.
     */
    @Override
    public boolean isApproveMode() {
        if (getEnvConfigPendingChange() != null) {
            return true;
        }
        return false;
    }

    /**
     * Approver status is checked only in approve mode. An ApprovalException is logged and treated
     * as not an approver.
     */
    public boolean isUserApprover() {
        if (isApproveMode()) {
            try {
                return getApprovalService().isUserConfigurationChangeApprover(
                        getCurrentUser(), getEnvConfigPendingChange());
            } catch (ApprovalException e) {
                log.error(e.getMessage(), e);
                return false;
            }
        }
        return false;
    }

    public void setEnvConfigPendingChange(EnvConfigPendingChange envConfigPendingChange) {
        this.envConfigPendingChange = envConfigPendingChange;
    }

    public EnvConfigPendingChange getEnvConfigPendingChange() {
        return envConfigPendingChange;
    }

    public PromoteEnvironmentConfig getPromoteEnvironmentConfig() {
        return promoteEnvironmentConfig;
    }

    public void setPromoteEnvironmentConfig(PromoteEnvironmentConfig promoteEnvironmentConfig) {
        this.promoteEnvironmentConfig = promoteEnvironmentConfig;
    }

    /**
     * Approving a non-PROMOTE change sends the current request to the approval service. Approving
     * a PROMOTE sends the promote config and converts the returned messages. Rejecting only needs
     * the reason. Any exception is logged and shown as an error, and the faces context is marked
     * validation-failed, so the cleanup and forward below are skipped.
     */
    protected void authoriseEnvironmentEdit(boolean approved, String reason) {
        try {
            if (approved) {
                if (!getEnvConfigPendingChange().getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.PROMOTE)) {
                    getApprovalService().approve(getCurrentUsername(),
                                                 getEnvConfigPendingChange(), getCurrentRequest(),
                                                 reason);
                } else {
                    convertMessages(getApprovalService().approve(getCurrentUsername(),
                                                                 getEnvConfigPendingChange(),
                                                                 getPromoteEnvironmentConfig(),
                                                                 reason));
                }
            } else {
                getApprovalService().reject(getCurrentUsername(),
                                            getEnvConfigPendingChange(),
                                            reason);
            }
            // Set up a request context for the current user
            new RequestContext(getUserDetail().getUsername());
            // Clearing the pending change turns approve mode off for any later rendering of this
            // bean.
            setEnvConfigPendingChange(null);
            setSelectedNode(null);
            forward(null, "/public/welcome", true);
        } catch (Exception e) {
            log.error("Error on approval. " + ExceptionUtils.getRootCauseMessage(e), e);
            addErrorMessage("Error on approval. ", ExceptionUtils.getMessage(e) + " - " + ExceptionUtils.getRootCauseMessage(e));
            FacesContext.getCurrentInstance().validationFailed();
        }
    }

    public String redirectToDeploymentsForm() {
        return redirectToPage("/secured/job/new-job-plan");
    }

    public String redirectToProjectForm() {
        return redirectToPage("/secured/administration/project/projectDetail");
    }

    /**
     * Always adds faces-redirect=true. The project name is URL-encoded and appended only when both
     * the project and its name are non-null, giving "page?faces-redirect=true&projectName=<encoded
     * name>".
     */
    private String redirectToPage(String page) {
        if (getProject() != null && getProject().getName() != null) {
            String projectName = URLEncoder.encodeQuietly(getProject().getName());
            return page + "?faces-redirect=true&projectName=" + projectName;
        }

        return page + "?faces-redirect=true";
    }
	/**
	 * View-facing flag. Nothing in this class reads or changes it apart from its setter.
	 */
	public boolean isBackToWelcome() {
		return backToWelcome;
	}
	
	public void setBackToWelcome(boolean backToWelcome) {
		this.backToWelcome = backToWelcome;
	}
    
    
}
