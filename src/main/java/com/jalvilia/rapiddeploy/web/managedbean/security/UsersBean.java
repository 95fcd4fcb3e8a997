/*
 * Backing bean for the view-scoped user administration pages, built on the generic CRUD bean,
 * whose selected property is the user being viewed, created or edited. init resolves the user from
 * the id parameter or session, and setAdditionalObjectParams then fills the password fields, the
 * group selection and the permissions table. Group selection events rebuild the permissions table
 * from the shared selectedGroups list, and create and update send the same list's group names to
 * the user service. Navigation helpers rebuild the current page path with the user name as the id
 * parameter.
 */
package com.jalvilia.rapiddeploy.web.managedbean.security;

import com.jalvilia.rapiddeploy.domain.constants.SecurityConstants;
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
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.SelectableArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.UserDetailLazyDataModel;
import com.jalvilia.rapiddeploy.web.security.SecurityUtil;

import jakarta.faces.event.ValueChangeEvent;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.TreeNode;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Backing bean for UI users management
 */
@Component(value = "usersBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UsersBean extends AbstractCrudBackingBean<UserDetail, UserDetail> {
    private static final long serialVersionUID = -4663887276352636110L;
    private static final Log log = LogFactory.getLog(UsersBean.class);
    /**
     * Cached, sorted list of all user names for autocompletion; filled lazily by getUserNames and
     * emptied by reset so the next read reloads it.
     */
    private final List<String> userNames = new ArrayList<String>();
    private String userName;
    private LazyDataModel<Group> availableGroups = null;
    /**
     * Rows of the permissions table; replaced as a whole each time loadPermissions runs.
     */
    private LazyDataModel<UserPermission> userPermissions;
    /**
     * Groups ticked for the current user; shared with the available-groups model, the permissions
     * table builder and the create and update calls.
     */
    private List<Group> selectedGroups = new ArrayList<Group>();
    /**
     * Tree shown for one group's details; replaced by showGroupDetails.
     */
    private TreeNode<EnvironmentProperty> root = new DefaultTreeNode();

    /**
     * Ctor
     */
    public UsersBean() {
        super();
        // The list of users is given its own lazy model, keyed by this name, before any page code
        // runs.
        setLazyPropertyModel(new UserDetailLazyDataModel("users-user-details", true));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean create() {
        // Only group names travel to the user service, so membership is defined by Group.getName.
        List<String> groupNames = new ArrayList<String>();
        for (Group group : getSelectedGroups()) {
            groupNames.add(group.getName());
        }
        // The user name is kept so that the redirect after the action points back to this user.
        setUserName(getSelectedProperty().getUsername());
        // When LDAP authentication is enabled, a fixed literal password is set on the user in
        // place of whatever was entered before the user service is called.
        if (SecurityUtil.isLDAPAuthenticationEnabled()) getSelectedProperty().setPassword("P4S5W0RD");
        return convertMessagesAndReturn(getUserService().createUser(getSelectedProperty(), groupNames));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean update() {
        // Encode password if it was changed.
        if (getSelectedProperty().getRawPassword() != null && !getSelectedProperty().getRawPassword().equals(SecurityConstants.NOT_A_PASSWORD)) {
            // The raw password holds the NOT_A_PASSWORD marker set in setAdditionalObjectParams
            // unless the user typed a new one, so an untouched field keeps the stored password and
            // only a changed value is encoded.
            getSelectedProperty().setPassword(getUserService().encodePassword(getSelectedProperty().getRawPassword(), getSelectedProperty()));
        }

        // Group membership is sent in full on every update, so unticking a group here removes the
        // user from it.
        List<String> groupNames = new ArrayList<String>();
        for (Group group : getSelectedGroups()) {
            groupNames.add(group.getName());
        }
        return convertMessagesAndReturn(getUserService().updateUser(getSelectedProperty(), groupNames));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete() {
        // Deletion goes by user name only; the rest of the selected user is not used.
        return convertMessagesAndReturn(getUserService().deleteUser(getSelectedProperty().getUsername()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Clearing the cached user names makes getUserNames reload them from the service on next
        // use.
        setSelectedTabIndex(null);
        getUserNames().clear();
        setSelectedProperty(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserDetail setAdditionalObjectParams(UserDetail selectedProperty, boolean restoredFromSession) {
        // A null user leaves the groups and permissions models as they were.
        if (selectedProperty != null) {
            if (isCreateMode()) {
                // A new user starts with empty password fields so the form demands real input.
                selectedProperty.setRawPassword("");
                selectedProperty.setConfPassword("");
            } else { // view and edit mode
                // Existing users get the marker value in both fields, so update can tell an
                // untouched password from a changed one.
                selectedProperty.setRawPassword(SecurityConstants.NOT_A_PASSWORD);
                selectedProperty.setConfPassword(SecurityConstants.NOT_A_PASSWORD);
            }

            // Groups must be loaded first because loadPermissions reads the selectedGroups list
            // that this call fills.
            loadGroups(selectedProperty);

            loadPermissions();
        }
        return selectedProperty;
    }

    /**
     * Builds the permissions table of the selected groups, listing for each permission
     * the roles granting it and the groups those roles come from.
     */
    private void loadPermissions() {
        // Permissions are ordered by category name, then by permission name. Two permissions whose
        // categories are equal and whose names match compare as 0, so the same permission reached
        // through several roles or groups lands on one key and its grants merge.
        SortedMap<Permission, Map<String, Set<String>>> permissionsMap =
                new TreeMap<Permission, Map<String, Set<String>>>(new Comparator<Permission>() {
                    @Override
                    public int compare(Permission o1, Permission o2) {
                        if (!o1.getCategory().equals(o2.getCategory())) {
                            return o1.getCategory().getName().compareTo(o2.getCategory().getName());
                        } else {
                            return o1.getName().compareTo(o2.getName());
                        }
                    }
                });
        // Builds permission, then role name, then the set of group names; the sets drop a group
        // met twice through the same role.
        for (Group userGroup : getSelectedGroups()) {
            List<Role> userGroupRoles = getSecurityService().findRolesBySecurityGroup(userGroup.getName(), true, false, false, true);
            for (Role userRole : userGroupRoles) {
                for (Permission userPermission : userRole.getPermissions()) {
                    Map<String, Set<String>> roleNames = permissionsMap.get(userPermission);
                    if (roleNames == null) {
                        roleNames = new HashMap<String, Set<String>>();
                        permissionsMap.put(userPermission, roleNames);
                    }

                    Set<String> groupNames = roleNames.get(userRole.getName());
                    if (groupNames == null) {
                        groupNames = new HashSet<String>();
                        roleNames.put(userRole.getName(), groupNames);
                    }
                    // Example: groups G1 and G2 both hold role R granting permission P, giving P
                    // mapped to R mapped to {G1, G2}.
                    groupNames.add(userGroup.getName());
                }
            }
        }

        // Flattens the map into one row per permission, in the comparator's order, with each role
        // as an entry of role name and its granting groups.
        List<UserPermission> items = new ArrayList<UserPermission>();
        for (Map.Entry<Permission, Map<String, Set<String>>> permissionEntry : permissionsMap.entrySet()) {
            UserPermission item = new UserPermission();
            item.name = permissionEntry.getKey().getName();
            item.category = permissionEntry.getKey().getCategory().getName();

            for (Map.Entry<String, Set<String>> roleEntry : permissionEntry.getValue().entrySet()) {
                Map.Entry<String, List<String>> role =
                        new AbstractMap.SimpleEntry<String, List<String>>(roleEntry.getKey(), new ArrayList<String>());
                for (String roleGroup : roleEntry.getValue()) {
                    role.getValue().add(roleGroup);
                }
                // Role order within a row follows HashMap iteration, so it is not sorted.
                item.roles.add(role);
            }
            items.add(item);
        }

        // With no selected groups the table is replaced by an empty model rather than left stale.
        setUserPermissions(new ArrayListLazyDataModel<UserPermission>("users-permissions", items));
    }

    /**
     * @param selectedProperty the user whose groups are selected
     */
    private void loadGroups(UserDetail selectedProperty) {
        // Every group is offered for selection; the same list is then narrowed to the user's own
        // groups.
        List<Group> groups = getGroupService().findAll();
        setAvailableGroups(new SelectableArrayListLazyDataModel<Group>("users-groups", groups) {
            private static final long serialVersionUID = 1L;

            @Override
            public List<Group> getSelectedList() {
                // The anonymous model reports the bean's current selection, so it follows any
                // later setSelectedGroups call.
                return UsersBean.this.getSelectedGroups();
            }
        });

        if (selectedProperty != null && StringUtils.isNotBlank(selectedProperty.getUsername())) {
            // retainAll keeps only groups the service reports for this user, which depends on
            // Group equality matching between the two lookups.
            groups.retainAll(getGroupService().getGroupsByUserName(selectedProperty.getUsername(), false, false));
        } else {
            // A new user without a name starts with no groups selected.
            groups.clear();
        }
        setSelectedGroups(groups);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String redirectToDetailForm() {
        // Returning null keeps navigation on the current view.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSelectedPropertyType() {
        return "User";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSelectedPropertyKey() {
        // Null when no user is loaded, so callers must accept a missing key.
        if (getSelectedProperty() != null) return getSelectedProperty().getUsername();
        else return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return "User";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void init() {
        // State is cleared before the mode and user are resolved, so nothing from an earlier
        // request survives.
        reset();

        if (!isCreateMode()) {
            // Edit mode needs a "canEdit" entry in the view map whose string form BooleanUtils
            // reads as true; anything else, including a missing entry, gives view mode.
            if (getViewMap().containsKey("canEdit") && BooleanUtils.toBoolean(getViewMap().get("canEdit").toString())) {
                setPageMode(MODE.EDIT);
            } else {
                setPageMode(MODE.VIEW);
            }
        }

        // The id parameter wins only when no saved request is waiting in the session.
        if (selectedPropertyId != null && getSessionMap().get("currentRequest") == null) {
            String id = URLDecoder.decodeQuietly(selectedPropertyId);
            setUserName(id);
            try {
                // The id is URL-decoded first, matching the encoding done by getRedirectPath.
                setSelectedProperty(getUserService().loadUserDetailByUsername(id, true));
            } catch (Exception e) {
                // A failed load in create mode yields a new enabled user with the requested name,
                // so toCreateMode can carry a typed name into the form; in other modes no user is
                // shown.
                if (isCreateMode()) {
                    setSelectedProperty(new UserDetail());
                    getSelectedProperty().setUsername(id);
                    getSelectedProperty().setEnabled(true);
                } else {
                    setSelectedProperty(null);
                }
            }
        } else if (getSessionMap().get("currentRequest") != null) {
            // A request saved in the session is restored and cleared; the user name is then taken
            // from the restored user, which must not be null here.
            getRequiredObjectsFromSessionAndClear();
            setUserName(getSelectedProperty().getUsername());
        } else if (isCreateMode()) {
            // Create mode without an id starts from a blank, enabled user.
            setSelectedProperty(new UserDetail());
            getSelectedProperty().setEnabled(true);
        }
    }

    public List<String> onComplete(String query) {
        if (log.isDebugEnabled()) log.debug("onComplete -> query: " + query);
        // The cached list is copied so that filtering never removes names from it.
        List<String> selectedUserNames = new ArrayList<String>(getUserNames());

        if (StringUtils.isNotBlank(query)) {
            // A blank query returns every user name.
            CollectionUtils.filter(selectedUserNames, new StartWithPredicate(query));
        }

        return selectedUserNames;
    }

    public void onChange(ValueChangeEvent event) {
        if (log.isDebugEnabled()) log.debug("onChange -> new value: " + event.getNewValue());
        setUserName((String) event.getNewValue());
        // Typing a new name drops the loaded user so stale details are not shown for it.
        setSelectedProperty(null);
    }

    public void onSelect(SelectEvent<String> event) {
        if (log.isDebugEnabled()) log.debug("onSelect -> selected value: " + event.getObject());
        setUserName(event.getObject());

        // Only a non-blank name triggers navigation to that user's page.
        if (StringUtils.isNotBlank(getUserName())) {
            forward(null, getRedirectPath(), true);
        }
    }

    public void onRowSelect(SelectEvent<UserDetail> event) {
        if (log.isDebugEnabled()) log.debug("onRowSelect -> selected value: " + event.getObject());
        // A row event without a user does nothing.
        if (event.getObject() != null) {
            setUserName(event.getObject().getUsername());
            forward(null, getRedirectPath(), true);
        }
    }

    /**
     * @param event the group row select event
     */
    public void onGroupRowSelect(SelectEvent<?> event) {
        if (log.isDebugEnabled()) log.debug("onGropRowSelect -> selected value: " + event.getObject());

        // The table selection has changed, so the permissions table is recomputed from the current
        // selected groups.
        loadPermissions();
    }

    /**
     * @param event the group row unselect event
     */
    public void onGroupRowUnselect(UnselectEvent<?> event) {
        if (log.isDebugEnabled()) log.debug("onGropRowSelect -> selected value: " + event.getObject());

        // Same recomputation as for a selection, so removing a group drops the permissions it
        // alone granted.
        loadPermissions();
    }

    /**
     * @return the userNames
     */
    public List<String> getUserNames() {
        // Reloads whenever the list is empty, so a service that returns no users is asked again on
        // each call.
        if (CollectionUtils.isEmpty(userNames)) {
            userNames.addAll(getUserService().listUsers());
            Collections.sort(userNames);
        }
        return userNames;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        // Blank or null names come back as "", so URL building never receives null.
        if (StringUtils.isNotBlank(userName)) return userName;
        else return "";
    }

    /**
     * @return the availableGroups
     */
    public LazyDataModel<Group> getAvailableGroups() {
        return availableGroups;
    }

    /**
     * @param availableGroups the availableGroups to set
     */
    public void setAvailableGroups(LazyDataModel<Group> availableGroups) {
        this.availableGroups = availableGroups;
    }

    public void setUserPermissions(LazyDataModel<UserPermission> userPermissions) {
        this.userPermissions = userPermissions;
    }

    public LazyDataModel<UserPermission> getUserPermissions() {
        return userPermissions;
    }

    /**
     * @param selectedGroups the selectedGroups to set
     */
    public void setSelectedGroups(List<Group> selectedGroups) {
        this.selectedGroups = selectedGroups;
    }

    public List<Group> getSelectedGroups() {
        return selectedGroups;
    }

    public void toCreateMode() throws IOException {
        // The current user name becomes the id parameter, which init in create mode uses as the
        // new user's name if no such user exists.
        super.toMode(MODE.CREATE, "id", getUserName());
    }

    /* (non-Javadoc)
     * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean#getAddActionForward()
     */
    @Override
    protected String getAddActionForward() {
        return getRedirectPath();
    }

    /* (non-Javadoc)
     * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean#getEditActionForward()
     */
    @Override
    protected String getEditActionForward() {
        return getRedirectPath();
    }

    /* (non-Javadoc)
     * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean#getDeleteActionForward()
     */
    @Override
    protected String getDeleteActionForward() {
        // The deleted user no longer exists, so the redirect carries an empty id, for example
        // "?id=".
        setUserName("");
        return getRedirectPath();
    }

    /**
     * @return the current request path without extension, with the user name as id parameter
     */
    private String getRedirectPath() {
        // The path must contain a '.', as lastIndexOf returning -1 would make substring throw.
        // Example: "/security/users.xhtml" with user "admin" gives "/security/users?id=admin".
        String pathInfo = FacesUtils.getRequestPathInfo();
        return pathInfo.substring(0, pathInfo.lastIndexOf('.')) + "?id=" + URLEncoder.encodeQuietly(getUserName());
    }

    public void showGroupDetails(Group selectedGroup) {
        if (selectedGroup != null) {
            // Tree layout: a root, one expanded details node with name, description and enabled
            // flag, and a roles subtree under it.
            setRoot(new DefaultTreeNode(new EnvironmentProperty("Security Group", "-")));
            TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty("Security Group Details", "-"), getRoot());
            detailsNode.setExpanded(true);
            new DefaultTreeNode(new EnvironmentProperty("Name", selectedGroup.getName()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Description", selectedGroup.getDescription()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils.toStringYesNo(selectedGroup.isEnabled())), detailsNode);
            createRolesNode(selectedGroup, detailsNode);
        } else {
            // A null group yields an empty tree so the dialog shows nothing.
            setRoot(new DefaultTreeNode());
        }
    }

    /**
     * @param selectedGroup the group whose roles are shown
     * @param parent the node the roles are added to
     */
    private void createRolesNode(Group selectedGroup, TreeNode<EnvironmentProperty> parent) {
        TreeNode<EnvironmentProperty> rolesNode = new DefaultTreeNode(new EnvironmentProperty("Roles", "-"), parent);

        // The last flag is true only in view mode, so the role lookup can differ between viewing
        // and editing a user.
        List<Role> roles = getSecurityService().findRolesBySecurityGroup(selectedGroup.getName(), true, true, true, isViewMode());
        for (Role role : roles) {
            TreeNode<EnvironmentProperty> roleNode = new DefaultTreeNode(new EnvironmentProperty("Role", role.getName()), rolesNode);
            new DefaultTreeNode(new EnvironmentProperty("Name", role.getName()), roleNode);
            new DefaultTreeNode(new EnvironmentProperty("Help", role.getHelp()), roleNode);
            new DefaultTreeNode(new EnvironmentProperty("Global", BooleanUtils.toStringYesNo(role.isGlobal())), roleNode);

            TreeNode<EnvironmentProperty> permissionsNode = new DefaultTreeNode(new EnvironmentProperty("Enabled Permissions", "-"), roleNode);
            // Keyed by category name and rebuilt for each role, so a role's permissions group
            // under one node per category while categories of different roles stay separate.
            Map<String, TreeNode<EnvironmentProperty>> categoryNodesMap = new HashMap<String, TreeNode<EnvironmentProperty>>();
            for (Permission permission : role.getPermissions()) {
                TreeNode<EnvironmentProperty> categoryNode = categoryNodesMap.get(permission.getCategory().getName());
                if (categoryNode == null) {
                    categoryNode = new DefaultTreeNode(new EnvironmentProperty("Category", permission.getCategory().getName()), permissionsNode);
                    categoryNodesMap.put(permission.getCategory().getName(), categoryNode);
                }
                TreeNode<EnvironmentProperty> permissionNode = new DefaultTreeNode(new EnvironmentProperty("Permission", permission.getName()), categoryNode);
                // Each permission lists whether it checks project group and environment, shown as
                // yes or no text.
                new DefaultTreeNode(new EnvironmentProperty("Checks for Project Group", BooleanUtils.toStringYesNo(permission.isCheckProject())), permissionNode);
                new DefaultTreeNode(new EnvironmentProperty("Checks for Environment", BooleanUtils.toStringYesNo(permission.isCheckType())), permissionNode);
            }

            TreeNode<EnvironmentProperty> projectGroupsNode = new DefaultTreeNode(new EnvironmentProperty("Project Groups", "-"), roleNode);
            // Each project group lists its projects beneath a "Projects" node.
            for (ProjectGroup projectGroup : role.getProjectGroups()) {
                TreeNode<EnvironmentProperty> projGroupNode = new DefaultTreeNode(new EnvironmentProperty("Project Group:", projectGroup.getName()), projectGroupsNode);
                new DefaultTreeNode(new EnvironmentProperty("Name", projectGroup.getName()), projGroupNode);
                TreeNode<EnvironmentProperty> projectsNode = new DefaultTreeNode(new EnvironmentProperty("Projects", "-"), projGroupNode);
                for (String projectName : projectGroup.getProjects()) {
                    new DefaultTreeNode(new EnvironmentProperty("Project", projectName), projectsNode);
                }
            }

            TreeNode<EnvironmentProperty> envTypesNode = new DefaultTreeNode(new EnvironmentProperty("Environments", "-"), roleNode);
            // Each environment shows its live flag and its two approval group lists.
            for (EnvType envType : role.getEnvTypes()) {
                TreeNode<EnvironmentProperty> envTypeNode = new DefaultTreeNode(new EnvironmentProperty("Environment", envType.getName()), envTypesNode);
                new DefaultTreeNode(new EnvironmentProperty("Name", envType.getName()), envTypeNode);
                new DefaultTreeNode(new EnvironmentProperty("Live", BooleanUtils.toStringYesNo(envType.isLive())), envTypeNode);

                TreeNode<EnvironmentProperty> dagNode = new DefaultTreeNode(new EnvironmentProperty("Deployment Approval Groups", "-"), envTypeNode);
                for (String groupName : envType.getDeploymentApprovalGroups()) {
                    new DefaultTreeNode(new EnvironmentProperty("Group Name", groupName), dagNode);
                }

                TreeNode<EnvironmentProperty> cagNode = new DefaultTreeNode(new EnvironmentProperty("Configuration Approval Groups", "-"), envTypeNode);
                for (String groupName : envType.getConfigurationApprovalGroups()) {
                    new DefaultTreeNode(new EnvironmentProperty("Group Name", groupName), cagNode);
                }
            }
        }
    }

    /**
     * @param root the root to set
     */
    public void setRoot(TreeNode<EnvironmentProperty> root) {
        this.root = root;
    }

    /**
     * @return the root
     */
    public TreeNode<EnvironmentProperty> getRoot() {
        return root;
    }

    /**
     * One row of the permissions table: permission name, category name, and entries pairing each
     * granting role name with the groups that carry that role.
     */
    public static class UserPermission {
        private String name;
        private String category;
        /**
         * Filled directly by loadPermissions through the field, not through setRoles.
         */
        private List<Map.Entry<String, List<String>>> roles = new ArrayList<Map.Entry<String, List<String>>>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public List<Map.Entry<String, List<String>>> getRoles() {
            return roles;
        }

        public void setRoles(List<Map.Entry<String, List<String>>> roles) {
            this.roles = roles;
        }

    }
}
