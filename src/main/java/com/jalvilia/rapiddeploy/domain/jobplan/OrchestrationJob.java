package com.jalvilia.rapiddeploy.domain.jobplan;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A job that deploys a version of a project to a target (server.environment.application), with
 * the late properties asked for at run time. The env type of the target decides whether the
 * deployment needs approval.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OrchestrationJob extends AbstractJob {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String targetName;
	@XmlElement
	private EnvType envType;
	@XmlElement(name = "lateProperty")
	private List<EnvironmentProperty> lateProperties;
	@XmlAttribute
	private boolean allowEmptyLateProperties;
	@XmlAttribute
	private boolean saveLateProperties;
	@XmlTransient
	private TransportCredentials credentials;

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getServerName() {
		return isTargetComplete() ? Server.parseDisplayName(targetName) : null;
	}

	public String getEnvironmentName() {
		return isTargetComplete() ? Environment.parseName(targetName) : null;
	}

	public String getApplicationName() {
		return isTargetComplete() ? DeploymentComponent.parseName(targetName) : null;
	}

	private boolean isTargetComplete() {
		return StringUtils.split(StringUtils.defaultString(targetName), '.').length == 3;
	}

	public EnvType getEnvType() {
		return envType;
	}

	public void setEnvType(EnvType envType) {
		this.envType = envType;
	}

	public String getEnvTypeName() {
		return envType != null ? envType.getName() : null;
	}

	public List<EnvironmentProperty> getLateProperties() {
		return lateProperties;
	}

	public void setLateProperties(List<EnvironmentProperty> lateProperties) {
		this.lateProperties = lateProperties;
	}

	public boolean isAllowEmptyLateProperties() {
		return allowEmptyLateProperties;
	}

	public void setAllowEmptyLateProperties(boolean allowEmptyLateProperties) {
		this.allowEmptyLateProperties = allowEmptyLateProperties;
	}

	public boolean isSaveLateProperties() {
		return saveLateProperties;
	}

	public void setSaveLateProperties(boolean saveLateProperties) {
		this.saveLateProperties = saveLateProperties;
	}

	/** Credentials entered for one run; they are never stored with the plan. */
	public TransportCredentials getCredentials() {
		return credentials;
	}

	public void setCredentials(TransportCredentials credentials) {
		this.credentials = credentials;
	}
}
