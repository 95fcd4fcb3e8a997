package com.jalvilia.rapiddeploy.service.deploy.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.ArcNode;
import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The deployment packages of a project, kept in the build store of its artifact repository plugin. A
 * package is an archive of the project's files (orchestration, data dictionary, log settings and the
 * rest of the project root) as they are when it is made.
 */
@Named("deploymentPackageService")
public class DeploymentPackageServiceImpl extends AbstractService implements DeploymentPackageService {

	private static final String PACKAGE = "Deployment Package";
	private static final String DICTIONARY_FILE = "data-dictionary.xml";

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private JobRequestRepository jobRequestRepository;

	/**
	 * A package without a name is the project's next package (of the given type, else a jar).
	 */
	@Override
	public List<Message> createDeploymentPackage(String projectName, DeploymentPackage deploymentPackage) {
		List<Message> msgs = new ArrayList<Message>();
		Project project = projectRepository.findByName(projectName);
		IPluginArtifact repository = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
		DeploymentPackage requested = deploymentPackage;
		if (requested == null || org.apache.commons.lang3.StringUtils.isBlank(requested.getPackagename())) {
			requested = new DeploymentPackage(nextPackageName(projectName, repository),
					requested != null && requested.getArchiveType() != null ? requested.getArchiveType() : ArchiveType.jar, false);
		} else if (!repository.validateArchiveName(requested.getPackagename())) {
			msgs.add(new Message(Severity.ERROR, PACKAGE, "Package name [" + requested.getPackagename()
					+ "] does not match the packages of project [" + projectName + "] (" + repository.getArchiveIdentifier() + ")."));
			return msgs;
		}
		createPackage(project, repository, requested, loadCurrentUser(), new MessageListLog(PACKAGE, msgs));
		return msgs;
	}

	/**
	 * Makes the project's next package, as a jar. Failures are logged to messageLog and give null.
	 */
	@Override
	public DeploymentPackage createNewDeploymentPackage(String projectName, UserDetail user, MessageListLog messageLog,
			boolean waitForCompletion) {
		Project project = projectRepository.findByName(projectName);
		IPluginArtifact repository = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
		DeploymentPackage deploymentPackage = new DeploymentPackage(nextPackageName(projectName, repository), ArchiveType.jar, false);
		return createPackage(project, repository, deploymentPackage, user, messageLog) ? deploymentPackage : null;
	}

	/**
	 * The highest package name with its last number one higher (project-1 for the first).
	 */
	private static String nextPackageName(String projectName, IPluginArtifact repository) {
		List<DeploymentPackage> packages = packages(repository, false);
		if (packages.isEmpty()) {
			return projectName + "-1";
		}
		String latest = packages.get(0).getPackagename();
		String name = StringUtils.incrementLastNumeric(latest);
		return name.equals(latest) ? latest + "-1" : name;
	}

