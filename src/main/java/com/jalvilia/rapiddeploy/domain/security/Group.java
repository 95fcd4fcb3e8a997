package com.jalvilia.rapiddeploy.domain.security;

import com.jalvilia.rapiddeploy.domain.deploy.Project;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A security group: its members, its roles and the projects it may work on.
 */
@Entity
@Table(name = "SECURITY_GROUPS")
@XmlRootElement(name = "group")
@XmlAccessorType(XmlAccessType.FIELD)
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String name;

	@Column(length = 2000)
	private String description;

	private Boolean enabled = Boolean.TRUE;

	@Enumerated(EnumType.STRING)
	private SourceType sourceType = SourceType.RD;

	@XmlElement(name = "user")
	@XmlJavaTypeAdapter(UserNameAdapter.class)
	@ManyToMany
	@JoinTable(name = "USER_ROLES", joinColumns = @JoinColumn(name = "GROUP_NAME"), inverseJoinColumns = @JoinColumn(name = "USER_NAME"))
	private Set<UserDetail> users = new HashSet<UserDetail>();

	@XmlElement(name = "role")
	@OneToMany(mappedBy = "group", cascade = CascadeType.ALL)
	private Set<GroupRole> roles = new HashSet<GroupRole>();

	@XmlTransient
	@ManyToMany
	@JoinTable(name = "GROUP_PROJECTS", joinColumns = @JoinColumn(name = "GROUP_NAME"), inverseJoinColumns = @JoinColumn(name = "PROJECT_NAME"))
	private Set<Project> projects = new HashSet<Project>();

	public void addUser(UserDetail user) {
		users.add(user);
	}

	public void deleteUser(UserDetail user) {
		users.remove(user);
	}

	public void addRole(GroupRole role) {
		roles.add(role);
	}

	public void deleteRole(GroupRole role) {
		roles.remove(role);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnabled() {
		return Boolean.TRUE.equals(enabled);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	public Set<UserDetail> getUsers() {
		return users;
	}

	public Set<GroupRole> getRoles() {
		return roles;
	}

	public Set<Project> getProjects() {
		return projects;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Group && name != null && name.equals(((Group) obj).name);
	}

	@Override
	public int hashCode() {
		return name != null ? name.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "Group [" + name + "]";
	}

	/**
	 * A member is written by its user name, so that its groups are not written again inside the group.
	 */
	public static class UserNameAdapter extends XmlAdapter<String, UserDetail> {

		@Override
		public UserDetail unmarshal(String username) {
			return new UserDetail(username, null, true, SourceType.RD, null);
		}

		@Override
		public String marshal(UserDetail user) {
			return user.getUsername();
		}
	}
}
