package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Classpath;
import com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginProjectMigration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.tool.ResourceNameValidator;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryResource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.deploy.DeployableComponentRepository;
import com.jalvilia.rapiddeploy.repository.deploy.DeploymentComponentRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.deploy.NodeFileReader;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.service.plugin.migration.project.AbstractProjectMigrationHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.validation.TargetService;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.SortOrder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Projects: their row, their files under the root of their SCM plugin and their targets. A target
 * (server.environment.application) is declared in the project's data dictionary and kept as a
 * deployment component of the installation. An exported project is a zip of project.xml (the
 * project as XML) and the project files under files/.
 */
@Named("projectService")
@Transactional
public class ProjectServiceImpl extends AbstractService implements ProjectService {

	private static final Log log = LogFactory.getLog(ProjectServiceImpl.class);

	public static final String[] supportedLogLevels = { "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL" };

	static final String PROJECT_ENTRY = "project.xml";
	static final String FILES_FOLDER = "files/";

	private static final String ROOT_LOGGER = "log4j.rootLogger";
	private static final Pattern ROOT_LOGGER_LINE = Pattern.compile("(?m)^(\\s*" + Pattern.quote(ROOT_LOGGER) + "\\s*[=:]\\s*)([^,\\s]*)");
	private static final String DEFAULT_ORCHESTRATION = "<batchDefinition><tasks>"
			+ "<task name=\"Initialisation\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.InitialisationTask\" category=\"REQUIRED\"/>"
			+ "<task name=\"Finalisation\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.FinalisationTask\" category=\"REQUIRED\"/>"
			+ "</tasks></batchDefinition>";
	private static final String DEFAULT_LOG4J = ROOT_LOGGER + "=INFO, stdout\n"
			+ "log4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
			+ "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n"
			+ "log4j.appender.stdout.layout.ConversionPattern=%d{ISO8601} %-5p [%c{1}] %m%n\n";

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private EnvironmentRepository environmentRepository;

	@Inject
	private DeploymentComponentRepository deploymentComponentRepository;

	@Inject
	private DeployableComponentRepository deployableComponentRepository;

	@Inject
	private TargetService targetService;

	@Override
	public Project loadProjectByName(String projectName, boolean loadOrchestration, boolean loadScm, boolean loadArtifactRepository) {
		Project project = projectRepository.loadProjectByName(projectName);
		if (loadScm || loadOrchestration) {
			CmHandlerFactory.getCmType(project);
		}
		if (loadArtifactRepository) {
			ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
		}
		if (loadOrchestration) {
			reloadOrchestrationFile(project);
			project.setClasspath(ProjectFilesHelper.getClasspath(project));
		}
		return project;
	}

	@Override
	public List<Project> findAll(boolean enabledOnly) {
		return projectRepository.findAll(enabledOnly);
	}

	@Override
	public List<String> findAllProjectNames() {
		List<String> names = new ArrayList<String>();
		for (Project project : projectRepository.findAll(false)) {
			names.add(project.getName());
		}
		return names;
	}

	@Override
	public Collection<Project> findProjectsByProjectGroup(ProjectGroup projectGroup) {
		List<Project> projects = new ArrayList<Project>();
		for (Project project : projectRepository.findAll(false)) {
			if (projectGroup.getProjects().contains(project.getName())) {
				projects.add(project);
			}
		}
		return projects;
	}

	@Override
	public Collection<Project> sortProjects(Collection<Project> projects) {
		List<Project> sorted = new ArrayList<Project>(projects);
		sorted.sort(Comparator.comparing(Project::getName, String.CASE_INSENSITIVE_ORDER));
		return sorted;
	}

	@Override
	public List<Message> createProject(Project project, boolean createDirectories) {
		return createProject(project, createDirectories, null);
	}

	@Override
	public List<Message> createProject(Project project, boolean createDirectories, IPluginTemplate templatePlugin) {
		List<Message> msgs = insertProject(project);
		if (!Message.hasAnyError(msgs) && createDirectories) {
			msgs.addAll(createProjectFiles(project, templatePlugin));
		}
		return msgs;
	}

	@Override
	public List<Message> createProject(Project project, boolean createDirectories, String serverName, String environmentName,
			String applicationName, IPluginTemplate templatePlugin) {
		List<Message> msgs = createProject(project, createDirectories, templatePlugin);
		if (!Message.hasAnyError(msgs)) {
			msgs.addAll(createProjectEnvironment(project.getName(), serverName, environmentName, applicationName,
					ProjectFilesHelper.loadDictionaryQuietly(project).getProperties()));
		}
		return msgs;
	}

