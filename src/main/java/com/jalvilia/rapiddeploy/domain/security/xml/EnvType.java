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
 * An environment type (e.g. TEST, PROD) with the security groups that approve deployments and
 * configuration changes on its environments. Env types are equal by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EnvType implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The type of environments that have none set. */
	public static final EnvType DEFAULT = new EnvType("DEFAULT");

	@XmlAttribute(required = true)
	private String name;
	@XmlAttribute
	private boolean live;
	@XmlElement(name = "deploymentApprovalGroup")
	private List<String> deploymentApprovalGroups = new ArrayList<>();
	@XmlElement(name = "configurationApprovalGroup")
	private List<String> configurationApprovalGroups = new ArrayList<>();

	public EnvType() {
	}

	private EnvType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public List<String> getDeploymentApprovalGroups() {
		return deploymentApprovalGroups;
	}

	public List<String> getConfigurationApprovalGroups() {
		return configurationApprovalGroups;
	}

	public boolean isRequiresDeploymentApproval() {
		return !deploymentApprovalGroups.isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof EnvType && Objects.equals(name, ((EnvType) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
