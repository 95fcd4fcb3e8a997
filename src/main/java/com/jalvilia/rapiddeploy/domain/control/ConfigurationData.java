package com.jalvilia.rapiddeploy.domain.control;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A node of a captured configuration: its name, the name of its parent managed bean, its properties (key/value)
 * and its child nodes.
 */
@XmlRootElement(name = "configurationData")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String node;

	private String mbeanParent;

	private List<EnvironmentProperty> configurationList = new ArrayList<EnvironmentProperty>();

	private List<ConfigurationData> configurationData = new ArrayList<ConfigurationData>();

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String getMbeanParent() {
		return mbeanParent;
	}

	public void setMbeanParent(String mbeanParent) {
		this.mbeanParent = mbeanParent;
	}

	public List<EnvironmentProperty> getConfigurationList() {
		return configurationList;
	}

	public void setConfigurationList(List<EnvironmentProperty> configurationList) {
		this.configurationList = configurationList;
	}

	public List<ConfigurationData> getConfigurationData() {
		return configurationData;
	}

	public void addConfigurationData(ConfigurationData child) {
		configurationData.add(child);
	}

	/**
	 * Sorts the child nodes by node name.
	 */
	public void sortNodes() {
		configurationData.sort(Comparator.comparing(ConfigurationData::getNode, Comparator.nullsFirst(Comparator.naturalOrder())));
	}

	/**
	 * Sorts the child nodes by name and the properties by key, through the whole tree.
	 */
	public void sortAll() {
		sortNodes();
		if (configurationList != null) {
			configurationList.sort(Comparator.comparing(EnvironmentProperty::getKey, Comparator.nullsFirst(Comparator.naturalOrder())));
		}
		for (ConfigurationData child : configurationData) {
			child.sortAll();
		}
	}

	/**
	 * Orders the child nodes of this tree as in the given tree: the nodes that the given tree holds come first, in
	 * its order, then the nodes that only this tree holds. Matching nodes are ordered the same way below.
	 */
	public void preOrderTree(ConfigurationData existing) {
		List<ConfigurationData> ordered = new ArrayList<ConfigurationData>();
		for (ConfigurationData existingChild : existing.getConfigurationData()) {
			for (ConfigurationData child : configurationData) {
				if (!ordered.contains(child) && child.getNode() != null && child.getNode().equals(existingChild.getNode())) {
					child.preOrderTree(existingChild);
					ordered.add(child);
					break;
				}
			}
		}
		for (ConfigurationData child : configurationData) {
			if (!ordered.contains(child)) {
				ordered.add(child);
			}
		}
		configurationData = ordered;
	}
}
