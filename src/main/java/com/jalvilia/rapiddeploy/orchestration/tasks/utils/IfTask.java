/*
 * Runs one branch of subtasks chosen by a condition parameter. The condition text is mapped to the
 * branch name "true" or "false". Each subtask registered under that name in getConditionalTasks
 * gets this task's variables and environment properties, then runs initTask, preTask, runTask and
 * postTask in turn.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.task.core.RunnableTask;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

public class IfTask extends AbstractDeploymentTask {


    public IfTask() {
        //Required Parameters
        getRequiredTaskParams().add("conditionParameter"); //This task needs param conditionParameter from the plan.

    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {

        if (hasRequiredTaskParams()) {
            String conditionParameter = getTaskParameterAsString("conditionParameter");

            // BooleanUtils.toBoolean treats values such as "true", "yes" or "on" in any letter
            // case as true; null, blank and unrecognised text select "false".
            String conditionName = BooleanUtils.toBoolean(conditionParameter) ? "true" : "false";

            // The backup is taken once per run under the chosen branch name, before any subtask
            // runs; restoreTaskContext below uses the same name for each subtask.
            backupTasksContexts(conditionName);

            //Subtasks registered under the branch that matches the condition.
            List<RunnableTask> conditionSubtasks = getConditionalTasks().get(conditionName);

            if (CollectionUtils.isNotEmpty(conditionSubtasks)) {
                for (RunnableTask task : conditionSubtasks) {
                    restoreTaskContext(conditionName, task); //This will mainly restore the contex of the embedded subtasks.
                    task.setVariables(getVariables());
                    task.setEnvironmentProperties(getEnvironmentProperties());

                    getLog().info("");
                    getLog().info("____________________________________________");
                    getLog().info("Task: " + task.getTaskName());
                    getLog().info("____________________________________________");
                    getLog().info("");
                    getLog().info("");

                    getLog().info("Task starting ..." + task.getClass());
                    try {
                        task.initTask(getJobParams());
                        task.preTask(getJobParams());
                        task.runTask(getJobParams());
                        task.postTask(getJobParams());
                    } catch (Throwable e) {
                        task.handleTaskError(getJobParams(), e);
                    }
                    getLog().info("Task completed.");

                }
            }
        }
    }
}
