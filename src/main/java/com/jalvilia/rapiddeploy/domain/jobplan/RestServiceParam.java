package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

/**
 * A header, query or post parameter of a REST call step.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestServiceParam implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String key;
	@XmlAttribute
	private String value;

	RestServiceParam() {
	}

	public RestServiceParam(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
