package com.jalvilia.rapiddeploy.domain.task.xjc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "target")
public class MvTarget implements Serializable {

	private static final long serialVersionUID = -2243306406925375291L;

	protected List<MvTask> task;

	@XmlAttribute(required = true)
	protected String name;

	public List<MvTask> getTask() {
		if (task == null) {
			task = new ArrayList<MvTask>();
		}
		return task;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
