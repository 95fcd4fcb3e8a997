package com.jalvilia.rapiddeploy.domain.xml.dictionary;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;

/**
 * The value of a dictionary entry for one target (server.environment.application). An external
 * resource value comes from a dictionary resource rather than from the project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EntryResource implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(required = true)
	private String id;
	@XmlAttribute
	private boolean external;
	@XmlElement
	private String value;
	@XmlElement
	private String externalValue;

	@XmlTransient
	private DictionaryEntry entry;

	EntryResource() {
	}

	public EntryResource(String id, String value, String externalValue, boolean external, DictionaryEntry entry) {
		this.id = id;
		this.value = value;
		this.externalValue = externalValue;
		this.external = external;
		this.entry = entry;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	void setValue(String value) {
		this.value = value;
	}

	String getExternalValue() {
		return externalValue;
	}

	public boolean isExternal() {
		return external;
	}

	void setExternal(boolean external) {
		this.external = external;
	}
}
