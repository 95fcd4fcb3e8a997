package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;

import jakarta.persistence.Entity;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collection;

/**
 * A deployment of a project package version to a target; the node name joins the server's display
 * name and host name.
 */
@Entity
@XmlRootElement(name = "deploymentJobRequest")
public class DeploymentJobRequest extends JobRequest {

	private static final long serialVersionUID = 1L;

	private String projectName;

	private String nodeName;

	private String environmentName;

	private String applicationName;

	private String version;

	private String jobPackageName;

	private String envTypeName;

	private transient TransportCredentials transportCredentials;

	@Override
	public String getDescription() {
		return projectName + " - " + JobRequest.getServerDisplayName(this) + "." + environmentName + "." + applicationName
				+ " - " + version;
	}

	public String getServerHostName() {
		return JobRequest.getServerHostName(this);
	}

	public BatchDefinition getBatchDefinition() {
		return getJobData() != null ? getJobData().getBatchDefinition() : null;
	}

	public DataDictionary getDataDictionary() {
		return getJobData() != null ? getJobData().getDataDictionary() : null;
	}

	public Collection<JobVariable> getJobVariables() {
		return getJobData() != null ? getJobData().getVariables() : null;
	}

	public TransportCredentials getTransportCredentials() {
		return transportCredentials;
	}

	public void setTransportCredentials(TransportCredentials transportCredentials) {
		this.transportCredentials = transportCredentials;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getEnvironmentName() {
		return environmentName;
	}

	public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getJobPackageName() {
		return jobPackageName;
	}

	public void setJobPackageName(String jobPackageName) {
		this.jobPackageName = jobPackageName;
	}

	public String getEnvTypeName() {
		return envTypeName;
	}

	public void setEnvTypeName(String envTypeName) {
		this.envTypeName = envTypeName;
	}
}