	private boolean createPackage(Project project, IPluginArtifact repository, DeploymentPackage requested, UserDetail user, MessageListLog messageLog) {
		if (!isAuthorized(user, project.getName(), null, Permissions.PROJECT_PKG_ADD.getId())) {
			messageLog.error("User [" + (user != null ? user.getUsername() : null) + "] may not create packages of project ["
					+ project.getName() + "].");
			return false;
		}
		DeploymentPackage deploymentPackage = requested.getArchiveType() != null ? requested
				: new DeploymentPackage(requested.getPackagename(), ArchiveType.jar, requested.isLive());
		String root = ProjectFilesHelper.getProjectRoot(project);
		try {
			repository.mkDirs();
			File archive = repository.createArchive(deploymentPackage, user, null, Collections.<File> emptyList(), root,
					listProjectFiles(project, repository, new File(root)), messageLog);
			messageLog.info("Package [" + archive.getName() + "] of project [" + project.getName() + "] created.");
			return true;
		} catch (FileExistsException e) {
			messageLog.error("Package [" + deploymentPackage + "] of project [" + project.getName() + "] already exists.");
		} catch (Exception e) {
			messageLog.error("Package [" + deploymentPackage + "] of project [" + project.getName() + "] not created: " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * The files under the project root, relative to it, but for the packages info file and the
	 * repository's own stores.
	 */
	private static List<String> listProjectFiles(Project project, IPluginArtifact repository, File root) {
		List<String> files = new ArrayList<String>();
		String packagesInfo = ProjectFilesHelper.getPackagesInfoFile(project).getAbsolutePath();
		for (File file : FileUtils.listFiles(root, null, true)) {
			String path = file.getAbsolutePath();
			if (!path.equals(packagesInfo) && !isUnder(file, repository.getLocalRepositoryRoot()) && !isUnder(file, repository.getLocalPromotionStore())) {
				files.add(root.toPath().relativize(file.toPath()).toString());
			}
		}
		return files;
	}

	private static boolean isUnder(File file, String directory) {
		return directory != null && file.getAbsolutePath().startsWith(new File(directory).getAbsolutePath() + File.separator);
	}

	@Override
	public List<Message> updateDeploymentPackageInfo(String projectName, DeploymentPackage deploymentPackage) {
		List<Message> msgs = new ArrayList<Message>();
		IPluginArtifact repository = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(projectRepository.findByName(projectName));
		if (!repository.canModifyArchive()) {
			msgs.add(new Message(Severity.ERROR, PACKAGE, "The packages of project [" + projectName + "] cannot be modified."));
		} else if (findPackage(repository, deploymentPackage.getPackagename(), deploymentPackage.isLive()) == null) {
			msgs.add(new Message(Severity.ERROR, PACKAGE, "Package [" + deploymentPackage + "] of project [" + projectName + "] does not exist."));
		} else {
			msgs.add(new Message(Severity.INFO, PACKAGE, "Package [" + deploymentPackage + "] of project [" + projectName + "] updated."));
		}
		return msgs;
	}

	@Override
	public List<Message> deleteDeploymentPackage(String projectName, DeploymentPackage deploymentPackage) {
		List<Message> msgs = new ArrayList<Message>();
		UserDetail user = loadCurrentUser();
		if (!isAuthorized(user, projectName, null, Permissions.PROJECT_PKG_EDIT.getId())) {
			msgs.add(new Message(Severity.ERROR, PACKAGE, "User [" + (user != null ? user.getUsername() : null)
					+ "] may not delete packages of project [" + projectName + "]."));
			return msgs;
		}
		IPluginArtifact repository = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(projectRepository.findByName(projectName));
		DeploymentPackage stored = findPackage(repository, deploymentPackage.getPackagename(), deploymentPackage.isLive());
		if (stored != null && (deploymentPackage.getArchiveType() == null || deploymentPackage.getArchiveType() == stored.getArchiveType())
				&& repository.deleteArchive(stored)) {
			msgs.add(new Message(Severity.INFO, PACKAGE, "Package [" + stored + "] of project [" + projectName + "] deleted."));
		} else {
			msgs.add(new Message(Severity.ERROR, PACKAGE, "Package [" + deploymentPackage.getPackagename() + "] of project [" + projectName
					+ "] not found."));
		}
		return msgs;
	}

	/**
	 * One message per package, highest name first; with a server and installation, only the packages
	 * deployed there.
	 */
	@Override
	public List<Message> fetchDeploymentPackages(String projectName, String serverName, String environmentName) {
		List<Message> msgs = new ArrayList<Message>();
		IPluginArtifact repository = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(projectRepository.findByName(projectName));
		List<String> deployed = new ArrayList<String>();
		if (serverName != null && environmentName != null) {
			for (JobRequest job : jobRequestRepository.findAllDeploymentsByStatus(projectName, null, null, environmentName, null,
					JobStatus.COMPLETED)) {
				if (serverName.equals(JobRequest.getServerDisplayName(job))) {
					deployed.add(((DeploymentJobRequest) job).getVersion());
				}
			}
		}
		for (DeploymentPackage deploymentPackage : packages(repository, false)) {
			if (serverName == null || environmentName == null || deployed.contains(deploymentPackage.getPackagename())) {
				msgs.add(new Message(Severity.INFO, PACKAGE, deploymentPackage.toString()));
			}
		}
		if (msgs.isEmpty()) {
			msgs.add(new Message(Severity.INFO, PACKAGE, "Project [" + projectName + "] has no deployment package"
					+ (serverName != null && environmentName != null ? " deployed on [" + serverName + "." + environmentName + "]." : ".")));
		}
		return msgs;
	}

	@Override
	public List<String> listDeploymentPackageNames(String projectName, boolean liveOnly) {
		List<String> names = new ArrayList<String>();
		IPluginArtifact repository = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(projectRepository.findByName(projectName));
		for (DeploymentPackage deploymentPackage : packages(repository, liveOnly)) {
			names.add(deploymentPackage.getPackagename());
		}
		return names;
	}

	/**
	 * The late properties of the package for the target: the dictionary entries it gives no value
	 * there, to be given when the job runs.
	 */
	@Override
	public List<EnvironmentProperty> loadLateProperties(String projectName, String targetName, String packageName) {
		Project project = projectRepository.findByName(projectName);
		DeploymentPackage deploymentPackage = findPackage(ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project), packageName, false);
		if (deploymentPackage == null) {
			throw new RapidDeployException("Package [" + packageName + "] of project [" + projectName + "] does not exist.");
		}
		return lateProperties(readPackageDictionary(project, deploymentPackage), targetName);
	}

	@Override
	public List<EnvironmentProperty> loadLatePropertiesFromLatestPackage(String projectName, String targetName) {
		Project project = projectRepository.findByName(projectName);
		List<DeploymentPackage> packages = packages(ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project), false);
		return lateProperties(packages.isEmpty() ? ProjectFilesHelper.loadDictionaryQuietly(project) : readPackageDictionary(project, packages.get(0)),
				targetName);
	}

	private static List<EnvironmentProperty> lateProperties(DataDictionary dictionary, String targetName) {
		List<EnvironmentProperty> properties = new ArrayList<EnvironmentProperty>();
		for (DictionaryEntry entry : dictionary.getEntries()) {
			if (org.apache.commons.lang3.StringUtils.isEmpty(entry.getPopulatedValue(targetName))) {
				properties.add(new EnvironmentProperty(entry.getKey(), ""));
			}
		}
		return properties;
	}

	/**
	 * The data dictionary a zip kind of package holds, else the project's.
	 */
	public static DataDictionary readPackageDictionary(Project project, DeploymentPackage deploymentPackage) {
		String dictionary = readPackageFile(deploymentPackage, DICTIONARY_FILE);
		return dictionary != null ? XMLFileToObjectReader.xmlToObject(DataDictionary.class, dictionary) : ProjectFilesHelper.loadDictionaryQuietly(project);
	}

	/**
	 * The orchestration a zip kind of package holds, else the project's.
	 */
	public static String readPackageOrchestration(Project project, DeploymentPackage deploymentPackage) throws IOException {
		File orchestration = ProjectFilesHelper.getOrchestrationFile(project);
		String packaged = readPackageFile(deploymentPackage, orchestration.getName());
		return packaged != null ? packaged : FileUtils.readFileToString(orchestration, StandardCharsets.UTF_8);
	}

	private static String readPackageFile(DeploymentPackage deploymentPackage, String fileName) {
		if (deploymentPackage.getArchiveType() == ArchiveType.tar || deploymentPackage.getArchiveType() == ArchiveType.gzip) {
			return null;
		}
		File archive = new File(deploymentPackage.getPackageFile());
		try (ZipFile zip = new ZipFile(archive)) {
			ZipEntry entry = zip.getEntry(fileName);
			return entry != null ? IOUtils.toString(zip.getInputStream(entry), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			throw new RapidDeployException("Package [" + archive.getAbsolutePath() + "] cannot be read: " + e.getMessage(), e);
		}
	}

	/**
	 * Project, version and target nodes of the latest deployments.
	 */
	@Override
	public ViewNode buildVersionsTreeView(String title, Collection<JobRequest> latestDeployments, ViewFilter filter) {
		ViewNode root = new ViewNode(title, title, false, true);
		Map<String, ViewNode> projects = new LinkedHashMap<String, ViewNode>();
		Map<String, ViewNode> versions = new LinkedHashMap<String, ViewNode>();
		for (JobRequest job : latestDeployments) {
			String project = JobRequest.getProjectName(job);
			String version = JobRequest.getVersion(job);
			ViewNode projectNode = projects.computeIfAbsent(project, name -> child(root, name));
			ViewNode versionNode = versions.computeIfAbsent(project + "/" + version, key -> child(projectNode, version));
			child(versionNode, JobRequest.getServerDisplayName(job) + "." + JobRequest.getEnvironmentName(job) + "." + JobRequest.getApplicationName(job));
		}
		return root;
	}

	private static ViewNode child(ViewNode parent, String name) {
		ViewNode node = new ViewNode(name, name, false, false);
		parent.getChildren().add(node);
		return node;
	}

	/**
	 * No project file records what a package expects of other projects, so there are no arcs.
	 */
	@Override
	public ArcNode[] buildExpectedDependenciesArcView() {
		return new ArcNode[0];
	}

	/**
	 * The packages of the repository's build (or promotion) store, highest name first; the stores are made
	 * when missing.
	 */
	public static List<DeploymentPackage> packages(IPluginArtifact repository, boolean live) {
		try {
			repository.mkDirs();
		} catch (IOException e) {
			throw new RapidDeployException("The package stores cannot be made: " + e.getMessage(), e);
		}
		return repository.listDeploymentPackages(live);
	}

	private static DeploymentPackage findPackage(IPluginArtifact repository, String packageName, boolean live) {
		for (DeploymentPackage deploymentPackage : packages(repository, live)) {
			if (deploymentPackage.getPackagename().equals(packageName) || deploymentPackage.toString().equals(packageName)) {
				return deploymentPackage;
			}
		}
		return null;
	}
}
