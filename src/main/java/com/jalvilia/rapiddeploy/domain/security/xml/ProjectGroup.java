package com.jalvilia.rapiddeploy.domain.security.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A named set of project names that roles are granted on. Project groups are equal by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(required = true)
	private String name;
	@XmlElement(name = "project")
	private List<String> projects = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getProjects() {
		return projects;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ProjectGroup && Objects.equals(name, ((ProjectGroup) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
