package com.jalvilia.rapiddeploy.domain.security;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.Objects;

/**
 * A role (of the security XML) granted to a group.
 */
@Entity
@Table(name = "GROUP_ROLES")
@IdClass(GroupRoleId.class)
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupRole implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlTransient
	@Id
	@Column(name = "GROUP_NAME")
	private String groupName;

	@Id
	@Column(name = "ROLE_NAME")
	private String roleName;

	@XmlTransient
	@ManyToOne
	@JoinColumn(name = "GROUP_NAME", insertable = false, updatable = false)
	private Group group;

	public GroupRole() {
	}

	public GroupRole(String groupName, String roleName) {
		this.groupName = groupName;
		this.roleName = roleName;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getRoleName() {
		return roleName;
	}

	public Group getGroup() {
		return group;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GroupRole && Objects.equals(groupName, ((GroupRole) obj).groupName)
				&& Objects.equals(roleName, ((GroupRole) obj).roleName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(groupName, roleName);
	}

	@Override
	public String toString() {
		return groupName + ":" + roleName;
	}
}
