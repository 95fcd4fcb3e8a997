package com.jalvilia.rapiddeploy.domain.security;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifier of a {@link GroupRole}: the group name and role name.
 */
public class GroupRoleId implements Serializable {
	private static final long serialVersionUID = 1L;

	private String groupName;
	private String roleName;

	public GroupRoleId() {
	}

	public GroupRoleId(GroupRole groupRole) {
		this.groupName = groupRole.getGroupName();
		this.roleName = groupRole.getRoleName();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GroupRoleId && Objects.equals(groupName, ((GroupRoleId) obj).groupName)
				&& Objects.equals(roleName, ((GroupRoleId) obj).roleName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(groupName, roleName);
	}
}
