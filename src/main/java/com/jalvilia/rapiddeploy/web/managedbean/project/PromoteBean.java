/*
 * Runs the wizard that promotes one target's configuration (chosen data dictionary entries and
 * resources) to other targets. init fills the bean in one of two ways. Coming from the target
 * search page, it takes its state from an EnvironmentBean that it removes from the session. Coming
 * from the approval workflow, it rebuilds the state from a pending change's stored XML.
 * onFlowProcess checks each wizard step; then promote applies the changes at once, or
 * startWorkFlow stores them for approval. Both save messages and forward to getBackUrl, whose
 * target depends on the backToWelcome flag set in init.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChangeType;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.environment.TargetChangeRequest;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.deploy.NodeFileReader;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.workflow.EnvConfigPendingChangeBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;

import jakarta.faces.context.Flash;
import jakarta.faces.event.ActionEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FlowEvent;
import org.primefaces.model.LazyDataModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("promoteBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PromoteBean extends AbstractEnvironmentBean {

	private static final long serialVersionUID = -1226886614295288926L;

	/**
	 * Starts as an empty array so the emptiness checks and the wizard work before any destination
	 * is chosen; the setter also copies it into the PromoteEnvironmentConfig.
	 */
	private SelectableNode[] selectedEnvList = new SelectableNode[0];
	/**
	 * When true, the next wizard move goes straight to promote_env_tab, and onFlowProcess clears
	 * the flag.
	 */
	private boolean skip;
	/**
	 * Created on first use as a TreeSet, so resources are kept in Resource's natural ordering.
	 */
	private Set<Resource> resources;

	/**
	 * Each lazy model is built on the first call to its getter; the node model is also rebuilt
	 * when its source list changes.
	 */
	private LazyDataModel<EnvironmentProperty> dataDictionaryPropertiesLazyModel = null;
	private LazyDataModel<Resource> resourceLazyModel = null;
	private LazyDataModel<SelectableNode> nodesWithoutSelectedLazyModel = null;
	/**
	 * The list the node model was last built from, compared with equals on each getter call.
	 */
	private List<SelectableNode> nodesWithoutSelectedSnapshot = null;

	@Override
	protected void init() {
		// The envConfigChangeId request parameter picks the path: absent means the target search
		// page, present means an approval review.
		Long envConfigChangeId = FacesUtils.getParameterLong("envConfigChangeId");
		// target has been selected from search target page
		if (envConfigChangeId == null) {
			// False makes getBackUrl return the project pages rather than the welcome page.
			setBackToWelcome(false);
			// free the session
			EnvironmentBean environmentBean = (EnvironmentBean) getSessionMap().remove("environmentBeanOnSession");
			// With no bean in the session, a freshly initialised EnvironmentBean provides the
			// default values read below.
			if (environmentBean == null) {
				environmentBean = new EnvironmentBean();
				environmentBean.init();
			}
			setCurrentRequest(environmentBean.getCurrentRequest());
			setEnvConfigPendingChange(environmentBean.getEnvConfigPendingChange());
			setNodes(new ArrayList<SelectableNode>());
			// Keeps only nodes whose parent environment the current user may promote to, or
			// request promotion to, and leaves out the source node so it can't be its own
			// destination.
			for (SelectableNode node : environmentBean.getNodes()) {
				if (getSecurityService().isCurrentUserAuthorized(environmentBean.getProject(), (Environment) node.getParent(),
						Permissions.PROJECT_ENV_PROMOTE) || getSecurityService().isCurrentUserAuthorized(
								environmentBean.getProject(), (Environment) node.getParent(), Permissions.PROJECT_ENV_REQ_PROMOTE)) {
					if (!SelectableNode.equals(node, environmentBean.getSelectedNode()))
						getNodes().add(node);
				}
			}
			setProjectEnvironmentChanges(environmentBean.getProjectEnvironmentChanges());
			setSelectedNode(environmentBean.getSelectedNode());
			setProject(environmentBean.getProject());
			setPromoteEnvironmentConfig(environmentBean.getPromoteEnvironmentConfig());
			// Needs a non-null project; the project name is stamped into the config that is later
			// promoted or serialised.
			getPromoteEnvironmentConfig().setProjectName(getProject().getName());
			// Destinations saved earlier as strings are turned back into nodes, and the setter
			// pushes them into the config again.
			if (getPromoteEnvironmentConfig().getSelectedEnvList() != null) {
				List<SelectableNode> envNodes = convertStringEnvironmentArrayToSelectableNodeList();
				setSelectedEnvList(envNodes.toArray(new SelectableNode[0]));
			}
			if ((getCurrentRequest() != null) && (getCurrentRequest().getDataDictionaryProperties() != null)) {
				// Filter out data dictionary properties that do not link to a resource
				DataDictionary dictionary = ProjectFilesHelper.getDictionaryQuietly(getProject());

				String targetName = ProjectFilesHelper.constructTargetName(getCurrentRequest().getServerName(), getCurrentRequest()
						.getEnvironmentName(), getCurrentRequest().getApplicationName());

				// Removes through the iterator, since removing from the list inside a for-each
				// loop would throw ConcurrentModificationException.
				for (Iterator<EnvironmentProperty> iterator = getCurrentRequest().getDataDictionaryProperties().iterator(); iterator
						.hasNext();) {
					EnvironmentProperty prop = iterator.next();

					DictionaryEntry entry = dictionary.getEntry(prop.getKey());

					// A property survives only if the dictionary has an entry for its key and that
					// entry has a resource for this server/environment/application target name.
					if ((entry == null) || (entry.getResource(targetName) == null)) {
						iterator.remove();
					}
				}
			}
		}
		// target is reviewed from the approval workflow
		else {
			// True makes getBackUrl send the user to the welcome page after approving or
			// rejecting.
			setBackToWelcome(true);
			EnvConfigPendingChangeBean envConfigPendingChangeBean = (EnvConfigPendingChangeBean) getSessionMap().remove(
					"configChangeBean");
			// Takes the change handed over in the session if present; otherwise loads it by id.
			if (envConfigPendingChangeBean != null) {
				setEnvConfigPendingChange(envConfigPendingChangeBean.getEnvConfigPendingChange());
			} else {
				setEnvConfigPendingChange(getEnvConfigPendingChangeService().loadChangeById(envConfigChangeId));
			}
			// If no change is found, the project, request and config are left unset.
			if (getEnvConfigPendingChange() != null) {
				setProject(getProjectService().loadProjectByName(getEnvConfigPendingChange().getProject().getName(), true, false,
						false));

				// The selected node is replaced only when the change names a deployment component.
				if (getEnvConfigPendingChange().getDeploymentComponent() != null)
					setSelectedNode(getEnvConfigPendingChange().getDeploymentComponent());

				TargetChangeRequest request = new TargetChangeRequest();
				request.setProject(getProject());
				request.setSelectableNode(getSelectedNode());

				// This path keeps every dictionary property for the target name; nothing is
				// filtered by resource here.
				DataDictionary dictionary = ProjectFilesHelper.getDictionaryQuietly(request.getProject());
				request.setDataDictionaryProperties(dictionary.getProperties(ProjectFilesHelper.constructTargetName(
						getServerName(getSelectedNode()), getEnvironmentName(getSelectedNode()), getNodeName(getSelectedNode()))));

				setCurrentRequest(request);

				String xmlConfig = getEnvConfigPendingChange().getEnvironmentConfiguration();
				if (log.isDebugEnabled()) {
					log.debug("------------------Retrieving target configuration------------------");
					log.debug(xmlConfig);
					log.debug("--------------------------------------------------------------------");
				}
				try {
					// The stored class name is resolved with Class.forName, the XML is read into
					// that class, and the result is cast to PromoteEnvironmentConfig; an unknown
					// class is rethrown as RapidDeployException.
					setPromoteEnvironmentConfig((PromoteEnvironmentConfig) XMLFileToObjectReader.xmlToObject(
							Class.forName(getEnvConfigPendingChange().getEnvironmentClass()), xmlConfig));
					List<SelectableNode> envNodes = convertStringEnvironmentArrayToSelectableNodeList();
					setSelectedEnvList(envNodes.toArray(new SelectableNode[0]));
				} catch (ClassNotFoundException e) {
					log.error("Error creating ClassNotFoundException.", e);
					throw new RapidDeployException("Error creating ClassNotFoundException.", e);
				}
			}
		}

	}

	/**
	 * Parses each stored destination string with NodeFileReader.parseNodes and keeps only those
	 * giving exactly three parts: server name, environment display name, component name. Others
	 * are dropped. For parts ["s1","DEV","web"], the environment DEV on server s1 is loaded. If
	 * that lookup throws, a stub Environment with a stub Server parent carries the two names. In
	 * both cases a new DeploymentComponent named "web" is made under it.
	 */
	private List<SelectableNode> convertStringEnvironmentArrayToSelectableNodeList() {
		List<SelectableNode> envNodes = new ArrayList<SelectableNode>();
		for (int i = 0; i < getPromoteEnvironmentConfig().getSelectedEnvList().length; i++) {
			List<String> splits = NodeFileReader.parseNodes(getPromoteEnvironmentConfig().getSelectedEnvList()[i]);
			if (splits.size() == 3) {
				Environment env = null;
				try {
					env = getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(splits.get(1), splits.get(0), false);
				} catch (Exception e) {
					env = new Environment();
					env.setSelectableNodeName(splits.get(1));
					env.setParent(new Server());
					env.getParent().setSelectableNodeName(splits.get(0));
				}
				DeploymentComponent dc = new DeploymentComponent();
				dc.setSelectableNodeName(splits.get(2));
				dc.setParent(env);
				envNodes.add(dc);
			}
		}
		return envNodes;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	/**
	 * True when the config exists and at least one dictionary entry or resource is selected; a
	 * null config gives false.
	 */
	public boolean isValid() {
		if (getPromoteEnvironmentConfig() != null) {
			if (!ArrayUtils.isEmpty(getPromoteEnvironmentConfig().getSelectedDataDictionaryList())
					|| !ArrayUtils.isEmpty(getPromoteEnvironmentConfig().getSelectedResourcesList())) {
				return true;
			}
		}
		return false;
	}

	public SelectableNode[] getSelectedEnvList() {
		return selectedEnvList;
	}

	/**
	 * Also writes into the config, so the config must already be set or this throws
	 * NullPointerException.
	 */
	public void setSelectedEnvList(SelectableNode[] selectedEnvList) {
		this.selectedEnvList = selectedEnvList;
		getPromoteEnvironmentConfig().setSelectedEnvNodes(this.selectedEnvList);
	}

	/**
	 * Returns the step id the wizard shows next; returning the old step keeps the user on the
	 * current tab.
	 */
	public String onFlowProcess(FlowEvent event) {
		log.info("Current wizard step:" + event.getOldStep());
		log.info("Next step:" + event.getNewStep());
		if (skip) {
			skip = false; //reset in case user goes back
			return "promote_env_tab";
		} else {
			String oldStep = event.getOldStep();
			String newStep = event.getNewStep();
			// Moving from the dictionary tab to the promote tab needs one selected entry; with a
			// null config the move is allowed.
			if (Strings.CS.equals(oldStep, "data_dicitonary_tab") && Strings.CS.equals(newStep, "promote_env_tab")) {
				//Check that at least one data dictionary entry has been selected
				if ((getPromoteEnvironmentConfig() != null)
						&& ArrayUtils.isEmpty(getPromoteEnvironmentConfig().getSelectedDataDictionaryList())) {
					FacesUtils.addErrorMessage("Please select a dictionary entry to promote configuration changes to.");
					return oldStep;
				}
			}
			else if (Strings.CS.equals(oldStep, "promote_env_tab") && Strings.CS.equals(newStep, "confirm_tab")) {
				//Check that at least one environment has been selected
				if (ArrayUtils.isEmpty(selectedEnvList)) {
					FacesUtils.addErrorMessage("Please select a target to promote configuration changes to.");
					return oldStep;
				}
				// Only adds a message; the wizard still moves to the confirm tab.
				if (!isValid()) {
					FacesUtils.addErrorMessage("Please go back and select a propery to promote.");
				}
			}
			return event.getNewStep();
		}
	}

	/**
	 * Never returns null; creates an empty set on first call.
	 */
	public Set<Resource> getResources() {
		if (resources == null) {
			resources = new TreeSet<Resource>();
		}
		return resources;
	}

	/**
	 * Reads the note from the flash under "approvalNote", treating null as an empty string, and
	 * passes false to reject.
	 */
	public void rejectWorkFlowActionListener(ActionEvent event) {
		String note = (String) (getFlash().get("approvalNote"));
		authoriseEnvironmentEdit(false, note != null ? note : "");
	}

	/**
	 * Same as rejection, but passes true to approve.
	 */
	public void approveWorkFlowActionListener(ActionEvent event) {
		String note = (String) (getFlash().get("approvalNote"));
		authoriseEnvironmentEdit(true, note != null ? note : "");
	}

	/**
	 * Builds a PROMOTE pending change and requests approval for it, instead of applying the config
	 * directly.
	 */
	public void startWorkFlow() {
		if (log.isDebugEnabled()) {
			log.debug("startWorkFlow");
		}
		EnvConfigPendingChange change = new EnvConfigPendingChange();
		change.setRequester(getCurrentUser());
		change.setRequestDate(Calendar.getInstance().getTime());
		change.setProject(getProject());
		// The component and its environment are recorded only when the selected node is a
		// DeploymentComponent.
		if (getSelectedNode() instanceof DeploymentComponent) {
			change.setDeploymentComponent((DeploymentComponent) getSelectedNode());
			change.setEnvironment(((DeploymentComponent) getSelectedNode()).getParent());
		}
		Flash flash = getFlash();
		String approvalNote = (String) (flash.get("approvalNote"));
		change.setNote(approvalNote);

		// Clears the wizard's approval note field; if this fails, the error is only logged and the
		// request goes on.
		try {
			PrimeFaces.current().resetInputs(new String[] { "promoteWizard:confirmPromoteEnvironmentWorkFlowForm:approvalNote" });
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		// This XML and the class name stored with it are what init's approval path reads back
		// later.
		String envConfig = ObjectToXMLFileWriter.objectToXml(getPromoteEnvironmentConfig());
		if (log.isDebugEnabled()) {
			log.debug("------------------Storing target promote configuration------------------");
			log.debug(envConfig);
			log.debug("-----------------------------------------------------------------------------");
		}
		change.setEnvironmentConfiguration(envConfig);
		change.setEnvironmentClass(getCurrentRequest().getClass().getName());
		change.setEnvConfigPendingChangeType(EnvConfigPendingChangeType.PROMOTE);
		// Replaces the request class name set just above with the config's class name, which is
		// the type init casts back to.
		change.setEnvironmentClass(getPromoteEnvironmentConfig().getClass().getName());

		List<Approval> approvals = new ArrayList<Approval>();
		try {
			// On ApprovalException an error message is added, and any approvals already in the
			// list are deleted.
			approvals.addAll(getApprovalService().requestApproval(change, getCurrentUsername()));
		} catch (ApprovalException e) {
			addErrorMessage("Request Target Promotion", e);
			// Remove all pending approvals.
			for (Approval approval : approvals) {
				getApprovalService().deleteApprovalRequest(approval);
			}
		}
		// Saved so the messages survive the redirect done by doForward.
		FacesUtils.saveFacesMessages();
		doForward();
	}

	public void promote() {
		if (log.isDebugEnabled()) {
			log.debug("promote");
		}
		// Applies the config straight away through the target service and turns the returned
		// results into faces messages.
		convertMessages(getTargetService().promoteChanges(getPromoteEnvironmentConfig()));
		FacesUtils.saveFacesMessages();
		doForward();
	}

	private void doForward() {
		forward("promote", getBackUrl(), false);
	}

	public void setDataDictionaryPropertiesLazyModel(LazyDataModel<EnvironmentProperty> dataDictionaryPropertiesLazyModel) {
		this.dataDictionaryPropertiesLazyModel = dataDictionaryPropertiesLazyModel;
	}

	/**
	 * Built once, over the current request's property list; stays null until a request with
	 * properties exists.
	 */
	public LazyDataModel<EnvironmentProperty> getDataDictionaryPropertiesLazyModel() {
		if ((getCurrentRequest() != null) && (getCurrentRequest().getDataDictionaryProperties() != null)
				&& (dataDictionaryPropertiesLazyModel == null)) {
			setDataDictionaryPropertiesLazyModel(new ArrayListLazyDataModel<EnvironmentProperty>("promote-data-dictionary-properties",
					getCurrentRequest().getDataDictionaryProperties()));
		}
		return dataDictionaryPropertiesLazyModel;
	}

	public void setResourceLazyModel(LazyDataModel<Resource> resourceLazyModel) {
		this.resourceLazyModel = resourceLazyModel;
	}

	public LazyDataModel<Resource> getResourceLazyModel() {
		// getResources never returns null, so the model is built exactly once.
		if ((getResources() != null) && (resourceLazyModel == null)) {
			setResourceLazyModel(new ArrayListLazyDataModel<Resource>("promote-parameters", getResources()));
		}
		return resourceLazyModel;
	}

	/**
	 * Recomputes the node list on every call. If that list is null, it returns null and keeps the
	 * old model. It rebuilds only when the list differs by equals from the snapshot, so paging
	 * state survives the repeated calls JSF makes.
	 */
	public LazyDataModel<SelectableNode> getNodesWithoutSelectedLazyModel() {
		List<SelectableNode> nodesWithoutSelected = getNodesWithoutSelected();
		if (nodesWithoutSelected == null) {
			return null;
		}
		if ((nodesWithoutSelectedLazyModel == null) || (!nodesWithoutSelected.equals(nodesWithoutSelectedSnapshot))) {
			//Only reinitialise collection if not previously set, or if the underlying dataset has changed.
			//Need to take a snapshot of the list, as the lazy model doesn't implement equals.
			nodesWithoutSelectedSnapshot = nodesWithoutSelected;
			nodesWithoutSelectedLazyModel = new ArrayListLazyDataModel<SelectableNode>("promote-selectable-nodes",
					nodesWithoutSelected);
		}
		return nodesWithoutSelectedLazyModel;
	}

	/**
	 * From the approval path, it returns the welcome page. With a named project, it URL-encodes
	 * the name, stores the project in the session under "currentRequest", and opens the project
	 * detail page in edit mode on tab index 4. Otherwise it returns the project list.
	 */
	public String getBackUrl() {
		if (isBackToWelcome()) {
			return "/public/welcome?faces-redirect=true";
		}

		String projectName = null;
		if ((getProject() != null) && StringUtils.isNotBlank(getProject().getName())) {
			projectName = URLEncoder.encodeQuietly(getProject().getName());
			getSessionMap().put("currentRequest", getProject());
			return "/secured/administration/project/projectDetail?faces-redirect=true&id=" + projectName
					+ "&pageMode=" + AbstractBackingBean.MODE.EDIT + "&tabIndex=4";
		}

		return "/secured/administration/project/projectList?faces-redirect=true";
	}

}
