package com.jalvilia.rapiddeploy.domain.plugin;

import java.io.Serializable;

/**
 * One key/value row of an entries table field.
 */
public class DynamicEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String value;

	public DynamicEntry() {
	}

	public DynamicEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
