// Stand-in for the WebSphere admin client API (not on Maven Central): reads an application archive and offers one
// deployment task, MapModulesToServers, with a row per module of the archive mapped to the target of the preferences.
package com.ibm.websphere.management.application.client;

import java.io.File;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppDeploymentController {

	private final Vector<AppDeploymentTask> tasks = new Vector<AppDeploymentTask>();
	private final Hashtable<String, Serializable> saved = new Hashtable<String, Serializable>();
	private int next;

	public static AppDeploymentController readArchive(String earFile, Hashtable<?, ?> prefs) throws AppDeploymentException {
		AppDeploymentController controller = new AppDeploymentController();
		Object moduleToServer = prefs.get("moduleToServer");
		Object target = moduleToServer instanceof Map ? ((Map<?, ?>) moduleToServer).get("*") : null;
		Vector<String[]> rows = new Vector<String[]>();
		rows.add(new String[] { "Module", "URI", "Server" });
		String name = new File(earFile).getName();
		try (ZipFile zip = new ZipFile(earFile)) {
			if (name.endsWith(".war")) {
				rows.add(new String[] { name.replaceAll("\\.war$", ""), name + ",WEB-INF/web.xml", String.valueOf(target) });
			}
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				String entry = entries.nextElement().getName();
				if (!entry.contains("/") && (entry.endsWith(".war") || entry.endsWith(".jar"))) {
					rows.add(new String[] { entry.replaceAll("\\.(war|jar)$", ""), entry, String.valueOf(target) });
				}
			}
		} catch (Exception e) {
			throw new AppDeploymentException("Cannot read the application archive " + earFile + ": " + e.getMessage());
		}
		controller.tasks.add(new AppDeploymentTask("MapModulesToServers", rows.toArray(new String[0][])));
		return controller;
	}

	public Vector<AppDeploymentTask> getAllTasks() {
		return tasks;
	}

	public AppDeploymentTask getFirstTask() {
		next = 0;
		return getNextTask();
	}

	public AppDeploymentTask getNextTask() {
		return next < tasks.size() ? tasks.get(next++) : null;
	}

	/** Keeps the task data, under the task names, for getAppDeploymentSavedResults. */
	public void saveAndClose() {
		for (AppDeploymentTask task : tasks) {
			saved.put(task.getName(), task.getTaskData());
		}
	}

	public Hashtable<String, Serializable> getAppDeploymentSavedResults() {
		return saved;
	}
}
