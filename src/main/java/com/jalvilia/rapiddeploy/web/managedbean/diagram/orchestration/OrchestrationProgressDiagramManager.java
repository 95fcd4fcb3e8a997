/*
 * Builds the orchestration diagram for a job and colours it to show how far the job has run.
 * generateModel lets OrchestrationDiagramModelGenerator fill the model from the batch definition's
 * tasks and failure branches. It then prefixes every element's style class and, unless the job is
 * still in the future, greys every element out. makeOrchestrationProgress finds the last task with
 * progress and walks the tasks in order, un-greying each element it passes and descending into the
 * current target, conditions and enabled failure branches. The matched task is marked in progress
 * while the job is unfinished, and all lookups read the job data held by the superclass.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.TaskProgressMonitor;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.AbstractProgressDiagramManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.primefaces.model.diagram.DefaultDiagramModel;
import org.primefaces.model.diagram.Element;

public class OrchestrationProgressDiagramManager extends AbstractProgressDiagramManager {

	/**
	 * Data key of the failure end element, which is un-greyed when a job that finished with error
	 * matched no task.
	 */
	private static final String FAIL = "Fail";

	private static final String CSS_UI_DIAGRAM_ELEMENT = "ui-diagram-orchestration-element";

	private static final String CSS_UI_DIAGRAM_ERROR = "ui-diagram-orchestration-error";

	private static final String CSS_UI_DIAGRAM_IN_PROGRESS = "ui-diagram-in-progress";

	private static final String CSS_UI_DIAGRAM_GREY = "ui-diagram-grey";

	/**
	 * Multiplier applied to the generator's computed height in getHeight; the no-argument
	 * constructor uses 1.0, leaving the height unchanged.
	 */
	private final float heightFactor;

	private static final long serialVersionUID = -7474289954003763440L;

	public OrchestrationProgressDiagramManager() {
		this(1.0f);
	}

	public OrchestrationProgressDiagramManager(float heightFactor) {
		this.heightFactor = heightFactor;
	}

	/**
	 * Returns null when there is no job data or it has no batch definition; every lookup below
	 * starts here.
	 */
	private MvBatchDefinition getBatchDefinition() {
		if (getJobData() != null && getJobData().getBatchDefinition() != null) {
			return getJobData().getBatchDefinition();
		}
		return null;
	}

	/**
	 * Maps each CSS role name passed to the generator to its class; a new map is built on every
	 * model generation.
	 */
	@SuppressWarnings("nls")
	private Map<String, String> prepareCssMap() {
		final Map<String, String> cssMap = new HashMap<>();
		cssMap.put("CSS_UI_DIAGRAM_ELEMENT", CSS_UI_DIAGRAM_ELEMENT);
		cssMap.put("CSS_UI_DIAGRAM_START", "ui-diagram-orchestration-start");
		cssMap.put("CSS_UI_DIAGRAM_END", "ui-diagram-orchestration-end");
		cssMap.put("CSS_UI_DIAGRAM_ERROR", CSS_UI_DIAGRAM_ERROR);
		cssMap.put("CSS_UI_DIAGRAM_DISABLED", "ui-diagram-orchestration-disabled");
		cssMap.put("CSS_UI_DIAGRAM_TARGET", "ui-diagram-orchestration-target");
		cssMap.put("CSS_UI_DIAGRAM_BRANCH", "ui-diagram-orchestration-branch");
		cssMap.put("CSS_UI_DIAGRAM_CONDITION", "ui-diagram-orchestration-condition");
		cssMap.put("CSS_UI_DIAGRAM_RD_JOB", "ui-diagram-orchestration-rd-job");
		cssMap.put("CSS_UI_DIAGRAM_SUBORCH", "ui-diagram-orchestration-suborchestration");
		cssMap.put("CSS_UI_DIAGRAM_CONDITIONALS", "ui-diagram-orchestration-conditionaltask");
		return cssMap;
	}

	@Override
	protected void generateModel(final DefaultDiagramModel model) {
		// The generator fills the given model while being constructed
		new OrchestrationDiagramModelGenerator(model, getOrchestrationTasks(), getFailureBranches(), null,
				prepareCssMap());
		// Must run before makeOrchestrationProgress, because it adds the grey class that the
		// progress walk then removes element by element.
		organizeElementSelectionsAfterGeneratingModel(model);
		// Future jobs have not run, so they keep their full colours and no progress is shown.
		if (!getJobStatus().isFuture()) {
			makeOrchestrationProgress();
		}
	}

	private void makeOrchestrationProgress() {
		if (getBatchDefinition() != null && CollectionUtils.isNotEmpty(getProgressMonitors())) {
			String lastExecutedTaskName = null;
			// The last TaskProgressMonitor in list order with positive progress wins; for example,
			// monitors A at 100, B at 40 and C at 0 give B.
			for (final ProgressMonitor monitor : getProgressMonitors()) {
				if (monitor instanceof TaskProgressMonitor && ((TaskProgressMonitor) monitor).progress() > 0) {
					lastExecutedTaskName = ((TaskProgressMonitor) monitor).getName();
				}
			}
			if (StringUtils.isNotBlank(lastExecutedTaskName)) {
				// Tasks are walked in definition order and each visited task is un-greyed before
				// the match test, so every task up to and including the last executed one ends
				// coloured while later ones stay grey.
				for (final MvTask task : getOrchestrationTasks()) {
					removeStyleClass(task, CSS_UI_DIAGRAM_GREY);
					// A failure-branch match is tried first, so a last executed task inside the
					// branch stops the walk at the task that owns the branch.
					if (OrchestrationTaskVerificator.hasFailureBranch(task) && OrchestrationTaskVerificator.isFailOnErrorEnabled(task)) {
						if (makeFailureProgress(task, lastExecutedTaskName)) {
							return;
						}
					}
					if (task.getName().equals(lastExecutedTaskName)) {
						setTaskInProgress(task);
						return;
					} else if (CollectionUtils.isNotEmpty(task.getTarget())) {
						if (makeOrchestrationProgressInTarget(lastExecutedTaskName, task.getTarget())) {
							return;
						}
					} else if (CollectionUtils.isNotEmpty(task.getCondition())) {
						if (makeOrchestrationProgressInCondition(lastExecutedTaskName, task.getCondition())) {
							return;
						}
					}
				}
				// Reached only when no task matched the last executed name; the Fail element then
				// drops its grey class.
				if (getJobStatus().isFinishedWithError()) {
					removeStyleClass(FAIL, CSS_UI_DIAGRAM_GREY);
				}
			}
		}
	}

	/**
	 * Only the target whose name equals the current target from getTarget is un-greyed and
	 * searched; other targets keep the grey class. Returning true on a sub task match ends the
	 * whole walk.
	 */
	private boolean makeOrchestrationProgressInTarget(String lastExecutedTaskName, List<MvTarget> mvTargets) {
		for (final MvTarget target : mvTargets) {
			if (target.getName().equals(getTarget())) {
				removeStyleClass(target, CSS_UI_DIAGRAM_GREY);
				for (final MvTask subTask : target.getTask()) {
					removeStyleClass(subTask, CSS_UI_DIAGRAM_GREY);
					if (OrchestrationTaskVerificator.hasFailureBranch(subTask) && OrchestrationTaskVerificator.isFailOnErrorEnabled(subTask)) {
						if (makeFailureProgress(subTask, lastExecutedTaskName)) {
							return true;
						}
					}
					if (subTask.getName().equals(lastExecutedTaskName)) {
						setTaskInProgress(subTask);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Unlike targets, every condition branch is un-greyed and searched in order until a sub task,
	 * or one in a nested condition, matches; returns true on a match.
	 */
	private boolean makeOrchestrationProgressInCondition(String lastExecutedTaskName, List<MvCondition> mvConditions) {
		for (final MvCondition condition : mvConditions) {
			removeStyleClass(condition, CSS_UI_DIAGRAM_GREY);
			for (final MvTask subTask : condition.getTask()) {
				removeStyleClass(subTask, CSS_UI_DIAGRAM_GREY);
				if (OrchestrationTaskVerificator.hasFailureBranch(subTask) && OrchestrationTaskVerificator.isFailOnErrorEnabled(subTask)) {
					if (makeFailureProgress(subTask, lastExecutedTaskName)) {
						return true;
					}
				}
				if (subTask.getName().equals(lastExecutedTaskName)) {
					setTaskInProgress(subTask);
					return true;
				} else if (CollectionUtils.isNotEmpty(subTask.getCondition())) {
					// Nested conditions are followed one level deep only
					for (final MvCondition subCondition : subTask.getCondition()) {
						removeStyleClass(subCondition, CSS_UI_DIAGRAM_GREY);
						for (final MvTask subSubTask : subCondition.getTask()) {
							removeStyleClass(subSubTask, CSS_UI_DIAGRAM_GREY);
							if (OrchestrationTaskVerificator.hasFailureBranch(subSubTask) && OrchestrationTaskVerificator.isFailOnErrorEnabled(subSubTask)) {
								if (makeFailureProgress(subSubTask, lastExecutedTaskName)) {
									return true;
								}
							}
							if (subSubTask.getName().equals(lastExecutedTaskName)) {
								setTaskInProgress(subSubTask);
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * The first loop only checks that the last executed name is among the branch's tasks, so a
	 * branch that was not entered keeps all its tasks grey. When it was entered, branch tasks are
	 * un-greyed up to the match and the owning task gets the in-progress class; for example,
	 * branch tasks R1, R2, R3 with last executed R2 un-grey R1 and R2 only.
	 */
	private boolean makeFailureProgress(MvTask task, String lastExecutedTaskName) {
		final MvFailureBranch enabledFailure = getFailureBranch(task.getFailureBranch());
		if (enabledFailure != null && CollectionUtils.isNotEmpty(enabledFailure.getTask())) {
			MvTask lastExecutedTask = null;
			for (final MvTask failureTask : enabledFailure.getTask()) {
				if (failureTask.getName().equals(lastExecutedTaskName)) {
					lastExecutedTask = failureTask;
					break;
				}
			}
			if (lastExecutedTask != null) {
				for (final MvTask failureTask : enabledFailure.getTask()) {
					removeStyleClass(failureTask, CSS_UI_DIAGRAM_GREY);
					if (failureTask.equals(lastExecutedTask)) {
						setTaskInProgress(task);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Finished jobs get no in-progress highlight; only the removed grey classes show how far they
	 * ran.
	 */
	private void setTaskInProgress(MvTask task) {
		if (!getJobStatus().isFinished()) {
			addStyleClass(task, CSS_UI_DIAGRAM_IN_PROGRESS);
		}
	}

	/**
	 * Prefixes each element's class; for example, an element styled
	 * ui-diagram-orchestration-target in a running job becomes ui-diagram-orchestration-element
	 * ui-diagram-grey ui-diagram-orchestration-target.
	 */
	private void organizeElementSelectionsAfterGeneratingModel(DefaultDiagramModel model) {
		for (final Element element : model.getElements()) {
			final String styleClass = element.getStyleClass();
			final StringBuilder styleClasses = new StringBuilder(CSS_UI_DIAGRAM_ELEMENT);
			if (!getJobStatus().isFuture()) {
				styleClasses.append(" " + CSS_UI_DIAGRAM_GREY);
			}
			if (StringUtils.isNotBlank(styleClass)) {
				styleClasses.append(" " + styleClass);
			}
			element.setStyleClass(styleClasses.toString());
		}
	}

	@Override
	public float getHeight() {
		// Height depends only on the top-level task list, scaled by heightFactor; a factor of 0.5
		// halves it.
		return OrchestrationDiagramModelGenerator.getHeight(getOrchestrationTasks()) * heightFactor;
	}

	private List<MvTask> getOrchestrationTasks() {
		if (getBatchDefinition() != null && getBatchDefinition().getMvTasks() != null) {
			return getBatchDefinition().getMvTasks().getTask();
		}
		// Returning an empty list instead of null lets the progress walks iterate without null
		// checks.
		return new ArrayList<>();
	}

	public List<MvFailureBranch> getFailureBranches() {
		if (getBatchDefinition() != null && getBatchDefinition().getMvFailureBranches() != null) {
			return getBatchDefinition().getMvFailureBranches();
		}
		return new ArrayList<>();
	}

	/**
	 * Returns null without a batch definition or branch list, and makeFailureProgress treats null
	 * as no branch.
	 */
	public MvFailureBranch getFailureBranch(String name) {
		if (getBatchDefinition() != null && getBatchDefinition().getMvFailureBranches() != null) {
			return getBatchDefinition().getMvFailureBranch(name);
		}
		return null;
	}

	@Override
	protected List<Element> findElements(Object data) {
		final List<Element> elements = new ArrayList<>();
		// Collects every element whose OrchestrationElement wrapper holds data equal to the
		// argument; several elements can match, and no match gives an empty list.
		for (final Element element : getModel().getElements()) {
			if (element.getData() instanceof OrchestrationElement && ((OrchestrationElement) element.getData()).getData().equals(data)) {
				elements.add(element);
			}
		}
		return elements;
	}

}
