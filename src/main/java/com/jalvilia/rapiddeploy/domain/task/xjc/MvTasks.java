package com.jalvilia.rapiddeploy.domain.task.xjc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tasks")
public class MvTasks implements Serializable {

	private static final long serialVersionUID = 4370951236541227870L;

	protected List<MvTask> task;

	public List<MvTask> getTask() {
		if (task == null) {
			task = new ArrayList<MvTask>();
		}
		return task;
	}
}
