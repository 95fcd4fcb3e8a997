package com.jalvilia.rapiddeploy.domain.task.xjc;

import com.jalvilia.rapiddeploy.domain.task.parameter.DynamicParameterType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import java.io.Serializable;

/**
 * A task parameter. The parameter type, the main-value flag and the type-parameter flag are kept
 * by the editor only and are not written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "parameter")
public class MvParam implements Serializable {

	private static final long serialVersionUID = -6800934571911405286L;

	@XmlValue
	protected String value;

	@XmlAttribute(required = true)
	protected String name;

	@XmlAttribute
	protected String hidden;

	private transient DynamicParameterType parameterType;

	@XmlTransient
	private boolean mainValue;

	@XmlTransient
	private boolean typeParam;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHidden() {
		return hidden;
	}

	public DynamicParameterType getParameterType() {
		return parameterType;
	}

	public void setParameterType(DynamicParameterType parameterType) {
		this.parameterType = parameterType;
	}

	public boolean isMainValue() {
		return mainValue;
	}

	public void setMainValue(boolean mainValue) {
		this.mainValue = mainValue;
	}

	public boolean isTypeParam() {
		return typeParam;
	}

	public void setTypeParam(boolean typeParam) {
		this.typeParam = typeParam;
	}
}
