package com.jalvilia.rapiddeploy.plugins.products.generic.scripts.templates.helloworld;

/**
 * The parts of the Hello World template's data; the constant names are matched in section keys,
 * each value names its list in the orchestration output.
 */
public enum HelloWorldComponent {
	Variable("scriptVariables"), Detail("scriptDetails"), orchestration("orchestration");

	private final String value;

	private HelloWorldComponent(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
