package com.jalvilia.rapiddeploy.web.managedbean.project.editor;

import java.io.Serializable;

/**
 * Editor bean that needs no instance-specific setup, so init does nothing.
 */
public class GeneralSettingsBean extends AbstractProjectEditorBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Initialize the subclass with the instance specific details / actions / processes.
	 */
	@Override
	protected void init() {
		// Intentionally left blank.
	}
}
