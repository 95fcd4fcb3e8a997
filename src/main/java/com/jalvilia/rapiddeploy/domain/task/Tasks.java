/*
 * Builds and caches one process-wide registry of task definitions. It merges two sources: an XML
 * registry file under the home directory (or the working directory), and the same-named resource
 * inside each task jar found in the library directories. getTaskRegistry loads the registry lazily
 * on first use, and reloadTaskRegistry rebuilds it from scratch. The static lookup helpers scan
 * the cached list by class name and category, loading it first if needed. saveCustomTaskRegistry
 * writes only the tasks in the CUSTOM category back out as XML.
 */
package com.jalvilia.rapiddeploy.domain.task;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JAXB binds fields directly, so the root element "tasks" maps to repeated "task" child elements
 * in the task list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "task" })
@XmlRootElement(name = "tasks")
public class Tasks implements Serializable {
	private static final long serialVersionUID = -445003206775990987L;

	@XmlTransient
	private static final Log log = LogFactory.getLog(Tasks.class);

	@XmlElement(required = true)
	protected List<Task> task;

	// Shared cache; it stays null until the first getTaskRegistry or reloadTaskRegistry call, and
	// each reload replaces it with a new instance.
	@XmlTransient
	private static Tasks taskRegistry = null;

	// Creates the list on demand, so callers and the loaders can add to it even when unmarshalling
	// produced no task elements.
	public List<Task> getTask() {
		if (task == null) {
			task = new ArrayList<Task>();
		}
		return this.task;
	}

	public static Tasks getTaskRegistry() throws IOException {
		if (taskRegistry == null) {
			reloadTaskRegistry();
		}
		return taskRegistry;
	}

	public static void reloadTaskRegistry() throws IOException {
		// The field is assigned before loading because addTasks works on it; if a load throws, the
		// partly filled registry stays cached and getTaskRegistry() returns it without retrying.
		taskRegistry = new Tasks();
		// File tasks are added before jar tasks, so when a jar defines a task equal to one from
		// the file, the file's entry is kept and the jar's is logged as skipped.
		addTasks(getTaskRegistry(false).getTask());
		addTasks(getTaskRegistry(true).getTask());
		for (Task task : taskRegistry.getTask()) {
			if (log.isDebugEnabled()) {
				log.debug("Task Registered: Task: [" + task.getCategory() + " -> " + task.getDefaultName() + " (" + task.getClassname() + ")] ");
			}
		}
	}

	// Deduplication relies on Task.equals through List.contains, which scans the whole registry
	// for each incoming task.
	private static void addTasks(List<Task> tasks) {
		for (Task task : tasks) {
			if (!taskRegistry.getTask().contains(task)) {
				taskRegistry.getTask().add(task);
			} else {
				log.warn("Skipping Duplicated Task: [" + task.getCategory() + " -> " + task.getDefaultName() + " (" + task.getClassname() + ")] ");
			}
		}
	}

	// resource true reads the registry resource from task jars; false reads the registry file from
	// disk. Both return a new Tasks, empty if nothing loaded.
	private static Tasks getTaskRegistry(boolean resource) throws IOException {

		Tasks tasks = new Tasks();

		if (resource) {

			loadTasksFromOrchestrationsJars(tasks);

		} else {
			File orchestrationRegistryFile;
			String basePath = (OsUtils.getMvHome() != null ? OsUtils.getMvHome() : System.getProperty("user.dir"));
			orchestrationRegistryFile = new File(basePath + OsUtils.getFileSep() + RapidDeployFileServices.TASK_REGISTRY_FILE);

			// A missing or unreadable file is not an error; the file part of the registry is
			// simply empty.
			if (orchestrationRegistryFile.exists() && orchestrationRegistryFile.canRead()) {
				InputStream orchestrationStream = new FileInputStream(orchestrationRegistryFile);
				try {
					if (orchestrationStream != null) {
						// The whole file is decoded as UTF-8 and parsed; a null result or an empty
						// task list is logged as an error and nothing is added.
						Tasks streamTasks = XMLFileToObjectReader.xmlToObject(Tasks.class, IOUtils.toString(orchestrationStream, "UTF-8"));
						if (streamTasks != null && CollectionUtils.isNotEmpty(streamTasks.getTask())) {
							tasks.getTask().addAll(streamTasks.getTask());
						} else {
							log.error("-----------------------------------------------------------------------");
							log.error("Error loading tasks from orchestration registry file: " + orchestrationRegistryFile.getAbsolutePath());
							log.error("-----------------------------------------------------------------------");
						}
					}
				} finally {
					IOUtils.closeQuietly(orchestrationStream);
				}
			}
		}

		return tasks;
	}

