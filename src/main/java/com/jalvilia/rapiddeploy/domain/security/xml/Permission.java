package com.jalvilia.rapiddeploy.domain.security.xml;

import java.io.Serializable;

/**
 * One permission of the fixed catalogue in {@link Permissions}. Roles refer to it by id; permissions
 * are equal by id.
 */
public class Permission implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;
	private final PermissionCategory category;
	private final boolean checkProject;
	private final boolean checkType;

	/**
	 * checkProject: the permission is granted per project group; checkType: per environment type.
	 */
	Permission(PermissionCategory category, String id, String name, boolean checkProject, boolean checkType) {
		this.category = category;
		this.id = id;
		this.name = name;
		this.checkProject = checkProject;
		this.checkType = checkType;
		category.getPermissions().add(this);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public PermissionCategory getCategory() {
		return category;
	}

	public boolean isCheckProject() {
		return checkProject;
	}

	public boolean isCheckType() {
		return checkType;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Permission && id.equals(((Permission) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
