package com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The Class OrchestrationDiagramSearchHelper searches in orchestration tasks and failure branches for a specific element.
 */
public class OrchestrationDiagramSearchHelper {

    /**
     * Gets the parent failure branch name of the selected task.
     * 
     * @param selectedTask
     *            the selected task
     * @param failureBranches
     *            the failure branches
     * @return the parent failure branch name
     */
    public static String getParentFailureBranchName(MvTask selectedTask, List<MvFailureBranch> failureBranches) {
        // A null task or an empty branch list returns null without searching. Only each branch's
        // top-level tasks are checked, not tasks nested in targets or conditions.
        if (selectedTask != null && CollectionUtils.isNotEmpty(failureBranches)) {
            for (MvFailureBranch failureBranch : failureBranches) {
                for (MvTask task : failureBranch.getTask()) {
                    if (task.equals(selectedTask)) {
                        return failureBranch.getName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the parent failure branch of the selected task.
     * 
     * @param selectedTask
     *            the selected task
     * @param failureBranches
     *            the failure branches
     * @return the parent failure branch
     */
    public static MvFailureBranch getParentFailureBranch(MvTask selectedTask, List<MvFailureBranch> failureBranches) {
        // This follows the same search as getParentFailureBranchName but returns the branch
        // itself; keep the two in step.
        if (selectedTask != null && CollectionUtils.isNotEmpty(failureBranches)) {
            for (MvFailureBranch failureBranch : failureBranches) {
                for (MvTask task : failureBranch.getTask()) {
                    if (task.equals(selectedTask)) {
                        return failureBranch;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the parent task of the selected target.
     * 
     * @param selectedTarget
     *            the selected target
     * @param orchestrationTasks
     *            the orchestration tasks
     * @return parent task or null
     */
    public static MvTask getParentTask(MvTarget selectedTarget, List<MvTask> orchestrationTasks) {
        // Only top-level tasks are searched, so a target nested inside a condition's tasks is
        // never found.
        if (selectedTarget != null) {
            for (MvTask orchestrationTask : orchestrationTasks) {
                if (CollectionUtils.isNotEmpty(orchestrationTask.getTarget()) && orchestrationTask.getTarget().contains(selectedTarget)) {
                    return orchestrationTask;
                }
            }
        }
        return null;
    }

    /**
     * Gets the parent task of the selected condition. If not found top task start search for parent inside all created tasks.
     * 
     * @param selectedCondition
     *            the selected condition
     * @param orchestrationTasks
     *            the orchestration tasks
     * @return parent task or null
     */
    public static MvTask getParentTask(MvCondition selectedCondition, List<MvTask> orchestrationTasks) {
        // The search first checks each task's own conditions, then recurses into every condition's
        // tasks. The first match in list order wins.
        if (selectedCondition != null) {
            for (MvTask orchestrationTask : orchestrationTasks) {
                if (CollectionUtils.isNotEmpty(orchestrationTask.getCondition())) {
                    if (orchestrationTask.getCondition().contains(selectedCondition)) {
                        return orchestrationTask;
                    } else {
                        for (MvCondition condition : orchestrationTask.getCondition()) {
                            MvTask subSubTask = getParentTask(selectedCondition, condition.getTask());
                            if (subSubTask != null) {
                                return subSubTask;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the parent task of the selected task.
     * 
     * @param selectedTask
     *            the selected task
     * @param orchestrationTasks
     *            the orchestration tasks
     * @return parent task or null
     */
    public static MvTask getParentTask(MvTask selectedTask, List<MvTask> orchestrationTasks) {
        // A task with targets is never checked for conditions, because the else-if skips them. A
        // match inside a target returns the task that owns the target, and recursion only goes
        // through conditions.
        if (selectedTask != null) {
            for (MvTask orchestrationTask : orchestrationTasks) {
                if (CollectionUtils.isNotEmpty(orchestrationTask.getTarget())) {
                    for (MvTarget target : orchestrationTask.getTarget()) {
                        if (target.getTask().contains(selectedTask)) {
                            return orchestrationTask;
                        }
                    }
                } else if (CollectionUtils.isNotEmpty(orchestrationTask.getCondition())) {
                    for (MvCondition condition : orchestrationTask.getCondition()) {
                        if (condition.getTask().contains(selectedTask)) {
                            return orchestrationTask;
                        } else {
                            // For a task nested more than one level down, this returns the closest
                            // task that holds it.
                            MvTask subSubTask = getParentTask(selectedTask, condition.getTask());
                            if (subSubTask != null) {
                                return subSubTask;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the tasks that use the selected failure branch.
     * 
     * @param failureBranch
     *            the failure branch
     * @param orchestrationTasks
     *            the orchestration tasks
     * @return the tasks, or an empty list if none
     */
    public static List<MvTask> getParentTasks(MvFailureBranch failureBranch, List<MvTask> orchestrationTasks) {
        // Results are collected across top-level tasks, the tasks under their targets, and,
        // recursively, the tasks under conditions. A task reached through more than one path can
        // show up more than once.
        List<MvTask> tasks = new ArrayList<MvTask>();
        for (MvTask task : orchestrationTasks) {
            // hasFailureBranch is checked first, which suggests getFailureBranch() can be null on
            // tasks without one.
            if (OrchestrationTaskVerificator.hasFailureBranch(task) && task.getFailureBranch().equals(failureBranch.getName())) {
                tasks.add(task);
            }
            if (CollectionUtils.isNotEmpty(task.getTarget())) {
                for (MvTarget target : task.getTarget()) {
                    if (CollectionUtils.isNotEmpty(target.getTask())) {
                        for (MvTask targetTask : target.getTask()) {
                            if (OrchestrationTaskVerificator.hasFailureBranch(targetTask)
                                    && targetTask.getFailureBranch().equals(failureBranch.getName())) {
                                tasks.add(targetTask);
                            }
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(task.getCondition())) {
                for (MvCondition condition : task.getCondition()) {
                    if (CollectionUtils.isNotEmpty(condition.getTask())) {
                        tasks.addAll(getParentTasks(failureBranch, condition.getTask()));
                    }
                }
            }
        }
        return tasks;
    }

    /**
     * Gets the task names of the children of selected element. Depending on name belongs to target or condition it looks in its tasks
     * for more subtasks and makes it recursive.
     * 
     * @param name
     *            the name
     * @param orchestrationTasks
     *            the orchestration tasks
     * @param failureBranches
     *            the failure branches
     * @return the task names
     */
    public static Set<String> getTaskNames(String name, List<MvTask> orchestrationTasks, List<MvFailureBranch> failureBranches) {
        // A blank name takes the children of every target and condition. Top-level task names are
        // always included whatever the name filter, and the set removes duplicate names.
        Set<String> taskNames = new HashSet<String>();
        for (MvTask task : orchestrationTasks) {
            taskNames.add(task.getName());
            // Tasks under targets are added one level deep only. Tasks under conditions are
            // collected recursively, with null passed so failure branches are not added again.
            if (CollectionUtils.isNotEmpty(task.getTarget())) {
                for (MvTarget target : task.getTarget()) {
                    if ((StringUtils.isBlank(name) || target.getName().equals(name))) {
                        for (MvTask subTask : target.getTask()) {
                            taskNames.add(subTask.getName());
                        }
                    }
                }
            } else if (CollectionUtils.isNotEmpty(task.getCondition())) {
                for (MvCondition condition : task.getCondition()) {
                    if (StringUtils.isBlank(name) || condition.getName().equals(name)) {
                        taskNames.addAll(getTaskNames(name, condition.getTask(), null));
                    }
                }
            }
        }
        // Every failure branch task name is added without regard to the name filter.
        if (CollectionUtils.isNotEmpty(failureBranches)) {
            for (MvFailureBranch failureBranch : failureBranches) {
                for (MvTask task : failureBranch.getTask()) {
                    taskNames.add(task.getName());
                }
            }
        }
        return taskNames;
    }

    /**
     * Gets the parent list of the selected target.
     * 
     * @param selectedTarget
     *            the selected target
     * @param orchestrationTasks
     *            the orchestration tasks
     * @return the parent list or empty list
     */
    public static List<MvTarget> getParentList(MvTarget selectedTarget, List<MvTask> orchestrationTasks) {
        if (selectedTarget != null) {
            for (MvTask orchestrationTask : orchestrationTasks) {
                if (CollectionUtils.isNotEmpty(orchestrationTask.getTarget())) {
                    for (MvTarget target : orchestrationTask.getTarget()) {
                        if (target.equals(selectedTarget)) {
                            // This returns the live target list of the owning task, so changes
                            // made through it alter the model.
                            return orchestrationTask.getTarget();
                        }
                    }
                }
            }
        }
        // An empty list means not found, so callers never get null back.
        return new ArrayList<MvTarget>();
    }

    /**
     * Gets the parent list of the selected condition.
     * 
     * @param selectedCondition
     *            the selected condition
     * @param orchestrationTasks
     *            the orchestration tasks
     * @return the parent list or empty list
     */
    public static List<MvCondition> getParentList(MvCondition selectedCondition, List<MvTask> orchestrationTasks) {
        // Recursion goes through condition tasks only; conditions that sit under targets are not
        // reached.
        if (selectedCondition != null) {
            for (MvTask orchestrationTask : orchestrationTasks) {
                if (CollectionUtils.isNotEmpty(orchestrationTask.getCondition())) {
                    for (MvCondition condition : orchestrationTask.getCondition()) {
                        if (condition.equals(selectedCondition)) {
                            // This returns the live condition list of the owning task.
                            return orchestrationTask.getCondition();
                        } else {
                            List<MvCondition> subSubParents = getParentList(selectedCondition, condition.getTask());
                            if (CollectionUtils.isNotEmpty(subSubParents)) {
                                return subSubParents;
                            }
                        }
                    }
                }
            }
        }
        return new ArrayList<MvCondition>();
    }

    /**
     * Gets the parent name of the selected task.
     * 
     * @param selectedTask
     *            the selected task
     * @param orchestrationTasks
     *            the orchestration tasks
     * @return the parent name
     */
    public static String getParentName(MvTask selectedTask, List<MvTask> orchestrationTasks) {
        // This follows the same branching as getParentTask(MvTask, ...). It returns the name of
        // the target or condition that holds the task, or null if the task is top-level or not
        // found.
        if (selectedTask != null) {
            for (MvTask orchestrationTask : orchestrationTasks) {
                if (CollectionUtils.isNotEmpty(orchestrationTask.getTarget())) {
                    for (MvTarget target : orchestrationTask.getTarget()) {
                        if (target.getTask().contains(selectedTask)) {
                            return target.getName();
                        }
                    }
                } else if (CollectionUtils.isNotEmpty(orchestrationTask.getCondition())) {
                    for (MvCondition condition : orchestrationTask.getCondition()) {
                        if (condition.getTask().contains(selectedTask)) {
                            return condition.getName();
                        } else {
                            String subSubParentName = getParentName(selectedTask, condition.getTask());
                            if (subSubParentName != null) {
                                return subSubParentName;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the parent target of the selected task.
     * 
     * @param selectedTask
     *            the selected task
     * @param orchestrationTasks
     *            the orchestration tasks
     * @return the parent target
     */
    public static MvTarget getParentTarget(MvTask selectedTask, List<MvTask> orchestrationTasks) {
        // Only targets of top-level tasks are searched, with no recursion.
        if (selectedTask != null) {
            for (MvTask orchestrationTask : orchestrationTasks) {
                if (CollectionUtils.isNotEmpty(orchestrationTask.getTarget())) {
                    for (MvTarget target : orchestrationTask.getTarget()) {
                        if (target.getTask().contains(selectedTask)) {
                            return target;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the parent condition of the selected task.
     * 
     * @param selectedTask
     *            the selected task
     * @param orchestrationTasks
     *            the orchestration tasks
     * @return the parent condition
     */
    public static MvCondition getParentCondition(MvTask selectedTask, List<MvTask> orchestrationTasks) {
        // Direct children are matched first across all conditions of a task. Only then is a nested
        // match tried, and in that case it returns the closest condition that holds the task.
        if (selectedTask != null) {
            for (MvTask orchestrationTask : orchestrationTasks) {
                if (CollectionUtils.isNotEmpty(orchestrationTask.getCondition())) {
                    for (MvCondition condition : orchestrationTask.getCondition()) {
                        if (condition.getTask().contains(selectedTask)) {
                            return condition;
                        }
                    }
                    for (MvCondition condition : orchestrationTask.getCondition()) {
                        MvCondition subCondition = getParentCondition(selectedTask, condition.getTask());
                        if (subCondition != null)
                            return subCondition;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the parent list of the selected task.
     * 
     * @param selectedTask
     *            the selected task
     * @param orchestrationTasks
     *            the orchestration tasks
     * @param failureBranches
     *            the failure branches
     * @return the parent list or empty list
     */
    public static List<MvTask> getParentList(MvTask selectedTask, List<MvTask> orchestrationTasks, List<MvFailureBranch> failureBranches) {
        // Failure branch membership is checked first, so a task found in a branch returns that
        // branch's list even if it also appears in the main flow.
        if (selectedTask != null) {
            String parentFailureBranchName = OrchestrationDiagramSearchHelper.getParentFailureBranchName(selectedTask, failureBranches);
            if (StringUtils.isBlank(parentFailureBranchName)) {
                for (MvTask orchestrationTask : orchestrationTasks) {
                    if (orchestrationTask.equals(selectedTask)) {
                        // When the task is top-level, the list passed in is returned itself rather
                        // than a copy.
                        return orchestrationTasks;
                    } else {
                        if (CollectionUtils.isNotEmpty(orchestrationTask.getTarget())) {
                            for (MvTarget target : orchestrationTask.getTarget()) {
                                if (target.getTask().contains(selectedTask)) {
                                    return target.getTask();
                                }
                            }
                        } else if (CollectionUtils.isNotEmpty(orchestrationTask.getCondition())) {
                            for (MvCondition condition : orchestrationTask.getCondition()) {
                                // null is passed for failure branches because they were already
                                // ruled out at the top level.
                                List<MvTask> subSubParents = getParentList(selectedTask, condition.getTask(), null);
                                if (CollectionUtils.isNotEmpty(subSubParents)) {
                                    return subSubParents;
                                }
                            }
                        }
                    }
                }
            } else if (CollectionUtils.isNotEmpty(failureBranches)) {
                for (MvFailureBranch failureBranch : failureBranches) {
                    if (failureBranch.getName().equals(parentFailureBranchName)) {
                        return failureBranch.getTask();
                    }
                }
            }
        }
        return new ArrayList<MvTask>();
    }
}
