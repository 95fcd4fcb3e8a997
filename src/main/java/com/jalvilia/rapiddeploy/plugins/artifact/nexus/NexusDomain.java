/*
 * Holds the Nexus plugin's settings: artifact identifier, main and promotion repository locations,
 * URLs and credentials, and proxy details, each field tagged with a PluginFieldValidation type.
 * Password fields keep an encrypted form and are decrypted on read through PluginServiceHelper,
 * keyed by the field's name. Local repository setters turn backslashes into forward slashes. With
 * XmlAccessType.FIELD, JAXB reads and writes the fields directly, bypassing the setters, so XML
 * carries the stored encrypted passwords and paths loaded from XML are not normalised.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.nexus;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation.Type;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class NexusDomain implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Required value; Nexus passes it whole to MavenUtils and takes its artifactId part through
	 * MavenUtils.getArtifactId.
	 */
	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String mavenArtifactIdentifier;
	@PluginFieldValidation(type = Type.NONE)
	private Boolean uploadToCentral;
	@PluginFieldValidation(type = Type.DIRECTORY)
	private String mavenLocalRepository;
	@PluginFieldValidation(type = Type.URL)
	private String nexusRemoteRepositoryUrl;
	@PluginFieldValidation(type = Type.NONE)
	private String nexusUsername;
	@PluginFieldValidation(type = Type.PASSWORD)
	private String nexusPassword;
	@PluginFieldValidation(type = Type.NONE)
	private Boolean promotionEnabled;
	@PluginFieldValidation(type = Type.DIRECTORY)
	private String mavenLocalPromotionRepository;
	@PluginFieldValidation(type = Type.URL)
	private String nexusRemotePromotionRepositoryUrl;
	@PluginFieldValidation(type = Type.NONE)
	private String nexusPromotionUsername;
	@PluginFieldValidation(type = Type.PASSWORD)
	private String nexusPromotionPassword;
	@PluginFieldValidation(type = Type.NONE)
	private String nexusProxyHostname;
	@PluginFieldValidation(type = Type.NONE)
	private String nexusProxyPort;
	@PluginFieldValidation(type = Type.NONE)
	private String nexusProxyUsername;
	@PluginFieldValidation(type = Type.PASSWORD)
	private String nexusProxyPassword;

	public String getMavenArtifactIdentifier() {
		return mavenArtifactIdentifier;
	}

	public void setMavenArtifactIdentifier(String mavenArtifactIdentifier) {
		this.mavenArtifactIdentifier = mavenArtifactIdentifier;
	}

	public Boolean isUploadToCentral() {
		return uploadToCentral;
	}

	public void setUploadToCentral(Boolean uploadToCentral) {
		this.uploadToCentral = uploadToCentral;
	}

	public String getMavenLocalRepository() {
		return mavenLocalRepository;
	}

	public void setMavenLocalRepository(String mavenLocalRepository) {
		// For example "C:\repo\m2" is stored as "C:/repo/m2"; a null input stays null.
		this.mavenLocalRepository = FilenameUtils.separatorsToUnix(mavenLocalRepository);
	}

	public String getNexusRemoteRepositoryUrl() {
		return nexusRemoteRepositoryUrl;
	}

	public void setNexusRemoteRepositoryUrl(String nexusRemoteRepositoryUrl) {
		this.nexusRemoteRepositoryUrl = nexusRemoteRepositoryUrl;
	}

	public String getNexusUsername() {
		return nexusUsername;
	}

	public void setNexusUsername(String nexusUsername) {
		this.nexusUsername = nexusUsername;
	}

	public String getNexusPassword() {
		// The field name is passed along with the stored value, so each password field is
		// decrypted under its own name.
		return PluginServiceHelper.decryptValue("nexusPassword", nexusPassword);
	}

	public void setNexusPassword(String nexusPassword) {
		// Encrypts on the way in, so this field never holds the plain text set here.
		this.nexusPassword = PluginServiceHelper.encryptValue("nexusPassword", nexusPassword);
	}

	public Boolean isPromotionEnabled() {
		return promotionEnabled;
	}

	public void setPromotionEnabled(Boolean promotionEnabled) {
		this.promotionEnabled = promotionEnabled;
	}

	public String getMavenLocalPromotionRepository() {
		return mavenLocalPromotionRepository;
	}

	public void setMavenLocalPromotionRepository(String mavenLocalPromotionRepository) {
		this.mavenLocalPromotionRepository = FilenameUtils.separatorsToUnix(mavenLocalPromotionRepository);
	}

	public String getNexusRemotePromotionRepositoryUrl() {
		return nexusRemotePromotionRepositoryUrl;
	}

	public void setNexusRemotePromotionRepositoryUrl(String nexusRemotePromotionRepositoryUrl) {
		this.nexusRemotePromotionRepositoryUrl = nexusRemotePromotionRepositoryUrl;
	}

	public String getNexusPromotionUsername() {
		return nexusPromotionUsername;
	}

	public void setNexusPromotionUsername(String nexusPromotionUsername) {
		this.nexusPromotionUsername = nexusPromotionUsername;
	}

	public String getNexusPromotionPassword() {
		return PluginServiceHelper.decryptValue("nexusPromotionPassword", nexusPromotionPassword);
	}

	public void setNexusPromotionPassword(String nexusPromotionPassword) {
		// Same encrypt-on-set scheme as the main password, under the name
		// "nexusPromotionPassword".
		this.nexusPromotionPassword = PluginServiceHelper.encryptValue("nexusPromotionPassword", nexusPromotionPassword);
	}

	public String getNexusProxyHostname() {
		return nexusProxyHostname;
	}

	public void setNexusProxyHostname(String nexusProxyHostname) {
		this.nexusProxyHostname = nexusProxyHostname;
	}

	public String getNexusProxyPort() {
		return nexusProxyPort;
	}

	public void setNexusProxyPort(String nexusProxyPort) {
		this.nexusProxyPort = nexusProxyPort;
	}

	public String getNexusProxyUsername() {
		return nexusProxyUsername;
	}

	public void setNexusProxyUsername(String nexusProxyUsername) {
		this.nexusProxyUsername = nexusProxyUsername;
	}

	public String getNexusProxyPassword() {
		return PluginServiceHelper.decryptValue("nexusProxyPassword", nexusProxyPassword);
	}

	public void setNexusProxyPassword(String nexusProxyPassword) {
		// Same encrypt-on-set scheme, under the name "nexusProxyPassword".
		this.nexusProxyPassword = PluginServiceHelper.encryptValue("nexusProxyPassword", nexusProxyPassword);
	}

	@Override
	public int hashCode() {
		// Reflection covers every non-static field, so the hash depends on the encrypted password
		// values as stored.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		// Reflection prints the raw fields, so password fields appear in their encrypted form, not
		// decrypted.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	public String toXML() {
		// The XML is built from the fields as stored, including encrypted passwords.
		return ObjectToXMLFileWriter.objectToXml(this, true);
	}
}
