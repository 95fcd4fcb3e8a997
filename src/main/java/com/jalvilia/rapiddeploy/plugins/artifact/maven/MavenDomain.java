/*
 * Holds the Maven plugin's settings: the artifact identifier, the main and promotion repository
 * locations with their credentials, proxy settings and two flags. JAXB binds it directly through
 * its fields, so the XML written by toXML and read back carries the stored values, which are the
 * encrypted password forms and the slash-normalised paths. Path setters convert separators to '/',
 * while the three password setters encrypt on write and their getters decrypt on read, each keyed
 * by its field's name. Maven.init obtains an instance through its superclass and reads these
 * values for all repository work.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.maven;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * FIELD access makes JAXB read and write the fields directly without calling the setters, so
 * values loaded from XML skip the separator conversion and the password encryption applied by the
 * setters.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MavenDomain implements Cloneable, Serializable {

    /**
     * Defines serial VersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The full artifact identifier; Maven passes it to every repository call and derives the short
     * artifact id from it.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
    private String mavenArtifactIdentifier;

    /**
     * A Boolean wrapper, so it stays null when never set; Maven reads it to decide whether
     * installed artifacts are also deployed remotely.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
    private Boolean uploadToCentral;

    /**
     * The main local repository directory; Maven.mkDirs creates it when non-blank, and
     * setToPromotionStore may overwrite it with the promotion path.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.DIRECTORY)
    private String mavenLocalRepository;

    @PluginFieldValidation(type = PluginFieldValidation.Type.URL)
    private String mavenRemoteRepositoryUrl;

    @PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
    private String mavenUsername;

    /**
     * Holds the encrypted form produced by setMavenPassword, never the plain value.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
    private String mavenPassword;

    /**
     * Decides whether Maven builds a separate promotion MavenUtils; Maven reads it through
     * BooleanUtils.isTrue in most places, where null counts as off.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
    private Boolean promotionEnabled;

    /**
     * The promotion local directory; getDeploymentPackagePath rebases main-repository paths onto
     * it.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.DIRECTORY)
    private String mavenLocalPromotionRepository;

    @PluginFieldValidation(type = PluginFieldValidation.Type.URL)
    private String mavenRemotePromotionRepositoryUrl;

    @PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
    private String mavenPromotionUsername;

    @PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
    private String mavenPromotionPassword;

    /**
     * Proxy host, port and user are kept as plain text, the port included, and get no format
     * validation.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
    private String mavenProxyHostname;

    @PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
    private String mavenProxyPort;

    @PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
    private String mavenProxyUsername;

    /**
     * Stored encrypted, like the other two password fields.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
    private String mavenProxyPassword;

    /**
     * @return the mavenArtifactIdentifier
     */
    public String getMavenArtifactIdentifier() {
        return mavenArtifactIdentifier;
    }

    /**
     * @param mavenArtifactIdentifier
     *            the mavenArtifactIdentifier to set
     */
    public void setMavenArtifactIdentifier(String mavenArtifactIdentifier) {
        this.mavenArtifactIdentifier = mavenArtifactIdentifier;
    }

    /**
     * @return the uploadToCentral
     */
    public Boolean isUploadToCentral() {
        return uploadToCentral;
    }

    /**
     * @param uploadToCentral
     *            the uploadToCentral to set
     */
    public void setUploadToCentral(Boolean uploadToCentral) {
        this.uploadToCentral = uploadToCentral;
    }

    /**
     * @return the mavenLocalRepository
     */
    public String getMavenLocalRepository() {
        return mavenLocalRepository;
    }

    /**
     * @param mavenLocalRepository
     *            the mavenLocalRepository to set
     */
    public void setMavenLocalRepository(String mavenLocalRepository) {
        // Normalises separators, so "C:\repo\m2" is stored as "C:/repo/m2"; a null argument stays
        // null.
        this.mavenLocalRepository = FilenameUtils.separatorsToUnix(mavenLocalRepository);
    }

    /**
     * @return the mavenRemoteRepositoryUrl
     */
    public String getMavenRemoteRepositoryUrl() {
        return mavenRemoteRepositoryUrl;
    }

    /**
     * @param mavenRemoteRepositoryUrl
     *            the mavenRemoteRepositoryUrl to set
     */
    public void setMavenRemoteRepositoryUrl(String mavenRemoteRepositoryUrl) {
        this.mavenRemoteRepositoryUrl = mavenRemoteRepositoryUrl;
    }

    /**
     * @return the mavenUsername
     */
    public String getMavenUsername() {
        return mavenUsername;
    }

    /**
     * @param mavenUsername
     *            the mavenUsername to set
     */
    public void setMavenUsername(String mavenUsername) {
        this.mavenUsername = mavenUsername;
    }

    /**
     * 
     * @return maven password. After decryption
     */
    public String getMavenPassword() {
        // Decrypts with the key name "mavenPassword", which must match the name used in
        // setMavenPassword for the round trip to return the original value.
        return PluginServiceHelper.decryptValue("mavenPassword", mavenPassword);
    }

    /**
     * 
     * @param mavenPassword
     *            Updates the mavenPassword field with encrypted value.
     */
    public void setMavenPassword(final String mavenPassword) {
        // Encrypts before storing, so toString, hashCode and the XML see only the encrypted value.
        this.mavenPassword = PluginServiceHelper.encryptValue("mavenPassword", mavenPassword);
    }

    /**
     * @return the promotionEnabled
     */
    public Boolean isPromotionEnabled() {
        return promotionEnabled;
    }

    /**
     * @param promotionEnabled
     *            the promotionEnabled to set
     */
    public void setPromotionEnabled(Boolean promotionEnabled) {
        this.promotionEnabled = promotionEnabled;
    }

    /**
     * @return the mavenLocalPromotionRepository
     */
    public String getMavenLocalPromotionRepository() {
        return mavenLocalPromotionRepository;
    }

    /**
     * @param mavenLocalPromotionRepository
     *            the mavenLocalPromotionRepository to set
     */
    public void setMavenLocalPromotionRepository(String mavenLocalPromotionRepository) {
        // Applies the same '/' normalisation as the main repository path, so the two paths stay
        // comparable when Maven joins them.
        this.mavenLocalPromotionRepository = FilenameUtils.separatorsToUnix(mavenLocalPromotionRepository);
    }

    /**
     * @return the mavenRemotePromotionRepositoryUrl
     */
    public String getMavenRemotePromotionRepositoryUrl() {
        return mavenRemotePromotionRepositoryUrl;
    }

    /**
     * @param mavenRemotePromotionRepositoryUrl
     *            the mavenRemotePromotionRepositoryUrl to set
     */
    public void setMavenRemotePromotionRepositoryUrl(String mavenRemotePromotionRepositoryUrl) {
        this.mavenRemotePromotionRepositoryUrl = mavenRemotePromotionRepositoryUrl;
    }

    /**
     * @return the mavenPromotionUsername
     */
    public String getMavenPromotionUsername() {
        return mavenPromotionUsername;
    }

    /**
     * @param mavenPromotionUsername
     *            the mavenPromotionUsername to set
     */
    public void setMavenPromotionUsername(String mavenPromotionUsername) {
        this.mavenPromotionUsername = mavenPromotionUsername;
    }

    /**
     * 
     * @return maven promotion password. After decryption
     */
    public String getMavenPromotionPassword() {
        // Uses the key name "mavenPromotionPassword", which must match the one in the setter
        // below.
        return PluginServiceHelper.decryptValue("mavenPromotionPassword", mavenPromotionPassword);
    }

    /**
     * 
     * @param mavenPromotionPassword
     *            Updates the mavenPromotionPassword field with encrypted value.
     */
    public void setMavenPromotionPassword(final String mavenPromotionPassword) {
        // The value is encrypted before storing, under the field's own name as key.
        this.mavenPromotionPassword = PluginServiceHelper.encryptValue("mavenPromotionPassword", mavenPromotionPassword);
    }

    /**
     * @return the mavenProxyHostname
     */
    public String getMavenProxyHostname() {
        return mavenProxyHostname;
    }

    /**
     * @param mavenProxyHostname
     *            the mavenProxyHostname to set
     */
    public void setMavenProxyHostname(String mavenProxyHostname) {
        this.mavenProxyHostname = mavenProxyHostname;
    }

    /**
     * @return the mavenProxyPort
     */
    public String getMavenProxyPort() {
        return mavenProxyPort;
    }

    /**
     * @param mavenProxyPort
     *            the mavenProxyPort to set
     */
    public void setMavenProxyPort(String mavenProxyPort) {
        this.mavenProxyPort = mavenProxyPort;
    }

    /**
     * @return the mavenProxyUsername
     */
    public String getMavenProxyUsername() {
        return mavenProxyUsername;
    }

    /**
     * @param mavenProxyUsername
     *            the mavenProxyUsername to set
     */
    public void setMavenProxyUsername(String mavenProxyUsername) {
        this.mavenProxyUsername = mavenProxyUsername;
    }

    /**
     * 
     * @return maven proxy password. After decryption
     */
    public String getMavenProxyPassword() {
        // Decrypted on each read; the stored field keeps only the encrypted form.
        return PluginServiceHelper.decryptValue("mavenProxyPassword", mavenProxyPassword);
    }

    /**
     * 
     * @param mavenProxyPassword
     *            Updates the mavenProxyPassword field with encrypted value.
     */
    public void setMavenProxyPassword(final String mavenProxyPassword) {
        // Encrypted under the key "mavenProxyPassword", mirroring the getter above.
        this.mavenProxyPassword = PluginServiceHelper.encryptValue("mavenProxyPassword", mavenProxyPassword);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes every field by reflection, so the result depends on the stored encrypted password
        // values and on any later setter call.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints every field by reflection, one per line; password fields appear only in their
        // stored encrypted form.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    public String toXML() {
        // Serialises this instance through ObjectToXMLFileWriter; with field access, the output
        // holds the stored field values as they stand.
        return ObjectToXMLFileWriter.objectToXml(this, true);
    }
}
