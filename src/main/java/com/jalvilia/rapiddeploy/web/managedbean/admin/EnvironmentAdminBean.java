/*
 * Backs the administration pages for one installation (an Environment). It loads the installation
 * from request parameters or from saved session state, then creates, updates or deletes it through
 * the environment service, and caches user, server and type lists for autocomplete fields. It also
 * handles the installation's snapshot zip archives: listing, uploading and deleting them, and
 * comparing a left and a right archive into a PrimeFaces tree of entries. From that tree it can
 * open an entry's content or a client-side diff dialog. Comparison state lives in view-scoped
 * fields, and choosing a new side clears the built tree. The lazy models for projects, snapshots
 * and job plans are built on first read and set back to null to force a reload.
 */
package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.compress.ZipArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.diff.ComparisonResult;
import com.jalvilia.rapiddeploy.utilities.diff.ComparisonResult.ResultType;
import com.jalvilia.rapiddeploy.utilities.diff.ZipFilesComparator;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.EnvironmentLazyDataModel;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ValueChangeEvent;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Component;

/**
 * The EnvironmentAdminBean Bean class. This class holds logic backing the environment pages.
 */
@Component("environmentAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EnvironmentAdminBean extends AbstractCrudBackingBean<Environment,Environment> {
    /**
     * Values for viewtype. SIDEBYSIDE is the default and the value clearComparison restores.
     * showDifferences compares viewtype with INLINE to pass a true/false flag to the diff script.
     */
    private static final String SIDEBYSIDE = "sidebyside";
    private static final String INLINE = "inline";
    /**
     * Request parameter names. When init finds both of them non-blank, it looks the installation
     * up by display name and server name instead of by id.
     */
    private static final String SRV_NAME = "srvName";
    private static final String ENV_NAME = "envName";
    /**
     * Name of the request parameter that marks a visit from the server detail page.
     * redirectToDetailForm appends it as "=true". init treats any non-blank value as set and sends
     * the user back to the server page afterwards.
     */
    private static final String SERVER_REDIRECT = "server-redirect";
    private static final long serialVersionUID = -6402604369818407102L;


    public static final String ENV_DETAIL_FORWARD = "/secured/administration/environment/environmentDetail";
    /**
     * MessageFormat pattern where {0} is the server display name and {1} is the tab index. init
     * passes 3, so a server named web01 gives ".../serverDetail?id=web01&tabIndex=3".
     */
    public static final String SRV_DETAIL_FORWARD = "/secured/administration/server/serverDetail?id={0}&tabIndex={1}";
    /**
     * Default value of sourcePage, which is the target after edit, add, cancel and delete unless
     * init switches it to the server detail page.
     */
    public static final String ENV_LIST_FORWARD = "/secured/administration/infrastructure/infrastructureList";

    private static final Log log = LogFactory.getLog(EnvironmentAdminBean.class);
    /**
     * The list caches (allServers, allUsers, allEnvTypes) are filled on first use by their getters
     * and kept for the life of the view. A null value means the list is not loaded yet.
     */
    private List<String> allServers = null;

    private List<String> allUsers = null;

    private List<EnvType> allEnvTypes = null;

    /**
     * environmentTypes holds the names from allEnvTypes. selectedEnvironmentType is the name
     * chosen in the form, and create and update match it back to an EnvType object.
     */
    private List<String> environmentTypes = null;
    private String selectedEnvironmentType = null;
    private String sourcePage = ENV_LIST_FORWARD;
    private boolean serverRedirects = false;
    /**
     * Backing values for the upgrade confirmation dialog. resetUpgradeId clears both of them.
     */
    private String upgradeId = null;
    private boolean purgePluginData = false;

    /**
     * The snapshot row chosen for deletion by deleteSnapshot.
     */
    private File selectedSnapshotFile;

    private UploadedFile uploadedSnapshotFile;
    /**
     * The left side of a comparison: the archive file, its display name, and the text loaded for
     * the diff dialog. The right-side fields below mirror these.
     */
    private File leftSnapshotFile;

    private String leftSideFileName;

    private String leftData;

    private File rightSnapshotFile;

    private String rightSideFileName;

    private String rightData;

    /**
     * Either "sidebyside" or "inline". It only affects the last argument of the diff script.
     */
    private String viewtype = SIDEBYSIDE;

    private String contextSize;

    /**
     * Root of the comparison tree. It stays null until compareSnapshots runs, and choosing either
     * side or calling clearComparison sets it back to null.
     */
    private TreeNode<ComparisonNodeData> comparisonRoot;

    /**
     * Path and text of the entry shown in the content dialog, set by showContent.
     */
    private String selectedEntryLabel;

    private String selectedEntryData;

    private LazyDataModel<File> snapshotFilesLazyModel;

    private LazyDataModel<Project> lazyEnvironmentProjectsModel;

    private LazyDataModel<JobPlan> selectedEnvironmentJobPlans = null;

    /**
     * When the request comes from the server detail page, the installation list model is scoped to
     * the server currently selected in serverAdminBean. Otherwise, or when that bean is absent,
     * the model receives a null server.
     */
    public EnvironmentAdminBean()
    {
        Server server = null;
        if(FacesUtils.getRequestURL().contains("serverDetail.xhtml"))
        {
            ServerAdminBean serverAdminBean = FacesUtils.getManagedBean("serverAdminBean", ServerAdminBean.class);
            if(serverAdminBean != null)
            {
                server = serverAdminBean.getSelectedProperty();
            }
        }

        setLazyPropertyModel(new EnvironmentLazyDataModel("environment-admin-environments", server));
    }

    @Override
    protected void restorePageMode()
    {
        super.restorePageMode();
        if(isViewMode() && getSecurityService().isCurrentUserAuthorized(Permissions.RESOURCES_ENV_EDIT))
        {
            toMode(AbstractBackingBean.MODE.EDIT, FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        }
    }


    @Override
	protected void init() {
		reset();

		String envName = FacesUtils.getParameterString(ENV_NAME);
		String srvName = FacesUtils.getParameterString(SRV_NAME);


		// NumberUtils.isDigits accepts only non-empty strings made of digits, so "12" passes while
		// "-1", "1.5" and "" fall through to the other branches.
		if (NumberUtils.isDigits(selectedPropertyId) && getSessionMap().get("currentRequest") == null) {
			try {


				setSelectedEnvironment(new Environment(Integer.valueOf(selectedPropertyId)));

			} catch (Exception e) {
				// If loading by id fails, the page falls back to an empty installation in view
				// mode and returns early, which skips the srvName and server-redirect handling
				// below.
				log.error(e.getMessage(), e);
				reset();
				setPageMode(AbstractBackingBean.MODE.VIEW);
				return;
			}
		} else if(StringUtils.isNotBlank(envName) && StringUtils.isNotBlank(srvName)) {
			try {
				setSelectedProperty(getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(envName, srvName, true), true);

			}catch(EmptyResultDataAccessException e) {
				// When no installation matches the name pair, only a warning is logged, and the
				// default installation from reset stays selected.
				log.warn(e.getMessage());
			}
		} else if (getSessionMap().get("currentRequest") != null) {
			getRequiredObjectsFromSessionAndClear();
		}

		if(StringUtils.isNotBlank(srvName)) {
			// A non-blank srvName overwrites the server display name, whichever branch above chose
			// the installation.
			getSelectedEnvironment().setServerDisplayName(srvName);
		}

		String serverRedirectParam = FacesUtils.getParameterString(SERVER_REDIRECT);
		if (StringUtils.isNotBlank(serverRedirectParam)) {
			setServerRedirects(true);
			// The server page id is built from the selected installation's server display name, so
			// it must be set by this point. Tab index 3 is fixed.
			setSourcePage(MessageFormat.format(SRV_DETAIL_FORWARD, getSelectedProperty().getServerDisplayName(),3));
		} else {
			setServerRedirects(false);
		}
	}

    public String getSourcePage()
    {
        return sourcePage;
    }

    public void setSourcePage(String sourcePage)
    {
        this.sourcePage = sourcePage;
    }

    public void setServerRedirects(boolean serverRedirects)
    {
        this.serverRedirects = serverRedirects;
    }

    public boolean isServerRedirects()
    {
        return serverRedirects;
    }

    /**
     * Aliases for the selected property that the base class holds.
     */
    public Environment getSelectedEnvironment() {
        return getSelectedProperty();
    }

    public void setSelectedEnvironment(Environment environment) {
        setSelectedProperty(environment);
    }

    /**
     * Resets the selected environment to a new default one.
     */
    @Override
    public void reset() {
        // Builds a new installation with an empty Server, the current user as owner and the
        // DEFAULT type. It then syncs the form's type name to it and drops the projects model so
        // that it rebuilds for the new selection.
        setSelectedProperty(new Environment());
        getSelectedProperty().setServer(new Server());
        getSelectedProperty().setOwner(getCurrentUsername());
        getSelectedProperty().setEnvType(EnvType.DEFAULT);
        setSelectedEnvironmentType(getSelectedProperty().getEnvTypeName());
        setLazyEnvironmentProjectsModel(null);
    }

    /**
     * Creates the Environment
     */
    @Override
    public boolean create() {
        // Turns the chosen type name into an EnvType by a linear scan of getAllEnvTypes. If no
        // name matches, the type already on the installation (DEFAULT after reset) is kept. The
        // chosen name must not be null, because equals is called on it.
        log.debug("SelectedProperty: " + getSelectedProperty().toString());

        Environment environment = getSelectedProperty();

        for(EnvType envType : getAllEnvTypes()) {
            if(getSelectedEnvironmentType().equals(envType.getName())) {
                environment.setEnvType(envType);
                break;
            }
        }

        // The service's message list is passed through convertMessagesAndReturn, whose result
        // becomes the return value.
        return convertMessagesAndReturn(getEnvironmentService().createEnvironment(environment));
    }

    /**
     * Updates the Environment
     */
    @Override
    public boolean update() {
        // Uses the same type mapping as create. Any exception is caught and turned into page
        // messages: the exception message, the root cause when the exception wraps another one,
        // and an extra notice for optimistic locking conflicts. The method then returns false.
        log.debug("SelectedProperty: " + getSelectedProperty().toString());

        try {
            Environment environment = getSelectedProperty();

            for (EnvType envType : getAllEnvTypes()) {
                if (getSelectedEnvironmentType().equals(envType.getName())) {
                    environment.setEnvType(envType);
                    break;
                }
            }

            List<Message> msgs = getEnvironmentService().updateEnvironment(environment);
            return convertMessagesAndReturn(msgs);
        }  catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Could not update Installation.", ExceptionUtils.getMessage(e));
            if (e.getCause() != null) {
                addErrorMessage("Cause: ", ExceptionUtils.getRootCauseMessage(e));

            }
            if(e instanceof ObjectOptimisticLockingFailureException) {
                // Spring raises this exception when the stored record's version changed after this
                // page loaded it, so the user is told to reload.
                addErrorMessage("Record locking exception", "There was an error saving this record, it has been updated by another user.  Please reload this record and try again.");
            }
            return false;
        }
    }

    @Override
    public void deletePropertyActionListener(ActionEvent event) {
        if(this.isEditMode()) {
            if (log.isDebugEnabled()) {
                log.debug("in deletePropertyActionListener");
            }

            try {
                if(delete()) {

                        doActionForward(getSourcePage());

                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                addErrorMessage("Failed", e.getMessage());
            }
        } else {
            super.deletePropertyActionListener(event);
        }
    }

    /**
     * Deletes the Environment
     */
    @Override
    public boolean delete() {
        log.debug("SelectedProperty: " + getSelectedProperty().toString());
        // The installation is deleted by the pair of server display name and installation name,
        // not by id.
        return convertMessagesAndReturn(getEnvironmentService().
                deleteEnvironment(getSelectedProperty().getServerDisplayName(), getSelectedProperty().getName()));
    }

    /**
     * Gets the user list from the {@link UserService} and returns it.
     * @return The list of all user names.
     */
    public List<String> getAllUsers() {
        if (log.isDebugEnabled()) {
            log.debug("getAllUsers");
        }
        if(allUsers == null) {
            // Loaded once per view. Later users added elsewhere do not appear until the view is
            // rebuilt.
            allUsers = getUserService().listUsers();
        }
        if (log.isDebugEnabled()) {
            log.debug("getAllUsers returned: "+allUsers.size());
        }
        return allUsers;
    }

    /**
     * Returns a list of users starting with the <code>query</code> parameter.
     * @param query The query to filter the results.
     * @return A list of usernames starting with query.
     */
    public List<String> completeUser(String query) {
        if (log.isDebugEnabled()) {
            log.debug("completeUser -> query: "+query);
        }
        // Filtering works on a copy, so the cached list is never shortened. A null or empty query
        // returns all names, and "ad" keeps names that match StartWithPredicate("ad").
        List<String> users = new ArrayList<>(getAllUsers());
        if (!StringUtils.isEmpty(query)) {
            CollectionUtils.filter(users,  new StartWithPredicate(query));
        }
        return users;
    }

    /**
     * Gets the environment type list from the {@link SecurityService} and returns it.
     * @return The list of all environment type names.
     */
    public List<String> getAllEnvironmentTypes() {
        if (log.isDebugEnabled()) {
            log.debug("getAllEnvironmentTypes");
        }
        // The names are built once from getAllEnvTypes in the same order. setEnvironmentTypes can
        // replace them afterwards.
        if(environmentTypes == null) {
            environmentTypes = new ArrayList<>();
            for(EnvType envType : getAllEnvTypes()) {
                environmentTypes.add(envType.getName());
            }
        }
        return environmentTypes;
    }

    /**
     * Get all environment types.
     * @return A list of all environment types.
     */
    public List<EnvType> getAllEnvTypes() {
        if(allEnvTypes == null) {
            // Fetched from the security service on first use and reused by create, update and
            // setAdditionalObjectParams.
            allEnvTypes = getSecurityService().findAllEnvTypes(true);
        }
        return allEnvTypes;
    }

    /**
     * Returns a list of environment types starting with the <code>query</code> parameter.
     * @param query The query to filter the results.
     * @return A list of environment type names starting with query.
     */
    public List<String> completeEnvType(String query) {
        if (log.isDebugEnabled()) {
            log.debug("completeEnvType -> query: "+query);
        }
        List<String> envTypes = new ArrayList<>(getAllEnvironmentTypes());
        if (!StringUtils.isEmpty(query)) {
            CollectionUtils.filter(envTypes,  new StartWithPredicate(query));
        }

        return envTypes;
    }

    public void setSelectedEnvironmentType(String selectedEnvironmentType) {
        this.selectedEnvironmentType = selectedEnvironmentType;
    }

    public String getSelectedEnvironmentType() {
        return selectedEnvironmentType;
    }

    /**
     * Redirects the user to the update Environment form.
     */
    @Override
	public String redirectToDetailForm() {
		// Saves the required objects to the session before redirecting, so that init can restore
		// them through "currentRequest". A new installation gets a default snapshots path of
		// OsUtils.getMvHome() plus the file separator plus "snapshots", and takes the server from
		// serverAdminBean when opened from the server detail page. Only a saved installation adds
		// its id to the URL.
		StringBuilder path = new StringBuilder();
		addRequiredObjectsToSession();
		if (getSelectedEnvironment().getId() == null) {
			if(getSelectedEnvironment().getSnapshotsPath() == null || StringUtils.isBlank(getSelectedEnvironment().getSnapshotsPath())) {
				getSelectedEnvironment().setSnapshotsPath(OsUtils.getMvHome() + OsUtils.getFileSep() + "snapshots");
			}

			if (FacesUtils.getRequestURL().contains("serverDetail.xhtml")) {
				ServerAdminBean serverAdminBean = FacesUtils.getManagedBean("serverAdminBean", ServerAdminBean.class);

				if (serverAdminBean != null) {
					getSelectedProperty().setServer(serverAdminBean.getSelectedProperty());
				}
			}

			path.append(ENV_DETAIL_FORWARD + "?faces-redirect=true&pageMode=" + pageMode);
		} else {
			path.append(ENV_DETAIL_FORWARD + "?faces-redirect=true&id=" + getSelectedEnvironment().getId()
					+ "&pageMode=" + pageMode);
		}

		// Marks the redirect so that the detail page returns to the server page afterwards.
		if (FacesUtils.getRequestURL().contains("serverDetail.xhtml")) {
			path.append("&" + SERVER_REDIRECT + "=true");
		}
		return path.toString();
	}

	/**
	 * The project name is sent as the id parameter of the project detail page.
	 */
	public String redirectToProjectDetailForm(String projectName, String pageMode) {
		return "/secured/administration/project/projectDetail?faces-redirect=true&id=" + projectName + "&pageMode="
				+ pageMode;
	}

    /**
     * Redirects the user to the wizard Environment form.
     */
    public String redirectToWizardForm() {
        // Saves state to the session, as redirectToDetailForm does, before opening the wizard page
        // in the current page mode.
        addRequiredObjectsToSession();
        return new String("/secured/administration/environment/environmentWizardDetail?faces-redirect=true&pageMode=" + pageMode);
    }

    @Override
    public void setTitle() {}

    @Override
    public String getTitle() {
        return "Add Installation";
    }

    /**
     * Adds a warning message to the page and notifies
     * the user.
     */
    public void amendProductTypeValueChangeListener(ValueChangeEvent event) {
        // Only warns the user. The value change itself is not blocked or undone.
        addWarningMessage("Product type change alert", "Changing the product type will cause this environment to change behaviour. It should not normally be changed.");
    }

    @Override
    public Environment setAdditionalObjectParams(Environment selectedProperty, boolean restoredFromSession) {
        setSelectedEnvironmentJobPlans(null);
        if(selectedProperty != null && selectedProperty.getId() != null) {
            if(!restoredFromSession) {
                selectedProperty = getEnvironmentService().loadEnvironmentById(selectedProperty.getId(), true, true);
            }

            try {
                for (EnvType envType : getAllEnvTypes()) {
                    if (envType.getName().equals(selectedProperty.getEnvTypeName())) {
                        setSelectedEnvironmentType(envType.getName());
                        break;
                    }
                }
            } catch(Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        if(selectedProperty != null && StringUtils.isBlank(selectedProperty.getSnapshotsPath())) {
            selectedProperty.setSnapshotsPath(getGlobalConfig().getSnapshotDirectory());
        }

        return selectedProperty;
    }

    @Override
    protected String getEditActionForward() {
        return getSourcePage();
    }

    @Override
    protected String getAddActionForward() {
        return getSourcePage();
    }

    @Override
    protected String getCancelActionForward() {
        return getSourcePage();
    }

    public List<String> getAllServers()
    {
        if (log.isDebugEnabled()) {
            log.debug("getAllServers");
        }
        // Cached once per view, like the user list.
        if(allServers == null) {
            allServers = getServerService().findAllServerDisplayNames();
        }

        return allServers;
    }

    public List<String> completeServer(String query) {
        if (log.isDebugEnabled()) {
            log.debug("completeServer -> query: "+query);
        }
        // Works like completeUser: it filters a copy and returns everything for an empty query.
        List<String> servers = new ArrayList<>(getAllServers());
        if (!StringUtils.isEmpty(query)) {
            CollectionUtils.filter(servers,  new StartWithPredicate(query));
        }

        return servers;
    }

    public LazyDataModel<Project> getLazyEnvironmentProjectsModel()
    {
        // Built once. An unsaved installation (null id) gets an empty model instead of querying
        // the service.
        if(lazyEnvironmentProjectsModel == null)
        {
            if(getSelectedProperty() != null && getSelectedProperty().getId() != null)
            {
                setLazyEnvironmentProjectsModel(new ArrayListLazyDataModel<>("environment-admin-projects", getEnvironmentService().getProjects(getSelectedProperty())));
            }
            else
            {
                setLazyEnvironmentProjectsModel(new ArrayListLazyDataModel<>("environment-admin-projects"));
            }
        }
        return lazyEnvironmentProjectsModel;
    }

    public void setLazyEnvironmentProjectsModel(LazyDataModel<Project> lazyEnvironmentProjectsModel)
    {
        this.lazyEnvironmentProjectsModel = lazyEnvironmentProjectsModel;
    }

    @Override
    public String getSelectedPropertyType() {
        return "Installation";
    }

    @Override
    public String getSelectedPropertyKey() {
        // String.valueOf turns a null id into the text "null", so an unsaved installation gives
        // "null" rather than null.
        if (getSelectedProperty() != null) {
            return String.valueOf(getSelectedProperty().getId());
        }

        return null;
    }

    public void resetUpgradeId()
    {
        setUpgradeId(null);
        setPurgePluginData(false);
        PrimeFaces.current().ajax().update("confirmUpgradeDialogId");
    }

    public String getUpgradeId()
    {
        return upgradeId;
    }

    public void setUpgradeId(String upgradeId)
    {
        this.upgradeId = upgradeId;
    }

    public boolean isPurgePluginData()
    {
        return purgePluginData;
    }

    public void setPurgePluginData(boolean purgePluginData)
    {
        this.purgePluginData = purgePluginData;
    }

    /**
     * Returns the field as it is. It stays null until getAllEnvironmentTypes has run.
     */
    public List<String> getEnvironmentTypes()
    {
        return environmentTypes;
    }

    public void setEnvironmentTypes(List<String> environmentTypes)
    {
        this.environmentTypes = environmentTypes;
    }

    public void setSelectedSnapshotFile(File selectedSnapshotFile)
    {
        this.selectedSnapshotFile = selectedSnapshotFile;
    }

    public File getSelectedSnapshotFile()
    {
        return selectedSnapshotFile;
    }

    public void setSnapshotFilesLazyModel(LazyDataModel<File> snapshotFilesLazyModel)
    {
        this.snapshotFilesLazyModel = snapshotFilesLazyModel;
    }

    public LazyDataModel<File> getSnapshotFilesLazyModel()
    {
        // Lists the selected installation's snapshots on first read. Setting the model to null
        // makes the next read fetch the list again.
        if(snapshotFilesLazyModel == null)
        {
            if(selectedProperty != null)
            {
                snapshotFilesLazyModel = new ArrayListLazyDataModel<>("environment-admin-snapshot-files",
                        getEnvironmentService().listEnvironmentSnapshots(selectedProperty));
            }
            else
            {
                snapshotFilesLazyModel = new ArrayListLazyDataModel<>("environment-admin-snapshot-files");
            }
        }

        return snapshotFilesLazyModel;
    }

    public void onRefreshSnapshots(ActionEvent event)
    {
        // A null event does nothing. Otherwise the list is reloaded on the next read and all
        // comparison state is dropped.
        if(event != null)
        {
            setSnapshotFilesLazyModel(null);
            clearComparison(event);
        }
    }

    public void deleteSnapshot(ActionEvent event)
    {
        log.debug("deleteSnapshot: " + getSelectedSnapshotFile());
        if(selectedProperty != null && getSelectedSnapshotFile() != null)
        {
            clearComparison(event);
            if(convertMessagesAndReturn(getEnvironmentService().deleteEnvironmentSnapshot(selectedProperty, getSelectedSnapshotFile().getName())))
            {
                setSnapshotFilesLazyModel(null);
            }
        }
    }

    @Override
    public boolean isUploadEnabled()
    {
        // Upload is allowed only with a selected installation and the property
        // allow.snapshot.upload set to "true" in any letter case. For example, "TRUE" enables
        // upload and "yes" does not.
        if(selectedProperty != null && Boolean.TRUE.toString().equalsIgnoreCase(PropertyCache.getProperty("allow.snapshot.upload")))
        {
            return true;
        }
        return false;
    }

    public UploadedFile getUploadedSnapshotFile() {
        return uploadedSnapshotFile;
    }

    public void setUploadedSnapshotFile(UploadedFile uploadedSnapshotFile) {
        this.uploadedSnapshotFile = uploadedSnapshotFile;
    }

    /**
     * The checks run in order: a selected installation, a non-empty upload, a zip extension, and a
     * snapshots directory that exists or can be created and is readable and writable. The stream
     * is then written into that directory under the uploaded file's base name.
     */
    public void upload() {
        log.debug("upload");

        if(selectedProperty == null)
        {
            addErrorMessage("Snapshot Upload:", "Environemt is no selected!!");
            return;
        }

        if (getUploadedSnapshotFile() == null || StringUtils.isBlank(getUploadedSnapshotFile().getFileName()) || getUploadedSnapshotFile().getSize() == 0)
        {
            addErrorMessage("Snapshot Upload:", "Uploaded file is empty!!");
            return;
        }

        // File.getName keeps only the last path segment of the client's file name, so
        // "dir/snap.zip" becomes "snap.zip" and the file stays inside the snapshots directory.
        final String fileName = new File(getUploadedSnapshotFile().getFileName().trim()).getName();
        String fileExtension = FilenameUtils.getExtension(fileName);

        // The extension must be exactly zip, in any case. "a.ZIP" passes, while "a.tar.gz"
        // (extension "gz") and "a" (extension "") are rejected.
        if (!fileExtension.matches("(?i)(zip)"))
        {
            addErrorMessage("Snapshot Upload:", "File extension is not supported, only zip files.");
            return;
        }

        String snapshotPath = selectedProperty.getSnapshotsPath();
        File snapshotDirectory = new File(snapshotPath);
        // The result of mkdirs is not checked here. The isDirectory test below catches a directory
        // that could not be created.
        if (!snapshotDirectory.exists())
        {
            snapshotDirectory.mkdirs();
        }

        if(!snapshotDirectory.isDirectory())
        {
            addErrorMessage("Snapshot Upload:", "Snapshot path [" + snapshotDirectory + "] is not a directory.");
            return;
        }

        if(!snapshotDirectory.canRead() || !snapshotDirectory.canWrite())
        {
            addErrorMessage("Snapshot Upload:", "Snapshot directory  [" + snapshotDirectory + "] does not have read/write permissions.");
            return;
        }

        File snapshotFile = new File(snapshotDirectory + File.separator + fileName);

        try
        {
            FileServices.writeStreamToFile(snapshotFile, getUploadedSnapshotFile().getInputStream());
            addInfoMessage("Snapshot Upload: ", "Snapshot file was successfully uploaded.");
            // Resets the model so that the new file appears in the list.
            setSnapshotFilesLazyModel(null);
        }
        catch(IOException  msg)
        {
            log.error(msg.getMessage(), msg);
            addErrorMessage("Snapshot Upload:", "IO Error: " + msg.getMessage());
        }
        finally
        {
            try
            {
                // The temporary upload is deleted in finally, so it happens whether the write
                // succeeded or failed.
                getUploadedSnapshotFile().delete();
            }
            catch(IOException e)
            {
                log.error(e.getMessage(), e);
            }
        }
    }

    public File getLeftSnapshotFile()
    {
        return leftSnapshotFile;
    }

    public void setLeftSnapshotFile(File leftSnapshotFile)
    {
        this.leftSnapshotFile = leftSnapshotFile;
    }

    public String getLeftSideFileName()
    {
        return leftSideFileName;
    }

    public void setLeftSideFileName(String leftSideFileName)
    {
        this.leftSideFileName = leftSideFileName;
    }

    public String getLeftData()
    {
        return leftData;
    }

    public void setLeftData(String leftData)
    {
        this.leftData = leftData;
    }

    public void selectLeftSnapshotFile(File snapshotFile)
    {
        if(log.isDebugEnabled()) log.debug("selectLeftSnapshotFile");
        setComparisonRoot(null);
        setLeftData(null);
        setRightData(null);
        setLeftSnapshotFile(snapshotFile);
        setLeftSideFileName(snapshotFile.getName());
    }

    public File getRightSnapshotFile()
    {
        return rightSnapshotFile;
    }

    public void setRightSnapshotFile(File rightSnapshotFile)
    {
        this.rightSnapshotFile = rightSnapshotFile;
    }

    public String getRightSideFileName()
    {
        return rightSideFileName;
    }

    public void setRightSideFileName(String rightSideFileName)
    {
        this.rightSideFileName = rightSideFileName;
    }

    public String getRightData()
    {
        return rightData;
    }

    public void setRightData(String rightData)
    {
        this.rightData = rightData;
    }

    public String getViewtype()
    {
        return viewtype;
    }

    public void setViewtype(String viewtype)
    {
        this.viewtype = viewtype;
    }

    public String getContextSize()
    {
        return contextSize;
    }

    public void setContextSize(String contextSize)
    {
        this.contextSize = contextSize;
    }

    public void selectRightSnapshotFile(File snapshotFile)
    {
        if(log.isDebugEnabled()) log.debug("selectRightSnapshotFile");
        setComparisonRoot(null);
        setLeftData(null);
        setRightData(null);
        setRightSnapshotFile(snapshotFile);
        setRightSideFileName(snapshotFile.getName());
    }

    public TreeNode<ComparisonNodeData> getComparisonRoot() {
        return comparisonRoot;
    }

    public void setComparisonRoot(TreeNode<ComparisonNodeData> comparisonRoot) {
        this.comparisonRoot = comparisonRoot;
    }

    public String getSelectedEntryLabel() {
        return selectedEntryLabel;
    }

    public void setSelectedEntryLabel(String selectedEntryLabel) {
        this.selectedEntryLabel = selectedEntryLabel;
    }

    public String getSelectedEntryData() {
        return selectedEntryData;
    }

    public void setSelectedEntryData(String selectedEntryData) {
        this.selectedEntryData = selectedEntryData;
    }

    public void clearComparison(ActionEvent event)
    {
        if(log.isDebugEnabled()) log.debug("clearComparison");
        setLeftSnapshotFile(null);
        setLeftSideFileName(null);
        setLeftData(null);
        setRightSnapshotFile(null);
        setRightSideFileName(null);
        setRightData(null);
        setViewtype(SIDEBYSIDE);
        setContextSize(null);
        setComparisonRoot(null);
        setSelectedEntryLabel(null);
        setSelectedEntryData(null);
    }

    public void compareSnapshots(ActionEvent event)
    {
        if(log.isDebugEnabled()) log.debug("compareSnapshots");

        if(StringUtils.isEmpty(getLeftSideFileName()))
        {
            addErrorMessage("Snapshots Comparison", "Left Side Snapshot is not selected!");
            return;
        }

        if(StringUtils.isEmpty(getRightSideFileName()))
        {
            addErrorMessage("Snapshots Comparison", "Right Side Snapshot is not selected!");
            return;
        }

        setComparisonRoot(new DefaultTreeNode(new ComparisonNodeData("Root", "", "", "", false)));

        // Only the file names are compared, not full paths.
        if(getLeftSideFileName().equals(getRightSideFileName()))
        {
            addWarningMessage("Snapshots Comparison", "Left and Right Snapshots selected are the same.");
            return;
        }

        try
        {

            ZipFilesComparator comparator = new ZipFilesComparator(getLeftSnapshotFile(), getRightSnapshotFile());
            ComparisonResult result = comparator.getDifferences();
            for(Map.Entry<String, Map.Entry<ResultType, ZipEntry[]>> entry : result.getResultMap().entrySet())
            {
                // The path is passed twice. The first copy is kept whole for later content
                // lookups, and the second is consumed one folder at a time.
                buildTreeTableNode(entry.getKey(), entry.getKey(), entry.getValue().getKey(), getComparisonRoot(),
                        entry.getValue().getValue());
            }
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
            addErrorMessage("Snapshots Comparison", e);
        }
    }

    private void buildTreeTableNode(String entryPath, String nodePath, ResultType resultType, TreeNode<ComparisonNodeData> parent, ZipEntry... entries)
    {

        int endIndex = nodePath.substring(0).indexOf("/");

        if(endIndex != -1)
        {
            String folderName = nodePath.substring(0, endIndex);
            TreeNode<ComparisonNodeData> folderNode = null;
            for(TreeNode<ComparisonNodeData> childNode : parent.getChildren())
            {
                if(childNode.getData() instanceof ComparisonNodeData && childNode.getData().getName().equals(folderName))
                {
                    folderNode = childNode;
                    break;
                }
            }

            if(folderNode == null)
            {
                folderNode = new DefaultTreeNode(new ComparisonNodeData(folderName, "", "Folder", "Black", false), parent);
                folderNode.setExpanded(true);
            }

            ComparisonNodeData folderData = folderNode.getData();

            if(folderData.getType().equals("Folder"))
            {
                buildTreeTableNode(entryPath, nodePath.substring(endIndex + 1), resultType, folderNode, entries);
            }
            else
            {
                buildTreeTableNode(entryPath, nodePath.substring(endIndex + 1), resultType, folderNode, entries);
            }
        }
        else
        {
            // A path ending in "/" leaves an empty nodePath here, so only its folders are created
            // and no leaf is added.
            if(StringUtils.isNotBlank(nodePath) && entries != null)
            {
                // Any result other than UNCHANGED counts as changed.
                boolean changed = !resultType.equals(ResultType.UNCHANGED);
                String colour = "#A9A9A9"; //Grey

                if(resultType.equals(ResultType.ADDED))
                {
                    colour= "#2E8B57"; //Green
                }
                else if(resultType.equals(ResultType.REMOVED))
                {
                    colour= "#FA8072"; //Red
                }
                else if(resultType.equals(ResultType.CHANGED))
                {
                    colour= "#DAA520"; //Yellow
                }

                String type = changed ? "File (" + resultType + ")" : "File";
                // With two entries the label shows both sizes, left then right. For example, 2048
                // and 3072 bytes become 2.0 and 3.0 KiB values, formatted by SIZE_FORMATTER, with
                // " <-> " between them. With one entry only that entry's size is shown.
                if(entries.length > 1)
                {
                    new DefaultTreeNode(new ComparisonNodeData(nodePath, ComparisonNodeData.SIZE_FORMATTER.format(entries[0].getSize() / 1024.0d) + " KB" + " <-> " + ComparisonNodeData.SIZE_FORMATTER.format(entries[1].getSize() / 1024.0d) + " KB", type, colour, changed, entryPath), parent);
                }
                else
                {
                    new DefaultTreeNode(new ComparisonNodeData(nodePath, ComparisonNodeData.SIZE_FORMATTER.format(entries[0].getSize() / 1024.0d) + " KB", type, colour, changed, entryPath), parent);
                }
            }
        }

    }

    public void showContent(ActionEvent event)
    {
        // The entry path and the dialog widget name are read from attributes on the component that
        // fired the event.
        String selectedEntryPath = (String) event.getComponent().getAttributes().get("selectedEntryPath");

        if(StringUtils.isNotBlank(selectedEntryPath))
        {
            String dialogWidget = (String) event.getComponent().getAttributes().get("dialogWidget");
            try
            {
                try
                {
                    // A left snapshot must be selected, because its path is used for the existence
                    // check.
                    setSelectedEntryLabel(selectedEntryPath);
                    // Content is read from the left snapshot. An entry that exists only in the
                    // right archive is read from the right one.
                    File sourceSnapshotFile = getLeftSnapshotFile();
                    if(!ZipArchiveFileHelper.checkEntryFromZipFile(sourceSnapshotFile.getAbsolutePath(), selectedEntryPath))
                    {
                        sourceSnapshotFile = getRightSnapshotFile();
                    }
                    setSelectedEntryData(ZipArchiveFileHelper.readEntryContent(sourceSnapshotFile.getAbsolutePath(), selectedEntryPath));
                }
                catch(IllegalAccessException e)
                {
                    // The helper's IllegalAccessException is treated as binary content, and a
                    // placeholder text is shown instead.
                    setSelectedEntryData("Binary File content.");
                }
                // The dialog is opened by client script only when no IOException occurred. An
                // IOException leads to a logged error and a page message instead.
                PrimeFaces.current().executeScript("PF('" + dialogWidget + "').show();");
            }
            catch(IOException e)
            {
                log.error(e.getMessage(), e);
                addErrorMessage("Snapshots Comparison", e);
            }
        } else {
            addErrorMessage("Snapshots Comparison", "No entry file selected to show!");
        }
    }

    public void showDifferences(ActionEvent event)
    {
        String selectedEntryPath = (String) event.getComponent().getAttributes().get("selectedEntryPath");

        if(StringUtils.isNotBlank(selectedEntryPath)) {
            String leftDataId = (String) event.getComponent().getAttributes().get("leftDataId");
            String rightDataId = (String) event.getComponent().getAttributes().get("rightDataId");
            String diffTextId = (String) event.getComponent().getAttributes().get("diffTextId");
            String diffOutputTextId = (String) event.getComponent().getAttributes().get("diffOutputTextId");
            String dialogWidget = (String) event.getComponent().getAttributes().get("dialogWidget");
            String contextSizeId = (String) event.getComponent().getAttributes().get("contextSizeId");
            try
            {
                // Keeps the part after the last slash. "conf/app/x.xml" gives "x.xml", and a path
                // without a slash is kept whole because lastIndexOf returns -1.
                String selectedFilename = selectedEntryPath.substring(selectedEntryPath.lastIndexOf("/") + 1);

                try
                {
                    setLeftData(ZipArchiveFileHelper.readEntryContent(getLeftSnapshotFile().getAbsolutePath(), selectedEntryPath, 100));
                }
                catch(IllegalAccessException e)
                {
                    setLeftData("Binary File content.");
                }

                try
                {
                    setRightData(ZipArchiveFileHelper.readEntryContent(getRightSnapshotFile().getAbsolutePath(), selectedEntryPath, 100));
                }
                catch(IllegalAccessException e)
                {
                    setRightData("Binary File content.");
                }

                // File and entry names come from snapshot archives, so they are escaped before going into the script
                String escapedFilename = StringEscapeUtils.escapeEcmaScript(selectedFilename);
                // The titles take the form "x.xml (snapshot name)" for each side. The last
                // argument is the literal true or false, from a null-safe, case-sensitive
                // comparison of viewtype with "inline".
                PrimeFaces.current().executeScript(
                        "rddifflib.createDiffTable(" + "$(PrimeFaces.escapeClientId('" + leftDataId + "')).val(), "
                                + "$(PrimeFaces.escapeClientId('" + rightDataId + "')).val(),'" + diffTextId
                                + "', '" + diffOutputTextId + "', "
                                + "$(PrimeFaces.escapeClientId('" + contextSizeId + "')).val(),'"
                                + escapedFilename + " (" + StringEscapeUtils.escapeEcmaScript(getLeftSideFileName()) + ")','" + escapedFilename
                                + " (" + StringEscapeUtils.escapeEcmaScript(getRightSideFileName()) + ")'," + Strings.CS.equals(getViewtype(), INLINE)
                                + ");");
                // The dialog opens after the diff table script has been queued.
                PrimeFaces.current().executeScript("PF('" + dialogWidget + "').show();");
            }
            catch(IOException e)
            {
                log.error(e.getMessage(), e);
                addErrorMessage("Snapshots Comparison", e);
            }
        }
        else
        {
            addErrorMessage("Snapshots Comparison", "No entry file selected to show!");
        }
    }

    public LazyDataModel<JobPlan> getSelectedEnvironmentJobPlans()
    {
        if(selectedEnvironmentJobPlans == null)
        {
            if(getSelectedEnvironment() != null && StringUtils.isNotBlank(getSelectedEnvironment().getName()) && StringUtils.isNotBlank(getSelectedEnvironment().getServerDisplayName()))
            {
                selectedEnvironmentJobPlans = new ArrayListLazyDataModel<>("environment-admin-job-plans",
                        getJobPlanService().findMyPlansByEnvironment(getSelectedEnvironment().getName(), getSelectedEnvironment().getServerDisplayName()));
            }
            else
            {
                selectedEnvironmentJobPlans = new ArrayListLazyDataModel<>("environment-admin-job-plans");
            }
        }
        return selectedEnvironmentJobPlans;
    }

    public void setSelectedEnvironmentJobPlans(LazyDataModel<JobPlan> selectedEnvironmentJobPlans)
    {
        this.selectedEnvironmentJobPlans = selectedEnvironmentJobPlans;
    }

    public String redirectToJobPlanDetailForm(JobPlan jobPlan)
    {
        if(jobPlan != null && jobPlan.getId() != null)
            return "/secured/job/job-plan-details?id=" + jobPlan.getId() + "&pageMode=" + pageMode + "&faces-redirect=true";

        return "/secured/user/jobPlanList?faces-redirect=true";
    }
}
