package com.jalvilia.rapiddeploy.domain.xml.resource;

import jakarta.xml.bind.annotation.XmlValue;

import java.io.Serializable;
import java.util.Objects;

/**
 * A project that uses a resource.
 */
public class ProjectResourceScope implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlValue
	private String name;

	ProjectResourceScope() {
	}

	public ProjectResourceScope(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ProjectResourceScope && Objects.equals(name, ((ProjectResourceScope) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
