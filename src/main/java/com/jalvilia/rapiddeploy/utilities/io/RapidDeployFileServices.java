package com.jalvilia.rapiddeploy.utilities.io;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Where this program keeps its libraries, and which jars are task or plugin jars.
 */
public class RapidDeployFileServices {

	private static final Log log = LogFactory.getLog(RapidDeployFileServices.class);

	/** The task registry: a file under MV_HOME and the resource of that name inside each task jar. */
	public static final String TASK_REGISTRY_FILE = "task-registry.xml";

	/** The manifest attribute that marks a plugin jar; its value is the plugin's name. */
	private static final String PLUGIN_MANIFEST_ATTRIBUTE = "Plugin-Name";

	/** $MV_HOME/lib: the jars of the program, its tasks and plugins; empty when MV_HOME is not set. */
	public static final String LIB_DIR_PROP = mvHomeDir("lib");

	/** $MV_HOME/ext-lib: the further jars the tasks and plugins need. */
	public static final String EXT_LIB_DIR_PROP = mvHomeDir("ext-lib");

	/** $MV_HOME/plugins: the unpacked plugin bundles, as plugins/name/version. */
	public static final String PLUGIN_DIR_PROP = mvHomeDir("plugins");

	/** $MV_HOME/project-lib: the jars uploaded to the projects' classpaths. */
	public static final String PROJ_LIB_DIR_PROP = mvHomeDir("project-lib");

	private static String mvHomeDir(String name) {
		return OsUtils.getMvHome() == null ? "" : OsUtils.getMvHome() + File.separator + name;
	}

	/** The directories that hold task and plugin jars (those that exist). */
	public static List<String> getLibDirs() {
		List<String> dirs = new ArrayList<String>();
		for (String dir : new String[] { LIB_DIR_PROP, EXT_LIB_DIR_PROP }) {
			if (StringUtils.isNotBlank(dir) && new File(dir).isDirectory()) {
				dirs.add(dir);
			}
		}
		return dirs;
	}

	/** A task jar carries the task registry resource. */
	public static boolean isTaskJarFile(File file) {
		try (JarFile jar = new JarFile(file)) {
			return jar.getEntry(TASK_REGISTRY_FILE) != null;
		} catch (IOException e) {
			log.debug("Not a jar: " + file + ": " + e.getMessage());
			return false;
		}
	}

	/** A plugin jar names its plugin in its manifest. */
	public static boolean isPluginJarFile(File file) {
		try (JarFile jar = new JarFile(file)) {
			Manifest manifest = jar.getManifest();
			return manifest != null && StringUtils.isNotBlank(manifest.getMainAttributes().getValue(PLUGIN_MANIFEST_ATTRIBUTE));
		} catch (IOException e) {
			log.debug("Not a jar: " + file + ": " + e.getMessage());
			return false;
		}
	}

	public static boolean isPluginOrTaskJarFile(File file) {
		return isPluginJarFile(file) || isTaskJarFile(file);
	}
}
