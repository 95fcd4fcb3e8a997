package com.jalvilia.rapiddeploy.domain.deploy.environment;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * A request to promote a target's configuration of a project: the dictionary entries (keys) and
 * resources chosen, and the targets (server.environment.application) to promote to.
 */
@XmlRootElement(name = "promoteEnvironmentConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class PromoteEnvironmentConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement
	private String projectName;
	@XmlElement(name = "target")
	private String[] selectedEnvList = new String[0];
	@XmlElement(name = "dictionaryEntry")
	private String[] selectedDataDictionaryList = new String[0];
	@XmlElement(name = "resource")
	private String[] selectedResourcesList = new String[0];

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String[] getSelectedEnvList() {
		return selectedEnvList;
	}

	/**
	 * Takes the targets from application nodes, naming each by its server, environment and
	 * application.
	 */
	public void setSelectedEnvNodes(SelectableNode[] nodes) {
		selectedEnvList = new String[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			SelectableNode environment = nodes[i].getParent();
			selectedEnvList[i] = environment.getParent().getSelectableNodeName() + "." + environment.getSelectableNodeName() + "."
					+ nodes[i].getSelectableNodeName();
		}
	}

	public String[] getSelectedDataDictionaryList() {
		return selectedDataDictionaryList;
	}

	public void setSelectedDataDictionaryList(String[] selectedDataDictionaryList) {
		this.selectedDataDictionaryList = selectedDataDictionaryList;
	}

	public String[] getSelectedResourcesList() {
		return selectedResourcesList;
	}

	public void setSelectedResourcesList(String[] selectedResourcesList) {
		this.selectedResourcesList = selectedResourcesList;
	}
}
