package com.jalvilia.rapiddeploy.domain.plugin;

import java.io.Serializable;

/**
 * Screen-side helper bound to one dynamic field.
 */
public abstract class DynamicBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DynamicField dynamicField;

	public DynamicBean(DynamicField dynamicField) {
		this.dynamicField = dynamicField;
	}

	public DynamicField getDynamicField() {
		return dynamicField;
	}
}
