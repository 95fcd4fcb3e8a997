package com.jalvilia.rapiddeploy.domain.task;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.Objects;

/**
 * A registered task: the class an orchestration names, the category and default name it is offered
 * under, and the parameters it reads.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "task", propOrder = { "helpText", "parameters" })
public class Task implements Serializable, Cloneable {

	private static final long serialVersionUID = -1954326839283498455L;

	protected String helpText;

	protected Parameters parameters;

	@XmlAttribute(required = true)
	protected String category;

	@XmlAttribute(required = true)
	protected String defaultName;

	@XmlAttribute(required = true)
	protected String classname;

	/** Whether the editor offers task entries (variables, properties, XPaths) for this task. */
	@XmlAttribute
	protected boolean propertiesEnabled;

	/** Set by the registry for tasks that come from a task jar. */
	@XmlTransient
	private String jarFileLocation;

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDefaultName() {
		return defaultName;
	}

	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public boolean isPropertiesEnabled() {
		return propertiesEnabled;
	}

	public String getJarFileLocation() {
		return jarFileLocation;
	}

	public void setJarFileLocation(String jarFileLocation) {
		this.jarFileLocation = jarFileLocation;
	}

	/** A shallow copy: the copy shares the parameters with this task. */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Task)) {
			return false;
		}
		Task other = (Task) obj;
		return Objects.equals(category, other.category) && Objects.equals(classname, other.classname)
				&& Objects.equals(defaultName, other.defaultName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(category, classname, defaultName);
	}
}
