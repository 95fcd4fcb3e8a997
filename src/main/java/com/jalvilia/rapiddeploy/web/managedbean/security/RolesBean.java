/*
 * Backs the role administration pages. It finds a role from the decoded request id, shows and
 * edits which permissions, security groups, project groups and environment types the role holds,
 * and sends create, update and delete requests to the security service. init clears the cached
 * lookup lists, sets the page mode and then resolves the selected role. After that,
 * setAdditionalObjectParams builds one selectable lazy table per kind of item and preselects the
 * role's current members, and saving turns those selected lists back into id or name lists. Role
 * names feed an autocomplete, navigation redirects to the same page with the role name as id, and
 * the show methods rebuild a shared detail tree.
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
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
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
import java.util.List;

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
 * Spring bean named rolesBean in the "view" scope, proxied by target class so callers always reach
 * the instance for the current view. Role is used as both type arguments of the CRUD base class.
 */
@Component("rolesBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class RolesBean extends AbstractCrudBackingBean<Role, Role> {

    private static final long serialVersionUID = 5793062145198202254L;

    private static final Log log = LogFactory.getLog(GroupsBean.class);
    /**
     * Sorted cache of all role names for the autocomplete. It is final, so reset clears it in
     * place instead of replacing it.
     */
    private final List<String> roleNames = new ArrayList<String>();
    /**
     * Lookup caches filled on first use by their getters. Setting one to null, as reset does,
     * makes the next getter call query the services again.
     */
    private List<Role> allRoles;
    private List<Permission> allPermissions;
    private List<Group> allSecurityGroups;
    private List<ProjectGroup> allProjectGroups;
    private List<EnvType> allEnvTypes;
    
    /**
     * Name of the role the page is working on. It is the source of the id parameter in every
     * redirect built by getRedirectPath.
     */
    private String roleName;
    /**
     * Each available model lists every item of its kind for the current role. The paired selected
     * list holds the items ticked for that role and is what create and update send.
     */
    private LazyDataModel<Permission> availablePermissions = null;
    private List<Permission> selectedPermissions = new ArrayList<Permission>();
    private LazyDataModel<Group> availableSecurityGroups = null;
    private List<Group> selectedSecurityGroups = new ArrayList<Group>();
    private LazyDataModel<ProjectGroup> availableProjectGroups = null;
    private List<ProjectGroup> selectedProjectGroups = new ArrayList<ProjectGroup>();
    private LazyDataModel<EnvType> availableEnvironmentTypes = null;
    private List<EnvType> selectedEnvironmentTypes = new ArrayList<EnvType>();
    /**
     * Starts as an empty node so the detail tree always has a root before any show method runs.
     */
    private TreeNode<EnvironmentProperty> root = new DefaultTreeNode();

    @Override
    public boolean create() {
        // Permissions are sent by id, while every other kind of item is sent by name.
        List<String> enabledPermissionIds = new ArrayList<String>();
        for (Permission permission : getSelectedPermissions()) {
            enabledPermissionIds.add(permission.getId());
        }

        List<String> enabledSecurityGroupNames = new ArrayList<String>();
        for (Group secGroup : getSelectedSecurityGroups()) {
            enabledSecurityGroupNames.add(secGroup.getName());
        }

        // For a global role these two lists stay empty, so no project groups or environment types
        // are sent, whatever is still ticked in their tables.
        List<String> enabledProjectGroupNames = new ArrayList<String>();
        List<String> enabledEnvTypeNames = new ArrayList<String>();
        if (!getSelectedProperty().isGlobal()) {
            for (ProjectGroup projectGroup : getSelectedProjectGroups()) {
                enabledProjectGroupNames.add(projectGroup.getName());
            }

            for (EnvType envType : getSelectedEnvironmentTypes()) {
                enabledEnvTypeNames.add(envType.getName());
            }
        }

        // Stores the new role's name first, so the redirect built afterwards by
        // getAddActionForward carries the created role's id.
        setRoleName(getSelectedProperty().getName());
        return convertMessagesAndReturn(getSecurityService().createRole(
                getSelectedProperty().getName(), getSelectedProperty().isGlobal(),
                getSelectedProperty().getHelp(), enabledPermissionIds, 
                enabledSecurityGroupNames, enabledProjectGroupNames,
                enabledEnvTypeNames));
    }

    @Override
    public boolean update() {
        // Builds the same lists in the same way as create. Unlike create, it leaves roleName as
        // set during init.
        List<String> enabledPermissionIds = new ArrayList<String>();
        for (Permission permission : getSelectedPermissions()) {
            enabledPermissionIds.add(permission.getId());
        }

        List<String> enabledSecurityGroupNames = new ArrayList<String>();
        for (Group secGroup : getSelectedSecurityGroups()) {
            enabledSecurityGroupNames.add(secGroup.getName());
        }

        List<String> enabledProjectGroupNames = new ArrayList<String>();
        List<String> enabledEnvTypeNames = new ArrayList<String>();
        if (!getSelectedProperty().isGlobal()) {
            for (ProjectGroup projectGroup : getSelectedProjectGroups()) {
                enabledProjectGroupNames.add(projectGroup.getName());
            }

            for (EnvType envType : getSelectedEnvironmentTypes()) {
                enabledEnvTypeNames.add(envType.getName());
            }
        }

        return convertMessagesAndReturn(getSecurityService().updateRole(
                getSelectedProperty().getName(), getSelectedProperty().isGlobal(),
                getSelectedProperty().getHelp(), enabledPermissionIds, 
                enabledSecurityGroupNames, enabledProjectGroupNames,
                enabledEnvTypeNames));        
    }

    @Override
    public boolean delete() {
        // Deletes by name only. getDeleteActionForward then blanks roleName, so the page returns
        // with an empty id.
        return convertMessagesAndReturn(getSecurityService().deleteRole(
                getSelectedProperty().getName()));
    }

    @Override
    public void reset() {
        // Drops the cached roles, permissions, project groups and environment types, and empties
        // the names list. Each is reloaded lazily on next access, in the page mode current at that
        // moment.
        setSelectedTabIndex(null);
        getRoleNames().clear();
        setSelectedProperty(null);
        setAllPermissions(null);
        setAllRoles(null);
        setAllProjectGroups(null);
        setAllEnvTypes(null);
        
        // Nulling the table model makes getLazyPropertyModel rebuild it from a fresh role list.
        setLazyPropertyModel(null);
    }

    @Override
    public LazyDataModel<Role> getLazyPropertyModel() {
        // Built once per reset, from getAllRoles, under the key "roles-roles".
        if (super.getLazyPropertyModel() == null) {
            setLazyPropertyModel(new ArrayListLazyDataModel<Role>("roles-roles", getAllRoles()));
        }
        return super.getLazyPropertyModel();
    }

    @Override
    public Role setAdditionalObjectParams(Role selectedProperty, boolean restoredFromSession) {
        // With no selected role nothing is loaded, and the tables and selections keep their
        // previous values.
        if (selectedProperty != null) {
            loadPermissions(selectedProperty);
            loadSecurityGroups(selectedProperty);
            loadProjectGroups(selectedProperty);
            loadEnvTypes(selectedProperty);
        }
        return selectedProperty;
    }

    /**
     * Copies the full permission list, wraps the copy in a selectable model and then narrows the
     * same copy to the role's own permissions. The result is that selectedPermissions keeps the
     * order of the full list. For example, if the full list is [A, B, C] and the role holds [C,
     * A], the selection becomes [A, C].
     */
    private void loadPermissions(Role selectedProperty) {
        final List<Permission> permissions = new ArrayList<Permission>(getAllPermissions());
        setAvailablePermissions(new SelectableArrayListLazyDataModel<Permission>(
                "roles-permissions", permissions) {

            private static final long serialVersionUID = 1L;

            // Ties the table's selection to the bean's current selected list through this getter,
            // so the table follows later setSelectedPermissions calls.
            @Override
            public List<Permission> getSelectedList() {
                return getSelectedPermissions();
            }
        });
        // If the role has no permissions, selectedPermissions is left exactly as it was.
        if (CollectionUtils.isNotEmpty(selectedProperty.getPermissions())) {
            permissions.retainAll(selectedProperty.getPermissions());
            setSelectedPermissions(permissions);
        }
    }

    /**
     * Works like loadPermissions, except that the role's groups come from the group service looked
     * up by role name and not from the role object.
     */
    private void loadSecurityGroups(Role selectedProperty) {
        // security groups
        final List<Group> securityGroups = new ArrayList<Group>(getAllSecurityGroups());
        setAvailableSecurityGroups(new SelectableArrayListLazyDataModel<Group>(
                "roles-security-groups", securityGroups) {
                    
            private static final long serialVersionUID = 1L;
            
            @Override
            public List<Group> getSelectedList() {
                return getSelectedSecurityGroups();
            }
        });
        // A blank name, such as an unnamed new role, skips the lookup and leaves
        // selectedSecurityGroups unchanged.
        if(StringUtils.isNotBlank(selectedProperty.getName())) {
            securityGroups.retainAll(getGroupService().findAllByRoleName(selectedProperty.getName()));
            setSelectedSecurityGroups(securityGroups);

        }
    }

    /**
     * Same copy, wrap and retainAll steps as loadPermissions, matching the role's project groups
     * by equals.
     */
    private void loadProjectGroups(Role selectedProperty) {
        // project groups
        final List<ProjectGroup> projectGroups = new ArrayList<ProjectGroup>(getAllProjectGroups());
        setAvailableProjectGroups(new SelectableArrayListLazyDataModel<ProjectGroup>(
                "roles-project-groups", projectGroups) {
            
            private static final long serialVersionUID = 1L;

            @Override
            public List<ProjectGroup> getSelectedList() {
                return getSelectedProjectGroups();
            }
        });
        if (CollectionUtils.isNotEmpty(selectedProperty.getProjectGroups())) {
            projectGroups.retainAll(selectedProperty.getProjectGroups());
            setSelectedProjectGroups(projectGroups);
        }
    }

    /**
     * Same pattern again, for environment types.
     */
    private void loadEnvTypes(Role selectedProperty) {
        // environment types
        final List<EnvType> envTypes = new ArrayList<EnvType>(getAllEnvTypes());
        setAvailableEnvironmentTypes(new SelectableArrayListLazyDataModel<EnvType>(
                "roles-env-types", envTypes) {
                 
             private static final long serialVersionUID = 1L;

            @Override
            public List<EnvType> getSelectedList() {
                return getSelectedEnvironmentTypes();
            }
        });
        if (CollectionUtils.isNotEmpty(selectedProperty.getEnvTypes())) {
            envTypes.retainAll(selectedProperty.getEnvTypes());
            setSelectedEnvironmentTypes(envTypes);
        }
    }

    @Override
    public String redirectToDetailForm() {
        // Returning null gives no navigation outcome, so the view stays on the current page.
        return null;
    }

    @Override
    public String getSelectedPropertyType() {
        return "Role";
    }

    @Override
    public String getSelectedPropertyKey() {
        // Null when no role is selected, otherwise the role name.
        if(getSelectedProperty() != null)
            return getSelectedProperty().getName();
        return null;
    }

    @Override
    public void setTitle() {
        // do nothing.
    }

    @Override
    public String getTitle() {
        return "Role";
    }

    @Override
    protected void init() {        
        // Must run before the mode is set. Because getAllRoles, getAllProjectGroups and
        // getAllEnvTypes pass isViewMode() to the service, the lists reloaded below are fetched
        // for the mode chosen next.
        reset();
        
        if(!isCreateMode()) {
            // Outside create mode the page is editable only if the view map holds canEdit with a
            // value BooleanUtils reads as true, such as "true", "on" or "yes" in any case. Any
            // other value gives view mode.
            if(getViewMap().containsKey("canEdit") && BooleanUtils.toBoolean(getViewMap().get("canEdit").toString())) {
                setPageMode(AbstractBackingBean.MODE.EDIT);
            } else {
                setPageMode(AbstractBackingBean.MODE.VIEW);
            }
        }
        
        // Three cases follow. First, an id arrives without a stored request: the role is looked up
        // by that id. Second, a stored request exists: it is restored from the session. Third,
        // create mode without an id: an empty role is started.
        if (selectedPropertyId != null && getSessionMap().get("currentRequest") == null) {
                // The lookup, roleName and the new Role in create mode all use the decoded id.
                String id = URLDecoder.decodeQuietly(selectedPropertyId);
                setRoleName(id);
                // Linear search with an exact, case-sensitive name match against the freshly
                // loaded roles. The first match wins.
                for (Role role : getAllRoles()) {
                    if(role.getName().equals(id)) {
                        setSelectedProperty(role);
                        break;
                    }
                }
                
                // If no role matched, create mode starts a new role named after the id, so opening
                // create with id=foo prefills "foo". Other modes leave nothing selected. Either
                // way the method returns early.
                if(getSelectedProperty() == null) {
                    if(isCreateMode()) {
                        setSelectedProperty(new Role());
                        getSelectedProperty().setName(id);
                    } else {
                        setSelectedProperty(null);
                    }
                    return;
                }
        } else if (getSessionMap().get("currentRequest") != null) {
            // The next line reads the selected role's name, so the session restore must leave a
            // role selected or it throws.
            getRequiredObjectsFromSessionAndClear();
            setRoleName(getSelectedProperty().getName());
        } else if (isCreateMode()) {
            setSelectedProperty(new Role());
        }
    }

    /***
     * On Complete event handler.
     * 
     * @param query
     */
    public List<String> onComplete(String query) {
        if (log.isDebugEnabled()) {
            log.debug("onComplete -> query: " + query);
        }
        // Filters a copy, because CollectionUtils.filter removes entries in place and would
        // otherwise shrink the cached name list.
        final List<String> selectedRoleNames = new ArrayList<String>(getRoleNames());
        // A null or blank query returns every role name.
        if (StringUtils.isNotBlank(query)) {
            // Keeps only the names StartWithPredicate accepts for the query.
            CollectionUtils.filter(selectedRoleNames, new StartWithPredicate(query));

        }
        return selectedRoleNames;
    }
    
    /***
     * On Change event handler.
     * 
     * @param event
     */
    public void onChange(ValueChangeEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onChange -> new value: " + event.getNewValue());
        }
        // Typing a new name discards the previously selected role, so the form no longer shows
        // stale data for a different name.
        setRoleName((String) event.getNewValue());
        this.setSelectedProperty(null);
    }

    /***
     * On Select event handler.
     * 
     * @param event
     */
    public void onSelect(SelectEvent<String> event) {
        if (log.isDebugEnabled()) {
            log.debug("onSelect -> selected value: " + event.getObject());
        }
        setRoleName(event.getObject());
        // A blank choice stores "" and stays on the page. Otherwise the page forwards to itself
        // with the new id.
        if (StringUtils.isNotBlank(getRoleName())) {
            forward(null, getRedirectPath(), true);
        }
    }
    
    /***
     * On Row Select event handler.
     * 
     * @param event
     */
    public void onRowSelect(SelectEvent<Role> event) {
        if (log.isDebugEnabled()) {
            log.debug("onRowSelect -> selected value: " + event.getObject());
        }
        // A null row is ignored. Otherwise the row's role name becomes the id of the redirect.
        if (event.getObject() != null) {
            setRoleName(event.getObject().getName());
            forward(null, getRedirectPath(), true);
        }
    }

    public List<Group> getAllSecurityGroups() {
        // Fetched once from the group service. reset does not clear this cache.
        if (allSecurityGroups == null) {
            allSecurityGroups = getGroupService().findAll();
        }
        return allSecurityGroups;
    }

    public List<ProjectGroup> getAllProjectGroups() {
        if (allProjectGroups == null) {
            // Passes the view-mode flag to the service, so the lists cached for view and edit
            // modes can differ.
            allProjectGroups = getSecurityService().findAllProjectGroups(isViewMode());
        }
        return allProjectGroups;
    }

    public void setAllProjectGroups(List<ProjectGroup> allProjectGroups) {
        this.allProjectGroups = allProjectGroups;
    }

    public List<EnvType> getAllEnvTypes() {
        if (allEnvTypes == null) {
            allEnvTypes = getSecurityService().findAllEnvTypes(isViewMode());
        }
        return allEnvTypes;
    }

    public void setAllEnvTypes(List<EnvType> allEnvTypes) {
        this.allEnvTypes = allEnvTypes;
    }

    public List<Permission> getAllPermissions() {
        if (allPermissions == null) {
            allPermissions = getSecurityService().findAllPermissions();
        }
        return allPermissions;
    }

    public void setAllPermissions(List<Permission> allPermissions) {
        this.allPermissions = allPermissions;
    }

    public List<Role> getAllRoles() {
        if (allRoles == null) {
            // Fetched with three true flags plus the view-mode flag. The same list serves the
            // table model, the name list and the id lookup in init.
            allRoles = getSecurityService().findAllRoles(true, true, true, isViewMode());
        }
        return allRoles;
    }

    public void setAllRoles(List<Role> allRoles) {
        this.allRoles = allRoles;
    }

    public List<String> getRoleNames() {
        // Rebuilds only when the list is empty. With no roles at all, it runs the loop again on
        // every call against the cached role list.
        if (CollectionUtils.isEmpty(roleNames)) {
            for (Role role : getAllRoles()) {
                roleNames.add(role.getName());
                // Sorts inside the loop, so the list is in natural string order once all names are
                // added.
                Collections.sort(roleNames);
            }
        }
        return roleNames;
    }

    public String getRoleName() {
        // Null, empty and whitespace-only names all come back as "", never null.
        if (StringUtils.isNotBlank(roleName)) {
            return roleName;
        }
        return "";
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public LazyDataModel<Permission> getAvailablePermissions() {
        return availablePermissions;
    }

    public void setAvailablePermissions(LazyDataModel<Permission> availablePermissions) {
        this.availablePermissions = availablePermissions;
    }

    public List<Permission> getSelectedPermissions() {
        return selectedPermissions;
    }

    public void setSelectedPermissions(List<Permission> selectedPermissions) {
        this.selectedPermissions = selectedPermissions;
    }

    public LazyDataModel<Group> getAvailableSecurityGroups() {
        return availableSecurityGroups;
    }

    public void setAvailableSecurityGroups(LazyDataModel<Group> availableSecurityGroups) {
        this.availableSecurityGroups = availableSecurityGroups;
    }

    public List<Group> getSelectedSecurityGroups() {
        return selectedSecurityGroups;
    }

    public void setSelectedSecurityGroups(List<Group> selectedSecurityGroups) {
        this.selectedSecurityGroups = selectedSecurityGroups;
    }

    public LazyDataModel<ProjectGroup> getAvailableProjectGroups() {
        return availableProjectGroups;
    }

    public void setAvailableProjectGroups(LazyDataModel<ProjectGroup> availableProjectGroups) {
        this.availableProjectGroups = availableProjectGroups;
    }

    public List<ProjectGroup> getSelectedProjectGroups() {
        return selectedProjectGroups;
    }

    public void setSelectedProjectGroups(List<ProjectGroup> selectedProjectGroups) {
        this.selectedProjectGroups = selectedProjectGroups;
    }

    public LazyDataModel<EnvType> getAvailableEnvironmentTypes() {
        return availableEnvironmentTypes;
    }

    public void setAvailableEnvironmentTypes(LazyDataModel<EnvType> availableEnvironmentTypes) {
        this.availableEnvironmentTypes = availableEnvironmentTypes;
    }

    public List<EnvType> getSelectedEnvironmentTypes() {
        return selectedEnvironmentTypes;
    }

    public void setSelectedEnvironmentTypes(List<EnvType> selectedEnvironmentTypes) {
        this.selectedEnvironmentTypes = selectedEnvironmentTypes;
    }

    public void toCreateMode() throws IOException {
        // Switches to create mode and passes the current role name as the id parameter, so the new
        // role's form starts with that name.
        super.toMode(AbstractBackingBean.MODE.CREATE, "id", getRoleName());
    }

    @Override
    protected String getAddActionForward() {
        // Add and edit both return to the same page for the current role name.
        return getRedirectPath();
    }

    @Override
    protected String getEditActionForward() {
        return getRedirectPath();
    }

    @Override
    protected String getDeleteActionForward() {
        // Cleared before building the path, so after a delete the page reopens with an empty id
        // and no role selected.
        setRoleName(StringUtils.EMPTY);
        return getRedirectPath();
    }

    private String getRedirectPath() {
        // Cuts the extension after the last dot and appends the encoded role name. For example,
        // "/admin/roles.xhtml" with role "ops" gives "/admin/roles?id=ops", and a blank name gives
        // "/admin/roles?id=". The path must contain a dot, because lastIndexOf returns -1
        // otherwise and substring would throw.
        String pathInfo = FacesUtils.getRequestPathInfo();
        return pathInfo.substring(0, pathInfo.lastIndexOf('.')) + "?id=" + URLEncoder.encodeQuietly(getRoleName());
    }
    
    /**
     * Each show method replaces root with a new tree, so only one item's details show at a time,
     * and a null argument leaves an empty tree. Here the tree is a root with an expanded details
     * node holding the name and the two check flags as Yes or No, plus a collapsed node listing
     * roles.
     */
    public void showPermissionDetails(Permission permission) {
        if (permission != null) {
            setRoot(new DefaultTreeNode(new EnvironmentProperty("Permission", "-")));
            final TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty(
                    "Permission Details", permission.getName()), getRoot());
            detailsNode.setExpanded(true);
            //projectgroup check
            new DefaultTreeNode(new EnvironmentProperty("Checks for Project Group", BooleanUtils
                    .toStringYesNo(permission.isCheckProject())), detailsNode);
            // environment check
            new DefaultTreeNode(new EnvironmentProperty("Checks for Environment", BooleanUtils
                    .toStringYesNo(permission.isCheckType())), detailsNode);

            // roles               
            final TreeNode<EnvironmentProperty> rolesNode = new DefaultTreeNode(new EnvironmentProperty("Roles", "-"), getRoot());
            // Queries the service for every role that contains this permission, by id, with all
            // four flags false.
            final List<Role> roles = getSecurityService().findRolesByPermission(permission.getId(), false, false, false, false);
            for(Role role : roles) {
                new DefaultTreeNode(new EnvironmentProperty("Name", role.getName()), rolesNode);
            }

        } else {
            setRoot(new DefaultTreeNode());
        }
    }
    
    /**
     * Builds a tree with an expanded details node holding the group name and an expanded node
     * listing each project name in the group.
     */
    public void showProjectGroupDetails(ProjectGroup projectGroup) {
        if (projectGroup != null) {
            setRoot(new DefaultTreeNode(new EnvironmentProperty("Project Group", "-")));
            final TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty(
                    "Project Group Details", "-"), getRoot());
            detailsNode.setExpanded(true);
            new DefaultTreeNode(new EnvironmentProperty("Name", projectGroup.getName()), detailsNode);

            // projects
            final TreeNode<EnvironmentProperty> projectsNode = new DefaultTreeNode(new EnvironmentProperty("Projects", "-"), getRoot());
            projectsNode.setExpanded(true);
            for (String projectName : projectGroup.getProjects()) {
                new DefaultTreeNode(new EnvironmentProperty("Project Name", projectName), projectsNode);
            }

        } else {
            setRoot(new DefaultTreeNode());
        }
    }
    
    /**
     * Builds a tree with the environment's name and live flag, then one expanded node each for
     * deployment approval group names and configuration approval group names.
     */
    public void showEnvironmentTypeDetails(EnvType envType) {
        if (envType != null) {
            setRoot(new DefaultTreeNode(new EnvironmentProperty("Environment", "-")));
            final TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty(
                    "Environment Details", "-"), getRoot());
            detailsNode.setExpanded(true);
            // String.valueOf turns a null name into the text "null" instead of a null value.
            new DefaultTreeNode(new EnvironmentProperty("Name", String.valueOf(envType.getName())), detailsNode);
            
            new DefaultTreeNode(new EnvironmentProperty("Live", BooleanUtils
                    .toStringYesNo(envType.isLive())), detailsNode);

            // deployment approval groups
            final TreeNode<EnvironmentProperty> dagNode = new DefaultTreeNode(new EnvironmentProperty(
                    "Deployment Approval Groups", "-"), getRoot());
            dagNode.setExpanded(true);
            for (String groupName : envType.getDeploymentApprovalGroups()) {
                new DefaultTreeNode(new EnvironmentProperty("Group Name", groupName), dagNode);
            }

            // configuration approval groups
            final TreeNode<EnvironmentProperty> cagNode = new DefaultTreeNode(new EnvironmentProperty(
                    "Configuration Approval Groups", "-"), getRoot());
            cagNode.setExpanded(true);
            for (String groupName : envType.getConfigurationApprovalGroups()) {
                new DefaultTreeNode(new EnvironmentProperty("Group Name", groupName), cagNode);
            }
        } else {
            setRoot(new DefaultTreeNode());
        }
    }
    
    /**
     * Builds a tree with group details and, nested under them, each user in the group with that
     * user's own groups. This costs one user lookup plus one group lookup per user.
     */
    public void showSecurityGroupDetails(Group selectedGroup) {
        if (selectedGroup != null) {
            setRoot(new DefaultTreeNode(new EnvironmentProperty("Security Group", "-")));
            final TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty(
                    "Security Group Details", "-"), getRoot());
            detailsNode.setExpanded(true);
            new DefaultTreeNode(new EnvironmentProperty("Name", selectedGroup.getName()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Description", selectedGroup
                    .getDescription()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils
                    .toStringYesNo(selectedGroup.isEnabled())), detailsNode);

            // users
            TreeNode<EnvironmentProperty> usersNode = new DefaultTreeNode(
                    new EnvironmentProperty("Users", "-"), detailsNode);
            // Both services are fetched once, outside the loop, and reused for every user.
            UserService userService = getUserService();
            GroupService groupService = getGroupService();
            for (UserDetail user : userService
                    .getUsersBySecurityGroup(selectedGroup.getName(), false)) {
                TreeNode<EnvironmentProperty> userNode = new DefaultTreeNode(
                        new EnvironmentProperty("User", user.getUsername()), usersNode);
                new DefaultTreeNode(new EnvironmentProperty("Username", user.getUsername()), userNode);
                new DefaultTreeNode(new EnvironmentProperty("First Name", user.getFirstname()), userNode);
                new DefaultTreeNode(new EnvironmentProperty("Last Name", user.getLastname()), userNode);
                new DefaultTreeNode(new EnvironmentProperty("Email", user.getEmail()), userNode);
                new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils.toStringYesNo(user
                        .isEnabled())), userNode);

                // groups
                final TreeNode<EnvironmentProperty> groupsNode = new DefaultTreeNode(
                        new EnvironmentProperty("Groups", "-"), userNode);
                groupsNode.setExpanded(true);
                // Lists every group of this user, not only the selected one, so the selected group
                // appears again among them.
                List<Group> groups = groupService.getGroupsByUserName(user.getUsername(), false,
                        false);
                for (Group group : groups) {
                    TreeNode<EnvironmentProperty> groupNode = new DefaultTreeNode(
                            new EnvironmentProperty("Group", group.getName()), groupsNode);
                    new DefaultTreeNode(new EnvironmentProperty("Name", group.getName()), groupNode);
                    new DefaultTreeNode(new EnvironmentProperty("Decription", group.getDescription()),
                            groupNode);
                    new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils
                            .toStringYesNo(group.isEnabled())), groupNode);
                }
            }
        } else {
            setRoot(new DefaultTreeNode());
        }
    }

    /**
     * Same header and details as showSecurityGroupDetails, without the user subtree or any service
     * calls.
     */
    public void showGroupDetails(Group selectedGroup) {
        if (selectedGroup != null) {
            setRoot(new DefaultTreeNode(new EnvironmentProperty("Security Group", "-")));
            final TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty(
                    "Security Group Details", "-"), getRoot());
            detailsNode.setExpanded(true);
            new DefaultTreeNode(new EnvironmentProperty("Name", selectedGroup.getName()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Description", selectedGroup
                    .getDescription()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils
                    .toStringYesNo(selectedGroup.isEnabled())), detailsNode);
        } else {
            setRoot(new DefaultTreeNode());
        }
    }
    
    /**
     * The view reads this tree. It is replaced whole by each show method, never changed in place.
     */
    public TreeNode<EnvironmentProperty> getRoot() {
        return root;
    }

    public void setRoot(TreeNode<EnvironmentProperty> root) {
        this.root = root;
    }
}
