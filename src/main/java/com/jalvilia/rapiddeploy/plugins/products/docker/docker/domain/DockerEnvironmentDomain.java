/*
 * Holds the settings for one Docker run, plus registry and image-build fields, as a JAXB-mappable
 * bean whose fields each carry a PluginFieldValidation type. RunContainerCommand reads the flags,
 * the comma-separated lists, memory size and unit, name, image and host through the getters to
 * build the "docker run" argument list and the DOCKER_HOST variable. Plain setters and getters
 * hold the state with no checks of their own. hashCode and toString are derived by reflection over
 * the fields, and toXML serializes the whole object.
 */
package com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation.Type;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@SuppressWarnings("serial")
@XmlRootElement
public class DockerEnvironmentDomain implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The mode flags are Boolean wrappers and start as null; the run command tests them directly
	 * in an if, so unboxing a null flag throws NullPointerException, and each flag must be set
	 * before arguments are built.
	 */
	@PluginFieldValidation(type = Type.NONE)
	private Boolean runCommand;

	@PluginFieldValidation(type = Type.NONE)
	private Boolean detachedMode;

	@PluginFieldValidation(type = Type.NONE)
	private Boolean ttyMode;

	@PluginFieldValidation(type = Type.NONE)
	private Boolean publishAllHostPorts;

	// Separate multiple values with commas
	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String publishContainerPort;

	// Separate multiple values with commas
	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String bindVolume;

	// Separate multiple values with commas
	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String environmentVariable;

	// Separate multiple values with commas
	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String linkedContainers;

	/**
	 * When not blank, passed unchanged as the value after --name.
	 */
	@PluginFieldValidation(type = Type.DIRECTORY)
	private String containerName;

	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String commandToRun;

	/**
	 * When not blank, the run command puts it into the child environment as DOCKER_HOST,
	 * overriding any inherited value.
	 */
	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String dockerHost;

	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String dockerRepository;

	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String repositoryUrl;

	/**
	 * When not blank, appended last, after every option, as the image argument in REPOSITORY:TAG
	 * form.
	 */
	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String repositoryImage;

	/**
	 * Looked up in the run command's unit map, which holds only Byte, KByte, MByte and GByte, to
	 * get the suffix for -m.
	 */
	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String containerMemoryUnit;

	/**
	 * Only a non-blank size produces -m; the value is concatenated with the unit suffix, so "512"
	 * with "MByte" gives "-m 512m".
	 */
	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String containerMemorySize;

	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String dockerUsername;

	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String dockerPassword;

	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String dockerEmail;

	@PluginFieldValidation(type = Type.NONE)
	private String imageName;

	@PluginFieldValidation(type = Type.NONE)
	private String dockerFileName;

	@PluginFieldValidation(type = Type.NONE)
	private String dockerFileText;

	@PluginFieldValidation(type = Type.NONE)
	private String dockerBuildRootPath;

	/**
	 * True makes the run command add -d.
	 */
	public Boolean isDetachedMode() {
		return detachedMode;
	}

	public void setDetachedMode(Boolean detachedMode) {
		this.detachedMode = detachedMode;
	}

	/**
	 * True makes the run command add -t.
	 */
	public Boolean isTtyMode() {
		return ttyMode;
	}

	public void setTtyMode(Boolean ttyMode) {
		this.ttyMode = ttyMode;
	}

	/**
	 * True makes the run command add -P.
	 */
	public Boolean isPublishAllHostPorts() {
		return publishAllHostPorts;
	}

	public void setPublishAllHostPorts(Boolean publishAllHostPorts) {
		this.publishAllHostPorts = publishAllHostPorts;
	}

	/**
	 * Split on commas and each part trimmed, with -p before each, so "80:80, 443:443" gives "-p
	 * 80:80 -p 443:443".
	 */
	public String getPublishContainerPort() {
		return publishContainerPort;
	}

	public void setPublishContainerPort(String publishContainerPort) {
		this.publishContainerPort = publishContainerPort;
	}

	/**
	 * Split and trimmed like the ports, each part preceded by -v.
	 */
	public String getBindVolume() {
		return bindVolume;
	}

	public void setBindVolume(String bindVolume) {
		this.bindVolume = bindVolume;
	}

	/**
	 * Split and trimmed like the ports, each part preceded by -e in VAR_NAME=VALUE form.
	 */
	public String getEnvironmentVariable() {
		return environmentVariable;
	}

	public void setEnvironmentVariable(String environmentVariable) {
		this.environmentVariable = environmentVariable;
	}

	/**
	 * Split on commas without trimming, each part preceded by --link, so "db:db, cache:cache"
	 * passes " cache:cache" with its leading space.
	 */
	public String getLinkedContainers() {
		return linkedContainers;
	}

	public void setLinkedContainers(String linkedContainers) {
		this.linkedContainers = linkedContainers;
	}

	public Boolean isRunCommand() {
		return runCommand;
	}

	public void setRunCommand(Boolean runCommand) {
		this.runCommand = runCommand;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getCommandToRun() {
		return commandToRun;
	}

	public void setCommandToRun(String commandToRun) {
		this.commandToRun = commandToRun;
	}

	public String getDockerHost() {
		return dockerHost;
	}

	public void setDockerHost(String dockerHost) {
		this.dockerHost = dockerHost;
	}

	public String getDockerRepository() {
		return dockerRepository;
	}

	public void setDockerRepository(String dockerRepository) {
		this.dockerRepository = dockerRepository;
	}

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	public String getRepositoryImage() {
		return repositoryImage;
	}

	public void setRepositoryImage(String repositoryImage) {
		this.repositoryImage = repositoryImage;
	}

	public String getContainerMemoryUnit() {
		return containerMemoryUnit;
	}

	public void setContainerMemoryUnit(String containerMemoryUnit) {
		this.containerMemoryUnit = containerMemoryUnit;
	}

	public String getContainerMemorySize() {
		return containerMemorySize;
	}

	public void setContainerMemorySize(String containerMemorySize) {
		this.containerMemorySize = containerMemorySize;
	}

	public String getDockerUsername() {
		return dockerUsername;
	}

	public void setDockerUsername(String dockerUsername) {
		this.dockerUsername = dockerUsername;
	}

	public String getDockerPassword() {
		return dockerPassword;
	}

	public void setDockerPassword(String dockerPassword) {
		this.dockerPassword = dockerPassword;
	}

	public String getDockerEmail() {
		return dockerEmail;
	}

	public void setDockerEmail(String dockerEmail) {
		this.dockerEmail = dockerEmail;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getDockerFileName() {
		return dockerFileName;
	}

	public void setDockerFileName(String dockerFileName) {
		this.dockerFileName = dockerFileName;
	}

	public String getDockerFileText() {
		return dockerFileText;
	}

	public void setDockerFileText(String dockerFileText) {
		this.dockerFileText = dockerFileText;
	}

	public String getDockerBuildRootPath() {
		return dockerBuildRootPath;
	}

	public void setDockerBuildRootPath(String dockerBuildRootPath) {
		this.dockerBuildRootPath = dockerBuildRootPath;
	}

	/**
	 * Built from every non-static field by reflection, so the hash changes whenever any setter
	 * changes a value; an instance must not be mutated while it sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/**
	 * Lists every field on its own line through reflection, including the credential fields.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/**
	 * Goes through the project's ObjectToXMLFileWriter, with the class-level XmlRootElement
	 * marking this type as a JAXB root element.
	 */
	public String toXML() {
		return ObjectToXMLFileWriter.objectToXml(this, true);
	}

}
