package com.jalvilia.rapiddeploy.domain.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The project groups and environment types the dashboard charts are limited to.
 */
public class ChartFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<String> projectGroupNames = new ArrayList<>();
	private List<String> envTypeNames = new ArrayList<>();

	public List<String> getProjectGroupNames() {
		return projectGroupNames;
	}

	public void setProjectGroupNames(List<String> projectGroupNames) {
		this.projectGroupNames = projectGroupNames;
	}

	public List<String> getEnvTypeNames() {
		return envTypeNames;
	}

	public void setEnvTypeNames(List<String> envTypeNames) {
		this.envTypeNames = envTypeNames;
	}
}
