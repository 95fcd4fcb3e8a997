/*
 * A view-scoped backing bean for creating, viewing, editing and deleting security groups, together
 * with each group's users, roles, and the environment types it approves for deployment (DA) and
 * for configuration (CA). init resets cached state, chooses the page mode, and resolves the
 * selected group from a URL id, from the session, or as a new enabled group.
 * setAdditionalObjectParams then builds selectable lazy models over every user, role and
 * environment type, and preselects the group's current members. create and update turn those
 * selections into name lists for the group service. Autocomplete, selection events and the detail
 * trees held in root all navigate or render using groupName.
 */
package com.jalvilia.rapiddeploy.web.managedbean.security;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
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
import com.jalvilia.rapiddeploy.web.model.GroupLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.SelectableArrayListLazyDataModel;

import jakarta.faces.event.ValueChangeEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;

/**
 * Held in the scope registered as "view" behind a class-based proxy, so the caches and selections
 * below persist across requests while that scope lives.
 */
@Component("groupsBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class GroupsBean extends AbstractCrudBackingBean<Group, Group> {

	private static final long serialVersionUID = -4663887276352636110L;

	private static final Log log = LogFactory.getLog(GroupsBean.class);

	/**
	 * Cache feeding autocomplete. getGroupNames fills it when it is empty, and reset clears it;
	 * being final, it is always the same list object.
	 */
	private final List<String> groupNames = new ArrayList<>();

	/**
	 * Name used to build redirect URLs. The getter turns null or blank into "".
	 */
	private String groupName;

	/**
	 * Replaced each time loadUsers runs; null until a group has gone through
	 * setAdditionalObjectParams.
	 */
	private LazyDataModel<UserDetail> availableUsers = null;

	/**
	 * Read live by the users model through getSelectedList, so replacing this list through the
	 * setter changes what that model reports as selected.
	 */
	private List<UserDetail> selectedUsers = new ArrayList<>();

	private LazyDataModel<Role> availableRoles = null;

	private List<Role> selectedRoles = new ArrayList<>();

	/**
	 * Lazy cache filled by getAllRoles. reset sets it back to null so it is loaded again.
	 */
	private List<Role> allRoles;

	private LazyDataModel<EnvType> availableDAEnvTypes = null;

	private List<EnvType> selectedDAEnvTypes = new ArrayList<>();

	private LazyDataModel<EnvType> availableCAEnvTypes = null;

	private List<EnvType> selectedCAEnvTypes = new ArrayList<>();

	/**
	 * Lazy cache filled by getAllEnvTypes. Unlike allRoles, reset does not clear it.
	 */
	private List<EnvType> allEnvTypes;

	// Details tree for the selected user, role or environment
	private TreeNode<EnvironmentProperty> root = new DefaultTreeNode();

	public GroupsBean() {
		// Installs the lazy model for the group table under the key "groups-groups".
		setLazyPropertyModel(new GroupLazyDataModel("groups-groups"));
	}

	@Override
	public boolean create() {
		// Selections are reduced to their names, kept in list order, because the service works
		// with names rather than objects.
		List<String> userNames = new ArrayList<>();
		for (UserDetail user : getSelectedUsers()) {
			userNames.add(user.getUsername());
		}
		List<String> roleNames = new ArrayList<>();
		for (Role role : getSelectedRoles()) {
			roleNames.add(role.getName());
		}
		List<String> daEnvTypeNames = new ArrayList<>();
		for (EnvType envType : getSelectedDAEnvTypes()) {
			daEnvTypeNames.add(envType.getName());
		}
		List<String> caEnvTypeNames = new ArrayList<>();
		for (EnvType envType : getSelectedCAEnvTypes()) {
			caEnvTypeNames.add(envType.getName());
		}
		// groupName is set before the service call so that getAddActionForward's redirect points
		// at the newly created group.
		setGroupName(getSelectedProperty().getName());

		// The boolean comes from convertMessagesAndReturn applied to the service result.
		return convertMessagesAndReturn(getGroupService().createGroup(getSelectedProperty().getName(),
				getSelectedProperty().getDescription(), getSelectedProperty().isEnabled(), userNames, roleNames,
				daEnvTypeNames, caEnvTypeNames));
	}

	@Override
	public boolean update() {
		// Same conversion as create. groupName is left alone because the group keeps the name it
		// was opened with in init.
		List<String> userNames = new ArrayList<>();
		for (UserDetail user : getSelectedUsers()) {
			userNames.add(user.getUsername());
		}
		List<String> roleNames = new ArrayList<>();
		for (Role role : getSelectedRoles()) {
			roleNames.add(role.getName());
		}
		List<String> daEnvTypeNames = new ArrayList<>();
		for (EnvType envType : getSelectedDAEnvTypes()) {
			daEnvTypeNames.add(envType.getName());
		}
		List<String> caEnvTypeNames = new ArrayList<>();
		for (EnvType envType : getSelectedCAEnvTypes()) {
			caEnvTypeNames.add(envType.getName());
		}
		return convertMessagesAndReturn(getGroupService().updateGroup(getSelectedProperty().getName(),
				getSelectedProperty().getDescription(), getSelectedProperty().isEnabled(), userNames, roleNames,
				daEnvTypeNames, caEnvTypeNames));
	}

	@Override
	public boolean delete() {
		// Deletion needs only the group name as its key.
		return convertMessagesAndReturn(getGroupService().deleteGroup(getSelectedProperty().getName()));
	}

	@Override
	public void reset() {
		// Clears the tab, the name cache, the selection and the role cache, so the next
		// getGroupNames or getAllRoles call reloads from the services.
		setSelectedTabIndex(null);

		getGroupNames().clear();
		setSelectedProperty(null);
		setAllRoles(null);
	}

	@Override
	public Group setAdditionalObjectParams(Group selectedProperty, boolean restoredFromSession) {
		// A null group is returned unchanged and none of the pickers are rebuilt.
		if (selectedProperty != null) {
			loadUsers(selectedProperty);
			loadRoles(selectedProperty);
			loadDAEnvTypes(selectedProperty);
			loadCAEnvTypes(selectedProperty);
		}

		return selectedProperty;
	}

	/**
	 * Loads every user into a selectable model whose getSelectedList reads this bean's
	 * selectedUsers. For a named group, the loaded list is narrowed to the group's members and
	 * becomes the selection. Example: users [ann, bob, cy] with members [bob] gives selection
	 * [bob]. An unnamed new group keeps whatever selection is already present.
	 */
	private void loadUsers(Group selectedProperty) {
		List<UserDetail> users = getUserService().findAll();
		setAvailableUsers(new SelectableArrayListLazyDataModel<UserDetail>("groups-users", users) {

			private static final long serialVersionUID = 1L;

			@Override
			public List<UserDetail> getSelectedList() {
				return GroupsBean.this.getSelectedUsers();
			}
		});

		if (StringUtils.isNotBlank(selectedProperty.getName())) {
			// retainAll checks each user with contains on the argument, so matching depends on
			// UserDetail.equals.
			users.retainAll(new ArrayList<>(getUserService().getUsersBySecurityGroup(selectedProperty.getName(),
					false)));

			setSelectedUsers(users);
		}
	}

	private void loadRoles(Group selectedProperty) {
		// Copies the cached roles so that the retainAll below cannot shrink allRoles itself.
		List<Role> roles = new ArrayList<>(getAllRoles());
		setAvailableRoles(new SelectableArrayListLazyDataModel<Role>("groups-roles", roles) {

			private static final long serialVersionUID = 1L;

			@Override
			public List<Role> getSelectedList() {
				return GroupsBean.this.getSelectedRoles();
			}
		});

		if (StringUtils.isNotBlank(selectedProperty.getName())) {
			// Keeps only the roles the security service links to this group, queried with the
			// current view mode.
			roles.retainAll(getSecurityService().findRolesBySecurityGroup(selectedProperty.getName(), false, false,
					false, isViewMode()));

			setSelectedRoles(roles);
		}
	}

	private void loadDAEnvTypes(Group selectedProperty) {
		// Copies the cached types so that narrowing them to the group's deployment-approval types
		// leaves allEnvTypes whole.
		List<EnvType> envTypes = new ArrayList<>(getAllEnvTypes());
		setAvailableDAEnvTypes(new SelectableArrayListLazyDataModel<EnvType>("groups-da-env-types", envTypes) {

			private static final long serialVersionUID = 1L;

			@Override
			public List<EnvType> getSelectedList() {
				return GroupsBean.this.getSelectedDAEnvTypes();
			}
		});

		if (StringUtils.isNotBlank(selectedProperty.getName())) {
			envTypes.retainAll(getSecurityService().findEnvTypesByDeploymentApprovalGroup(selectedProperty.getName(),
					isViewMode()));

			setSelectedDAEnvTypes(envTypes);
		}
	}

	private void loadCAEnvTypes(Group selectedProperty) {
		// Same as loadDAEnvTypes, but narrows to the types whose configuration approval involves
		// this group.
		List<EnvType> envTypes = new ArrayList<>(getAllEnvTypes());
		setAvailableCAEnvTypes(new SelectableArrayListLazyDataModel<EnvType>("groups-ca-env-types", envTypes) {

			private static final long serialVersionUID = 1L;

			@Override
			public List<EnvType> getSelectedList() {
				return GroupsBean.this.getSelectedCAEnvTypes();
			}
		});

		if (StringUtils.isNotBlank(selectedProperty.getName())) {
			envTypes.retainAll(getSecurityService().findEnvTypesByConfigurationApprovalGroup(
					selectedProperty.getName(), isViewMode()));

			setSelectedCAEnvTypes(envTypes);
		}
	}

	@Override
	public String redirectToDetailForm() {
		return null;
	}

	@Override
	public String getSelectedPropertyType() {
		return "Group";
	}

	@Override
	public String getSelectedPropertyKey() {
		// The group name is the key; the result is null when no group is selected.
		if (getSelectedProperty() != null) {
			return getSelectedProperty().getName();
		}
		return null;
	}

	@Override
	public void setTitle() {
	}

	@Override
	public String getTitle() {
		return "Security Group";
	}

	@Override
	protected void init() {
		reset();

		if (!isCreateMode()) {
			// Outside create mode, EDIT is chosen only when the view map's canEdit value parses as
			// true under BooleanUtils.toBoolean. For example, "true" or "yes" gives EDIT, while
			// "false" or a missing key gives VIEW.
			if (getViewMap().containsKey("canEdit") && BooleanUtils.toBoolean(getViewMap().get("canEdit").toString())) {
				setPageMode(AbstractBackingBean.MODE.EDIT);
			} else {
				setPageMode(AbstractBackingBean.MODE.VIEW);
			}
		}

		// A URL id is honoured only when no currentRequest sits in the session; otherwise the
		// session state takes precedence.
		if (selectedPropertyId != null && getSessionMap().get("currentRequest") == null) {
			// The id arrives URL-encoded and is decoded before it is used as both groupName and
			// the lookup key.
			String id = URLDecoder.decodeQuietly(selectedPropertyId);

			setGroupName(id);
			try {
				setSelectedProperty(getGroupService().loadGroupByName(id, true));
			} catch (EmptyResultDataAccessException e) {
				log.warn(e.getMessage());
				// An unknown name in create mode becomes a new enabled group with that name
				// already filled in. In any other mode the selection is cleared.
				if (isCreateMode()) {
					setSelectedProperty(new Group());
					getSelectedProperty().setName(id);
					getSelectedProperty().setEnabled(true);
				} else {
					setSelectedProperty(null);
				}
				return;
			}
		} else if (getSessionMap().get("currentRequest") != null) {
			getRequiredObjectsFromSessionAndClear();
			// Syncs groupName with the restored group so that later redirects keep pointing at it.
			setGroupName(getSelectedProperty().getName());
		} else if (isCreateMode()) {
			// With no id and no session state, create mode starts from a blank enabled group.
			setSelectedProperty(new Group());
			getSelectedProperty().setEnabled(true);
		}
	}

	public List<String> onComplete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("onComplete -> query: " + query);
		}

		// Filters a copy so that the cached name list is never shrunk by a query. A blank query
		// returns every name.
		List<String> selectedGroupNames = new ArrayList<>(getGroupNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(selectedGroupNames, new StartWithPredicate(query));
		}
		return selectedGroupNames;
	}

	public void onChange(ValueChangeEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onChange -> new value: " + event.getNewValue());
		}
		setGroupName((String) event.getNewValue());
		// A typed name replaces groupName and drops the loaded group, so the old group is not
		// shown under the new name.
		setSelectedProperty(null);
	}

	public void onSelect(SelectEvent<String> event) {
		if (log.isDebugEnabled()) {
			log.debug("onSelect -> selected value: " + event.getObject());
		}
		setGroupName(event.getObject());
		// Only a non-blank pick triggers navigation to the redirect path for that name.
		if (StringUtils.isNotBlank(getGroupName())) {
			forward(null, getRedirectPath(), true);
		}
	}

	public void onRowSelect(SelectEvent<Group> event) {
		if (log.isDebugEnabled()) {
			log.debug("onRowSelect -> selected value: " + event.getObject());
		}
		// A null row is ignored. Otherwise the row's name drives the same redirect as onSelect.
		if (event.getObject() != null) {
			setGroupName(event.getObject().getName());
			forward(null, getRedirectPath(), true);
		}
	}

	public List<String> getGroupNames() {
		// Refills only while the cache is empty, so an empty service result is queried again on
		// every call. Names are kept in natural String order.
		if (CollectionUtils.isEmpty(groupNames)) {
			groupNames.addAll(getGroupService().listGroups());
			Collections.sort(groupNames);
		}
		return groupNames;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		if (StringUtils.isNotBlank(groupName)) {
			return groupName;
		}
		// Never null: "" stands in for null or blank, so "   " yields "".
		return "";
	}

	public LazyDataModel<UserDetail> getAvailableUsers() {
		return availableUsers;
	}

	public void setAvailableUsers(LazyDataModel<UserDetail> availableUsers) {
		this.availableUsers = availableUsers;
	}

	public List<UserDetail> getSelectedUsers() {
		return selectedUsers;
	}

	public void setSelectedUsers(List<UserDetail> selectedUsers) {
		this.selectedUsers = selectedUsers;
	}

	public LazyDataModel<Role> getAvailableRoles() {
		return availableRoles;
	}

	public void setAvailableRoles(LazyDataModel<Role> availableRoles) {
		this.availableRoles = availableRoles;
	}

	public List<Role> getSelectedRoles() {
		return selectedRoles;
	}

	public void setSelectedRoles(List<Role> selectedRoles) {
		this.selectedRoles = selectedRoles;
	}

	public List<Role> getAllRoles() {
		if (allRoles == null) {
			// Loaded once, using the view mode in effect at that moment; setAllRoles(null) forces
			// a reload.
			allRoles = getSecurityService().findAllRoles(true, true, true, isViewMode());
		}
		return allRoles;
	}

	public void setAllRoles(List<Role> allRoles) {
		this.allRoles = allRoles;
	}

	public LazyDataModel<EnvType> getAvailableDAEnvTypes() {
		return availableDAEnvTypes;
	}

	public void setAvailableDAEnvTypes(LazyDataModel<EnvType> availableDAEnvTypes) {
		this.availableDAEnvTypes = availableDAEnvTypes;
	}

	public List<EnvType> getSelectedDAEnvTypes() {
		return selectedDAEnvTypes;
	}

	public void setSelectedDAEnvTypes(List<EnvType> selectedDAEnvTypes) {
		this.selectedDAEnvTypes = selectedDAEnvTypes;
	}

	public LazyDataModel<EnvType> getAvailableCAEnvTypes() {
		return availableCAEnvTypes;
	}

	public void setAvailableCAEnvTypes(LazyDataModel<EnvType> availableCAEnvTypes) {
		this.availableCAEnvTypes = availableCAEnvTypes;
	}

	public List<EnvType> getSelectedCAEnvTypes() {
		return selectedCAEnvTypes;
	}

	public void setSelectedCAEnvTypes(List<EnvType> selectedCAEnvTypes) {
		this.selectedCAEnvTypes = selectedCAEnvTypes;
	}

	public List<EnvType> getAllEnvTypes() {
		if (allEnvTypes == null) {
			// Loaded once, using the view mode at first access; setAllEnvTypes(null) forces a
			// reload.
			allEnvTypes = getSecurityService().findAllEnvTypes(isViewMode());
		}
		return allEnvTypes;
	}

	public void setAllEnvTypes(List<EnvType> allEnvTypes) {
		this.allEnvTypes = allEnvTypes;
	}

	public void toCreateMode() throws IOException {
		// Switches to CREATE mode, passing the current name as the "id" parameter.
		super.toMode(AbstractBackingBean.MODE.CREATE, "id", getGroupName());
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
		// After a delete, the name is cleared so the redirect carries an empty id instead of the
		// removed group.
		setGroupName("");
		return getRedirectPath();
	}

	private String getRedirectPath() {
		// Drops everything from the last '.' of the request path and appends the encoded name. For
		// example, "/security/groups.xhtml" with name admins gives "/security/groups?id=admins".
		// The path must contain a '.', because lastIndexOf returning -1 makes substring throw.
		String pathInfo = FacesUtils.getRequestPathInfo();
		return pathInfo.substring(0, pathInfo.lastIndexOf('.')) + "?id=" + URLEncoder.encodeQuietly(getGroupName());
	}

	public void showUserDetails(UserDetail selectedUser) {

		if (selectedUser != null) {

			// Builds a fresh tree rooted at the username, with one expanded "User Details" node
			// holding the fields. A null user resets the tree to an empty root.
			setRoot(new DefaultTreeNode(new EnvironmentProperty("User", selectedUser.getUsername())));
			TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(
					new EnvironmentProperty("User Details", "-"), getRoot());
			detailsNode.setExpanded(true);

			new DefaultTreeNode(new EnvironmentProperty("Username", selectedUser.getUsername()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("First Name", selectedUser.getFirstname()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Last Name", selectedUser.getLastname()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Email", selectedUser.getEmail()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils.toStringYesNo(selectedUser
					.isEnabled())), detailsNode);

		} else {
			setRoot(new DefaultTreeNode());
		}
	}

	public void showRoleDetails(Role selectedRole) {
		if (selectedRole != null) {

			// Starts a fresh tree whose expanded details node holds the basic fields, followed by
			// the permissions, project groups and environments sections. A null role resets the
			// tree to an empty root.
			setRoot(new DefaultTreeNode(new EnvironmentProperty("Role", selectedRole.getName())));
			TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty("Role Details",
					"-"), getRoot());
			detailsNode.setExpanded(true);

			new DefaultTreeNode(new EnvironmentProperty("Name", selectedRole.getName()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Help", selectedRole.getHelp()), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Global", BooleanUtils.toStringYesNo(selectedRole.isGlobal())),
					detailsNode);

			createPermissionsNode(selectedRole, detailsNode);
			createProjectGroupNode(selectedRole, detailsNode);
			createEnvTypesNode(selectedRole, detailsNode);

		} else {
			setRoot(new DefaultTreeNode());
		}
	}

	private void createPermissionsNode(Role selectedRole, TreeNode<EnvironmentProperty> parent) {

		TreeNode<EnvironmentProperty> permissionsNode = new DefaultTreeNode(new EnvironmentProperty(
				"Enabled Permissions", "-"), parent);
		// Maps each category name to its node, so permissions that share a category land under a
		// single node. For example, A(X), B(Y), C(X) yields X containing A and C, and Y containing
		// B.
		Map<String, TreeNode<EnvironmentProperty>> categoryNodesMap = new HashMap<>();
		TreeNode<EnvironmentProperty> categoryNode;
		TreeNode<EnvironmentProperty> permissionNode;

		for (Permission permission : selectedRole.getPermissions()) {

			categoryNode = categoryNodesMap.get(permission.getCategory().getName());
			if (categoryNode == null) {
				categoryNode = new DefaultTreeNode(new EnvironmentProperty("Category", permission.getCategory()
						.getName()), permissionsNode);

				categoryNodesMap.put(permission.getCategory().getName(), categoryNode);
			}

			permissionNode = new DefaultTreeNode(new EnvironmentProperty("Permission", permission.getName()),
					categoryNode);

			// Each permission node lists whether that permission checks the project group and
			// whether it checks the environment type.
			new DefaultTreeNode(new EnvironmentProperty("Checks for Project Group", BooleanUtils.toStringYesNo(permission
					.isCheckProject())), permissionNode);
			new DefaultTreeNode(new EnvironmentProperty("Checks for Environment", BooleanUtils.toStringYesNo(permission
					.isCheckType())), permissionNode);

		}
	}

	private void createProjectGroupNode(Role selectedRole, TreeNode<EnvironmentProperty> parent) {

		TreeNode<EnvironmentProperty> projectGroupsNode = new DefaultTreeNode(new EnvironmentProperty(
				"Project Groups", "-"), parent);
		// One node per project group, each showing its name and a "Projects" child that lists
		// every project name.
		for (ProjectGroup projectGroup : selectedRole.getProjectGroups()) {

			TreeNode<EnvironmentProperty> projGroupNode = new DefaultTreeNode(new EnvironmentProperty(
					"Project Group:", projectGroup.getName()), projectGroupsNode);

			new DefaultTreeNode(new EnvironmentProperty("Name", projectGroup.getName()), projGroupNode);

			TreeNode<EnvironmentProperty> projectsNode = new DefaultTreeNode(
					new EnvironmentProperty("Projects", "-"), projGroupNode);
			for (String projectName : projectGroup.getProjects()) {
				new DefaultTreeNode(new EnvironmentProperty("Project", projectName), projectsNode);
			}
		}
	}

	private void createEnvTypesNode(Role selectedRole, TreeNode<EnvironmentProperty> parent) {

		TreeNode<EnvironmentProperty> envTypesNode = new DefaultTreeNode(new EnvironmentProperty("Environments", "-"),
				parent);

		// One node per environment type the role covers, each with its live flag and its two
		// approval-group lists.
		for (EnvType envType : selectedRole.getEnvTypes()) {

			TreeNode<EnvironmentProperty> envTypeNode = new DefaultTreeNode(new EnvironmentProperty("Environment",
					envType.getName()), envTypesNode);

			new DefaultTreeNode(new EnvironmentProperty("Name", envType.getName()), envTypeNode);
			new DefaultTreeNode(new EnvironmentProperty("Live", BooleanUtils.toStringYesNo(envType.isLive())),
					envTypeNode);

			TreeNode<EnvironmentProperty> dagNode = new DefaultTreeNode(new EnvironmentProperty(
					"Deployment Approval Groups", "-"), envTypeNode);

			for (String groupName : envType.getDeploymentApprovalGroups()) {
				new DefaultTreeNode(new EnvironmentProperty("Group Name", groupName), dagNode);
			}

			TreeNode<EnvironmentProperty> cagNode = new DefaultTreeNode(new EnvironmentProperty(
					"Configuration Approval Groups", "-"), envTypeNode);

			for (String groupName : envType.getConfigurationApprovalGroups()) {
				new DefaultTreeNode(new EnvironmentProperty("Group Name", groupName), cagNode);
			}
		}
	}

	public void setRoot(TreeNode<EnvironmentProperty> root) {
		this.root = root;
	}

	public TreeNode<EnvironmentProperty> getRoot() {
		return root;
	}

	public void showEnvironmentTypeDetails(EnvType envType) {
		if (envType != null) {

			// Unlike the user and role trees, the root here shows "-" instead of the name, and the
			// approval-group nodes sit beside the details node rather than under it, all of them
			// expanded.
			setRoot(new DefaultTreeNode(new EnvironmentProperty("Environment", "-")));
			TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty(
					"Environment Details", "-"), getRoot());
			detailsNode.setExpanded(true);

			// String.valueOf turns a null name into the text "null" for display.
			new DefaultTreeNode(new EnvironmentProperty("Name", String.valueOf(envType.getName())), detailsNode);
			new DefaultTreeNode(new EnvironmentProperty("Live", BooleanUtils.toStringYesNo(envType.isLive())),
					detailsNode);

			TreeNode<EnvironmentProperty> dagNode = new DefaultTreeNode(new EnvironmentProperty(
					"Deployment Approval Groups", "-"), getRoot());
			dagNode.setExpanded(true);

			for (String groupName : envType.getDeploymentApprovalGroups()) {
				new DefaultTreeNode(new EnvironmentProperty("Group Name", groupName), dagNode);
			}

			TreeNode<EnvironmentProperty> cagNode = new DefaultTreeNode(new EnvironmentProperty(
					"Configuration Approval Groups", "-"), getRoot());
			cagNode.setExpanded(true);

			for (String groupName : envType.getConfigurationApprovalGroups()) {
				new DefaultTreeNode(new EnvironmentProperty("Group Name", groupName), cagNode);
			}

		} else {
			setRoot(new DefaultTreeNode());
		}
	}
}
