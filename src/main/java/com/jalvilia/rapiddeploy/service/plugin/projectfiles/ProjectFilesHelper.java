package com.jalvilia.rapiddeploy.service.plugin.projectfiles;

import com.jalvilia.rapiddeploy.domain.deploy.Classpath;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.xml.bind.JAXB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Where a project's files lie. They are kept under the root of the project's SCM plugin: the
 * orchestration (the project's orchestration file name), data-dictionary.xml, log4j.properties,
 * classpath.xml, resources.xml, packages-info.properties and the templates folder.
 */
public class ProjectFilesHelper {

	private static final Log log = LogFactory.getLog(ProjectFilesHelper.class);

	private static final String DEFAULT_ORCHESTRATION_FILE = "orchestration.xml";
	private static final String DICTIONARY_FILE = "data-dictionary.xml";
	private static final String LOG4J_FILE = "log4j.properties";
	private static final String CLASSPATH_FILE = "classpath.xml";
	private static final String RESOURCES_FILE = "resources.xml";
	private static final String PACKAGES_INFO_FILE = "packages-info.properties";
	private static final String TEMPLATES_DIRECTORY = "templates";
	private static final String SCM_COMMENT = "RapidDeploy";

	private ProjectFilesHelper() {
	}

	public static String getProjectRoot(Project project) {
		return project.getScmHandler() != null ? project.getScmHandler().getRoot() : CmHandlerFactory.getCmType(project).getRoot();
	}

	private static String getProjectFilePath(Project project, String fileName) {
		return getProjectRoot(project) + File.separator + fileName;
	}

	public static String getOrchestrationFilePath(Project project) {
		return getProjectFilePath(project, StringUtils.defaultIfBlank(project.getOrchestrationFileName(), DEFAULT_ORCHESTRATION_FILE));
	}

	public static File getOrchestrationFile(Project project) {
		return new File(getOrchestrationFilePath(project));
	}

	public static File getDictionaryFile(Project project) {
		return new File(getProjectFilePath(project, DICTIONARY_FILE));
	}

	public static String getLog4JFilePath(Project project) {
		return getProjectFilePath(project, LOG4J_FILE);
	}

	public static File getLog4JFile(Project project) {
		return new File(getLog4JFilePath(project));
	}

	public static String getClasspathFilePath(Project project) {
		return getProjectFilePath(project, CLASSPATH_FILE);
	}

	public static String getResourcesFilePath(Project project) {
		return getProjectFilePath(project, RESOURCES_FILE);
	}

	public static File getPackagesInfoFile(Project project) {
		return new File(getProjectFilePath(project, PACKAGES_INFO_FILE));
	}

	public static String getTemplatesDirectoryRoot(Project project) {
		return getProjectFilePath(project, TEMPLATES_DIRECTORY);
	}

	/**
	 * Writes a file of the project through its SCM plugin: a new file is added to the SCM, an
	 * existing one checked out; the file is checked in once written.
	 */
	public static void writeFile(Project project, File file, byte[] content) {
		IPluginScm scm = project.getScmHandler() != null ? project.getScmHandler() : CmHandlerFactory.getCmType(project);
		try {
			if (file.exists()) {
				scm.checkout(file, SCM_COMMENT);
			} else {
				scm.createFile(file, SCM_COMMENT);
			}
			FileUtils.writeByteArrayToFile(file, content);
			scm.checkin(file, SCM_COMMENT);
		} catch (IOException e) {
			throw new RapidDeployException("Unable to write [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new RapidDeployException("Unable to write [" + file.getAbsolutePath() + "] through " + scm.getPluginName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The data dictionary of a project root (or unpacked package); an empty one when it has none.
	 */
	public static DataDictionary getDictionary(String projectRoot) {
		return getDictionary(projectRoot, false);
	}

	/**
	 * The data dictionary of a project root (or unpacked package); when it has none, a failure if
	 * the dictionary is required, else an empty one.
	 */
	public static DataDictionary getDictionary(String projectRoot, boolean required) {
		File file = new File(projectRoot, DICTIONARY_FILE);
		if (file.isFile()) {
			return DataDictionary.load(file.getAbsolutePath());
		}
		if (required) {
			throw new RapidDeployException("No data dictionary [" + file.getAbsolutePath() + "] found.");
		}
		return new DataDictionary(file.getAbsolutePath());
	}

	/**
	 * The project's dictionary as the project holds it, else read from its file.
	 */
	public static DataDictionary getDictionaryQuietly(Project project) {
		return project.getDataDictionary() != null ? project.getDataDictionary() : loadDictionaryQuietly(project);
	}

	/**
	 * The project's dictionary read from its file; an empty one when it cannot be read.
	 */
	public static DataDictionary loadDictionaryQuietly(Project project) {
		File file = getDictionaryFile(project);
		try {
			return getDictionary(file.getParent());
		} catch (RapidDeployException e) {
			log.warn(e.getMessage(), e);
			return new DataDictionary(file.getAbsolutePath());
		}
	}

	/**
	 * The project's classpath as the project holds it, else read from its file; empty without one.
	 */
	public static Classpath getClasspath(Project project) {
		if (project.getClasspath() != null) {
			return project.getClasspath();
		}
		File file = new File(getClasspathFilePath(project));
		return file.isFile() ? JAXB.unmarshal(file, Classpath.class) : new Classpath();
	}

	/**
	 * The jars of the project's classpath (the default jars when it names none), with the jars they
	 * depend on if asked.
	 */
	public static ClasspathEntry[] getClassPathEntries(Project project, boolean withDependencies) {
		List<ClasspathEntry> classpathEntries = getClasspath(project).getClasspathEntries();
		Set<ClasspathEntry> entries = new LinkedHashSet<ClasspathEntry>(classpathEntries.isEmpty() ? List.of(Classpath.getDefaultClasspathJars()) : classpathEntries);
		if (withDependencies) {
			for (ClasspathEntry entry : new ArrayList<ClasspathEntry>(entries)) {
				for (File dependency : entry.getDependencies()) {
					entries.add(new ClasspathEntry(dependency.getAbsolutePath()));
				}
			}
		}
		return entries.toArray(new ClasspathEntry[0]);
	}

	/**
	 * The jars that hold the registered tasks the project's orchestration uses.
	 */
	public static List<String> getTaskJarPaths(Project project) {
		Set<String> paths = new LinkedHashSet<String>();
		File orchestrationFile = getOrchestrationFile(project);
		if (orchestrationFile.isFile()) {
			MvBatchDefinition orchestration = JAXB.unmarshal(orchestrationFile, MvBatchDefinition.class);
			for (MvTask task : orchestration.getMvTasks().getTask()) {
				String jar = Tasks.getTaskJarLocation(task.getClazz(), task.getCategory());
				if (jar != null) {
					paths.add(jar);
				}
			}
		}
		return new ArrayList<String>(paths);
	}

	/**
	 * The name of a deployment target: server.environment.application.
	 */
	public static String constructTargetName(String serverName, String environmentName, String applicationName) {
		return serverName + "." + environmentName + "." + applicationName;
	}

	/**
	 * A new job log of the project on the server: in the project's log directory (MV_HOME/logs
	 * without one), named project-server-date.log.
	 */
	public static String constructJobLogFilePath(Project project, Server server, GlobalConfig globalConfig) {
		String directory = StringUtils.defaultIfBlank(project.getLogDirectory(), OsUtils.getMvHome() + File.separator + "logs");
		return directory + File.separator + project.getName() + "-" + server.getDisplayname() + "-" + globalConfig.createDateForLogName() + ".log";
	}
}
