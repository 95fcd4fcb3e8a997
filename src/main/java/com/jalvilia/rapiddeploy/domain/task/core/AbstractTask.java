package com.jalvilia.rapiddeploy.domain.task.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The name, parameters and entries of a task. The entries are grouped by their type (VARIABLE,
 * PROPERTY, XPATH).
 */
public abstract class AbstractTask {

	private String taskName;

	private Map<String, Object> taskParams = new HashMap<String, Object>();

	private Map<String, Map<String, String>> taskEntries = new HashMap<String, Map<String, String>>();

	public String getTaskName() {
		return taskName == null ? getClass().getSimpleName() : taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public Map<String, Object> getTaskParams() {
		return taskParams;
	}

	public void setTaskParams(Map<String, Object> taskParams) {
		this.taskParams = taskParams;
	}

	public Map<String, Map<String, String>> getTaskEntries() {
		return taskEntries;
	}

	/** The entries of one type; the map is created empty when the task has none, and is live. */
	public Map<String, String> getTaskEntries(String type) {
		return taskEntries.computeIfAbsent(type, key -> new HashMap<String, String>());
	}

	public void setTaskEntries(Map<String, Map<String, String>> taskEntries) {
		this.taskEntries = taskEntries;
	}
}
