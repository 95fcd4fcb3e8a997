package com.jalvilia.rapiddeploy.domain.deploy.environment;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An edit of one target (an application of a project on an environment of a server): its
 * environment, the dictionary values for it and a log of the changes made. The project and the
 * application are not kept in the XML of a pending change; they are set again when it is reviewed.
 */
@XmlRootElement(name = "targetChangeRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class TargetChangeRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlTransient
	private Project project;
	@XmlTransient
	private SelectableNode selectableNode;
	@XmlTransient
	private DeploymentComponent application;
	@XmlElement
	private Environment environment;
	@XmlElement(name = "property")
	private List<EnvironmentProperty> dataDictionaryProperties = new ArrayList<>();
	@XmlElement(name = "change")
	private List<String> changeLog = new ArrayList<>();

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public SelectableNode getSelectableNode() {
		return selectableNode;
	}

	/**
	 * An application node is also the application of the request.
	 */
	public void setSelectableNode(SelectableNode selectableNode) {
		this.selectableNode = selectableNode;
		if (selectableNode instanceof DeploymentComponent) {
			this.application = (DeploymentComponent) selectableNode;
		}
	}

	public DeploymentComponent getApplication() {
		return application;
	}

	public void setApplication(DeploymentComponent application) {
		this.application = application;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public String getApplicationName() {
		return application != null ? application.getSelectableNodeName() : null;
	}

	public String getEnvironmentName() {
		return application != null ? application.getEnvironmentName() : null;
	}

	public String getServerName() {
		return application != null ? application.getServerName() : null;
	}

	public List<EnvironmentProperty> getDataDictionaryProperties() {
		return dataDictionaryProperties;
	}

	public void setDataDictionaryProperties(List<EnvironmentProperty> dataDictionaryProperties) {
		this.dataDictionaryProperties = dataDictionaryProperties;
	}

	public List<String> getChangeLog() {
		return changeLog;
	}

	public void appendToChangeLog(String change) {
		changeLog.add(change);
	}
}
