package com.jalvilia.rapiddeploy.domain.xml.resource;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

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
 * A named resource of the resource library: the file at its path holds the data of its resource
 * plugin (type) in one of the resource formats. It records the projects and servers that use it.
 * Resources are equal by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Resource implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The folder new resources are kept in. */
	public static final String DEFAULT_RESOURCES_PATH = OsUtils.getMvHome() + OsUtils.getFileSep() + "resources";

	@XmlAttribute(required = true)
	private String name;
	@XmlAttribute
	private String resourceType;
	@XmlAttribute
	private ResourceFormat resourceFormat = ResourceFormat.Library;
	@XmlElement
	private String path = DEFAULT_RESOURCES_PATH;
	@XmlElement(name = "project")
	private List<ProjectResourceScope> projectScopes = new ArrayList<>();
	@XmlElement(name = "server")
	private List<ServerResourceScope> serverScopes = new ArrayList<>();

	@XmlTransient
	private IPluginResource resourcePlugin;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public ResourceFormat getResourceFormat() {
		return resourceFormat;
	}

	public void setResourceFormat(ResourceFormat resourceFormat) {
		this.resourceFormat = resourceFormat;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setResourcePlugin(IPluginResource resourcePlugin) {
		this.resourcePlugin = resourcePlugin;
	}

	public void addProjectScope(String projectName) {
		ProjectResourceScope scope = new ProjectResourceScope(projectName);
		if (!projectScopes.contains(scope)) {
			projectScopes.add(scope);
		}
	}

	public void removeProjectScope(String projectName) {
		projectScopes.remove(new ProjectResourceScope(projectName));
	}

	public void removeServerScope(String serverName) {
		serverScopes.remove(new ServerResourceScope(serverName));
	}

	public boolean hasScope(ProjectResourceScope scope) {
		return projectScopes.contains(scope);
	}

	boolean hasScope(ServerResourceScope scope) {
		return serverScopes.contains(scope);
	}

	public List<String> getProjectReferencesAsString() {
		List<String> names = new ArrayList<>();
		for (ProjectResourceScope scope : projectScopes) {
			names.add(scope.getName());
		}
		return names;
	}

	public List<String> getServerReferencesAsString() {
		List<String> names = new ArrayList<>();
		for (ServerResourceScope scope : serverScopes) {
			names.add(scope.getName());
		}
		return names;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Resource && Objects.equals(name, ((Resource) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
