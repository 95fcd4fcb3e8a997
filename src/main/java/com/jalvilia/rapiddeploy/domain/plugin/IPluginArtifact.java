package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Where a project's deployment packages are built into, listed, promoted and fetched from.
 */
public interface IPluginArtifact extends IPluginFunction {

	List<DeploymentPackage> listDeploymentPackages(boolean isFromPromotionStore);

	File createArchive(DeploymentPackage deploymentPackage, UserDetail user, Set<Resource> selectedResources, List<File> selectedFiles,
			String archiveRoot, Collection<String> sourceFiles, Log creationLog) throws FileExistsException, RapidDeployBusinessException;

	boolean canDeleteArchive();

	boolean deleteArchive(DeploymentPackage deploymentPackage);

	boolean canModifyArchive();

	String downloadArchive(DeploymentPackage deploymentPackage);

	String getDeploymentPackagePath(DeploymentPackage deploymentPackage, boolean isPromotionStore);

	void mkDirs() throws IOException;

	boolean validateArchiveName(String archiveName);

	String getLocalRepositoryRoot();

	boolean canPromoteArchive();

	void promoteArchive(DeploymentPackage deploymentPackage);

	String getLocalPromotionStore();

	void setToPromotionStore();

	String getArchiveIdentifier();

	boolean canDeleteProjectArchives();

	boolean deleteProjectArchives();
}
