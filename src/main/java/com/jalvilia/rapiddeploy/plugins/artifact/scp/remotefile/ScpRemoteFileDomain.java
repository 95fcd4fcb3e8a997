/*
 * Holds the settings of an SCP artifact source: build and repository server lists, build and
 * promotion store paths, a download directory, a package search string and a modifiable flag. It
 * is marked for JAXB and turned into XML by ObjectToXMLFileWriter.
 * ScpDeploymentPackageRemoteFileReader reads the stores, search string and server lists from it.
 * The setters for server lists and stores rewrite backslashes as forward slashes, while the other
 * fields are kept as given.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.scp.remotefile;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
public class ScpRemoteFileDomain implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Each field carries a PluginFieldValidation type, and nothing in this class acts on it.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.DIRECTORY)
	private String buildServers;
	@PluginFieldValidation(type = PluginFieldValidation.Type.DIRECTORY)
	private String repositoryServers;
	@PluginFieldValidation(type = PluginFieldValidation.Type.DIRECTORY)
	private String buildStore;
	@PluginFieldValidation(type = PluginFieldValidation.Type.DIRECTORY)
	private String promotionStore;
	@PluginFieldValidation(type = PluginFieldValidation.Type.DIRECTORY)
	private String downloadDirectory;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String deploymentPackageSearchString;
	/**
	 * A Boolean rather than a boolean, so unset stays null.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private Boolean modifiable;

	/**
	 * @return the buildServers
	 */
	public String getBuildServers() {
		return this.buildServers;
	}

	/**
	 * @param buildServers
	 *            the buildServers to set
	 */
	public void setBuildServers(String buildServers) {
		// Backslashes are turned into forward slashes, and null passes through as null.
		this.buildServers = FilenameUtils.separatorsToUnix(buildServers);
	}

	/**
	 * @return the repositoryServers
	 */
	public String getRepositoryServers() {
		return this.repositoryServers;
	}

	/**
	 * @param repositoryServers
	 *            the repositoryServers to set
	 */
	public void setRepositoryServers(String repositoryServers) {
		// Given the same slash normalisation as the build servers.
		this.repositoryServers = FilenameUtils.separatorsToUnix(repositoryServers);
	}

	/**
	 * @return the buildStore
	 */
	public String getBuildStore() {
		return this.buildStore;
	}

	/**
	 * @param buildStore
	 *            the buildStore to set
	 */
	public void setBuildStore(String buildStore) {
		// For example, "D:\store\pkg" is kept as "D:/store/pkg" before the reader builds a File
		// from it.
		this.buildStore = FilenameUtils.separatorsToUnix(buildStore);
	}

	/**
	 * @return the promotionStore
	 */
	public String getPromotionStore() {
		return this.promotionStore;
	}

	/**
	 * @param promotionStore
	 *            the promotionStore to set
	 */
	public void setPromotionStore(String promotionStore) {
		// Normalised too, because a promotion listing opens this path locally.
		this.promotionStore = FilenameUtils.separatorsToUnix(promotionStore);
	}

	/**
	 * @return the deploymentPackageSearchString
	 */
	public String getDeploymentPackageSearchString() {
		return this.deploymentPackageSearchString;
	}

	/**
	 * @param deploymentPackageSearchString
	 *            the deploymentPackageSearchString to set
	 */
	public void setDeploymentPackageSearchString(String deploymentPackageSearchString) {
		// Kept verbatim and used as the filter pattern both locally and remotely.
		this.deploymentPackageSearchString = deploymentPackageSearchString;
	}

	/**
	 * @return the modifiable
	 */
	public Boolean isModifiable() {
		return this.modifiable;
	}

	/**
	 * @param modifiable
	 *            the modifiable to set
	 */
	public void setModifiable(Boolean modifiable) {
		this.modifiable = modifiable;
	}

	/**
	 * @return the downloadDirectory
	 */
	public String getDownloadDirectory() {
		return downloadDirectory;
	}

	/**
	 * @param downloadDirectory
	 *            the downloadDirectory to set
	 */
	public void setDownloadDirectory(String downloadDirectory) {
		// Not slash-normalised, unlike the other paths.
		this.downloadDirectory = downloadDirectory;
	}

	@Override
	public int hashCode() {
		// Reflection covers all fields, and equals keeps Object's identity comparison.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		// Prints every field by reflection, one per line.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	public String toXML() {
		// Depends on the @XmlRootElement annotation for marshalling.
		return ObjectToXMLFileWriter.objectToXml(this, true);
	}
}
