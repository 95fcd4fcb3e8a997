/*
 * Holds the settings of a remote-directory library resource: the server to read from, the remote
 * path with include and exclude patterns, the local download directory, and whether the download
 * happens on the target. RemoteDirectoryLibrary fills it from plugin form fields and copies it
 * back into them. The annotations tag each resource setting with a validation type. The class can
 * render itself as multi-line text or XML, and computes its hash code by reflection.
 */
package com.jalvilia.rapiddeploy.plugins.library.remote.transport.directory;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation.Type;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Marks the class as a JAXB root element, which lets toXML marshal an instance directly.
 */
@XmlRootElement
public class RemoteDirectoryDomain implements Cloneable, Serializable {
	private static final long serialVersionUID = 4444005268768290798L;
	private String name;
	private String displayName;
	private String description;
	private String version;
	/**
	 * NOTEMPTY validation applies here because every server lookup in the library uses this
	 * display name.
	 */
	@PluginFieldValidation(type = Type.NOTEMPTY)
	private String remoteServerDisplayname;
	@PluginFieldValidation(type = Type.DIRECTORY)
	private String remoteDirectoryPath;
	@PluginFieldValidation(type = Type.NONE)
	private String remoteFilesIncludes = "**/*";
	@PluginFieldValidation(type = Type.NONE)
	private String remoteFilesExcludes;
	@PluginFieldValidation(type = Type.DIRECTORY)
	private String downloadDirectory;
	/**
	 * The field may be null; the library treats null as false both when showing it in the form and
	 * when deciding whether to download on the target.
	 */
	@PluginFieldValidation(type = Type.NONE)
	private Boolean downloadOnTarget;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getDescription() {
		return description;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}	
	public void setDescription(String description) {
		this.description = description;
	}
	public String getRemoteServerDisplayname() {
		return remoteServerDisplayname;
	}
	/**
	 * The parameter is named repositoryServer, but it holds the remote server's display name.
	 */
	public void setRemoteServerDisplayname(String repositoryServer) {
		this.remoteServerDisplayname = repositoryServer;
	}
	public String getRemoteDirectoryPath() {
		return remoteDirectoryPath;
	}
	public void setRemoteDirectoryPath(String remoteDirectoryPath) {
		this.remoteDirectoryPath = remoteDirectoryPath;
	}
	public String getRemoteFilesIncludes() {
		return remoteFilesIncludes;
	}
	public void setRemoteFilesIncludes(String remoteFilesIncludes) {
		this.remoteFilesIncludes = remoteFilesIncludes;
	}
	public String getRemoteFilesExcludes() {
		return remoteFilesExcludes;
	}
	public void setRemoteFilesExcludes(String remoteFilesExcludes) {
		this.remoteFilesExcludes = remoteFilesExcludes;
	}
	public String getDownloadDirectory() {
		return downloadDirectory;
	}
	public void setDownloadDirectory(String downloadDirectory) {
		this.downloadDirectory = downloadDirectory;
	}
	public Boolean getDownloadOnTarget() {
		return downloadOnTarget;
	}
	public void setDownloadOnTarget(Boolean downloadOnTarget) {
		this.downloadOnTarget = downloadOnTarget;
	}
	
	
    @Override
    public int hashCode() {
        // Every non-static, non-transient field feeds the hash, so changing any setting changes
        // the result.
        return HashCodeBuilder.reflectionHashCode(this);
    }
	
	public String toString() {
		// Prints each field on its own line through reflection, which makes it useful for logging
		// a full configuration.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
	public String toXML() {
		// Delegates marshalling to ObjectToXMLFileWriter and relies on the XmlRootElement
		// annotation above.
		return ObjectToXMLFileWriter.objectToXml(this, true);
	}
	
}
