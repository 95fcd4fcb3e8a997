package com.jalvilia.rapiddeploy.domain.wmb;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.SortedSet;

/**
 * An integration server (execution group) of an integration node, with its own deployment mode (none: the node's)
 * and the BAR files found for it on the file system. Its name on the node is prefix + name + suffix.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExecutionGroup {

	private String name;
	private String broker;
	private String prefix;
	private String suffix;
	private String deploymentMode;
	@XmlTransient
	private SortedSet<BarFile> barFiles;

	public ExecutionGroup() {
	}

	public ExecutionGroup(String name, String broker) {
		this.name = name;
		this.broker = broker;
	}

	public String getName() {
		return name;
	}

	public String getNameWithPrefixSuffix() {
		return (prefix == null ? "" : prefix) + name + (suffix == null ? "" : suffix);
	}

	public Broker.DeploymentMode getDeploymentMode() {
		return Broker.DeploymentMode.of(deploymentMode);
	}

	public boolean isRecreateMode() {
		return getDeploymentMode() == Broker.DeploymentMode.RECREATE;
	}

	public boolean isClearDownMode() {
		return getDeploymentMode() == Broker.DeploymentMode.CLEARDOWN;
	}

	public boolean isAppendMode() {
		return getDeploymentMode() == Broker.DeploymentMode.APPEND;
	}

	public SortedSet<BarFile> getBarFiles() {
		return barFiles;
	}

	public void setBarFiles(SortedSet<BarFile> barFiles) {
		this.barFiles = barFiles;
	}
}
