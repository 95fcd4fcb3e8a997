package com.jalvilia.rapiddeploy.domain.security.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A role of the security document. It stores the ids and names it refers to; the permission, env
 * type and project group objects are filled in by the security repository when asked for. A
 * global role applies to every project group and env type. Roles are equal by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Role implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(required = true)
	private String name;
	@XmlAttribute
	private boolean global;
	@XmlElement
	private String help;
	@XmlElement(name = "permission")
	private List<String> permissionIds = new ArrayList<>();
	@XmlElement(name = "envType")
	private List<String> envTypeNames = new ArrayList<>();
	@XmlElement(name = "projectGroup")
	private List<String> projectGroupNames = new ArrayList<>();

	@XmlTransient
	private List<Permission> permissions = new ArrayList<>();
	@XmlTransient
	private List<EnvType> envTypes = new ArrayList<>();
	@XmlTransient
	private List<ProjectGroup> projectGroups = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public List<String> getPermissionIds() {
		return permissionIds;
	}

	public List<String> getEnvTypeNames() {
		return envTypeNames;
	}

	public List<String> getProjectGroupNames() {
		return projectGroupNames;
	}

	public List<Permission> getPermissions() {
		return permissions;
	}

	public List<EnvType> getEnvTypes() {
		return envTypes;
	}

	public List<ProjectGroup> getProjectGroups() {
		return projectGroups;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Role && Objects.equals(name, ((Role) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
