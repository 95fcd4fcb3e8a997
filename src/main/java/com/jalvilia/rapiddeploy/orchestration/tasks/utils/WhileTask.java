package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.task.core.RunnableTask;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * Runs the subtasks of the "true" condition again and again while conditionParameter is true.
 * The condition keeps its placeholders and is worked out before each round, so the subtasks can
 * end the loop by changing the job parameter it refers to.
 */
public class WhileTask extends AbstractDeploymentTask {

	public WhileTask() {
		getRequiredTaskParams().add("conditionParameter");
	}

	@Override
	public void runTask(Map<String, Object> jobParameters) throws Throwable {
		List<RunnableTask> loopTasks = getConditionalTasks().get("true");
		if (!hasRequiredTaskParams() || CollectionUtils.isEmpty(loopTasks)) {
			return;
		}
		backupTasksContexts("true");
		while (BooleanUtils.toBoolean(replacePlaceHolders(getTaskParameterAsString("conditionParameter")))) {
			for (RunnableTask task : loopTasks) {
				restoreTaskContext("true", task);
				task.setVariables(getVariables());
				task.setEnvironmentProperties(getEnvironmentProperties());
				getLog().info("Task: " + task.getTaskName());
				try {
					task.initTask(getJobParams());
					task.preTask(getJobParams());
					task.runTask(getJobParams());
					task.postTask(getJobParams());
				} catch (Throwable e) {
					task.handleTaskError(getJobParams(), e);
				}
			}
		}
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("conditionParameter");
	}
}
