package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Classpath;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.xml.resource.ProjectResourceScope;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.EnvironmentBean;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ValueChangeEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.DualListModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Component;

@Component("projectAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectAdminBean extends AbstractCrudBackingBean<Project, Project> {

	private static final Log log = LogFactory.getLog(ProjectAdminBean.class);

	private File orchestrationFile;
	private IPluginTemplate templatePlugin = null;

	private DualListModel<ClasspathEntry> classpathFilePaths = new DualListModel<>(new ArrayList<ClasspathEntry>(), new ArrayList<ClasspathEntry>());

	private Resource resource;

	private void setClasspathListModel(Project project) {
		List<ClasspathEntry> nonClasspathFiles = new ArrayList<>();
		List<ClasspathEntry> classpathFiles = new ArrayList<>();
		// A project with no classpath gets two empty lists, so both sides of the picker start
		// empty.
		if (project.getClasspath() != null) {
			for (ClasspathEntry classpathEntry : project.getClasspath().getClasspathEntries()) {
				classpathFiles.add(classpathEntry);
			}
			// With no classpath entries yet, the default jars are offered as candidates; otherwise
			// only the project's own non-classpath files are.
			ClasspathEntry[] projNonClassPathFiles = (CollectionUtils.isEmpty(project.getClasspath().getClasspathEntries())) ? Classpath.getDefaultClasspathJars() : project.getClasspath().getNonClasspathFiles();
			if (projNonClassPathFiles != null && projNonClassPathFiles.length > 0) {
				List<String> taskJarPaths = ProjectFilesHelper.getTaskJarPaths(project);
				// entries matching a task jar path go to the classpath side
				classpathFiles: for (ClasspathEntry nonClasspathEntry : projNonClassPathFiles) {
					for (String taskJarPath : taskJarPaths) {
						if (taskJarPath.equals(nonClasspathEntry.getPath())) {
							// A task jar is moved to the classpath side even if it sits in the
							// non-classpath array; the labeled continue skips adding it to the
							// non-classpath side too.
							classpathFiles.add(nonClasspathEntry);
							continue classpathFiles;
						}
					}
					nonClasspathFiles.add(nonClasspathEntry);
				}
			}
		}
		// Dependencies are attached only to entries left on the non-classpath side, not to those
		// already on the classpath.
		for (ClasspathEntry classpathEntry : nonClasspathFiles) {
			PluginServiceHelper.attachDependecies(classpathEntry);
		}
		// to fix the classpath jar orders, to show the jars regarding to their filenames!
		classpathFilePaths = new DualListModel<>(sortEntries(nonClasspathFiles), sortEntries(classpathFiles));
	}

	/**
	 * Returns the same list it was given, reordered in place: plugin and task jars first, then all
	 * other jars, each group sorted by filename.
	 */
	private List<ClasspathEntry> sortEntries(List<ClasspathEntry> classpathEntries) {

		Comparator<ClasspathEntry> entryComparator = new Comparator<ClasspathEntry>() {
			public int compare(ClasspathEntry o1, ClasspathEntry o2) {
				return o1.getFilename().compareTo(o2.getFilename());
			}
		};

		// The TreeSets compare by filename only, so two entries with the same filename collapse
		// into one and the later one is dropped.
		Collection<ClasspathEntry> sortedPluginJarEntries = new TreeSet<>(entryComparator);
		Collection<ClasspathEntry> sortedOthersJarEntries = new TreeSet<>(entryComparator);

		for (ClasspathEntry classpathEntry : classpathEntries) {
			try {
				if (RapidDeployFileServices.isPluginJarFile(classpathEntry.getFile()) || RapidDeployFileServices.isTaskJarFile(classpathEntry.getFile())) {
					sortedPluginJarEntries.add(classpathEntry);
				} else {
					sortedOthersJarEntries.add(classpathEntry);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		// The caller's list is cleared and refilled, so anyone else holding it sees the sorted
		// contents too.
		classpathEntries.clear();
		classpathEntries.addAll(sortedPluginJarEntries);
		classpathEntries.addAll(sortedOthersJarEntries);
		return classpathEntries;
	}

	/**
	 * Builds the library picker: the right side holds Library resources scoped to this project,
	 * the left side every other Library resource.
	 */
	private void setLibraryListModel(Project project) {
		List<Resource> nonResources = new ArrayList<>();
		List<Resource> resources = new ArrayList<>();
		ResourceList resourceList = getProjectService().getResourceList(project);
		Collection<Resource> allResources = getResourceService().getResourceList(new ResourceFormat[] { ResourceFormat.Library });
		for (Resource projectResource : resourceList.getResources()) {
			// split dual list model data
			if (projectResource.getResourceFormat().equals(ResourceFormat.Library) && projectResource.hasScope(new ProjectResourceScope(project.getName()))) {
				resources.add(projectResource);
				// Matching is by exact, case-sensitive name, so a resource chosen for the project
				// is removed from the available side.
				for (Iterator<Resource> iterator = allResources.iterator(); iterator.hasNext();) {
					Resource resource = iterator.next();
					if (Strings.CS.equals(resource.getName(), projectResource.getName())) {
						iterator.remove();
					}
				}
			}
		}
		nonResources.addAll(allResources);
		setLibraryFilePaths(new DualListModel<Resource>(nonResources, resources));
	}

	/**
	 * Same split as the library picker, applied to Dictionary resources.
	 */
	private void setDictionaryListModel(Project project) {
		List<Resource> nonResources = new ArrayList<>();
		List<Resource> resources = new ArrayList<>();
		ResourceList resourceList = getProjectService().getResourceList(project);
		Collection<Resource> allResources = getResourceService().getResourceList(new ResourceFormat[] { ResourceFormat.Dictionary });
		for (Resource projectResource : resourceList.getResources()) {
			// split dual list model data
			if (projectResource.getResourceFormat().equals(ResourceFormat.Dictionary) && projectResource.hasScope(new ProjectResourceScope(project.getName()))) {
				resources.add(projectResource);
				for (Iterator<Resource> iterator = allResources.iterator(); iterator.hasNext();) {
					Resource resource = iterator.next();
					if (Strings.CS.equals(resource.getName(), projectResource.getName())) {
						iterator.remove();
					}
				}
			}
		}
		nonResources.addAll(allResources);
		setDictionaryFilePaths(new DualListModel<Resource>(nonResources, resources));
	}

	/* (non-Javadoc)
	 * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean#reset()
	 */
	@Override
	public void reset() {
		setAllProjectGroups(null);
		Project project = new Project();
		// New projects log under the "logs" folder of the home directory, joined with the platform
		// file separator.
		project.setLogDirectory(OsUtils.getMvHome() + OsUtils.getFileSep() + "logs");
		setSelectedProperty(project);
		getSelectedProperty().setOwner(getCurrentUser());
		setSelectedTaskParameter(null);
		setDiscoverDataDictionaryOnSave(true);
		getDictionaryBean().reset();

		// for copy operation (create a new project from an
		// existing one), these maps keeps data, and mess the editing
		getDiagramManagersMap().clear();
		getLoadedProjectsMap().clear();
		getLoadedServersMap().clear();
		getLoadedEnvironmentsMap().clear();
	}

	/**
	 * Both updates always run, even when the first fails, so each one can add its own error
	 * message; the result is true only if both succeed.
	 */
	private boolean updatePluginDataXml() {
		boolean scm = updateScmPluginDataXml();
		boolean artifact = updateArtifactPluginDataXml();

		if (scm && artifact) {
			return true;
		}
		return false;
	}

	/**
	 * Fails when no artifact plugin data is selected. With data but no plugin name it still
	 * returns true and leaves the project XML unchanged.
	 */
	private boolean updateArtifactPluginDataXml() {
		if (getSelectedArtifactPluginData() != null) {
			if (getSelectedArtifactPluginName() != null) {
				IPluginArtifact artifactHandler = (IPluginArtifact) loadPlugin(getSelectedArtifactPluginName(), PluginType.artifact, null);
				if (artifactHandler == null) {
					addErrorMessage("Artifact Selection", "Error, Artifact repository tool not found.");
					return false;
				}
				// Password fields are encrypted before the data is written into the project XML.
				artifactHandler.setPluginData(PluginServiceHelper.encryptPasswordFields(getSelectedArtifactPluginData()));
				getSelectedProject().updateXmlfromPlugin(artifactHandler);

				setArfifactHandler(artifactHandler);
			}
			return true;
		} else {
			addErrorMessage("Artifact Selection", "Artifact repository tool is not selected.  Please select an artifact repository option and populate it's mandatory data fields.");
			return false;
		}
	}

	/**
	 * Fails when no SCM plugin data is selected. With data but no plugin name it still returns
	 * true and leaves the project XML unchanged.
	 */
	private boolean updateScmPluginDataXml() {
		if (getSelectedScmPluginData() != null) {
			if (getSelectedScmPluginName() != null) {
				IPluginScm scmHandler = (IPluginScm) loadPlugin(getSelectedScmPluginName(), PluginType.scm, null);
				if (scmHandler == null) {
					addErrorMessage("SCM Selection", "Error, SCM tool not found.");
					return false;
				}
				scmHandler.setPluginData(PluginServiceHelper.encryptPasswordFields(getSelectedScmPluginData()));
				getSelectedProject().updateXmlfromPlugin(scmHandler);

				setScmHandler(scmHandler);
			}
			return true;
		} else {
			addErrorMessage("SCM Selection", "SCM tool is not selected.  Please select an SCM option and populate it's mandatory data fields.");
			return false;
		}
	}

	@Override
	public boolean create() {

		// Without template plugin data, a template left over from an earlier selection is dropped
		// so it is not used to create the project.
		if (getSelectedTemplatePluginData() == null) {
			templatePlugin = null;
		}

		Project project = getSelectedProject();
		project.setName(getSelectedProjectName());
		List<Message> msgs = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("SelectedProperty: " + project.toString());
			}

			if (!updatePluginDataXml())
				return false;

			// Clearing the id makes the plugin data set be saved as a new record instead of
			// pointing to an existing one.
			project.getPluginDataSet().setId(null);
			
			// Import has priority, then copy from another project, then a plain create. Copying
			// happens only when the old name is set and differs from the new name.
			if (isImportMode() && getImportFilePath() != null) {
				msgs = getProjectService().importProject(project, new FileInputStream(getImportFilePath()));
				if (!hasAnyErrorMessage(msgs)) {
					// The uploaded import file is deleted only when the import reports no errors,
					// so it is kept for a retry after a failure.
					FileServices.delete(new File(getImportFilePath()), false);
				}
			} else if (StringUtils.isNotBlank(getOldProjectName()) && !Strings.CS.equals(getOldProjectName(), project.getName())) {
				Project oldProject = getProjectService().loadProjectByName(getOldProjectName(), true, true, true);
				if (log.isDebugEnabled()) {
					log.debug("Old project found, copying: " + oldProject.getName());
				}
				msgs = getProjectService().copyProject(project, true, oldProject);
			} else {
				// The server, environment and application variant is used only when all three are
				// non-blank; otherwise the project is created from the template alone.
				if (StringUtils.isNotBlank(getServer()) && StringUtils.isNotBlank(getEnvironment()) && StringUtils.isNotBlank(getApplication())) {
					msgs = getProjectService().createProject(project, true, getServer(), getEnvironment(), getApplication(), templatePlugin);
				} else {
					msgs = getProjectService().createProject(project, true, templatePlugin);
				}
			}

			// Each later step runs only when every earlier step reported no error, and all
			// messages build up into one list.
			if (!hasAnyErrorMessage(msgs)) {
				msgs.addAll(getProjectService().updateProjectLogLevel(project, getLog4jLevel(), Permissions.PROJECT_ADD));
			}
			
			if (!hasAnyErrorMessage(msgs) && isCreateDeploymentPackage()) {
				msgs.addAll(getDeploymentPackageService().createDeploymentPackage(project.getName(), null));
			}
			
			// Reading this view-map key assumes it is present; a null value would throw and end up
			// in the catch below.
			if (!hasAnyErrorMessage(msgs) && BooleanUtils.toBoolean(getViewMap().get("canAssignProjGroups").toString())) {
				List<String> selectedProjectGroupNames = new ArrayList<>();
				for (ProjectGroup projectGroup : getSelectedProjectGroups()) {
					selectedProjectGroupNames.add(projectGroup.getName());
				}
				msgs.addAll(getProjectService().updateProjectGroups(project.getName(), selectedProjectGroupNames));
			}

			return convertMessagesAndReturn(msgs);

		} catch (Exception e) {
			log.error("Could not create project.", e);
			addErrorMessage("Could not create project.", ExceptionUtils.getMessage(e));
			if (e.getCause() != null) {
				addErrorMessage("Cause: ", ExceptionUtils.getRootCauseMessage(e));
			}
		}
		return false;
	}

	@Override
	public boolean update() {
		try {
			if (updatePluginDataXml()) {

				Project project = getSelectedProject();

				// to support renaming of the orchestration file
				if (getOrchestrationFile() != null && getOrchestrationFile().exists() && !getOrchestrationFile().getName().equals(project.getOrchestrationFileName())) {
					File orchestrationFile = new File(ProjectFilesHelper.getOrchestrationFilePath(project));

					if (orchestrationFile.exists()) {
						addInfoMessage("Could not update orchestration filename", "Another file already exists with the specified name. Skipping renaming file.");
					} else if (!getOrchestrationFile().renameTo(orchestrationFile)) {
						addInfoMessage("Could not update orchestration filename",
								"A problem occured when renaming the orchestration file. Please check your file in the file system.");
					}
				}
				// When there is no orchestration file on disk, the bean switches to the path the
				// project expects and reloads its contents.
				if (getOrchestrationFile() == null || !getOrchestrationFile().exists()) {
					setOrchestrationFile(new File(ProjectFilesHelper.getOrchestrationFilePath(project)));
					readOrchestrationFile();
				}

				// The project records the name of the file actually in use, which is the old name
				// when the rename was skipped or failed.
				project.setOrchestrationFileName(getOrchestrationFile().getName());

				List<Message> msgs = getProjectService().updateProject(project, false, getLog4jLevel());

				// Dictionary and group changes are applied only after the project update succeeds
				// and only when the view allows them.
				if (!hasAnyErrorMessage(msgs)) {
					if (BooleanUtils.toBoolean(getViewMap().get("canEditDictionary").toString())) {
						if (isDiscoverDataDictionaryOnSave()) {
							msgs.addAll(discoverDataDictionary(false));
						}
						if (getDictionaryBean().getSelectedEntryList() != null) {
							msgs.addAll(getDataDictionaryService().updateEntries(project.getName(), getDictionaryBean().getSelectedEntryList()));
						}
					}

					if (BooleanUtils.toBoolean(getViewMap().get("canAssignProjGroups").toString())) {
						List<String> selectedProjectGroupNames = new ArrayList<>();
						for (ProjectGroup projectGroup : getSelectedProjectGroups()) {
							selectedProjectGroupNames.add(projectGroup.getName());
						}
						msgs.addAll(getProjectService().updateProjectGroups(project.getName(), selectedProjectGroupNames));
					}
				}

				return convertMessagesAndReturn(msgs);

			} else {
				addErrorMessage("Could not update project.", getSelectedProperty().getName());
				addErrorMessage("Cause: ", "SCM and Artifact tabs must be completed.");
				return false;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Could not update project.", ExceptionUtils.getMessage(e));
			if (e.getCause() != null) {
				addErrorMessage("Cause: ", ExceptionUtils.getRootCauseMessage(e));
			}
			// An optimistic lock failure means another user saved the record first, so the user is
			// told to reload it.
			if (e instanceof ObjectOptimisticLockingFailureException) {
				addErrorMessage("Record locking exception",
						"There was an error saving this record, it has been updated by another user.  Please reload this record and try again.");
			}
		}

		return false;
	}

	public void renameFile(File file, String newFileName) {
		if (file.exists() && !file.getName().equals(newFileName)) {
			File newFile = new File(file.getAbsoluteFile().getParentFile(), newFileName);
			file.renameTo(newFile);
		}
	}

	@Override
	public void deletePropertyActionListener(ActionEvent event) {
		// In edit mode a single project is deleted and the user is sent back to the list;
		// otherwise the parent handles the delete.
		if (isEditMode()) {
			if (log.isDebugEnabled()) {
				log.debug("in deletePropertyActionListener");
			}
			try {
				if (delete()) {
					doActionForward("/secured/administration/project/projectList");
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				addErrorMessage("Failed", e.getMessage());
			}
		} else
			super.deletePropertyActionListener(event);
	}

	@Override
	public void deletePropertiesActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("in deletePropertiesActionListener");
		}
		Object[] rawSelected = getSelectedProperties();
		if (ArrayUtils.isEmpty(rawSelected) == false) {
			List<Project> selectedProjects = new ArrayList<>(rawSelected.length);

			for (Object raw : rawSelected) {
				selectedProjects.add((Project) raw);
			}

			// Projects the user may not delete are removed from the selection with an error
			// message, so the parent deletes only the allowed ones.
			for (Iterator<Project> iterator = selectedProjects.iterator(); iterator.hasNext();) {
				Project selectedProject = iterator.next();
				if (!getSecurityService().isCurrentUserAuthorized(selectedProject, null, Permissions.PROJECT_DELETE)) {
					addErrorMessage("Delete Project", "ERROR: Action on Project [" + selectedProject + "] is not allowed!");
					iterator.remove();
				}
			}

			setSelectedProperties(selectedProjects.toArray(new Project[selectedProjects.size()]));
		}
		super.deletePropertiesActionListener(event);
	}

	@Override
	public boolean delete() {
		List<Message> msgs = getProjectService().deleteProject(getSelectedProperty().getName());
		return convertMessagesAndReturn(msgs);
	}

	public void importEnvironmentConfiguration() {
		if (log.isDebugEnabled()) {
			log.debug("importEnvironmentConfiguration");
		}
		try {
			convertMessages(getProjectService().importEnvironmentConfiguration(getSelectedProject()));

			EnvironmentBean environmentBean = FacesUtils.getManagedBean("environmentBean", EnvironmentBean.class);
			if (environmentBean != null) {
				environmentBean.initBean();
			}

			// The project name is URL-encoded because it goes into the redirect query string.
			String projectName = URLEncoder.encodeQuietly(getSelectedProject().getName());
			// Messages are saved before the redirect so they still show on the reloaded page.
			FacesUtils.saveFacesMessages();
			forward("importEnvironmentConfiguration", "/secured/administration/project/projectDetail?faces-redirect=true&id=" +
					projectName + "&pageMode=" + pageMode + "&tabIndex=" + getSelectedTabIndex(), true);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Import Failed", e.getMessage() + " " + e.getCause());
			if (e.getCause() != null) {
				addErrorMessage("Cause: ", ExceptionUtils.getRootCauseMessage(e));
			}
			addErrorMessage("Import Failed: Check working copy", "Check that the working copy directory either does not exist, "
					+ "or is an SVN working copy (not a flat file or folder structure).");
		}
	}

	public void scmPluginValueChangeListener(ValueChangeEvent event) {
		if (event.getNewValue() == null)
			return;
		// "none" clears the SCM selection, which later makes the update fail with the "SCM tool is
		// not selected" error.
		if (event.getNewValue().equals("none")) {
			setSelectedScmPluginData(null);
			setSelectedScmPluginName(null);
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("scmPluginValueChangeListener");
		}

		String oldName = (String) event.getOldValue();
		String name = (String) event.getNewValue();

		if (log.isDebugEnabled()) {
			log.debug("Selected SCM Plugin: " + name);
		}

		try {
			changeScmPlugin(oldName, name);

			if (!(isCreateMode() || isImportMode())) {
				addWarningMessage("Plugin change warning", "The SCM plugin type has been changed.");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Plugin change alert", "Error: " + e.getMessage());
		}
	}

	/**
	 * Looks for plugin data in order: the cached map, then the project XML, then a freshly loaded
	 * plugin whose defaults are translated from the project's current SCM settings.
	 */
	private void changeScmPlugin(String oldName, String name) {
		PluginData pluginData = getScmPluginDataMap().get(name);

		if (pluginData == null) {
			pluginData = getSelectedProject().getPluginDataFromXml(name, PluginType.scm, null, false);
		}

		if (pluginData == null) {
			IPluginScm scmHandler = (IPluginScm) loadPlugin(name, PluginType.scm, null);
			if (scmHandler != null) {
				pluginData = scmHandler.getPluginData();
				PluginData oldPluginData = getSelectedProject().getPluginDataFromXml(null, PluginType.scm, null, true);
				pluginData = PluginServiceHelper.translatePluginData(oldName, oldPluginData, name, pluginData);

				// Only data from a freshly loaded plugin is cached and changes the selected name
				// and handler; data found in the map or XML changes only the selected data.
				if (pluginData != null) {
					getScmPluginDataMap().put(name, pluginData);

					setSelectedScmPluginName(name);
					setScmHandler(scmHandler);
				}
			}
		}

		// This runs on every path, so a null result clears the selected SCM data.
		setSelectedScmPluginData(pluginData);
	}

}
