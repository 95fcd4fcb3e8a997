package com.jalvilia.rapiddeploy.domain.xml.resource;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The resources kept in one XML file. Replacing or removing a resource writes the file.
 */
@XmlRootElement(name = "resources")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceList implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlTransient
	private String filePath;
	@XmlElement(name = "resource")
	private Set<Resource> resources = new LinkedHashSet<>();

	ResourceList() {
	}

	public ResourceList(String filePath) {
		this.filePath = filePath;
	}

	public static ResourceList load(String filePath) {
		ResourceList resourceList;
		try {
			resourceList = XMLFileToObjectReader.xmlToObject(ResourceList.class, new File(filePath));
		} catch (Exception e) {
			throw new RapidDeployException("Cannot read the resource list [" + filePath + "]: " + e.getMessage(), e);
		}
		resourceList.filePath = filePath;
		return resourceList;
	}

	public Set<Resource> getResources() {
		return resources;
	}

	public Resource getResourceByName(String name) {
		for (Resource resource : resources) {
			if (resource.getName().equals(name)) {
				return resource;
			}
		}
		return null;
	}

	public List<String> getResourceNames() {
		List<String> names = new ArrayList<>();
		for (Resource resource : resources) {
			names.add(resource.getName());
		}
		return names;
	}

	public Collection<Resource> getResourcesBy(ResourceFormat format) {
		List<Resource> found = new ArrayList<>();
		for (Resource resource : resources) {
			if (format.equals(resource.getResourceFormat())) {
				found.add(resource);
			}
		}
		return found;
	}

	public Collection<Resource> getResourcesBy(ServerResourceScope scope) {
		List<Resource> found = new ArrayList<>();
		for (Resource resource : resources) {
			if (resource.hasScope(scope)) {
				found.add(resource);
			}
		}
		return found;
	}

	/**
	 * Puts the resource in place of the one with its name, or adds it, and writes the file.
	 */
	public void replaceResource(Resource resource) {
		resources.remove(resource);
		resources.add(resource);
		writeFile();
	}

	public void removeResource(Resource resource) {
		resources.remove(resource);
		writeFile();
	}

	private void writeFile() {
		File file = new File(filePath);
		try {
			ObjectToXMLFileWriter.objectToXml(this, file);
		} catch (Exception e) {
			throw new RapidDeployException("Cannot write the resource list [" + filePath + "]: " + e.getMessage(), e);
		}
	}
}
