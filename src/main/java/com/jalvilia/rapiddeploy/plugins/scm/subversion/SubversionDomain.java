/*
 * Holds the settings of one Subversion connection: credentials, repository URL, local working
 * directory, an exclude pattern and retry settings, each field tagged with a PluginFieldValidation
 * check type. The two password fields pass through PluginServiceHelper.encryptValue when set and
 * decryptValue when read, keyed by the field name, so each field holds whatever encryptValue
 * returned. JAXB uses field access here, so toXML and unmarshalling work on those stored field
 * values, not on getter output; the reflection-based hashCode and toString read the fields the
 * same way.
 */
package com.jalvilia.rapiddeploy.plugins.scm.subversion;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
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
public class SubversionDomain implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * JAXB needs a public no-argument constructor to create instances when unmarshalling.
	 */
	public SubversionDomain() {

	}

	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String svnUsername;

	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
    private String svnPassword;

	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String svnPasswordConfirm;

	@PluginFieldValidation(type = PluginFieldValidation.Type.URL)
	private String svnRepositoryUrl;

	@PluginFieldValidation(type = PluginFieldValidation.Type.DIRECTORY)
	private String svnWorkingDirectory;

	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String metaFileSetExcludes;

	/**
	 * SubversionUtils passes this to Thread.sleep as milliseconds between attempts, after
	 * Math.abs, so -500 waits 500 ms.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
    private Integer retryInterval;
    
	/**
	 * SubversionUtils makes up to Math.abs(retryCount) + 1 attempts per operation, so 0 means a
	 * single try and 3 means four.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
    private Integer retryCount;

	public String getSvnUsername() {
		return this.svnUsername;
	}

	public void setSvnUsername(String svnUsername) {
		this.svnUsername = svnUsername;
	}

	public String getSvnPassword() {
		return PluginServiceHelper.decryptValue("svnPassword", this.svnPassword);
	}

	public void setSvnPassword(String svnPassword) {
		this.svnPassword = PluginServiceHelper.encryptValue("svnPassword", svnPassword);
	}

	public String getSvnPasswordConfirm() {
		return PluginServiceHelper.decryptValue("svnPasswordConfirm", this.svnPasswordConfirm);
	}

	public void setSvnPasswordConfirm(String svnPasswordConfirm) {
		this.svnPasswordConfirm = PluginServiceHelper.encryptValue("svnPasswordConfirm", svnPasswordConfirm);
	}

	public String getSvnRepositoryUrl() {
		return this.svnRepositoryUrl;
	}

	public void setSvnRepositoryUrl(String svnPath) {
		this.svnRepositoryUrl = svnPath;
	}

	public String getSvnWorkingDirectory() {
		return this.svnWorkingDirectory;
	}

	public void setSvnWorkingDirectory(String svnWorkingDirectory) {
		// Backslashes become forward slashes, so C:\wc\app is stored as C:/wc/app; a null argument
		// stays null.
		this.svnWorkingDirectory = FilenameUtils.separatorsToUnix(svnWorkingDirectory);
	}

	public String getMetaFileSetExcludes() {
		return this.metaFileSetExcludes;
	}

	public void setMetaFileSetExcludes(String metaFileSetExcludes) {
		this.metaFileSetExcludes = metaFileSetExcludes;
	}

	public Integer getRetryInterval() {
		return this.retryInterval;
	}

	public void setRetryInterval(Integer retryInterval) {
		this.retryInterval = retryInterval;
	}

	public Integer getRetryCount() {
		return this.retryCount;
	}

	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public int hashCode() {
		// The hash covers every non-static, non-transient field by reflection, so changing any
		// setting changes the hash.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		// Reflection output lists each field's stored value on its own line, so the password
		// fields show their encryptValue form.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	public String toXML() {
		return ObjectToXMLFileWriter.objectToXml(this, true);
	}
}