	/**
	 * Takes the plugin data of the source project (its name replaced by the new one) when the copy
	 * brings none, creates the copy and copies the source's files into its root; an orchestration
	 * handed with the copy is written over the copied one.
	 */
	@Override
	public List<Message> copyProject(Project project, boolean createDirectories, Project sourceProject) {
		if (project.getPluginDataSet() == null || project.getProjectPlugins().getProjectPlugins().isEmpty()) {
			ProjectPlugins plugins = sourceProject.getProjectPlugins();
			for (ProjectPlugin plugin : plugins.getProjectPlugins()) {
				PluginServiceHelper.replaceLastFields(plugin.getData(), sourceProject.getName(), project.getName(), false);
			}
			project.setPluginDataSet(null);
			project.updatePluginData(plugins);
			project.clearProjectHandlers();
		}
		if (project.getOrchestrationFileName() == null) {
			project.setOrchestrationFileName(sourceProject.getOrchestrationFileName());
		}
		List<Message> msgs = createProject(project, createDirectories);
		if (Message.hasAnyError(msgs) || !createDirectories) {
			return msgs;
		}
		IPluginScm sourceScm = CmHandlerFactory.getCmType(sourceProject);
		if (sourceScm.canCopyProject()) {
			for (String source : sourceScm.listSources()) {
				File file = new File(sourceScm.getRoot(), source);
				try {
					ProjectFilesHelper.writeFile(project, new File(ProjectFilesHelper.getProjectRoot(project), source), FileUtils.readFileToByteArray(file));
				} catch (IOException e) {
					throw new RapidDeployException("Unable to copy [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
				}
			}
		} else {
			msgs.add(new Message(Severity.WARNING, "Copy Project", "WARN: " + sourceScm.getPluginName() + " does not copy the files of project ["
					+ sourceProject.getName() + "]."));
		}
		if (project.getOrchestration() != null) {
			writeOrchestration(project);
		}
		msgs.add(new Message(Severity.INFO, "Copy Project", "INFO: Project [" + sourceProject.getName() + "] copied to [" + project.getName() + "]."));
		return msgs;
	}

	/**
	 * Saves the editable fields of the project over the stored ones; with a log level, writes it
	 * to the project's log4j file.
	 */
	@Override
	public List<Message> updateProject(Project project, Boolean createDirectories, String logLevel) {
		List<Message> msgs = new ArrayList<Message>();
		Project stored = projectRepository.loadProjectByName(project.getName());
		if (project.getOptlock() != null && !project.getOptlock().equals(stored.getOptlock())) {
			throw new ObjectOptimisticLockingFailureException(Project.class, project.getName());
		}
		stored.setDescription(project.getDescription());
		stored.setEnabled(project.isEnabled());
		stored.setOrchestrationFileName(project.getOrchestrationFileName());
		stored.setDeploymentType(project.getDeploymentType());
		stored.setLogDirectory(project.getLogDirectory());
		if (project.getOwner() != null) {
			stored.setOwner(project.getOwner());
		}
		if (project.getPluginDataSet() != null) {
			stored.updatePluginData(project.getProjectPlugins());
		}
		stored = projectRepository.save(stored);
		msgs.add(new Message(Severity.INFO, "Update Project", "INFO: Project [" + stored.getName() + "] updated."));
		if (Boolean.TRUE.equals(createDirectories)) {
			msgs.addAll(createProjectFiles(stored, null));
		}
		if (project.getOrchestration() != null) {
			writeOrchestration(project);
		}
		if (StringUtils.isNotBlank(logLevel)) {
			msgs.addAll(updateProjectLogLevel(stored, logLevel, Permissions.PROJECT_EDIT));
		}
		return msgs;
	}

	@Override
	public List<Message> deleteProject(String projectName) {
		List<Message> msgs = new ArrayList<Message>();
		Project project = projectRepository.loadProjectByName(projectName);
		IPluginScm scm = null;
		IPluginArtifact artifact = null;
		try {
			scm = CmHandlerFactory.getCmType(project);
			artifact = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
		} catch (RapidDeployException e) {
			log.warn(e.getMessage(), e);
		}
		projectRepository.deleteProject(projectName);
		for (ProjectGroup projectGroup : securityRepository.findProjGroups()) {
			if (projectGroup.getProjects().remove(projectName)) {
				securityRepository.saveProjGroup(projectGroup);
			}
		}
		msgs.add(new Message(Severity.INFO, "Delete Project", "INFO: Project [" + projectName + "] deleted."));
		if (scm != null && scm.canDeleteProjectFiles() && scm.deleteProjectFiles()) {
			msgs.add(new Message(Severity.INFO, "Delete Project", "INFO: The files of project [" + projectName + "] were deleted."));
		}
		if (artifact != null && artifact.canDeleteProjectArchives() && artifact.deleteProjectArchives()) {
			msgs.add(new Message(Severity.INFO, "Delete Project", "INFO: The packages of project [" + projectName + "] were deleted."));
		}
		return msgs;
	}

	@Override
	public List<Message> enableDisableProject(String projectName) {
		Project project = projectRepository.loadProjectByName(projectName);
		project.setEnabled(!project.isEnabled());
		projectRepository.save(project);
		List<Message> msgs = new ArrayList<Message>();
		msgs.add(new Message(Severity.INFO, "Enable/Disable Project", "INFO: Project [" + projectName + "] "
				+ (project.isEnabled() ? "enabled." : "disabled.")));
		return msgs;
	}

	/**
	 * Puts the project in the named project groups and takes it out of the others.
	 */
	@Override
	public List<Message> updateProjectGroups(String projectName, List<String> projectGroupNames) {
		for (ProjectGroup projectGroup : securityRepository.findProjGroups()) {
			boolean member = projectGroup.getProjects().contains(projectName);
			if (projectGroupNames.contains(projectGroup.getName()) != member) {
				if (member) {
					projectGroup.getProjects().remove(projectName);
				} else {
					projectGroup.getProjects().add(projectName);
				}
				securityRepository.saveProjGroup(projectGroup);
			}
		}
		List<Message> msgs = new ArrayList<Message>();
		msgs.add(new Message(Severity.INFO, "Project Groups", "INFO: Project groups of project [" + projectName + "] updated."));
		return msgs;
	}

	/**
	 * The level of the root logger of the project's log4j file; null without one.
	 */
	@Override
	public String readProjectLogLevel(Project project) {
		File file = ProjectFilesHelper.getLog4JFile(project);
		if (!file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new RapidDeployException("Unable to read [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
		}
		return StringUtils.trimToNull(StringUtils.substringBefore(properties.getProperty(ROOT_LOGGER), ","));
	}

	@Override
	public List<Message> updateProjectLogLevel(Project project, String logLevel, Permission permission) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Project Log Level";
		if (StringUtils.isBlank(logLevel)) {
			return msgs;
		}
		if (!isAuthorized(loadCurrentUser(), project.getName(), null, permission.getId())) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: Changing the log level of project [" + project.getName() + "] is not allowed!"));
			return msgs;
		}
		if (!ArrayUtils.contains(supportedLogLevels, logLevel)) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: Log level [" + logLevel + "] is not one of " + StringUtils.join(supportedLogLevels, ", ") + "."));
			return msgs;
		}
		File file = ProjectFilesHelper.getLog4JFile(project);
		String content = DEFAULT_LOG4J;
		try {
			if (file.isFile()) {
				content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new RapidDeployException("Unable to read [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
		}
		Matcher matcher = ROOT_LOGGER_LINE.matcher(content);
		content = matcher.find() ? matcher.replaceFirst("$1" + logLevel) : ROOT_LOGGER + "=" + logLevel + ", stdout\n" + content;
		ProjectFilesHelper.writeFile(project, file, content.getBytes(StandardCharsets.UTF_8));
		msgs.add(new Message(Severity.INFO, summary, "INFO: Log level of project [" + project.getName() + "] set to [" + logLevel + "]."));
		return msgs;
	}

	@Override
	public void reloadOrchestrationFile(Project project) {
		File file = ProjectFilesHelper.getOrchestrationFile(project);
		if (file.isFile()) {
			Orchestration orchestration = new Orchestration();
			try {
				orchestration.setBatchDefinition(BatchDefinition.newInstance(FileUtils.readFileToString(file, StandardCharsets.UTF_8)));
			} catch (IOException e) {
				throw new RapidDeployException("Unable to read [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
			}
			project.setOrchestration(orchestration);
		}
	}

	@Override
	public ResourceList getResourceList(Project project) {
		if (project.getResourceList() == null) {
			String path = ProjectFilesHelper.getResourcesFilePath(project);
			project.setResourceList(new File(path).isFile() ? ResourceList.load(path) : new ResourceList(path));
		}
		return project.getResourceList();
	}

	@Override
	public void updateResourceFile(Project project) {
		ProjectFilesHelper.writeFile(project, new File(ProjectFilesHelper.getResourcesFilePath(project)),
				ObjectToXMLFileWriter.objectToXml(getResourceList(project), true).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The dictionary entries that have no value for the target: they are given when a job runs.
	 */
	@Override
	public List<EnvironmentProperty> loadLateProperties(String projectName, String targetName) {
		List<EnvironmentProperty> properties = new ArrayList<EnvironmentProperty>();
		Project project = projectRepository.loadProjectByName(projectName);
		for (DictionaryEntry entry : ProjectFilesHelper.loadDictionaryQuietly(project).getEntries()) {
			if (StringUtils.isEmpty(entry.getValue(targetName))) {
				properties.add(entry.toProperty(targetName));
			}
		}
		return properties;
	}

	@Override
	public SelectableNode loadDeploymentComponent(String projectName, String serverName, String environmentName, String applicationName) {
		DeploymentComponent component = deploymentComponentRepository.loadDeploymentComponentByDeployableComponentAndProjectAndEnvironment(
				applicationName, projectName, environmentName, serverName);
		if (component != null) {
			component.setSelectableNodeName(applicationName);
		}
		return component;
	}

	/**
	 * One message per target of the project, the target name as its detail.
	 */
	@Override
	public List<Message> listProjectEnvironments(String projectName) {
		List<Message> msgs = new ArrayList<Message>();
		Project project = projectRepository.loadProjectByName(projectName);
		for (String target : ProjectFilesHelper.loadDictionaryQuietly(project).getTargets()) {
			msgs.add(new Message(Severity.INFO, "Project Target", target));
		}
		return msgs;
	}

	@Override
	public List<Message> createProjectEnvironment(String projectName, String serverName, String environmentName, String applicationName,
			List<EnvironmentProperty> dataDictionaryProperties) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Create Target";
		Project project = projectRepository.loadProjectByName(projectName);
		Environment environment = findTargetEnvironment(serverName, environmentName, applicationName, summary, msgs);
		if (environment == null) {
			return msgs;
		}
		String targetName = ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName);
		DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
		if (dictionary.hasTarget(targetName)) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: Target [" + targetName + "] already exists in project [" + projectName + "]."));
			return msgs;
		}
		dictionary.addTarget(targetName);
		if (dataDictionaryProperties != null) {
			targetService.saveTargetDataDictionaryNoSCM(dictionary, targetName, dataDictionaryProperties);
		}
		saveDictionary(project, dictionary);
		addDeploymentComponent(project, environment, applicationName);
		msgs.add(new Message(Severity.INFO, summary, "INFO: Target [" + targetName + "] created in project [" + projectName + "]."));
		return msgs;
	}

	/**
	 * Copies the target's own dictionary values to a new target of the same project (no new
	 * project name) or of another one; unset new names keep the source's.
	 */
	@Override
	public List<Message> cloneProjectEnvironment(String projectName, String serverName, String environmentName, String applicationName,
			String newProjectName, String newServerName, String newEnvironmentName, String newApplicationName,
			List<EnvironmentProperty> dataDictionaryProperties) throws FileExistsException, RapidDeployBusinessException {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Clone Target";
		String sourceTarget = ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName);
		String newServer = StringUtils.defaultIfBlank(newServerName, serverName);
		String newEnvironment = StringUtils.defaultIfBlank(newEnvironmentName, environmentName);
		String newApplication = StringUtils.defaultIfBlank(newApplicationName, applicationName);
		String newTarget = ProjectFilesHelper.constructTargetName(newServer, newEnvironment, newApplication);

		Project source = projectRepository.loadProjectByName(projectName);
		DataDictionary sourceDictionary = ProjectFilesHelper.loadDictionaryQuietly(source);
		if (!sourceDictionary.hasTarget(sourceTarget)) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: Target [" + sourceTarget + "] not found in project [" + projectName + "]."));
			return msgs;
		}
		boolean sameProject = StringUtils.isBlank(newProjectName) || newProjectName.equals(projectName);
		Project project = sameProject ? source : projectRepository.loadProjectByName(newProjectName);
		DataDictionary dictionary = sameProject ? sourceDictionary : ProjectFilesHelper.loadDictionaryQuietly(project);
		if (dictionary.hasTarget(newTarget)) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: Target [" + newTarget + "] already exists in project [" + project.getName() + "]."));
			return msgs;
		}
		Environment environment = findTargetEnvironment(newServer, newEnvironment, newApplication, summary, msgs);
		if (environment == null) {
			return msgs;
		}
		for (DictionaryEntry sourceEntry : sourceDictionary.getEntries()) {
			EntryResource resource = sourceEntry.getResource(sourceTarget);
			DictionaryEntry entry = dictionary.getEntry(sourceEntry.getKey());
			if (resource != null && resource.getValue() != null && entry != null) {
				entry.setValue(resource.getValue(), newTarget);
			}
		}
		dictionary.addTarget(newTarget);
		if (dataDictionaryProperties != null) {
			targetService.saveTargetDataDictionaryNoSCM(dictionary, newTarget, dataDictionaryProperties);
		}
		saveDictionary(project, dictionary);
		addDeploymentComponent(project, environment, newApplication);
		msgs.add(new Message(Severity.INFO, summary, "INFO: Target [" + sourceTarget + "] of project [" + projectName + "] cloned to ["
				+ newTarget + "] of project [" + project.getName() + "]."));
		return msgs;
	}

	@Override
	public List<Message> deleteProjectEnvironment(String projectName, String serverName, String environmentName, String applicationName) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Delete Target";
		String targetName = ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName);
		Project project = projectRepository.loadProjectByName(projectName);
		DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
		DeploymentComponent component = deploymentComponentRepository.loadDeploymentComponentByDeployableComponentAndProjectAndEnvironment(
				applicationName, projectName, environmentName, serverName);
		if (!dictionary.hasTarget(targetName) && component == null) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: Target [" + targetName + "] not found in project [" + projectName + "]."));
			return msgs;
		}
		if (dictionary.getTargets().remove(targetName)) {
			for (DictionaryEntry entry : dictionary.getEntries()) {
				entry.removeValue(targetName);
			}
			saveDictionary(project, dictionary);
		}
		if (component != null) {
			deploymentComponentRepository.deleteById(component.getId());
		}
		msgs.add(new Message(Severity.INFO, summary, "INFO: Target [" + targetName + "] deleted from project [" + projectName + "]."));
		return msgs;
	}

	/**
	 * Discovers the targets the project's data dictionary declares: each target whose installation
	 * exists becomes a deployment component of it.
	 */
	@Override
	public List<Message> importEnvironmentConfiguration(Project project) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Discover Targets";
		for (String targetName : ProjectFilesHelper.loadDictionaryQuietly(project).getTargets()) {
			List<String> names = NodeFileReader.parseNodes(targetName);
			Environment environment = names.size() != 3 ? null
					: environmentRepository.loadEnvironmentByDisplayNameAndServerName(names.get(1), names.get(0), true);
			if (environment == null) {
				msgs.add(new Message(Severity.WARNING, summary, "WARN: No installation found for target [" + targetName + "]."));
			} else if (deploymentComponentRepository.loadDeploymentComponentByDeployableComponentAndProjectAndEnvironment(names.get(2),
					project.getName(), names.get(1), names.get(0)) == null) {
				addDeploymentComponent(projectRepository.loadProjectByName(project.getName()), environment, names.get(2));
				msgs.add(new Message(Severity.INFO, summary, "INFO: Target [" + targetName + "] discovered."));
			}
		}
		return msgs;
	}

	@Override
	public List<Message> importEnvironmentConfiguration(String projectName) {
		return importEnvironmentConfiguration(projectRepository.loadProjectByName(projectName));
	}

	@Override
	public InputStream exportProject(String projectName) {
		return exportProject(projectRepository.loadProjectByName(projectName), null);
	}

	/**
	 * The project zip; with target names, its data dictionary keeps only those targets.
	 */
	@Override
	public InputStream exportProject(Project project, List<String> targetNames) {
		IPluginScm scm = CmHandlerFactory.getCmType(project);
		File dictionaryFile = ProjectFilesHelper.getDictionaryFile(project);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(PROJECT_ENTRY));
			zip.write(ObjectToXMLFileWriter.objectToXml(project, true).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			for (String source : scm.listSources()) {
				File file = new File(scm.getRoot(), source);
				zip.putNextEntry(new ZipEntry(FILES_FOLDER + source));
				if (targetNames != null && file.equals(dictionaryFile)) {
					DataDictionary dictionary = DataDictionary.load(file.getAbsolutePath());
					dictionary.getTargets().retainAll(targetNames);
					for (DictionaryEntry entry : dictionary.getEntries()) {
						entry.getResources().removeIf(resource -> !targetNames.contains(resource.getId()));
					}
					zip.write(dictionary.toString().getBytes(StandardCharsets.UTF_8));
				} else {
					Files.copy(file.toPath(), zip);
				}
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new RapidDeployException("Unable to export project [" + project.getName() + "]: " + e.getMessage(), e);
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@Override
	public Project extractExportedProject(InputStream inputStream) {
		return extractExportedProject(inputStream, null, null);
	}

	/**
	 * The project of an exported zip. A zip without project.xml (an export of an older release)
	 * names the project after the file; a migration plugin then brings its files to the current
	 * layout and hands the migrated orchestration and dictionary on in the project.
	 */
	@Override
	public Project extractExportedProject(InputStream inputStream, String baseFileName, IPluginProjectMigration migrationPlugin) {
		File directory = null;
		try {
			directory = Files.createTempDirectory("rd-project-").toFile();
			unzip(inputStream, directory);
			File projectFile = new File(directory, PROJECT_ENTRY);
			Project project = projectFile.isFile() ? XMLFileToObjectReader.xmlToObject(Project.class, projectFile)
					: new Project(baseFileName, null, true);
			if (StringUtils.isBlank(project.getName())) {
				throw new RapidDeployException("The file is not an exported project: " + PROJECT_ENTRY + " not found.");
			}
			if (migrationPlugin != null) {
				File files = new File(directory, FILES_FOLDER);
				((AbstractProjectMigrationHandler<?>) migrationPlugin).setProjectRoot(files.isDirectory() ? files : directory);
				migrationPlugin.init(project);
				List<Message> msgs = migrationPlugin.doMigration();
				if (Message.hasAnyError(msgs)) {
					throw new RapidDeployException(StringUtils.join(msgs, "; "));
				}
			}
			return project;
		} catch (IOException e) {
			throw new RapidDeployException("Unable to read the exported project: " + e.getMessage(), e);
		} finally {
			FileUtils.deleteQuietly(directory);
		}
	}

	@Override
	public List<Message> importProject(File file) {
		Project project;
		try (InputStream in = new FileInputStream(file)) {
			project = extractExportedProject(in);
		} catch (IOException e) {
			throw new RapidDeployException("Unable to read [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
		} catch (RapidDeployException e) {
			List<Message> msgs = new ArrayList<Message>();
			msgs.add(new Message(Severity.ERROR, "Import Project", "ERROR: " + e.getMessage()));
			return msgs;
		}
		try (InputStream in = new FileInputStream(file)) {
			return importProject(project, in);
		} catch (IOException e) {
			throw new RapidDeployException("Unable to read [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the project and writes the files of the zip into its root (a migrated orchestration
	 * and dictionary over them), then discovers its targets.
	 */
	@Override
	public List<Message> importProject(Project project, InputStream inputStream) {
		List<Message> msgs = createProject(project, true);
		if (Message.hasAnyError(msgs)) {
			return msgs;
		}
		File root = new File(ProjectFilesHelper.getProjectRoot(project));
		try (ZipInputStream zip = new ZipInputStream(inputStream)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (!entry.isDirectory() && entry.getName().startsWith(FILES_FOLDER)) {
					ProjectFilesHelper.writeFile(project, entryFile(root, entry.getName().substring(FILES_FOLDER.length())), IOUtils.toByteArray(zip));
				}
			}
		} catch (IOException e) {
			throw new RapidDeployException("Unable to import project [" + project.getName() + "]: " + e.getMessage(), e);
		}
		if (project.getOrchestration() != null) {
			writeOrchestration(project);
		}
		if (project.getDataDictionary() != null) {
			project.getDataDictionary().setPathName(ProjectFilesHelper.getDictionaryFile(project).getAbsolutePath());
			saveDictionary(project, project.getDataDictionary());
		}
		msgs.addAll(importEnvironmentConfiguration(project));
		msgs.add(new Message(Severity.INFO, "Import Project", "INFO: Project [" + project.getName() + "] imported."));
		return msgs;
	}

	@Override
	public boolean canManuallyUpdateFromScm(Project project, IPluginScm scmHandler) {
		return scm(project, scmHandler).canManuallyUpdateFromScm();
	}

	@Override
	public boolean canManuallyCommitToScm(Project project, IPluginScm scmHandler) {
		return scm(project, scmHandler).canManuallyCommitToScm();
	}

	@Override
	public boolean canManuallyResynchronise(Project project, IPluginScm scmHandler) {
		return scm(project, scmHandler).canManuallyResynchronise();
	}

	@Override
	public List<Message> updateFromScm(Project project) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			CmHandlerFactory.getCmType(project).updateFromScm();
			msgs.add(new Message(Severity.INFO, "Update from SCM", "INFO: Project [" + project.getName() + "] updated from the SCM."));
		} catch (RapidDeployException e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Update from SCM", "ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	@Override
	public List<Message> commitToScm(Project project) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			CmHandlerFactory.getCmType(project).commitToScm();
			msgs.add(new Message(Severity.INFO, "Commit to SCM", "INFO: Project [" + project.getName() + "] committed to the SCM."));
		} catch (RapidDeployException e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Commit to SCM", "ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	@Override
	public List<Message> resynchronise(Project project) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			CmHandlerFactory.getCmType(project).resynchronise();
			msgs.add(new Message(Severity.INFO, "Resynchronise", "INFO: Project [" + project.getName() + "] resynchronised with the SCM."));
		} catch (RapidDeployException e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Resynchronise", "ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	@Override
	public List<Message> startCmOperation(String projectName) {
		List<Message> msgs = new ArrayList<Message>();
		Project project = projectRepository.loadProjectByName(projectName);
		IPluginScm scm = CmHandlerFactory.getCmType(project);
		try {
			String output = scm.startCmOperation(new File(scm.getRoot()), "RapidDeploy");
			msgs.add(new Message(Severity.INFO, "Start SCM Operation", "INFO: SCM operation started on project [" + projectName + "]."
					+ (StringUtils.isBlank(output) ? "" : " " + output)));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Start SCM Operation", "ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	/**
	 * The enabled projects with their targets under them; a target that was deployed is filled.
	 */
	@Override
	public ViewNode buildProjectsTreeView(String title, Collection<JobRequest> latestDeployments, ViewFilter filter) {
		ViewNode root = new ViewNode(title, title, true, true);
		for (Project project : projectRepository.findAll(true)) {
			ViewNode projectNode = new ViewNode(project.getName(), project.getDescription(), false, false);
			for (DeploymentComponent component : deploymentComponentRepository.loadProjectDeploymentComponents(project.getName())) {
				if (component.getEnvironment() == null) {
					continue;
				}
				String server = component.getEnvironment().getServerDisplayName();
				String environment = component.getEnvironment().getName();
				String application = component.getDeployableComponent().getName();
				projectNode.getChildren().add(new ViewNode(ProjectFilesHelper.constructTargetName(server, environment, application), project.getName(),
						isDeployed(latestDeployments, project.getName(), server, environment, application), false));
			}
			root.getChildren().add(projectNode);
		}
		return root;
	}

	static boolean isDeployed(Collection<JobRequest> latestDeployments, String projectName, String server, String environment, String application) {
		if (latestDeployments != null) {
			for (JobRequest jobRequest : latestDeployments) {
				if (jobRequest instanceof DeploymentJobRequest) {
					DeploymentJobRequest deployment = (DeploymentJobRequest) jobRequest;
					if ((projectName == null || projectName.equals(deployment.getProjectName())) && Objects.equals(server, JobRequest.getServerDisplayName(deployment))
							&& Objects.equals(environment, deployment.getEnvironmentName()) && Objects.equals(application, deployment.getApplicationName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public List<Project> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return projectRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField, joinClause, whereClause);
	}

	@Override
	public List<Project> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams) {
		return projectRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField, joinClause, whereClause,
				whereParams);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return projectRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams) {
		return projectRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause, whereParams);
	}

	@Override
	public Project fetchEntry(String name) {
		return projectRepository.findById(name);
	}

	/**
	 * Checks the name and stores the project with the data of its SCM plugin (the default one
	 * when it names none).
	 */
	private List<Message> insertProject(Project project) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Create Project";
		try {
			ResourceNameValidator.validate(project.getName());
			projectRepository.checkProjectName(project.getName());
		} catch (ValidationException | UniqueNameException e) {
			msgs.add(new Message(Severity.ERROR, summary, e.getMessage()));
			return msgs;
		}
		if (project.getOwner() == null) {
			project.setOwner(loadCurrentUser());
		}
		if (project.getCreateDate() == null) {
			project.setCreateDate(new Date());
		}
		if (project.getPluginDataSet() != null) {
			project.getPluginDataSet().setId(null);
		}
		IPluginScm scm = CmHandlerFactory.getCmType(project);
		if (project.getPluginDataFromXml(scm.getPluginName(), PluginType.scm, null, false) == null) {
			project.updateXmlfromPlugin(scm);
		}
		projectRepository.insert(project);
		msgs.add(new Message(Severity.INFO, summary, "INFO: Project [" + project.getName() + "] created."));
		return msgs;
	}

	/**
	 * Creates the project root with the project files it lacks, then writes the configuration
	 * files of the template plugin.
	 */
	private List<Message> createProjectFiles(Project project, IPluginTemplate templatePlugin) {
		List<Message> msgs = new ArrayList<Message>();
		IPluginScm scm = CmHandlerFactory.getCmType(project);
		scm.createDirectories();
		writeIfMissing(project, ProjectFilesHelper.getOrchestrationFile(project), DEFAULT_ORCHESTRATION);
		writeIfMissing(project, ProjectFilesHelper.getDictionaryFile(project), new DataDictionary().toString());
		writeIfMissing(project, ProjectFilesHelper.getLog4JFile(project), DEFAULT_LOG4J);
		writeIfMissing(project, new File(ProjectFilesHelper.getClasspathFilePath(project)), ObjectToXMLFileWriter.objectToXml(new Classpath(), true));
		writeIfMissing(project, new File(ProjectFilesHelper.getResourcesFilePath(project)),
				ObjectToXMLFileWriter.objectToXml(new ResourceList(ProjectFilesHelper.getResourcesFilePath(project)), true));
		new File(ProjectFilesHelper.getTemplatesDirectoryRoot(project)).mkdirs();
		if (templatePlugin != null) {
			templatePlugin.init(project);
			try {
				for (Map.Entry<File, InputStream> file : templatePlugin.getConfigurationFiles().entrySet()) {
					try (InputStream in = file.getValue()) {
						ProjectFilesHelper.writeFile(project, file.getKey(), IOUtils.toByteArray(in));
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				msgs.add(new Message(Severity.ERROR, "Create Project", "ERROR: Template [" + templatePlugin.getPluginName() + "]: " + e.getMessage()));
			}
		}
		return msgs;
	}

	private static void writeIfMissing(Project project, File file, String content) {
		if (!file.exists()) {
			ProjectFilesHelper.writeFile(project, file, content.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void writeOrchestration(Project project) {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		try {
			project.getOrchestration().getBatchDefinition().generateXml(xml);
		} catch (IOException e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
		ProjectFilesHelper.writeFile(project, ProjectFilesHelper.getOrchestrationFile(project), xml.toByteArray());
	}

	private static void saveDictionary(Project project, DataDictionary dictionary) {
		ProjectFilesHelper.writeFile(project, ProjectFilesHelper.getDictionaryFile(project), dictionary.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The installation of a new target, once the application name is checked; null (with an
	 * error message) when either fails.
	 */
	private Environment findTargetEnvironment(String serverName, String environmentName, String applicationName, String summary, List<Message> msgs) {
		try {
			ResourceNameValidator.validate(applicationName);
		} catch (ValidationException e) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
			return null;
		}
		Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(environmentName, serverName, true);
		if (environment == null) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: Installation [" + environmentName + "] of server [" + serverName + "] not found."));
		}
		return environment;
	}

	private void addDeploymentComponent(Project project, Environment environment, String applicationName) {
		DeployableComponent application = deployableComponentRepository.loadDeployableComponentByName(applicationName, false);
		if (application == null) {
			application = new DeployableComponent();
			application.setName(applicationName);
			deployableComponentRepository.insert(application);
		}
		DeploymentComponent component = new DeploymentComponent();
		component.setProject(project);
		component.setEnvironment(environment);
		component.setDeployableComponent(application);
		deploymentComponentRepository.insert(component);
	}

	private static IPluginScm scm(Project project, IPluginScm scmHandler) {
		return scmHandler != null ? scmHandler : CmHandlerFactory.getCmType(project);
	}

	private static void unzip(InputStream inputStream, File directory) throws IOException {
		ZipInputStream zip = new ZipInputStream(inputStream);
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (!entry.isDirectory()) {
				FileUtils.writeByteArrayToFile(entryFile(directory, entry.getName()), IOUtils.toByteArray(zip));
			}
		}
	}

	private static File entryFile(File directory, String name) throws IOException {
		File file = new File(directory, name);
		if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
			throw new IOException("Entry [" + name + "] is outside of [" + directory.getAbsolutePath() + "]");
		}
		return file;
	}
}
