package com.jalvilia.rapiddeploy.domain.plugin;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The plugin data stored with a project, server or resource, as one XML document.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectPlugins implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlElement(name = "projectPlugin")
	private List<ProjectPlugin> projectPlugins = new ArrayList<ProjectPlugin>();

	public List<ProjectPlugin> getProjectPlugins() {
		return projectPlugins;
	}
}
