/*
 * Holds the settings of the local file plugin. These are the build and promotion store
 * directories, the package search string with its regex flag, and the large-file and
 * delete-packages flags. The class is an XML root element and renders itself as XML through toXML.
 * Store paths are kept with forward slashes both in the defaults and in the setters. hashCode and
 * toString are built by reflection over the instance fields, so adding a field changes both.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.localfile;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Helper domain class for {@link LocalFile} plugin 
 *
 */
@XmlRootElement
public class LocalFileDomain implements Cloneable, Serializable{
	
	private static final long serialVersionUID = 1L;
	
	@PluginFieldValidation(type=PluginFieldValidation.Type.DIRECTORY)
	private String buildStore = FilenameUtils.separatorsToUnix(OsUtils.getMvHome() + "/packages/build");
	
	@PluginFieldValidation(type=PluginFieldValidation.Type.DIRECTORY)
	private String promotionStore = FilenameUtils.separatorsToUnix(OsUtils.getMvHome() + "/packages/promoted");
	
	/**
	 * The plugin puts the project's name in place of SEARCH_STRING.
	 */
	@PluginFieldValidation(type=PluginFieldValidation.Type.NONE)
	private String deploymentPackageSearchString = "SEARCH_STRING";
	
	@PluginFieldValidation(type=PluginFieldValidation.Type.NONE)
	private Boolean regularExpression;
	
	@PluginFieldValidation(type=PluginFieldValidation.Type.NONE)
	private Boolean supportLargeFiles;
	
	@PluginFieldValidation(type=PluginFieldValidation.Type.NOTEMPTY)
	private Boolean deleteProjectPackages;
	
	public String getBuildStore() {
		return buildStore;
	}
	public void setBuildStore(String buildStore) {
		// Normalised on every set, so a Windows path such as C:\pkg\build is stored as
		// C:/pkg/build.
		this.buildStore = FilenameUtils.separatorsToUnix(buildStore);
	}
	public String getPromotionStore() {
		return promotionStore;
	}
	public void setPromotionStore(String promotionStore) {
		this.promotionStore = FilenameUtils.separatorsToUnix(promotionStore);
	}
	public String getDeploymentPackageSearchString() {
		return deploymentPackageSearchString;
	}
	public void setDeploymentPackageSearchString(
			String deploymentPackageSearchString) {
		this.deploymentPackageSearchString = deploymentPackageSearchString;
	}
	public Boolean getRegularExpression() {
		return regularExpression;
	}
	public void setRegularExpression(Boolean regularExpression) {
		this.regularExpression = regularExpression;
	}
	public Boolean getSupportLargeFiles() {
		return supportLargeFiles;
	}
	public void setSupportLargeFiles(Boolean supportLargeFiles) {
		this.supportLargeFiles = supportLargeFiles;
	}
	/**
	 * Declared as Boolean but never returns null: an unset field is reported as false.
	 */
	public Boolean isDeleteProjectPackages() {
		return BooleanUtils.isTrue(deleteProjectPackages);
	}
	public void setDeleteProjectPackages(Boolean deleteProjectPackages) {
		this.deleteProjectPackages = deleteProjectPackages;
	}
	@Override
	public int hashCode() {
		// Reflection includes every instance field, so two domains with equal settings get equal
		// hash codes.
		return HashCodeBuilder.reflectionHashCode(this);
	}
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this,ToStringStyle.MULTI_LINE_STYLE);
	}
	public String toXML() {
		return ObjectToXMLFileWriter.objectToXml(this,true);
	}
}
