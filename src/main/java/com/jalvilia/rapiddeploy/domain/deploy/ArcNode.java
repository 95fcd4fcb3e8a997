package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the dependencies view: a name and the names it depends on.
 */
public class ArcNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private final List<String> dependencies = new ArrayList<>();

	public String getName() {
		return name;
	}

	public List<String> getDependencies() {
		return dependencies;
	}
}
