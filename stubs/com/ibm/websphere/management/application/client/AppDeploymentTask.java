// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.application.client;

public class AppDeploymentTask {

	private final String name;
	private String[][] taskData;

	public AppDeploymentTask(String name, String[][] taskData) {
		this.name = name;
		this.taskData = taskData;
	}

	public String getName() {
		return name;
	}

	public String[][] getTaskData() {
		return taskData;
	}

	public void setTaskData(String[][] taskData) {
		this.taskData = taskData;
	}

	@Override
	public String toString() {
		return name + java.util.Arrays.deepToString(taskData);
	}
}
