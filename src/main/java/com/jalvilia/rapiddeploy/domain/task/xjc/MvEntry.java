package com.jalvilia.rapiddeploy.domain.task.xjc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import java.io.Serializable;

/**
 * A task entry: a name and value of one kind (environment variable, property, XPath).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "entry")
public class MvEntry implements Serializable {

	private static final long serialVersionUID = 8227421908624413310L;

	@XmlValue
	protected String value;

	@XmlAttribute(required = true)
	protected String name;

	@XmlAttribute
	protected MvEntryType type;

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

	public MvEntryType getType() {
		return type == null ? MvEntryType.UNKNOWN : type;
	}

	public void setType(MvEntryType type) {
		this.type = type;
	}
}
