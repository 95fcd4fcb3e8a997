/*
 * Static predicates that classify orchestration tasks by the ending of their implementing class
 * name and read their boolean parameters. Most checks come in pairs, one reading MvTask.getClazz
 * and one reading Task.getClassname, and each returns false for a null task. Matching uses
 * endsWith with the simple name of the task class, so a qualified name such as x.y.IfTask matches,
 * and so does any other class name with the same ending. hasFailureBranch builds on
 * isFailOnErrorEnabled, and both exclude initialisation, target or environment specific, and
 * finalisation tasks.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration;

import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.EnvironmentSpecificOrchestrationTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.FinalisationTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.InitialisationTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.RunRDDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.TargetSpecificOrchestrationTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.ForEachTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.IfTask;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.WhileTask;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class OrchestrationTaskVerificator {

	/**
	 * Parameter name that isFailOnErrorEnabled looks up in a task's parameter list.
	 */
	public static final String FAIL_ON_ERROR = "failOnError";

	public static final String RUN_ASYNCHRONOUSLY = "runAsynchronously";

	public static boolean isWhileTask(final MvTask task) {
		if (task != null && task.getClazz().endsWith(WhileTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	public static boolean isWhileTask(final Task task) {
		if (task != null && task.getClassname().endsWith(WhileTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	public static boolean isForEachTask(final MvTask task) {
		if (task != null && task.getClazz().endsWith(ForEachTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	public static boolean isForEachTask(final Task task) {
		if (task != null && task.getClassname().endsWith(ForEachTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	public static boolean isRunRDDeploymentTask(final MvTask task) {
		if (task != null && task.getClazz().endsWith(RunRDDeploymentTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	public static boolean isRunRDDeploymentTask(final Task task) {
		if (task != null && task.getClassname().endsWith(RunRDDeploymentTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	/**
	 * True for an if task or either loop kind, while or for-each.
	 */
	public static boolean isIfOrLoopTask(final MvTask task) {
		if (isIfTask(task) || isLoopTask(task)) {
			return true;
		}
		return false;
	}

	public static boolean isIfOrLoopTask(final Task task) {
		if (isIfTask(task) || isLoopTask(task)) {
			return true;
		}
		return false;
	}

	public static boolean isIfTask(final MvTask task) {
		if (task != null && task.getClazz().endsWith(IfTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	public static boolean isIfTask(final Task task) {
		if (task != null && task.getClassname().endsWith(IfTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	public static boolean isLoopTask(final MvTask task) {
		if (isWhileTask(task) || isForEachTask(task)) {
			return true;
		}
		return false;
	}

	public static boolean isLoopTask(final Task task) {
		if (isWhileTask(task) || isForEachTask(task)) {
			return true;
		}
		return false;
	}

	/**
	 * Initialisation, target or environment specific, and finalisation tasks never report a
	 * failure branch; other tasks need failOnError enabled and a non-blank branch name.
	 */
	public static boolean hasFailureBranch(final MvTask task) {
		if (task != null && !isInitialisationTask(task) && !isTargetSpecificOrchestrationTask(task) && !isFinalisationTask(task) && isFailOnErrorEnabled(task)) {
			return StringUtils.isNotBlank(task.getFailureBranch());
		}
		return false;
	}

	public static boolean isInitialisationTask(final MvTask task) {
		if (task != null && task.getClazz().endsWith(InitialisationTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	public static boolean isInitialisationTask(final Task task) {
		if (task != null && task.getClassname().endsWith(InitialisationTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	public static boolean isFinalisationTask(final MvTask task) {
		if (task != null && task.getClazz().endsWith(FinalisationTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	public static boolean isFinalisationTask(final Task task) {
		if (task != null && task.getClassname().endsWith(FinalisationTask.class.getSimpleName())) {
			return true;
		}
		return false;
	}

	/**
	 * Environment specific tasks count as target specific here, so they are excluded from failure
	 * branches as well.
	 */
	public static boolean isTargetSpecificOrchestrationTask(final MvTask task) {
		if (task != null && (task.getClazz().endsWith(TargetSpecificOrchestrationTask.class.getSimpleName())
				|| task.getClazz().endsWith(EnvironmentSpecificOrchestrationTask.class.getSimpleName()))) {
			return true;
		}
		return false;
	}

	public static boolean isTargetSpecificOrchestrationTask(final Task task) {
		if (task != null && (task.getClassname().endsWith(TargetSpecificOrchestrationTask.class.getSimpleName())
				|| task.getClassname().endsWith(EnvironmentSpecificOrchestrationTask.class.getSimpleName()))) {
			return true;
		}
		return false;
	}

	/**
	 * Only the first parameter named failOnError counts; BooleanUtils.toBoolean accepts true, on
	 * or yes ignoring case, so Yes enables it, while a missing parameter or any other value leaves
	 * it disabled.
	 */
	public static boolean isFailOnErrorEnabled(final MvTask task) {
		if (task != null && !isInitialisationTask(task) && !isTargetSpecificOrchestrationTask(task) && !isFinalisationTask(task)) {
			for (final MvParam param : task.getParameter()) {
				if (param.getName().equals(OrchestrationTaskVerificator.FAIL_ON_ERROR)) {
					return BooleanUtils.toBoolean(param.getValue());
				}
			}
		}
		return false;
	}

	/**
	 * Only RunRDDeploymentTask tasks can run asynchronously; the first runAsynchronously parameter
	 * is read with the same boolean rules as failOnError.
	 */
	public static boolean isRunAsynchronouslyEnabled(final MvTask task) {
		if (task != null && isRunRDDeploymentTask(task)) {
			for (final MvParam param : task.getParameter()) {
				if (param.getName().equals(RUN_ASYNCHRONOUSLY)) {
					return BooleanUtils.toBoolean(param.getValue());
				}
			}
		}
		return false;
	}

}
