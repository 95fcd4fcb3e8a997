package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.task.core.RunnableTask;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * Runs the subtasks registered under the "hasNext?" context once per element of inputString split
 * by splitRegex.
 */
public class ForEachTask extends AbstractDeploymentTask {

    public ForEachTask() {
        //Required Parameters
        getRequiredTaskParams().add("inputString"); //This param is the one that will be splitted using its value with each tLoop in the ForEach.
        getRequiredTaskParams().add("splitRegex"); //This param is the regex expression used to create the sub elements for each ForEach loop.
        getRequiredTaskParams().add("itemParameter"); //This param is the name of the paramater that will be added with each "Item" value and loaded on EACH tLoop.
    }


    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        if (hasRequiredTaskParams()) {
            String inputString = getTaskParameterAsString("inputString");
            String splitRegex = getTaskParameterAsString("splitRegex");
            String itemParameter = getTaskParameterAsString("itemParameter");
            // sleepBetweenLoop is not a required parameter, yet a missing or non-numeric value
            // throws NumberFormatException here.
            Integer sleepBetweenLoop = Integer.valueOf(getTaskParameterAsString("sleepBetweenLoop"));

            // splitRegex is a regular expression, so characters such as "." or "|" need escaping;
            // trailing empty elements are dropped.
            String[] paramList = inputString.split(splitRegex);

            //Use contextName as condition name
            String contextName = "hasNext?";

            // Contexts are saved once, before the loop, so each iteration can restore subtasks to
            // the same starting state.
            backupTasksContexts(contextName);

            for (String param : paramList) {
                //Set the itemParameter on EACH loop iteration.
                getJobParams().put(itemParameter, param);
                List<RunnableTask> loopTasks = getConditionalTasks().get(contextName);
                if (CollectionUtils.isNotEmpty(loopTasks)) {
                    for (RunnableTask task : loopTasks) {
                        restoreTaskContext(contextName, task); //This will mainly restore the contex of the embedded subtasks.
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
                            // A subtask failure is passed to that subtask's own handler and the
                            // loop continues with the next one.
                            task.handleTaskError(getJobParams(), e);
                        }
                        getLog().info("Task completed.");
                        getLog().info("");
                        getLog().info("____________________________________________");
                        getLog().info("Pausing " + sleepBetweenLoop + " seconds");
                        // The pause follows every subtask, not just every item; 5 seconds becomes
                        // 5000 ms.
                        Thread.sleep(sleepBetweenLoop * 1000);
                    }
                }
            }

        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("itemParameter");
    }
}
