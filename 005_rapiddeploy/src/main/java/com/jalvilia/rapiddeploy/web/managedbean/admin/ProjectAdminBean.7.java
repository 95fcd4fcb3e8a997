package com.jalvilia.rapiddeploy.web.managedbean.admin;
import com.jalvilia.rapiddeploy.domain.deploy.Classpath;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.security.SecurityUtil;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ValueChangeEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.primefaces.event.SelectEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * ProjectAdminBean class, design to build new Project for Wizard form, to view, edit
 * and revision.
 * 
 */
@Component("projectAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectAdminBean extends AbstractCrudBackingBean<Project, Project> {
	private static final Log log = LogFactory.getLog(ProjectAdminBean.class);

	/**
	 * Environment Name.
	 */
	private String environment;

	/** The templates plugin. */
	private IPluginTemplate templatePlugin = null;

	/** The selected templates plugin name. */
	private String selectedTemplatePluginName;

	private PluginData selectedTemplatePluginData;

	private LazyDataModel<SelectableNode> lazyNodeModel;

	private Resource resource;

	private ResourceList mainResourceList = null;

	private List<String> serverNames = null;

	private List<String> environmentNames = null;

	private String upgradeId = null;

	private boolean purgePluginData = false;

	private List<ProjectGroup> allProjectGroups;

	private LazyDataModel<ProjectGroup> availableProjectGroups = null;

	private List<ProjectGroup> selectedProjectGroups = new ArrayList<>();

	private TreeNode<EnvironmentProperty> root = new DefaultTreeNode();

	private UploadedFile uploadedFile;

	private String importFilePath;

	/**
	 * templatePluginValueChangeListener.
	 * 
	 * @param event Event
	 */
	public void templatePluginValueChangeListener(final ValueChangeEvent event) {
		// The value "none" clears the plugin data but leaves templatePlugin and the selected name
		// as they were.
		if (event.getNewValue() == null) {
			return;
		}

		if (event.getNewValue().equals("none")) {
			this.setSelectedTemplatePluginData(null);
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("templatePluginValueChangeListener");
		}

		String name = (String) event.getNewValue();

		if (log.isDebugEnabled()) {
			log.debug("Selected Template Plugin: " + name);
		}

		try {
			changeTemplatePlugin(name);

			// Outside create and import mode, changing the plugin replaces the project's template
			// data, so the user is warned.
			if (!isCreateMode() && !isImportMode()) {
				addWarningMessage("Plugin change warning", "The Template plugin type has been changed.");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Plugin change alert", "Error: " + e.getMessage());
		}
	}

	private void changeTemplatePlugin(final String name) {
		// If loadPlugin returns null, the plugin data selected before stays in place.
		templatePlugin = (IPluginTemplate) loadPlugin(name, PluginType.template, null);

		if (templatePlugin != null) {
			// get and set new default values according to the name of the
			// plugin.
			final PluginData pluginData = templatePlugin.getPluginData();

			// The plugin gets back the data it returned, and that same object is the one bound to
			// the form, so changes made in the form reach the plugin.
			templatePlugin.setPluginData(pluginData);

			setSelectedTemplatePluginData(pluginData);
		}
	}

	/**
	 * @return the selectedTemplatePluginName
	 */
	public String getSelectedTemplatePluginName() {
		// in create or import mode without a selection, load the default
		// template plugin.
		if ((isCreateMode() || isImportMode()) && StringUtils.isBlank(selectedTemplatePluginName)) {
			final IPluginFunction plugin = getPluginService().getDefaultPluginByType(PluginType.template);

			if (plugin != null) {
				changeTemplatePlugin(plugin.getPluginName());
			}
		}

		return selectedTemplatePluginName;
	}

	/**
	 * @param selectedTemplatePluginName
	 *              the selectedTemplatePluginName to set
	 */
	public void setSelectedTemplatePluginName(final String selectedTemplatePluginName) {
		// A null from the form is ignored, so a value that was set earlier stays. Only
		// completeEnvironment clears the name.
		if (selectedTemplatePluginName != null) {
			this.selectedTemplatePluginName = selectedTemplatePluginName;
		}
	}

	/**
	 * Get the template plugin data.
	 * 
	 * @return the templatePluginData
	 */
	public PluginData getSelectedTemplatePluginData() {
		return selectedTemplatePluginData;
	}

	/**
	 * @param templatePluginData
	 *              the templatePluginData to set
	 */
	public void setSelectedTemplatePluginData(final PluginData templatePluginData) {
		this.selectedTemplatePluginData = templatePluginData;

		if (log.isDebugEnabled()) {
			if (templatePluginData != null) {
				log.debug("Selected Template PluginData: " + templatePluginData.getDisplayName());
			} else {
				log.debug("Selected Template PluginData: [Empty]");
			}
		}
	}

	/**
	 * getAllTemplatePlugins.
	 * 
	 * @return the template plugins
	 */
	public List<IPluginFunction> getAllTemplatePlugins() {
		if (log.isDebugEnabled()) {
			log.debug("getAllTemplatePlugins");
		}
		try {
			return getPluginService().getPluginsByType(PluginType.template);
		} catch (Exception e) {
			log.error(e.getMessage(), e);

			// Returns null on failure, not an empty list, so callers must handle null.
			return null;
		}
	}

	/**
	 * Copy child section.
	 *
	 * @param parentSectionKey -The parent section key
	 * @param sectionKey       -The child section key
	 */
	public void copySection(final String parentSectionKey, final String sectionKey) {
		// Assumes a template plugin has been selected. With no plugin data, this throws a
		// NullPointerException.
		this.selectedTemplatePluginData.copySection(parentSectionKey, sectionKey);
	}

	/**
	 * Remove child section.
	 *
	 * @param parentSectionKey -The parent section key
	 * @param sectionKey       -The child section key
	 */
	public void removeSection(final String parentSectionKey, final String sectionKey) {
		this.selectedTemplatePluginData.removeSection(parentSectionKey, sectionKey);
	}

	/**
	 * Gets the lazy node model.
	 *
	 * @return the lazy-node-model
	 */
	public LazyDataModel<SelectableNode> getLazyNodeModel() {
		return this.lazyNodeModel;
	}

	/**
	 * Method to implement auto-complete for the server input.
	 * 
	 * @param query the query to search by
	 * @return A list of server names starting with the query
	 */
	public List<String> completeServer(String query) {
		if (log.isDebugEnabled()) {
			log.debug("completeServer -> query: " + query);
		}

		// Server names are loaded once for each view and then filtered on a copy, so the cached
		// list is never changed by filtering.
		if (serverNames == null) {
			serverNames = getServerService().findAllServerDisplayNames();
		}

		List<String> result = new ArrayList<>(serverNames);

		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(result, new StartWithPredicate(query));

			// When no server matches the typed prefix, the environment suggestions are dropped, so
			// an earlier server choice no longer offers environments.
			if (result.isEmpty()) {
				environmentNames = null;
			}
		}

		return result;
	}

	/**
	 * Method called when a server is selected. Responsible for setting up the
	 * environment suggestions
	 * 
	 * @param event the triggering event
	 */
	public void onServerSelect(final SelectEvent<String> event) {

		if (log.isDebugEnabled()) {
			log.debug("onServerSelect");
		}

		// The suggestions keep only environments where the current user may create project
		// environments. A blank selection leaves the earlier list as it was.
		if (StringUtils.isNotBlank(event.getObject())) {
			environmentNames = new ArrayList<>();
			for (final Environment environment : getEnvironmentService()
					.loadEnvironmentsByServerDisplayName(event.getObject())) {
				if (getSecurityService().isCurrentUserAuthorized(getSelectedProject(), environment,
						Permissions.PROJECT_ENV_CREATE)) {
					this.environmentNames.add(environment.getName());
				}
			}
		}
	}

	/**
	 * Method to implement auto-complete for the environment input.
	 * 
	 * @param query the query to search by
	 * @return A list of environments on the selected server starting with the query
	 */
	public List<String> completeEnvironment(String query) {
		if (log.isDebugEnabled()) {
			log.debug("completeEnvironment -> query: " + query);
		}

		List<String> result = new ArrayList<>();

		if (environmentNames != null) {
			result.addAll(environmentNames);

			if (StringUtils.isNotBlank(query)) {
				CollectionUtils.filter(result, new StartWithPredicate(query));
			}
		}

		// Each environment lookup clears the chosen template plugin name. In create or import
		// mode, the next getSelectedTemplatePluginName call then loads the default template again.
		selectedTemplatePluginName = null;

		return result;
	}

	/**
	 * Reset the upgrade ID in order to support upgrade within edit page.
	 * 
	 */
	public void resetUpgradeId() {
		setUpgradeId(null);
		setPurgePluginData(false);

		PrimeFaces.current().ajax().update(new String[] { "confirmUpgradeDialogId" });
	}

	/**
	 * @return the upgradeId
	 */
	public String getUpgradeId() {
		return this.upgradeId;
	}

	/**
	 * @param upgradeId the upgradeId to set
	 */
	public void setUpgradeId(final String upgradeId) {
		this.upgradeId = upgradeId;
	}

	public boolean isPurgePluginData() {
		return purgePluginData;
	}

	public void setPurgePluginData(boolean purgePluginData) {
		this.purgePluginData = purgePluginData;
	}

	/**
	 * Upgrade the specified Project Plugins.
	 * 
	 * @param event action event
	 */
	public void upgradeButtonActionListener(final ActionEvent event) {
		String forwardPage;

		// A non-blank upgrade id means one project is upgraded from its edit page. With no id, the
		// plugins of all projects are upgraded and the user is sent back to the project list.
		if (StringUtils.isNotBlank(getUpgradeId())) {

			convertMessages(getMigrationService().updateProject(getSelectedProject(), this.isPurgePluginData()));
			FacesUtils.saveFacesMessages();

			forwardPage = "/secured/administration/project/projectList";

			// The project list is the fallback page when there is no selected project name to go
			// back to.
			if ((getSelectedProject() != null) && StringUtils.isNotBlank(getSelectedProject().getName())) {
				forwardPage = "/secured/administration/project/projectDetail?id="
						+ URLEncoder.encodeQuietly(getSelectedProject().getName()) + "&pageMode=" + pageMode;

				// The project's SCM and artifact plugin names are copied back into the bean,
				// because the upgrade may have changed them.
				setSelectedScmPluginName(getSelectedProject().getSelectedScmPluginName());
				setSelectedArtifactPluginName(getSelectedProject().getSelectedArtifactPluginName());
			}

			// The cached request is removed, so the detail page reloads the upgraded project and
			// does not show the one held in the session.
			getSessionMap().remove("currentRequest");

			forward(null, forwardPage, true);
		} else {
			convertMessages(getMigrationService().upgradeProjectPlugins(this.isPurgePluginData()));
			FacesUtils.saveFacesMessages();

			forward(null, "/secured/administration/project/projectList", true);
		}

	}

	/**
	 * setScmHandler.
	 */
	public void setScmHandler(final IPluginScm scmHandler) {
		if (getSelectedProject() != null) {
			getSelectedProject().setScmHandler(scmHandler);
			if (scmHandler != null) {
				getSelectedProject().setSelectedScmPluginName(scmHandler.getPluginName());
			}
		}
	}

	/**
	 * getScmHandler.
	 * 
	 * @return scm
	 */
	public IPluginScm getScmHandler() {
		try {
			return CmHandlerFactory.getCmType(getSelectedProject());
		} catch (Exception e) {
			log.warn(e.getMessage());
			return null;
		}
	}

	/**
	 * setArtifactHandler.
	 */
	public void setArfifactHandler(final IPluginArtifact artifactHandler) {
		if (getSelectedProject() != null) {
			getSelectedProject().setArtifactHandler(artifactHandler);

			if (artifactHandler != null) {
				getSelectedProject().setSelectedArtifactPluginName(artifactHandler.getPluginName());
			}
		}
	}

	/**
	 * getArtifactHandler.
	 * 
	 * @return artifactHandler
	 */
	public IPluginArtifact getArtifactHandler() {
		try {
			return ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(getSelectedProject());
		} catch (Exception e) {
			log.warn(e.getMessage());
			return null;
		}
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		// The result is not used. The call only asks the factory to resolve the resource's plugin
		// before the resource is stored.
		ResourceHandlerFactory.getResourcePluginImpl(resource);
		this.resource = resource;
	}

	/**
	 * Show selected server resource associated with the Project.
	 * 
	 * @param event
	 */
	public void viewResource(final ActionEvent event) {
		String resourceName = (String) FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap()
				.get("selectedResourceName");

		// The resource name comes from a request parameter. If the cached list has no such name,
		// what gets stored is whatever getResourceByName returns.
		this.setResource(getMainResourceList().getResourceByName(resourceName));
	}

	private ResourceList getMainResourceList() {
		if (mainResourceList == null) {
			// Loaded once and then cached for the life of the view bean.
			mainResourceList = getResourceService().getResourceList();
		}

		return mainResourceList;
	}

	/**
	 * Return LazyDataModel for the parameters element in the selected task
	 * metadata.
	 * 
	 * @return LazyDataModel for the parameters element in the selected task
	 *         metadata.
	 */
	public LazyDataModel<Parameter> getSelectedTaskMetadataParametersLazyModel() {
		Task taskMetadata = getSelectedTaskMetadata();

		if (taskMetadata != null && taskMetadata.getParameters() != null
				&& taskMetadata.getParameters().getParameter() != null) {
			// A new model is built on every call, so it shows the current parameters of the
			// selected task.
			return new ArrayListLazyDataModel<>("project-admin-task-parameters",
					taskMetadata.getParameters().getParameter());
		} else {
			return null;
		}
	}

	public void setAllProjectGroups(List<ProjectGroup> allProjectGroups) {
		this.allProjectGroups = allProjectGroups;
	}

	public List<ProjectGroup> getAllProjectGroups() {
		if (allProjectGroups == null) {
			// The view-mode flag is read only on the first call, and the list is cached after
			// that.
			this.allProjectGroups = getSecurityService().findAllProjectGroups(this.isViewMode());
		}
		return allProjectGroups;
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

	public void setSelectedProjectGroups(List<ProjectGroup> selectedProjectGroup) {
		this.selectedProjectGroups = selectedProjectGroup;
	}

	public void showProjectGroupDetails(final ProjectGroup projectGroup) {
		if (projectGroup != null) {
			setRoot(new DefaultTreeNode(new EnvironmentProperty("Project Group", "-")));

			TreeNode<EnvironmentProperty> detailsNode = new DefaultTreeNode(
					new EnvironmentProperty("Details", "-"), getRoot());
			detailsNode.setExpanded(true);

			new DefaultTreeNode(new EnvironmentProperty("Name", projectGroup.getName()), detailsNode);

			TreeNode<EnvironmentProperty> projectsNode = new DefaultTreeNode(
					new EnvironmentProperty("Projects", "-"), getRoot());
			projectsNode.setExpanded(true);

			// Each project in the group becomes a leaf under "Projects". The loop assumes
			// getProjects() is not null.
			for (String projectName : projectGroup.getProjects()) {
				new DefaultTreeNode(new EnvironmentProperty("Project Name", projectName), projectsNode);
			}
		} else {
			// Null resets the detail tree to an empty root.
			setRoot(new DefaultTreeNode());
		}
	}

	/**
	 * @return the root node
	 */
	public TreeNode<EnvironmentProperty> getRoot() {
		return root;
	}

	/**
	 * @param root the root node
	 */
	public void setRoot(TreeNode<EnvironmentProperty> root) {
		this.root = root;
	}

	public StreamedContent getDownloadedProject() {
		try {
			InputStream is = getProjectService().exportProject(getSelectedProject(), getSelectedTargets2Download());
			// The stream is opened before the content is built, and the lambda hands out the same
			// stream each time. The content can therefore be streamed only once.
			return DefaultStreamedContent.builder().contentType("application/octet-stream")
					.name(getSelectedProject().getName() + ".zip").stream(() -> is).build();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Download Project", "ERROR: " + e.getMessage());
			return null;
		} finally {
			// The selected targets are cleared even when the export fails, so every download needs
			// a new selection of targets.
			this.setSelectedTargets2Download(null);
		}
	}

	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}

	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	/**
	 * Get the full path to the import file
	 * 
	 * @return the full path to the import file
	 */
	public String getImportFilePath() {
		return importFilePath;
	}

	/**
	 * Set the full path to the import file
	 * 
	 * @param importFilePath
	 */
	public void setImportFilePath(String importFilePath) {
		this.importFilePath = importFilePath;
	}

	/**
	 * upload Button submit listener.
	 * 
	 * @param event The Ajax event.
	 */
	@Override
	public void uploadButtonActionListener(final ActionEvent event) {
		log.debug("uploadButtonActionListerner");
		// A previous upload is cleared first, so the later empty-file checks cannot reuse a stale
		// file.
		this.setUploadedFile(null);

		// On the project detail page, only a super user may upload. Marking validation as failed
		// stops the rest of the JSF lifecycle for this request.
		if (FacesUtils.getRequestURL().contains("projectDetail.xhtml")
				&& (!com.jalvilia.rapiddeploy.web.security.SecurityUtil.isSuperUser())) {
			addErrorMessage("Upload Classpath Entry:",
					"Operation is not allowed, only super user can do this, Please contact admin user.");
			FacesContext.getCurrentInstance().validationFailed();
		}
	}

	/**
	 * Upload Project Classpath Entry.
	 */
	public void uploadEntry() {
		if (log.isDebugEnabled()) {
			log.debug("uploadEntry");
		}

		if ((this.getUploadedFile() == null) || StringUtils.isBlank(this.getUploadedFile().getFileName())
				|| (this.getUploadedFile().getSize() == 0)) {
			addErrorMessage("Upload Classpath Entry:", "Uploaded file is empty!!");
			return;
		}

		try {
			// only a super user can upload classpath entries
			if ((getSelectedProject() != null)
					&& com.jalvilia.rapiddeploy.web.security.SecurityUtil.isSuperUser()) {
				if (com.jalvilia.rapiddeploy.web.security.SecurityUtil.isSuperUser()) {
					// new File(...).getName() removes any directory part the browser sent, so
					// "C:\\tmp\\x.jar" or "../x.jar" is stored under "x.jar" only.
					String fileName = new File(this.getUploadedFile().getFileName().trim()).getName();
					String fileExtension = FilenameUtils.getExtension(fileName);

					if (!fileExtension.matches("(?i)(jar)")) {
						addErrorMessage("Upload Classpath Entry:", "Only jar file extension is supported.");
						return;
					}

					// Only the default classpath jars are checked for a name clash; files uploaded
					// before are not.
					for (ClasspathEntry classpathEntry : Classpath.getDefaultClasspathJars()) {
						if (Strings.CI.equals(classpathEntry.getFilename(), fileName)) {
							addErrorMessage("Upload Classpath Entry:",
									"File [" + fileName + "] already exists in project classpath.");
							return;
						}
					}

					InputStream is = this.getUploadedFile().getInputStream();
					// The target is PROJ_LIB_DIR_PROP joined to the bare file name. Because of the
					// getName() above, any directory part of the uploaded name cannot leave that
					// folder. A file of the same name already in that folder is overwritten.
					FileOutputStream os = new FileOutputStream(
							RapidDeployFileServices.PROJ_LIB_DIR_PROP + File.separator + fileName);

					try {
						IOUtils.copy(is, os);
					} finally {
						IOUtils.closeQuietly(is);
						IOUtils.closeQuietly(os);
					}

					setClasspathListModel(this.getSelectedProject());

					addInfoMessage("Upload Classpath Entry: ", "File [" + fileName + "] was successfully uploaded.");
					return;
				}

				addErrorMessage("Upload Classpath Entry:",
						"Operation is not allowed, only super user can do this, Please contact admin user.");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Upload Classpath Entry", "ERROR: " + e.getMessage());
		} finally {
			try {
				this.getUploadedFile().delete();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * The upload Button into the Import Page.
	 * 
	 */
	public void upload() {
		if (log.isDebugEnabled()) {
			log.debug("upload");
		}

		if ((this.getUploadedFile() == null) || StringUtils.isBlank(this.getUploadedFile().getFileName())
				|| (this.getUploadedFile().getSize() == 0)) {
			addErrorMessage("Upload Project:", "Uploaded file is empty!!");
			return;
		}

		File tmpFile = null;

		try {
			String fileName = new File(this.getUploadedFile().getFileName().trim()).getName();
			String fileExtension = FilenameUtils.getExtension(fileName);

			if (!fileExtension.matches("(?i)(zip)")) {
				addErrorMessage("Upload Project:", "Only zip file extension is supported.");
				return;
			}

			String baseFileName = FilenameUtils.getBaseName(fileName);
			// createTempFile is given the extension without a dot, so an upload named "app.zip"
			// becomes a temp file like "app12345zip". Its absolute path goes into the import URL
			// below.
			tmpFile = File.createTempFile(baseFileName, FilenameUtils.getExtension(fileName));

			InputStream is = this.getUploadedFile().getInputStream();
			FileOutputStream os = new FileOutputStream(tmpFile);

			try {
				IOUtils.copy(is, os);
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}

			// The FileInputStream opened on the temp file is passed on and never closed in this
			// method.
			Project exportedProject = getProjectService().extractExportedProject(new FileInputStream(tmpFile),
					baseFileName, getSelectedMigrationPlugin());

			// store the extracted project as the current request in the session
			if (getSelectedProperty() != null) {
				putOnSession("currentRequest", exportedProject);
			}

			// The Unix-style separators keep the path the same in the URL on every platform, and
			// encodeQuietly keeps spaces and '&' in it from splitting the query string.
			forward(null, "/secured/administration/project/projectImportWizardDetail", true, "pageMode="
					+ AbstractBackingBean.MODE.IMPORT + "&importFilePath="
					+ URLEncoder.encodeQuietly(FilenameUtils.separatorsToUnix(tmpFile.getAbsolutePath())));
		} catch (Exception e) {
			// The temp file is deleted only on failure. On success its path goes to the import
			// wizard as importFilePath, so the wizard has to read it after this request ends.
			FileUtils.deleteQuietly(tmpFile);
			log.error(e.getMessage(), e);
			addErrorMessage("Upload Project", "ERROR: " + e.getMessage());
		} finally {
			try {
				this.getUploadedFile().delete();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
