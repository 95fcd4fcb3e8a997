/*
 * Backs the JSF pages that list, create, edit and delete environment types, each with a live flag,
 * linked environments, enabled roles and two sets of approval groups. init resets the cached state
 * and picks edit or view mode from a "canEdit" view-map entry. It then resolves the selected item
 * from the decoded id parameter, from a request saved in the session, or as a new EnvType in
 * create mode. setAdditionalObjectParams builds selectable lazy models over cached lists of
 * environments, non-global roles and groups, and preselects the entries linked to the selected
 * item. create and update turn those selections into ids and names for the security service, and
 * the navigation handlers forward to the current page with the chosen name as its id. The
 * show*Details methods rebuild one shared tree root that shows an environment, group or role.
 */
package com.jalvilia.rapiddeploy.web.managedbean.security;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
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
 * View scope gives one instance per JSF view, so every cached list below lives as long as that
 * view. The target-class proxy lets longer-lived beans hold a reference that resolves to the
 * current view's instance.
 */
@Component("envTypesBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EnvTypesBean extends AbstractCrudBackingBean<EnvType, EnvType> {

    private static final long serialVersionUID = 31187503179378034L;
    private static final Log log = LogFactory.getLog(ProjectGroupsBean.class);
    /**
     * Final, so it is filled in place by getEnvTypeNames and emptied in place by reset rather than
     * replaced.
     */
    private final List<String> envTypeNames = new ArrayList<String>();
    /**
     * A null value means the next getAllEnvTypes call queries the security service again.
     */
    private List<EnvType> allEnvTypes;
    private String envTypeName;
    /**
     * The available* models are built at most once per view by the load* methods and stay null
     * until a non-null item is selected.
     */
    private LazyDataModel<Role> availableRoles = null;
    /**
     * The selected* lists are what the selectable models report as the current selection, and what
     * create and update read.
     */
    private List<Role> selectedRoles = new ArrayList<Role>();
    private List<Role> allRoles;
    private List<Environment> allEnvironments;
    private List<Group> allGroups;
    private LazyDataModel<Environment> availableEnvironments = null;
    private List<Environment> selectedEnvironments = new ArrayList<Environment>();
    private LazyDataModel<Group> availableDAGroups = null;
    private List<Group> selectedDAGroups = new ArrayList<Group>();
    private LazyDataModel<Group> availableCAGroups = null;
    private List<Group> selectedCAGroups = new ArrayList<Group>();
    /**
     * Shared by all three show*Details methods; each call replaces it, so the tree shows only the
     * most recent item.
     */
    private TreeNode<EnvironmentProperty> root = new DefaultTreeNode();

    @Override
    public boolean create() {
        // Environments are sent by id, while roles and both group sets are sent by name.
        List<Integer> selectedEnvironmentIds = new ArrayList<Integer>();
        for (Environment env : getSelectedEnvironments()) {
            selectedEnvironmentIds.add(env.getId());
        }
        List<String> enabledRoleNames = new ArrayList<String>();
        for (Role role : getSelectedRoles()) {
            enabledRoleNames.add(role.getName());
        }
        List<String> daGroupNames = new ArrayList<String>();
        for (Group group : getSelectedDAGroups()) {
            daGroupNames.add(group.getName());
        }
        List<String> caGroupNames = new ArrayList<String>();
        for (Group group : getSelectedCAGroups()) {
            caGroupNames.add(group.getName());
        }
        // saving the EnvType name so we can forward the user to Update page
        setEnvTypeName(getSelectedProperty().getName());
        // The service result goes through convertMessagesAndReturn, and its boolean is what this
        // method returns.
        return convertMessagesAndReturn(getSecurityService().createEnvType(getSelectedProperty().getName(), getSelectedProperty().isLive(), selectedEnvironmentIds, enabledRoleNames, daGroupNames,
                caGroupNames));
    }

    @Override
    public boolean update() {
        // Builds the same four lists as create. The selected item's name is the key the service
        // updates by, and it is not recorded in envTypeName here.
        List<Integer> selectedEnvironmentIds = new ArrayList<Integer>();
        for (Environment env : getSelectedEnvironments()) {
            selectedEnvironmentIds.add(env.getId());
        }
        List<String> enabledRoleNames = new ArrayList<String>();
        for (Role role : getSelectedRoles()) {
            enabledRoleNames.add(role.getName());
        }
        List<String> deploymentApprovalGroupNames = new ArrayList<String>();
        for (Group group : getSelectedDAGroups()) {
            deploymentApprovalGroupNames.add(group.getName());
        }
        List<String> configurationApprovalGroupNames = new ArrayList<String>();
        for (Group group : getSelectedCAGroups()) {
            configurationApprovalGroupNames.add(group.getName());
        }
        return convertMessagesAndReturn(getSecurityService().updateEnvType(getSelectedProperty().getName(), getSelectedProperty().isLive(), selectedEnvironmentIds, enabledRoleNames,
                deploymentApprovalGroupNames, configurationApprovalGroupNames));
    }

    @Override
    public boolean delete() {
        // Only the name is sent, so the name alone identifies the item to remove.
        return convertMessagesAndReturn(getSecurityService().deleteEnvType(getSelectedProperty().getName()));
    }

    @Override
    public void reset() {
        // Clears only the env-type list and the current selection. Cached roles, environments,
        // groups, their models and the selected lists all survive a reset.
        setSelectedTabIndex(null);
        getEnvTypeNames().clear();
        setSelectedProperty(null);
        setAllEnvTypes(null);
        setLazyPropertyModel(null);
    }

    @Override
    public LazyDataModel<EnvType> getLazyPropertyModel() {
        // Built lazily over getAllEnvTypes. reset nulls it so the table is rebuilt from fresh
        // service data.
        if (super.getLazyPropertyModel() == null) {
            setLazyPropertyModel(new ArrayListLazyDataModel<EnvType>("env-types-env-types", getAllEnvTypes()));
        }
        return super.getLazyPropertyModel();
    }

    @Override
    public EnvType setAdditionalObjectParams(EnvType selectedProperty, boolean restoredFromSession) {
        // With a null item nothing is loaded, and models and selections keep whatever they held.
        if (selectedProperty != null) {
            loadEnvironments(selectedProperty);
            loadRoles(selectedProperty);
            loadGroups(selectedProperty);
        }
        return selectedProperty;
    }

    private void loadEnvironments(EnvType selectedProperty) {
        // The model wraps a copy of the cached environments. The anonymous subclass reads the
        // bean's selected list on every call, so a later setSelectedEnvironments is still seen by
        // the model.
        if (getAvailableEnvironments() == null) {
            List<Environment> environments = new ArrayList<Environment>(getAllEnvironments());
            setAvailableEnvironments(new SelectableArrayListLazyDataModel<Environment>("env-types-environments", environments) {
                private static final long serialVersionUID = 1L;

                @Override
                public List<Environment> getSelectedList() {
                    return getSelectedEnvironments();
                }
            });
        }

        // In create mode the user's picks are kept. Otherwise they are replaced by the
        // environments whose type name matches, e.g. A(type "QA"), B(type "PROD"), C(no type) with
        // item "QA" gives [A].
        if (StringUtils.isNotBlank(selectedProperty.getName()) && !isCreateMode()) {
            setSelectedEnvironments(filterEnvironmentsByType(getAllEnvironments(), selectedProperty.getName()));
        }
    }

    private List<Environment> filterEnvironmentsByType(List<Environment> environments, String envTypeName) {
        List<Environment> filteredEnvironments = new ArrayList<Environment>();
        for (Environment env : environments) {
            // Environments with no type name are skipped, and the match is exact and
            // case-sensitive.
            if (env.getEnvTypeName() != null && env.getEnvTypeName().equals(envTypeName)) {
                filteredEnvironments.add(env);
            }
        }
        return filteredEnvironments;
    }

    private void loadRoles(EnvType selectedProperty) {
        // A copy of the cached roles, so the retainAll below never narrows allRoles itself.
        List<Role> roles = new ArrayList<Role>(getAllRoles());
        if (getAvailableRoles() == null) {
            setAvailableRoles(new SelectableArrayListLazyDataModel<Role>("env-types-roles", roles) {
                private static final long serialVersionUID = 1L;

                @Override
                public List<Role> getSelectedList() {
                    return getSelectedRoles();
                }
            });
        }

        // Unlike environments, roles are preselected in create mode too whenever the name is not
        // blank. retainAll keeps this list's order, so all roles [R1, R2, R3] with the service
        // returning [R3, R1] select [R1, R3].
        if (StringUtils.isNotBlank(selectedProperty.getName())) {
            roles.retainAll(getSecurityService().findRolesByEnvTypep(selectedProperty.getName(), false, false, false, isViewMode()));
            setSelectedRoles(roles);
        }
    }

    private void loadGroups(EnvType selectedProperty) {
        // The same cached group list backs both approval models.
        List<Group> availableGroups = getAllGroups();
        loadDeploymentApprovalGroups(selectedProperty, availableGroups);
        loadConfigurationApprovalGroups(selectedProperty, availableGroups);
    }

    private void loadDeploymentApprovalGroups(EnvType selectedProperty, List<Group> availableGroups) {
        if (getAvailableDAGroups() == null) {
            setAvailableDAGroups(new SelectableArrayListLazyDataModel<Group>("env-types-da-groups", availableGroups) {
                private static final long serialVersionUID = 1L;

                @Override
                public List<Group> getSelectedList() {
                    return getSelectedDAGroups();
                }
            });
        }

        // Preselection happens only when the EnvType names at least one deployment approval group;
        // otherwise the previous selection stays. The copy of all groups is cut down to those the
        // group service returns, keeping getAllGroups order.
        if (CollectionUtils.isNotEmpty(selectedProperty.getDeploymentApprovalGroups())) {
            List<Group> selectedDAGroups = new ArrayList<Group>(availableGroups);
            selectedDAGroups.retainAll(getGroupService().loadDeploymentApprovalGroups(selectedProperty));
            setSelectedDAGroups(selectedDAGroups);
        }
    }

    private void loadConfigurationApprovalGroups(EnvType selectedProperty, List<Group> availableGroups) {
        if (getAvailableCAGroups() == null) {
            setAvailableCAGroups(new SelectableArrayListLazyDataModel<Group>("env-types-ca-groups", availableGroups) {
                private static final long serialVersionUID = 1L;

                @Override
                public List<Group> getSelectedList() {
                    return getSelectedCAGroups();
                }
            });
        }

        // Same rule as the deployment approval groups, applied to configuration approval groups.
        if (CollectionUtils.isNotEmpty(selectedProperty.getConfigurationApprovalGroups())) {
            List<Group> selectedCAGroups = new ArrayList<Group>(availableGroups);
            selectedCAGroups.retainAll(getGroupService().loadConfigurationApprovalGroups(selectedProperty));
            setSelectedCAGroups(selectedCAGroups);
        }
    }

    @Override
    public String redirectToDetailForm() {
        // Returns no outcome for a detail form.
        return null;
    }

    @Override
    public String getSelectedPropertyType() {
        return "Environment";
    }

    @Override
    public String getSelectedPropertyKey() {
        // The name is the key; it is null when nothing is selected.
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
        return "Environment";
    }

    @Override
    protected void init() {
        // Resetting first makes sure env types are reloaded under the mode chosen below rather
        // than taken from an earlier state.
        reset();
        // BooleanUtils.toBoolean accepts values such as "true", "yes" or "on", whatever their
        // case. A missing or other value gives VIEW, and create mode keeps its mode.
        if (!isCreateMode()) {
            if (getViewMap().containsKey("canEdit") && BooleanUtils.toBoolean(getViewMap().get("canEdit").toString())) {
                setPageMode(AbstractBackingBean.MODE.EDIT);
            } else {
                setPageMode(AbstractBackingBean.MODE.VIEW);
            }
        }
        // There are three sources, tried in order: the id parameter when no request was saved in
        // the session, then the saved request, then a new EnvType in create mode.
        if (selectedPropertyId != null && getSessionMap().get("currentRequest") == null) {
            // The decoded id is matched to names with exact equals, and the first match wins.
            String id = URLDecoder.decodeQuietly(selectedPropertyId);
            setEnvTypeName(id);

            for (EnvType envType : this.getAllEnvTypes()) {
                if (envType.getName().equals(id)) {
                    setSelectedProperty(envType);
                    break;
                }
            }

            if (getSelectedProperty() == null) {
                // An unknown name in create mode starts a new EnvType that is pre-named from the
                // decoded id. In edit or view mode an unknown name leaves nothing selected.
                if (isCreateMode()) {
                    setSelectedProperty(new EnvType());
                    getSelectedProperty().setName(id);
                } else {
                    setSelectedProperty(null);
                }

            }

        } else if (getSessionMap().get("currentRequest") != null) {
            // After restoring from the session, a selected item is expected, since its name is
            // read next.
            getRequiredObjectsFromSessionAndClear();
            setEnvTypeName(getSelectedProperty().getName());
        } else if (isCreateMode()) {
            setSelectedProperty(new EnvType());
        }
    }

    /**
     * Works on a copy, so filtering never shrinks the cached sorted names. A null or empty query
     * returns all names.
     */
    public List<String> onComplete(String query) {
        if (log.isDebugEnabled()) {
            log.debug("onComplete -> query: " + query);
        }
        List<String> selectedEnvTypesNames = new ArrayList<String>(getEnvTypeNames());
        if (StringUtils.isNotEmpty(query)) {
            CollectionUtils.filter(selectedEnvTypesNames, new StartWithPredicate(query));
        }

        return selectedEnvTypesNames;
    }

    public void onChange(ValueChangeEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onChange -> new value: " + event.getNewValue());
        }
        // If no type has the new name, the previous selection stays. getEnvTypeName turns null
        // into "", so the equals call below cannot fail.
        setEnvTypeName((String) event.getNewValue());

        for (EnvType et : getAllEnvTypes()) {
            if (getEnvTypeName().equals(et.getName())) {
                setSelectedProperty(et);
                break;
            }
        }
    }

    /**
     * Forwards only for a non-blank name, because the redirect path carries the name as its id.
     */
    public void onSelect(SelectEvent<String> event) {
        if (log.isDebugEnabled()) {
            log.debug("onSelect -> selected value: " + event.getObject());
        }
        setEnvTypeName(event.getObject());
        if (StringUtils.isNotBlank(getEnvTypeName())) {
            forward(null, this.getRedirectPath(), true);
        }
    }

    public void onRowSelect(SelectEvent<EnvType> event) {
        if (log.isDebugEnabled()) {
            log.debug("onRowSelect -> selected value: " + event.getObject());
        }
        // Null rows are ignored, so no forward happens without a selected type.
        if (event.getObject() != null) {
            setEnvTypeName(event.getObject().getName());
            forward(null, this.getRedirectPath(), true);
        }
    }

    public List<EnvType> getAllEnvTypes() {
        // Loaded with the current view-mode flag. init resets this cache and sets the page mode
        // before first reading it, so the flag matches the page.
        if (allEnvTypes == null) {
            allEnvTypes = getSecurityService().findAllEnvTypes(isViewMode());
        }
        return allEnvTypes;
    }

    public void setAllEnvTypes(List<EnvType> allEnvTypes) {
        this.allEnvTypes = allEnvTypes;
    }

    public List<String> getEnvTypeNames() {
        // Filled only while empty, then sorted in natural String order, which is case-sensitive:
        // ["qa", "Prod", "Dev"] becomes ["Dev", "Prod", "qa"].
        if (CollectionUtils.isEmpty(envTypeNames)) {
            for (EnvType envType : this.getAllEnvTypes()) {
                envTypeNames.add(envType.getName());
            }
            Collections.sort(envTypeNames);
        }
        return envTypeNames;
    }

    public String getEnvTypeName() {
        // Blank or null becomes "", so callers can compare and URL-encode without null checks.
        if (StringUtils.isNotBlank(envTypeName)) {
            return envTypeName;
        }
        return "";
    }

    public void setEnvTypeName(String envTypeName) {
        this.envTypeName = envTypeName;
    }

    public LazyDataModel<Environment> getAvailableEnvironments() {
        return availableEnvironments;
    }

    public void setAvailableEnvironments(LazyDataModel<Environment> availableEnvironments) {
        this.availableEnvironments = availableEnvironments;
    }

    public List<Environment> getSelectedEnvironments() {
        return selectedEnvironments;
    }

    public void setSelectedEnvironments(List<Environment> selectedEnvironments) {
        this.selectedEnvironments = selectedEnvironments;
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
            // All roles are fetched, then global roles are removed in place. The list is cached,
            // so this filtering runs once per view and only non-global roles are offered.
            allRoles = getSecurityService().findAllRoles(true, true, true, isViewMode());
            Iterator<Role> iterator = allRoles.iterator();
            while (iterator.hasNext()) {
                /*Remove Global Roles*/
                if (iterator.next().isGlobal()) {
                    iterator.remove();
                }
            }
        }
        return allRoles;
    }

    public void setAllRoles(List<Role> allRoles) {
        this.allRoles = allRoles;
    }

    public List<Environment> getAllEnvironments() {
        if (allEnvironments == null) {
            // Cached for the view; setAllEnvironments(null) forces a reload.
            allEnvironments = getEnvironmentService().findAvailableEnvironments();
        }
        return allEnvironments;
    }

    public void setAllEnvironments(List<Environment> allEnvironments) {
        this.allEnvironments = allEnvironments;
    }

    public List<Group> getAllGroups() {
        if (allGroups == null) {
            // Cached for the view and shared by both approval group models.
            allGroups = getGroupService().findAll();
        }
        return allGroups;
    }

    public void setAllGroups(List<Group> allGroups) {
        this.allGroups = allGroups;
    }

    public LazyDataModel<Group> getAvailableDAGroups() {
        return availableDAGroups;
    }

    public void setAvailableDAGroups(LazyDataModel<Group> availableDAGroups) {
        this.availableDAGroups = availableDAGroups;
    }

    public List<Group> getSelectedDAGroups() {
        return selectedDAGroups;
    }

    public void setSelectedDAGroups(List<Group> selectedDAGroups) {
        this.selectedDAGroups = selectedDAGroups;
    }

    public LazyDataModel<Group> getAvailableCAGroups() {
        return availableCAGroups;
    }

    public void setAvailableCAGroups(LazyDataModel<Group> availableCAGroups) {
        this.availableCAGroups = availableCAGroups;
    }

    public List<Group> getSelectedCAGroups() {
        return selectedCAGroups;
    }

    public void setSelectedCAGroups(List<Group> selectedCAGroups) {
        this.selectedCAGroups = selectedCAGroups;
    }

    public void toCreateMode() throws IOException {
        // Passes the current name as the id, which is "" when nothing has been chosen.
        super.toMode(AbstractBackingBean.MODE.CREATE, "id", getEnvTypeName());
    }

    @Override
    protected String getAddActionForward() {
        return this.getRedirectPath();
    }

    @Override
    protected String getEditActionForward() {
        return this.getRedirectPath();
    }

    @Override
    protected String getDeleteActionForward() {
        // Clearing the name first makes the redirect carry an empty id, since the deleted type no
        // longer exists.
        this.setEnvTypeName("");
        return this.getRedirectPath();
    }

    /**
     * Drops everything from the last '.' of the request path and appends "?id=" plus the encoded
     * name. For example, "/security/envTypes.xhtml" becomes "/security/envTypes?id=...". The path
     * must contain a '.', or substring gets a -1 end index and throws.
     */
    private String getRedirectPath() {
        String pathInfo = FacesUtils.getRequestPathInfo();
        return (pathInfo.substring(0, pathInfo.lastIndexOf('.')) + "?id=" + URLEncoder.encodeQuietly(getEnvTypeName()));
    }

    public void showEnvironmentDetails(Environment environment) {

        if (environment != null) {

            // Header nodes carry "-" as their value. Only the details node is expanded, and the
            // server subtree expects getServer to be non-null.
            setRoot(new DefaultTreeNode(new EnvironmentProperty("Installation", "-")));
            TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty("Details", "-"), getRoot());
            detailsNode.setExpanded(true);

            new DefaultTreeNode(new EnvironmentProperty("Id", String.valueOf(environment.getId())), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Name", environment.getName()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Owner", environment.getOwner()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Version", environment.getVersion()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Snapshots Path", environment.getSnapshotsPath()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Notes", environment.getNotes()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils.toStringYesNo(environment.getEnvironmentEnabled())), detailsNode);
            TreeNode<EnvironmentProperty> serverNode = new DefaultTreeNode(new EnvironmentProperty("Server", environment.getServer().getDisplayname()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Display Name", environment.getServer().getDisplayname()), serverNode);
            new DefaultTreeNode(new EnvironmentProperty("Hostname", environment.getServer().getHostname()), serverNode);
            new DefaultTreeNode(new EnvironmentProperty("Product", environment.getServer().getProduct()), serverNode);
            new DefaultTreeNode(new EnvironmentProperty("Version", environment.getServer().getVersion()), serverNode);
            new DefaultTreeNode(new EnvironmentProperty("BuildStore", environment.getServer().getBuildStore()), serverNode);
            new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils.toStringYesNo(environment.getServer().getServerEnabled())), serverNode);

        } else {
            // A null environment clears the tree to an empty root.
            setRoot(new DefaultTreeNode());
        }
    }

    public void showGroupDetails(Group selectedGroup) {
        if (selectedGroup != null) {

            // Lists each user of the group with that user's own groups. That makes one user query
            // plus one group query per user, so n users cost n + 1 service calls.
            setRoot(new DefaultTreeNode(new EnvironmentProperty("Security Group", "-")));
            TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty("Security Group Details", "-"), getRoot());
            detailsNode.setExpanded(true);

            new DefaultTreeNode(new EnvironmentProperty("Name", selectedGroup.getName()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Description", selectedGroup.getDescription()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils.toStringYesNo(selectedGroup.isEnabled())), detailsNode);
            TreeNode<EnvironmentProperty> usersNode = new DefaultTreeNode(new EnvironmentProperty("Users", "-"), detailsNode);
            UserService userService = getUserService();
            GroupService groupService = getGroupService();
            for (UserDetail user : userService.getUsersBySecurityGroup(selectedGroup.getName(), false)) {
                TreeNode<EnvironmentProperty> userNode = new DefaultTreeNode(new EnvironmentProperty("User", user.getUsername()), usersNode);
                new DefaultTreeNode(new EnvironmentProperty("Username", user.getUsername()), userNode);
                new DefaultTreeNode(new EnvironmentProperty("First Name", user.getFirstname()), userNode);
                new DefaultTreeNode(new EnvironmentProperty("Last Name", user.getLastname()), userNode);
                new DefaultTreeNode(new EnvironmentProperty("Email", user.getEmail()), userNode);
                new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils.toStringYesNo(user.isEnabled())), userNode);
                TreeNode<EnvironmentProperty> groupsNode = new DefaultTreeNode(new EnvironmentProperty("Groups", "-"), userNode);
                groupsNode.setExpanded(true);
                // Each user's groups come straight from the service, not from the cached allGroups
                // list.
                List<Group> groups = groupService.getGroupsByUserName(user.getUsername(), false, false);
                for (Group group : groups) {
                    TreeNode<EnvironmentProperty> groupNode = new DefaultTreeNode(new EnvironmentProperty("Group", group.getName()), groupsNode);
                    new DefaultTreeNode(new EnvironmentProperty("Name", group.getName()), groupNode);
                    new DefaultTreeNode(new EnvironmentProperty("Decription", group.getDescription()), groupNode);
                    new DefaultTreeNode(new EnvironmentProperty("Enabled", BooleanUtils.toStringYesNo(group.isEnabled())), groupNode);
                }
            }
        } else {
            setRoot(new DefaultTreeNode());
        }
    }

    public TreeNode<EnvironmentProperty> getRoot() {
        return root;
    }

    public void setRoot(TreeNode<EnvironmentProperty> root) {
        this.root = root;
    }

    public void showRoleDetails(Role selectedRole) {
        if (selectedRole != null) {

            // The root shows the role's name as its value, where the other detail trees use "-".
            setRoot(new DefaultTreeNode(new EnvironmentProperty("Role", selectedRole.getName())));
            TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(new EnvironmentProperty("Role Details", "-"), getRoot());
            detailsNode.setExpanded(true);

            new DefaultTreeNode(new EnvironmentProperty("Name", selectedRole.getName()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Help", selectedRole.getHelp()), detailsNode);
            new DefaultTreeNode(new EnvironmentProperty("Global", BooleanUtils.toStringYesNo(selectedRole.isGlobal())), detailsNode);
            createPermissionsNode(selectedRole, detailsNode);
            createProjectGroupNode(selectedRole, detailsNode);
            createEnvTypesNode(selectedRole, detailsNode);

        } else {
            setRoot(new DefaultTreeNode());
        }
    }

    private void createPermissionsNode(Role selectedRole, TreeNode<EnvironmentProperty> parent) {
        TreeNode<EnvironmentProperty> permissionsNode = new DefaultTreeNode(new EnvironmentProperty("Enabled Permissions", "-"), parent);
        // Keyed by category name, so each category node is created once, in order of first
        // appearance. Permissions P1(cat A), P2(cat B), P3(cat A) give A[P1, P3] then B[P2].
        Map<String, TreeNode<EnvironmentProperty>> categoryNodesMap = new HashMap<String, TreeNode<EnvironmentProperty>>();
        for (Permission permission : selectedRole.getPermissions()) {
            TreeNode<EnvironmentProperty> categoryNode = categoryNodesMap.get(permission.getCategory().getName());
            if (categoryNode == null) {
                categoryNode = new DefaultTreeNode(new EnvironmentProperty("Category", permission.getCategory().getName()), permissionsNode);
                categoryNodesMap.put(permission.getCategory().getName(), categoryNode);
            }
            TreeNode<EnvironmentProperty> permissionNode = new DefaultTreeNode(new EnvironmentProperty("Permission", permission.getName()), categoryNode);
            new DefaultTreeNode(new EnvironmentProperty("Checks for Project Group", BooleanUtils.toStringYesNo(permission.isCheckProject())), permissionNode);
            new DefaultTreeNode(new EnvironmentProperty("Checks for Environment", BooleanUtils.toStringYesNo(permission.isCheckType())), permissionNode);
        }
    }

    private void createProjectGroupNode(Role selectedRole, TreeNode<EnvironmentProperty> parent) {
        TreeNode<EnvironmentProperty> projectGroupsNode = new DefaultTreeNode(new EnvironmentProperty("Project Groups", "-"), parent);
        // Every project group gets a name node and a projects node with one child per project
        // name.
        for (ProjectGroup projectGroup : selectedRole.getProjectGroups()) {
            TreeNode<EnvironmentProperty> projGroupNode = new DefaultTreeNode(new EnvironmentProperty("Project Group:", projectGroup.getName()), projectGroupsNode);
            new DefaultTreeNode(new EnvironmentProperty("Name", projectGroup.getName()), projGroupNode);

            TreeNode<EnvironmentProperty> projectsNode = new DefaultTreeNode(new EnvironmentProperty("Projects", "-"), projGroupNode);
            for (String projectName : projectGroup.getProjects()) {
                new DefaultTreeNode(new EnvironmentProperty("Project", projectName), projectsNode);
            }
        }
    }

    private void createEnvTypesNode(Role selectedRole, TreeNode<EnvironmentProperty> parent) {
        TreeNode<EnvironmentProperty> envTypesNode = new DefaultTreeNode(new EnvironmentProperty("Environments", "-"), parent);
        // Every env type of the role shows its live flag and the names of both its approval group
        // sets as plain strings.
        for (EnvType envType : selectedRole.getEnvTypes()) {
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
