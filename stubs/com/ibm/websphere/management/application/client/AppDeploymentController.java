// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.application.client;

import java.util.Hashtable;
import java.util.Vector;

public abstract class AppDeploymentController {

	public static AppDeploymentController readArchive(String earFile, Hashtable<?, ?> prefs) throws AppDeploymentException {
		throw new AppDeploymentException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	public abstract Vector<AppDeploymentTask> getAllTasks();

	public abstract AppDeploymentTask getFirstTask();

	public abstract AppDeploymentTask getNextTask();

	public abstract void saveAndClose() throws AppDeploymentException;
}
