package com.jalvilia.rapiddeploy.domain.xml.resource;

/**
 * What a resource holds, which decides where it can be used.
 */
public enum ResourceFormat {
	CloudProvider("Cloud Provider"),
	Dictionary("Data Dictionary"),
	Library("Library"),
	Transport("Transport");

	private final String label;

	ResourceFormat(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