	private static void loadTasksFromOrchestrationsJars(Tasks tasks) throws IOException, MalformedURLException {
		List<String> libDirs = RapidDeployFileServices.getLibDirs();
		for(String libDir : libDirs) {
			// Each library directory gets its own class loader built only from the jars that pass
			// isTaskJarFile.
			Collection<File> jarFiles = FileServices.listFiles(new File(libDir), new FileListFilter(".jar"), false);
			if (!jarFiles.isEmpty()) {

				List<URL> urls = new ArrayList<URL>();
				for (File jarFile : jarFiles) {
					if(RapidDeployFileServices.isTaskJarFile(jarFile)) {
						urls.add(jarFile.toURI().toURL());
					}
				}

				// A null parent means resource lookups reach only these jars and the bootstrap
				// loader, not the application classpath, so only the plugins' registry files are
				// found.
				URLClassLoader urlClassLoader = URLClassLoader.newInstance(urls.toArray(new URL[0]), null);

				Enumeration<URL> files = urlClassLoader.getResources(RapidDeployFileServices.TASK_REGISTRY_FILE);
				while (files.hasMoreElements()) {
					URL currentURL = files.nextElement();
					InputStream in = currentURL.openStream();
					// The URLs come from jar files, so the connection is a JarURLConnection, which
					// is used to recover the path of the jar that holds this resource.
					JarURLConnection jarUrlConnection = (JarURLConnection)currentURL.openConnection();
					try {
						if (in != null) {
							// Jar resources are decoded with the platform default charset, whereas
							// the disk file is read as UTF-8.
							Tasks jarTasks = XMLFileToObjectReader.xmlToObject(Tasks.class, IOUtils.toString(in, Charset.defaultCharset()));
							if (jarTasks != null && CollectionUtils.isNotEmpty(jarTasks.getTask())) {
								for(Task task : jarTasks.getTask()) {
									try{
										// Each task records the absolute path of its jar; if the
										// URI conversion fails, the error is logged and the task
										// is still added without a location.
										task.setJarFileLocation(new File(jarUrlConnection.getJarFileURL().toURI()).getAbsolutePath());
									} catch (URISyntaxException e) {
										log.error(e.getMessage(), e);
									}
									tasks.getTask().add(task);
								}
							} else {
								log.error("-----------------------------------------------------------------------");
								log.error("Error loading tasks from plugin jar task meta file: " + currentURL.toString());
								log.error("-----------------------------------------------------------------------");
							}
						}
					} finally {
						IOUtils.closeQuietly(in);
					}
				}
			}
		}
	}

	// Filters the given tasks down to the CUSTOM category and writes them as a tasks document. The
	// path comes from the property deployment.orchestration.registry.filename and the MV_HOME
	// system property, not from the values the loader uses.
	public static void saveCustomTaskRegistry(Tasks tasks) throws IOException {

		Tasks customTasks = new Tasks();

		for (Task task : tasks.getTask()) {
			// Every task must have a non-null category, or this comparison throws
			// NullPointerException.
			if (task.getCategory().equals("CUSTOM")) {
				customTasks.getTask().add(task);
			}
		}

		String orchestrationRegistryFilename = PropertyCache.getProperty("deployment.orchestration.registry.filename");
		String basePath = (System.getProperty("MV_HOME") != null ? System.getProperty("MV_HOME") : System.getProperty("user.dir"));
		File orchestrationRegistryFile = new File(basePath + File.separator + orchestrationRegistryFilename);

		// Creates any missing parent directories so the writer can create the file.
		if (!orchestrationRegistryFile.getParentFile().exists()) {
			orchestrationRegistryFile.getParentFile().mkdirs();
		}

		ObjectToXMLFileWriter.objectToXml(customTasks, orchestrationRegistryFile);
	}

	// Returns the category of the first registry entry with this class name, in registry order
	// (file tasks before jar tasks). Returns null when there is no match or the load fails.
	public static String getFirstTaskCategory(String className) {
		try {
			for (Task task : getTaskRegistry().getTask()) {
				if (task.getClassname().equals(className)) {
					return task.getCategory();
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		return null;

	}

	// Collects every category registered for the class, duplicates included, sorted
	// alphabetically; the list is empty on no match or on a load failure.
	public static List<String> getTaskCategories(String className) {
		List<String> categories = new ArrayList<String>();
		try {
			for (Task task : getTaskRegistry().getTask()) {
				if (task.getClassname().equals(className)) {
					categories.add(task.getCategory());
				}
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}

		Collections.sort(categories);
		return categories;
	}

	public static String getTaskJarLocation(String className, String category) {
		try {
			for (Task task : getTaskRegistry().getTask()) {
				// Only entries with a jar location qualify, so tasks that came from the registry
				// file (which never sets one) are passed over in favour of a later jar entry.
				if (task.getClassname().equals(className) && task.getCategory().equals(category) && task.getJarFileLocation() != null) {
					return task.getJarFileLocation();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}

	public String toString() {
		try {
			return BeanAuditer.toText(this);
		} catch (Exception e) {
			return super.toString();
		}
	}

}
