package com.jalvilia.rapiddeploy.domain.task;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * A parameter of a registered task. The type is a class name: java.lang.String, Boolean, Integer,
 * java.util.List (a choice of allowedValues, comma separated), a text-area type, or a parameter
 * type class of the program. optional holds "true" or "false"; a parameter without it is required.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "parameter")
public class Parameter implements Serializable {

	private static final long serialVersionUID = -4104599340000873571L;

	@XmlAttribute(required = true)
	protected String name;

	@XmlAttribute
	protected String type;

	@XmlAttribute
	protected String defaultValue;

	@XmlAttribute
	protected String optional;

	@XmlAttribute
	protected String toolTipText;

	@XmlAttribute
	protected String allowedValues;

	/** Whether the editor lets the parameter be given several times. */
	@XmlAttribute
	protected boolean multiValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getOptional() {
		return optional;
	}

	public void setOptional(String optional) {
		this.optional = optional;
	}

	public String getToolTipText() {
		return toolTipText;
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	public String getAllowedValues() {
		return allowedValues;
	}

	public boolean isMultiValue() {
		return multiValue;
	}
}
