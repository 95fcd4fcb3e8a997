package com.jalvilia.rapiddeploy.domain.weblogic10;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One "data-value" entry of the installer's input fields: a field name and its value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class DataValue implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute(required = true)
	protected String name;

	@XmlAttribute(required = true)
	protected String value;

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
