package com.jalvilia.rapiddeploy.web.managedbean.project.editor;

import java.io.Serializable;

/**
 * This is the class that is used on the Orchestration Editor page.
 */
@Deprecated
public class OrchestrationBean extends AbstractProjectEditorBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This editor has nothing to prepare, so init stays empty.
	 */
	@Override
	protected void init() {
		// Intentionally left blank;
	}

}
