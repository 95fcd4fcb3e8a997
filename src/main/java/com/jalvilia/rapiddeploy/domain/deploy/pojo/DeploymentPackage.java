package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;

import java.io.Serializable;

/**
 * A deployment package (version) of a project in its artifact repository: the build store, or the
 * promotion store for a live package.
 */
public class DeploymentPackage implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private String packagename;
	private final ArchiveType archiveType;
	private final boolean live;
	private String packageFile;
	private boolean supportLargeFiles;
	private transient IPluginArtifact repositoryHandler;

	public DeploymentPackage(String packagename, ArchiveType archiveType, boolean live) {
		this.packagename = packagename;
		this.archiveType = archiveType;
		this.live = live;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public ArchiveType getArchiveType() {
		return archiveType;
	}

	public boolean isLive() {
		return live;
	}

	public String getPackageFileName() {
		return packagename + "." + archiveType.name();
	}

	/**
	 * The local path of the archive; unless it was set, the repository handler supplies it,
	 * downloading the archive if it has to.
	 */
	public String getPackageFile() {
		if (packageFile == null && repositoryHandler != null) {
			packageFile = repositoryHandler.downloadArchive(this);
		}
		return packageFile;
	}

	public void setPackageFile(String packageFile) {
		this.packageFile = packageFile;
	}

	public void setRepositoryHandler(IPluginArtifact repositoryHandler) {
		this.repositoryHandler = repositoryHandler;
	}

	public boolean isSupportLargeFiles() {
		return supportLargeFiles;
	}

	public void setSupportLargeFiles(boolean supportLargeFiles) {
		this.supportLargeFiles = supportLargeFiles;
	}

	@Override
	public DeploymentPackage clone() {
		try {
			return (DeploymentPackage) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The package's file name, name.type.
	 */
	@Override
	public String toString() {
		return getPackageFileName();
	}
}
