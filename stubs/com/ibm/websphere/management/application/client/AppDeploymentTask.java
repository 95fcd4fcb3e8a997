// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.application.client;

public abstract class AppDeploymentTask {

	public abstract String getName();

	public abstract String[][] getTaskData();

	public abstract void setTaskData(String[][] taskData);
}
