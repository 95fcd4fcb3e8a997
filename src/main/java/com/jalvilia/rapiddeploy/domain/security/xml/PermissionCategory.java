package com.jalvilia.rapiddeploy.domain.security.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of permissions shown together; categories are equal by name.
 */
public class PermissionCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<Permission> permissions = new ArrayList<>();

	PermissionCategory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Permission> getPermissions() {
		return permissions;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PermissionCategory && name.equals(((PermissionCategory) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
