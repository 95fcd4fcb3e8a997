package com.jalvilia.rapiddeploy.domain.jobplan;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A step that runs one orchestration task.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskStepAction extends AbstractStepAction {
	private static final long serialVersionUID = 1L;

	@XmlElement
	private MvTask task;

	public MvTask getTask() {
		return task;
	}

	public void setTask(MvTask task) {
		this.task = task;
	}
}
