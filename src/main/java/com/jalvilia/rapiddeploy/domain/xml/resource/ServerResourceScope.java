package com.jalvilia.rapiddeploy.domain.xml.resource;

import jakarta.xml.bind.annotation.XmlValue;

import java.io.Serializable;
import java.util.Objects;

/**
 * A server that uses a resource.
 */
public class ServerResourceScope implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlValue
	private String name;

	ServerResourceScope() {
	}

	public ServerResourceScope(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ServerResourceScope && Objects.equals(name, ((ServerResourceScope) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
