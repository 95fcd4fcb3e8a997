/*
 * Holds the plugin's two settings, the root directory and whether project files may be deleted,
 * and writes them out as XML through ObjectToXMLFileWriter. Paths keep forward slashes, both in
 * the default and through the setter.
 */
package com.jalvilia.rapiddeploy.plugins.scm.filesystem;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@XmlRootElement
public class FileSystemDomain implements Cloneable, Serializable{

	private static final long serialVersionUID = 1L;
    /**
     * Defaults to projects/MY_PROJECT under OsUtils.getMvHome(), and ends in the placeholder that
     * FileSystem's regex matches.
     */
    @PluginFieldValidation(type=PluginFieldValidation.Type.DIRECTORY)
	private String rootDirectory = FilenameUtils.separatorsToUnix(OsUtils.getMvHome() + "/projects/MY_PROJECT");

    @PluginFieldValidation(type=PluginFieldValidation.Type.NOTEMPTY)
	private Boolean deleteProjectFiles;

	public String getRootDirectory() {
		return rootDirectory;
	}

	public void setRootDirectory(String rootDirectory) {
		// C:\work\app is stored as C:/work/app, and null stays null.
		this.rootDirectory = FilenameUtils.separatorsToUnix(rootDirectory);
	}

	public Boolean isDeleteProjectFiles() {
		// Never null: an unset field reads as false.
		return BooleanUtils.isTrue(deleteProjectFiles);
	}

	public void setDeleteProjectFiles(Boolean deleteProjectFiles) {
		this.deleteProjectFiles = deleteProjectFiles;
	}

	@Override
	public int hashCode() {
		// Built by reflection over the instance fields, so adding a field changes the hash.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	public String toXML() {
		return ObjectToXMLFileWriter.objectToXml(this, true);
	}

}
