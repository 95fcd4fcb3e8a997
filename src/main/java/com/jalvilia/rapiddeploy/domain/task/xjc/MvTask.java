package com.jalvilia.rapiddeploy.domain.task.xjc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One task of an orchestration: the task class with its parameters and entries, the sub-task lists
 * of its targets and conditions, and the failure branch it fails into.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "task", propOrder = { "parameter", "entry", "target", "condition" })
public class MvTask implements Serializable {

	private static final long serialVersionUID = 2913545376183093620L;

	protected List<MvParam> parameter;
	protected List<MvEntry> entry;
	protected List<MvTarget> target;
	protected List<MvCondition> condition;

	@XmlAttribute(required = true)
	protected String name;

	@XmlAttribute(name = "class", required = true)
	protected String clazz;

	@XmlAttribute
	protected String category;

	@XmlAttribute
	protected String active;

	@XmlAttribute
	protected String failureBranch;

	public List<MvParam> getParameter() {
		if (parameter == null) {
			parameter = new ArrayList<MvParam>();
		}
		return parameter;
	}

	public List<MvEntry> getEntry() {
		if (entry == null) {
			entry = new ArrayList<MvEntry>();
		}
		return entry;
	}

	public List<MvTarget> getTarget() {
		if (target == null) {
			target = new ArrayList<MvTarget>();
		}
		return target;
	}

	public List<MvCondition> getCondition() {
		if (condition == null) {
			condition = new ArrayList<MvCondition>();
		}
		return condition;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getFailureBranch() {
		return failureBranch;
	}

	public void setFailureBranch(String failureBranch) {
		this.failureBranch = failureBranch;
	}
}
