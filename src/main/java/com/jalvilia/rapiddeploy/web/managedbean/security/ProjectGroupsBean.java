/*
 * Backs a view-scoped page for creating, viewing, editing and deleting project groups, each of
 * which ties a name to a set of projects and non-global roles. init resets cached state and picks
 * the page mode from the view map's "canEdit" flag. It then resolves the group from the decoded id
 * parameter, from a request saved in the session, or as a new empty group in create mode.
 * setAdditionalObjectParams builds selectable project and role tables for a group and preselects
 * the ones already linked, and create and update send the selected names to the security service.
 * Selection events redirect to the same page with the group name as the id parameter, and the
 * detail methods rebuild the shared tree root.
 */
package com.jalvilia.rapiddeploy.web.managedbean.security;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.SelectableArrayListLazyDataModel;

import jakarta.faces.event.ValueChangeEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.SelectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.TreeNode;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * One instance per view; the class-based scoped proxy lets beans of wider scope hold a reference
 * that resolves to the current view's instance.
 */
@Component("projectGroupsBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectGroupsBean extends AbstractCrudBackingBean<ProjectGroup, ProjectGroup> {
	private static final long serialVersionUID = -3596624107083478135L;

	private static final Log log = LogFactory.getLog(ProjectGroupsBean.class);

	/**
	 * Sorted cache of group names filled by getProjectGroupNames; it is final, so reset empties it
	 * in place instead of replacing it.
	 */
	private final List<String> projectGroupNames = new ArrayList<String>();

	/**
	 * Projects ticked in the available-projects table; that table reads this list through
	 * getSelectedList, and create and update send the names it holds.
	 */
	private List<Project> selectedProjects = new ArrayList<Project>();

	/**
	 * Loaded on first access by getAllProjectGroups; null means the next access queries the
	 * service again.
	 */
	private List<ProjectGroup> allProjectGroups;

	private LazyDataModel<Role> availableRoles = null;

	private List<Role> selectedRoles = new ArrayList<Role>();
	/**
	 * Non-global roles loaded once by getAllRoles; reset does not clear this cache.
	 */
	private List<Role> allRoles;

	/**
	 * Name carried in the id query parameter of every redirect; its getter turns null or blank
	 * into "".
	 */
	private String projectGroupName;
	private LazyDataModel<Project> availableProjects = null;

	/**
	 * Tree shown in the details panel; showProjectDetails and showRoleDetails replace it, and a
	 * null argument gives an empty tree.
	 */
	private TreeNode<EnvironmentProperty> root = new DefaultTreeNode();

	/**
	 * Adds a new project group in the DB
	 *
	 * @return True is successfully created, false otherwise.
	 */
	@Override
	public boolean create() {
		// getSelectedProperty must be non-null here. Empty selections produce empty name lists, so
		// the group is created with no projects or roles.
		List<String> enabledProjectNames = new ArrayList<String>();
		for (Project project : getSelectedProjects()) {
			enabledProjectNames.add(project.getName());
		}
		List<String> enabledRoleNames = new ArrayList<String>();
		for (Role role : getSelectedRoles()) {
			enabledRoleNames.add(role.getName());
		}
		// Storing the name before the call makes getAddActionForward redirect to the newly created
		// group.
		setProjectGroupName(getSelectedProperty().getName());
		return convertMessagesAndReturn(getSecurityService().createProjectGroup(getSelectedProperty().getName(),
				enabledProjectNames, enabledRoleNames));
	}

	/**
	 * Edits the current project group in the DB
	 *
	 * @return True is successfully save in the DB, false otherwise.
	 */
	@Override
	public boolean update() {
		List<String> enabledProjectNames = new ArrayList<String>();
		for (Project project : getSelectedProjects()) {
			enabledProjectNames.add(project.getName());
		}
		List<String> enabledRoleNames = new ArrayList<String>();
		for (Role role : getSelectedRoles()) {
			enabledRoleNames.add(role.getName());
		}
		// The group is identified by its current name, so this replaces its project and role links
		// but cannot rename it.
		return convertMessagesAndReturn(getSecurityService().updateProjectGroup(getSelectedProperty().getName(),
				enabledProjectNames, enabledRoleNames));
	}

	/**
	 * Deletes the current project group in the DB
	 *
	 * @return True is successfully delete, false otherwise.
	 */
	@Override
	public boolean delete() {
		return convertMessagesAndReturn(getSecurityService().deleteProjectGroup(getSelectedProperty().getName()));
	}

	@Override
	public void reset() {
		// Clears the cached groups, the names and the table model, so each is reloaded on next
		// access with the current view mode; allRoles and the project and role selections are
		// kept.
		setSelectedTabIndex(null);
		getProjectGroupNames().clear();
		setSelectedProperty(null);
		setAllProjectGroups(null);
		setLazyPropertyModel(null);
	}

	@Override
	public LazyDataModel<ProjectGroup> getLazyPropertyModel() {
		// Built lazily so that after reset the table picks up a freshly loaded group list.
		if (super.getLazyPropertyModel() == null) {
			setLazyPropertyModel(new ArrayListLazyDataModel<ProjectGroup>("project-groups-all-projects",
					getAllProjectGroups()));
		}
		return super.getLazyPropertyModel();
	}

	/**
	 * This methods allows the bean to retrieve and set all additional objects and
	 * parameters required before setting the selectedProperty.
	 *
	 * @param selectedProperty - The selected Property.
	 * @return The selectedProperty property containing the set additional
	 * parameters.
	 */
	@Override
	public ProjectGroup setAdditionalObjectParams(ProjectGroup selectedProperty, boolean restoredFromSession) {
		// A null group is returned unchanged and no tables are built.
		if (selectedProperty != null) {
			loadProjects(selectedProperty);
			loadRoles(selectedProperty);
		}
		return selectedProperty;
	}

	private void loadProjects(ProjectGroup selectedProperty) {
		// A fresh copy of every project backs the table; retainAll below then trims this same list
		// down to the projects linked to the group.
		List<Project> projects = new ArrayList<Project>(getProjectService().findAll(false));
		setAvailableProjects(new SelectableArrayListLazyDataModel<Project>("project-groups-available-projects",
				projects) {

			private static final long serialVersionUID = 1L;

			// Reads through the getter rather than capturing the list, so a later
			// setSelectedProjects replacement is still what the table sees.
			@Override
			public List<Project> getSelectedList() {
				return getSelectedProjects();
			}
		});
		// When the group lists no projects, the previous selection is left as it is. retainAll
		// matches through Project.equals.
		if (CollectionUtils.isNotEmpty(selectedProperty.getProjects())) {
			projects.retainAll(getProjectService().findProjectsByProjectGroup(selectedProperty));
			setSelectedProjects(projects);
		}
	}

	private void loadRoles(ProjectGroup selectedProperty) {
		// Copied so that retainAll below leaves the cached allRoles list intact.
		List<Role> roles = new ArrayList<Role>(getAllRoles());
		setAvailableRoles(new SelectableArrayListLazyDataModel<Role>("project-groups-roles", roles) {

			private static final long serialVersionUID = 1L;

			@Override
			public List<Role> getSelectedList() {
				return getSelectedRoles();
			}
		});
		// The check is on the name, not on existing links, so a new group that already has a name
		// still queries the service for its roles.
		if (StringUtils.isNotBlank(selectedProperty.getName())) {
			roles.retainAll(getSecurityService().findRolesByProjectGroup(selectedProperty.getName(), false, false,
					false, isViewMode()));
			setSelectedRoles(roles);
		}
	}

	/**
	 * @return The navigation outcome string. (null or empty string to not navigate
	 * anywhere)
	 */
	@Override
	public String redirectToDetailForm() {
		return null;
	}

	/**
	 * This method allows the user to retrieve the selectedProperty type.
	 *
	 * @return The selected Property type.
	 */
	@Override
	public String getSelectedPropertyType() {
		return "Project Group";
	}

	/**
	 * This method allows the user to retrieve the selectedProperty key.
	 *
	 * @return The selected Property key.
	 */
	@Override
	public String getSelectedPropertyKey() {
		if (getSelectedProperty() != null) {
			return getSelectedProperty().getName();
		} else {
			return null;
		}
	}

	/**
	 * Nothing to set, since getTitle returns a fixed string.
	 */
	@Override
	public void setTitle() {
	}

	@Override
	public String getTitle() {
		return "Project Group";
	}

	@Override
	protected void init() {
		// reset runs first so every list below is reloaded for the mode chosen next.
		reset();

		if (!isCreateMode()) {
			// The flag is read through toString and parsed by BooleanUtils.toBoolean, so "true",
			// "yes" or "on" in any case gives EDIT; any other value, or a missing key, gives VIEW.
			if (getViewMap().containsKey("canEdit") && BooleanUtils.toBoolean(getViewMap().get("canEdit").toString())) {
				setPageMode(AbstractBackingBean.MODE.EDIT);
			} else {
				setPageMode(AbstractBackingBean.MODE.VIEW);
			}
		}

		// The id parameter is used only when no request was saved in the session; a saved request
		// takes priority.
		if ((selectedPropertyId != null) && (getSessionMap().get("currentRequest") == null)) {
			String id = URLDecoder.decodeQuietly(selectedPropertyId);
			setProjectGroupName(id);

			// Exact, case-sensitive match on the name; the first match wins.
			for (ProjectGroup projectGroup : getAllProjectGroups()) {
				if (projectGroup.getName().equals(id)) {
					setSelectedProperty(projectGroup);
					break;
				}
			}
			// In create mode an unknown id becomes the name of a new blank group, which is how
			// toCreateMode prefills the form; otherwise no group is selected.
			if (getSelectedProperty() == null) {
				if (isCreateMode()) {
					setSelectedProperty(new ProjectGroup());
					getSelectedProperty().setName(id);
				} else {
					setSelectedProperty(null);
				}
			}
		} else if (getSessionMap().get("currentRequest") != null) {
			// Expects the restored state to include a selected group, because its name is read
			// right after.
			getRequiredObjectsFromSessionAndClear();
			setProjectGroupName(getSelectedProperty().getName());

		} else {
			// Without an id, only create mode gets a group to fill in; the other modes stay empty.
			if (isCreateMode()) {
				setSelectedProperty(new ProjectGroup());
			}
		}

	}

	public List<String> onComplete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("onComplete -> query: " + query);
		}
		// Filtering a copy keeps the cached name list whole; a blank query returns every name.
		List<String> selectedProjectGroupNames = new ArrayList<String>(getProjectGroupNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(selectedProjectGroupNames, new StartWithPredicate(query));
		}
		return selectedProjectGroupNames;
	}

	public void onChange(final ValueChangeEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onChange -> new value: " + event.getNewValue());
		}

		setProjectGroupName((String) event.getNewValue());
		// Clears the selection so the page does not keep showing a group that belongs to the old
		// name.
		setSelectedProperty(null);
	}

	public void onSelect(final SelectEvent<String> event) {
		if (log.isDebugEnabled()) {
			log.debug("onSelect -> selected value: " + event.getObject());
		}

		setProjectGroupName(event.getObject());
		// A blank pick does not navigate.
		if (StringUtils.isNotBlank(getProjectGroupName())) {
			forward(null, getRedirectPath(), true);
		}
	}

	public void onRowSelect(final SelectEvent<ProjectGroup> event) {
		if (log.isDebugEnabled()) {
			log.debug("onRowSelect -> selected value: " + event.getObject());
		}

		// The row's group name becomes the id of the redirect.
		if (event.getObject() != null) {
			setProjectGroupName(event.getObject().getName());
			forward(null, getRedirectPath(), true);
		}
	}

	// Getters and Setters Logic

	/**
	 * @return the allProjectGroups
	 */
	public List<ProjectGroup> getAllProjectGroups() {
		// The mode at first access decides what is loaded, which is why reset nulls this after the
		// mode can change.
		if (allProjectGroups == null) {
			allProjectGroups = getSecurityService().findAllProjectGroups(isViewMode());
		}
		return allProjectGroups;
	}

	/**
	 * @param allProjectGroups the allProjectGroups to set
	 */
	public void setAllProjectGroups(final List<ProjectGroup> allProjectGroups) {
		this.allProjectGroups = allProjectGroups;
	}

	/**
	 * @return the availableRoles
	 */
	public LazyDataModel<Role> getAvailableRoles() {
		return availableRoles;
	}

	/**
	 * @param availableRoles the availableRoles to set
	 */
	public void setAvailableRoles(final LazyDataModel<Role> availableRoles) {
		this.availableRoles = availableRoles;
	}

	/**
	 * @return the selectedRoles
	 */
	public List<Role> getSelectedRoles() {
		return selectedRoles;
	}

	/**
	 * @param selectedRoles the selectedRoles to set
	 */
	public void setSelectedRoles(final List<Role> selectedRoles) {
		this.selectedRoles = selectedRoles;
	}

	/**
	 * @return the allRoles
	 */
	public List<Role> getAllRoles() {
		if (allRoles == null) {
			// Only project-level roles can be linked to a group. The iterator's own remove is used
			// so the list can be changed during the loop, which requires the service to return a
			// mutable list.
			allRoles = getSecurityService().findAllRoles(true, true, true, isViewMode());

			// We are only interested in Project Roles.
			Iterator<Role> iterator = allRoles.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().isGlobal()) {
					iterator.remove();
				}
			}
		}
		return allRoles;
	}

	/**
	 * @param allRoles the allRoles to set
	 */
	public void setAllRoles(final List<Role> allRoles) {
		this.allRoles = allRoles;
	}

	/**
	 * @return the projectGroupNames
	 */
	public List<String> getProjectGroupNames() {
		// Filled whenever it is empty, so with no groups at all the loop runs again on every call.
		// Names are sorted in natural String order.
		if (CollectionUtils.isEmpty(projectGroupNames)) {
			for (ProjectGroup projectGroup : getAllProjectGroups()) {
				projectGroupNames.add(projectGroup.getName());
			}

			Collections.sort(projectGroupNames);
		}
		return projectGroupNames;
	}

	/**
	 * @return the projectGroupName
	 */
	public String getProjectGroupName() {
		// Blank or null both give "", so redirects always encode a non-null name.
		if (StringUtils.isNotBlank(projectGroupName)) {
			return projectGroupName;
		}
		return "";
	}

	/**
	 * @param projectGroupName the projectGroupName to set
	 */
	public void setProjectGroupName(final String projectGroupName) {
		this.projectGroupName = projectGroupName;
	}

	/**
	 * @param availableProjects the availableProjects to set
	 */
	public void setAvailableProjects(final LazyDataModel<Project> availableProjects) {
		this.availableProjects = availableProjects;
	}

	/**
	 * @return the availableProjects
	 */
	public LazyDataModel<Project> getAvailableProjects() {
		return availableProjects;
	}

	/**
	 * @param selectedProjects the selectedProjects to set
	 */
	public void setSelectedProjects(List<Project> selectedProjects) {
		this.selectedProjects = selectedProjects;
	}

	/**
	 * @return the selectedProjects
	 */
	public List<Project> getSelectedProjects() {
		return selectedProjects;
	}

	public void toCreateMode() throws IOException {
		// Passes the typed name as the id so init can prefill the new group with it.
		super.toMode(AbstractBackingBean.MODE.CREATE, "id", getProjectGroupName());
	}

	@Override
	protected String getAddActionForward() {
		return getRedirectPath();
	}

	@Override
	protected String getEditActionForward() {
		return getRedirectPath();
	}

	@Override
	protected String getDeleteActionForward() {
		// Clearing the name makes the redirect after a delete carry an empty id, so no deleted
		// group is reopened.
		setProjectGroupName("");
		return getRedirectPath();
	}

	private String getRedirectPath() {
		String pathInfo = FacesUtils.getRequestPathInfo();
		// Drops the path's extension and appends the encoded name; for example
		// "/security/groups.xhtml" with name "ops" gives "/security/groups?id=ops". A path without
		// a '.' makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		return pathInfo.substring(0, pathInfo.lastIndexOf('.')) + "?id=" + URLEncoder.encodeQuietly(getProjectGroupName());
	}

	public void showProjectDetails(Project project) {
		if (project != null) {
			// The project's owner and create date must be non-null, since both are dereferenced
			// below.
			setRoot(new DefaultTreeNode(new EnvironmentProperty("Project", "-")));
			TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty("Project Details", "-"), getRoot());
			detailsNode.setExpanded(true);

			// Project Details Node
			new DefaultTreeNode(new EnvironmentProperty("Name", project.getName()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Description", project.getDescription()), detailsNode);

			// The owner node shows the username as its value, and the username is repeated among
			// its children next to the other owner fields.
			TreeNode<EnvironmentProperty> ownerNode = new DefaultTreeNode(new EnvironmentProperty("Owner", project.getOwner().getUsername()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Username", project.getOwner().getUsername()), ownerNode);
			new DefaultTreeNode(new EnvironmentProperty("First Name", project.getOwner().getFirstname()), ownerNode);
			new DefaultTreeNode(new EnvironmentProperty("Surname", project.getOwner().getLastname()), ownerNode);
			new DefaultTreeNode(new EnvironmentProperty("Email", project.getOwner().getEmail()), ownerNode);
			new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils.toStringYesNo(project.getOwner().isEnabled())), ownerNode);
			new DefaultTreeNode(new EnvironmentProperty("Log Directory", project.getLogDirectory()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Orchestration File Name", project.getOrchestrationFileName()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Create Date", project.getCreateDate().toString()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils.toStringYesNo(project.isEnabled())), detailsNode);
		} else {
			setRoot(new DefaultTreeNode());
		}
	}

	public void showRoleDetails(Role selectedRole) {
		if (selectedRole != null) {
			// Root and detail nodes are built first; the permission and environment subtrees are
			// then attached under the expanded detail node.
			setRoot(new DefaultTreeNode(new EnvironmentProperty("Role", selectedRole.getName())));
			TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty("Role Details", "-"), getRoot());
			detailsNode.setExpanded(true);

			// Role Details Node
			new DefaultTreeNode(new EnvironmentProperty("Name", selectedRole.getName()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Help", selectedRole.getHelp()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Global", BooleanUtils.toStringYesNo(selectedRole.isGlobal())), detailsNode);

			// Permissions Node
			createPermissionsNode(selectedRole, detailsNode);

			// Environments Node
			createEnvTypesNode(selectedRole, detailsNode);
		} else {
			setRoot(new DefaultTreeNode());
		}
	}

	private void createPermissionsNode(Role selectedRole, TreeNode<EnvironmentProperty> parent) {
		TreeNode<EnvironmentProperty> permissionsNode = new DefaultTreeNode(new EnvironmentProperty("Enabled Permissions", "-"), parent);

		TreeNode<EnvironmentProperty> categoryNode;
		TreeNode<EnvironmentProperty> permissionNode;
		// The map lets permissions that share a category share one node; categories appear in the
		// order they are first met. For example, permissions A in X, B in Y and C in X give X with
		// A and C, then Y with B.
		Map<String, TreeNode<EnvironmentProperty>> categoryNodesMap = new HashMap<String, TreeNode<EnvironmentProperty>>();
		for (Permission permission : selectedRole.getPermissions()) {
			// Categories Node
			categoryNode = categoryNodesMap.get(permission.getCategory().getName());
			if (categoryNode == null) {
				categoryNode = new DefaultTreeNode(new EnvironmentProperty("Category", permission.getCategory().getName()), permissionsNode);
				categoryNodesMap.put(permission.getCategory().getName(), categoryNode);
			}

			// Permission Node
			permissionNode = new DefaultTreeNode(new EnvironmentProperty("Permission", permission.getName()), categoryNode);
			// Each permission gets two yes/no children for its project-group and environment
			// checks.
			new DefaultTreeNode(new EnvironmentProperty("Checks for Project Group", BooleanUtils.toStringYesNo(permission.isCheckProject())), permissionNode);
			new DefaultTreeNode(new EnvironmentProperty("Checks for Environment", BooleanUtils.toStringYesNo(permission.isCheckType())), permissionNode);
		}
	}

	private void createEnvTypesNode(Role selectedRole, TreeNode<EnvironmentProperty> parent) {
		TreeNode<EnvironmentProperty> envTypesNode = new DefaultTreeNode(new EnvironmentProperty("Environments", "-"), parent);

		TreeNode<EnvironmentProperty> envTypeNode;
		for (EnvType envType : selectedRole.getEnvTypes()) {
			// Environment Type Node
			envTypeNode = new DefaultTreeNode(new EnvironmentProperty("Environment", envType.getName()), envTypesNode);

			// Details
			new DefaultTreeNode(new EnvironmentProperty("Name", envType.getName()), envTypeNode);
			new DefaultTreeNode(new EnvironmentProperty("Live", BooleanUtils.toStringYesNo(envType.isLive())), envTypeNode);

			// Both approval-group nodes are added even when their lists are empty, so every
			// environment shows the same layout.
			final TreeNode<EnvironmentProperty> dagNode = new DefaultTreeNode(new EnvironmentProperty("Deployment Approval Groups", "-"), envTypeNode);
			for (String groupName : envType.getDeploymentApprovalGroups()) {
				new DefaultTreeNode(new EnvironmentProperty("Group Name", groupName), dagNode);
			}

			final TreeNode<EnvironmentProperty> cagNode = new DefaultTreeNode(new EnvironmentProperty("Configuration Approval Groups", "-"), envTypeNode);
			for (String groupName : envType.getConfigurationApprovalGroups()) {
				new DefaultTreeNode(new EnvironmentProperty("Group Name", groupName), cagNode);
			}
		}
	}

	public TreeNode<EnvironmentProperty> getRoot() {
		return root;
	}

	public void setRoot(TreeNode<EnvironmentProperty> root) {
		this.root = root;
	}
}
