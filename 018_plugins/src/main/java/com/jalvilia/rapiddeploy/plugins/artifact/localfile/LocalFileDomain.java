/*
 * Holds the settings of the local-file artifact repository: the two store directories, the archive
 * search string with its regular-expression flag, and two on/off options. The store setters turn
 * every backslash into '/', so stored paths use forward slashes. The object carries a JAXB root
 * annotation and can be rendered as XML or as a multi-line field dump.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.localfile;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
public class LocalFileDomain implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The directory where new archives are written. setToPromotionStore may overwrite it with the
	 * promotion store.
	 */
	@PluginFieldValidation(type=PluginFieldValidation.Type.DIRECTORY)
	private String buildStore;
	
	/**
	 * The directory that holds promoted copies of archives.
	 */
	@PluginFieldValidation(type=PluginFieldValidation.Type.DIRECTORY)
	private String promotionStore;
	
	@PluginFieldValidation(type=PluginFieldValidation.Type.NONE)
	private String deploymentPackageSearchString;

	/**
	 * LocalFile reads null as false, so regex matching is used only when this is explicitly true.
	 */
	@PluginFieldValidation(type=PluginFieldValidation.Type.NONE)
	private Boolean regularExpression;

	/**
	 * Copied onto each package when an archive is created; null counts as false.
	 */
	@PluginFieldValidation(type=PluginFieldValidation.Type.NONE)
	private Boolean supportLargeFiles;
	
	/**
	 * Kept as a nullable wrapper; isDeleteProjectPackages maps null to false.
	 */
	@PluginFieldValidation(type=PluginFieldValidation.Type.NOTEMPTY)
	private Boolean deleteProjectPackages;
	
	/**
	 * @return the buildStore
	 */
	public String getBuildStore() {
		return buildStore;
	}

	/**
	 * @param buildStore the buildStore to set
	 */
	public void setBuildStore(String buildStore) {
		// For example, C:\rd\build is stored as C:/rd/build, and null stays null.
		this.buildStore = FilenameUtils.separatorsToUnix(buildStore);
	}

	/**
	 * @return the promotionStore
	 */
	public String getPromotionStore() {
		return promotionStore;
	}

	/**
	 * @param promotionStore the promotionStore to set
	 */
	public void setPromotionStore(String promotionStore) {
		this.promotionStore = FilenameUtils.separatorsToUnix(promotionStore);
	}

	/**
	 * @return the deploymentPackageSearchString
	 */
	public String getDeploymentPackageSearchString() {
		return deploymentPackageSearchString;
	}

	/**
	 * @param deploymentPackageSearchString the deploymentPackageSearchString to set
	 */
	public void setDeploymentPackageSearchString(String deploymentPackageSearchString) {
		this.deploymentPackageSearchString = deploymentPackageSearchString;
	}

	/**
	 * @return the regularExpression
	 */
	public Boolean getRegularExpression() {
		return regularExpression;
	}

	/**
	 * @param regularExpression the regularExpression to set
	 */
	public void setRegularExpression(Boolean regularExpression) {
		this.regularExpression = regularExpression;
	}

	/**
	 * @return the supportLargeFiles
	 */
	public Boolean getSupportLargeFiles() {
		return supportLargeFiles;
	}

	/**
	 * @param supportLargeFiles the supportLargeFiles to set
	 */
	public void setSupportLargeFiles(Boolean supportLargeFiles) {
		this.supportLargeFiles = supportLargeFiles;
	}

	/**
	 * @return the deleteProjectPackages
	 */
	public Boolean isDeleteProjectPackages() {
		// Never returns null: only Boolean.TRUE yields true, while null and false both yield
		// false.
		return BooleanUtils.isTrue(deleteProjectPackages);
	}

	/**
	 * @param deleteProjectPackages the deleteProjectPackages to set
	 */
	public void setDeleteProjectPackages(Boolean deleteProjectPackages) {
		this.deleteProjectPackages = deleteProjectPackages;
	}

	@Override
	public int hashCode() {
		// The hash is built by reflection over all non-static, non-transient fields, so it changes
		// whenever any setting changes.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		// Lists every field by reflection, one per line.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	public String toXML() {
		return ObjectToXMLFileWriter.objectToXml(this, true);
	}
}
