package com.jalvilia.rapiddeploy.domain.task.core;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

import java.util.List;
import java.util.Map;

/**
 * A task as the runner drives it: initTask, preTask, runTask and postTask in that order, and
 * handleTaskError with the error when one of them throws.
 */
public interface RunnableTask {

	String getTaskName();

	void setVariables(Map<String, String> variables);

	void setEnvironmentProperties(List<EnvironmentProperty> environmentProperties);

	void initTask(Map<String, Object> jobParams) throws Throwable;

	void preTask(Map<String, Object> jobParams) throws Throwable;

	void runTask(Map<String, Object> jobParams) throws Throwable;

	void postTask(Map<String, Object> jobParams) throws Throwable;

	/** Returns when the job goes on despite the error and throws when the job fails. */
	void handleTaskError(Map<String, Object> jobParams, Throwable error) throws Throwable;
}
