package com.jalvilia.rapiddeploy.service.artifactrepository;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the artifact repository plugins. It builds package archives and keeps, in the project's
 * packages info file, who created each package.
 */
public abstract class AbstractArtifactRepositoryHandler<T> extends AbstractPluginHandler<T> implements IPluginArtifact {

	private static final long serialVersionUID = 1L;
	protected static final Log log = LogFactory.getLog(AbstractArtifactRepositoryHandler.class);

	/**
	 * The files of each resource by the folder they take in a package: resources/name, plus the
	 * sub folder for the files of a directory resource.
	 */
	public static Map<String, List<File>> convertResourcesToMap(Set<Resource> resources) {
		Map<String, List<File>> filesByPath = new LinkedHashMap<String, List<File>>();
		for (Resource resource : resources) {
			IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
			if (resourcePlugin == null) {
				throw new RapidDeployException("Resource plugin [" + resource.getResourceType() + "] of resource [" + resource.getName() + "] not found.");
			}
			File file = resourcePlugin.getResourceManager().getFile();
			String path = "resources/" + resource.getName();
			if (file.isDirectory()) {
				for (File child : FileUtils.listFiles(file, null, true)) {
					String folder = FilenameUtils.separatorsToUnix(file.toPath().relativize(child.getParentFile().toPath()).toString());
					filesByPath.computeIfAbsent(folder.isEmpty() ? path : path + "/" + folder, key -> new ArrayList<File>()).add(child);
				}
			} else {
				filesByPath.computeIfAbsent(path, key -> new ArrayList<File>()).add(file);
			}
		}
		return filesByPath;
	}

	/**
	 * Writes the package archive: the source files at their path under the archive root, the
	 * selected files at the top and the resources under resources/; then records the creator.
	 */
	protected File createArchiveFile(DeploymentPackage deploymentPackage, UserDetail user, Set<Resource> selectedResources,
			List<File> selectedFiles, File destArchive, String archiveRoot, Collection<String> sourceFiles, Log creationLog)
			throws RapidDeployBusinessException {
		Map<String, File> entries = new LinkedHashMap<String, File>();
		for (String sourceFile : sourceFiles) {
			entries.put(FilenameUtils.separatorsToUnix(sourceFile), new File(archiveRoot, sourceFile));
		}
		for (File selectedFile : selectedFiles) {
			entries.put(selectedFile.getName(), selectedFile);
		}
		if (selectedResources != null) {
			for (Map.Entry<String, List<File>> resource : convertResourcesToMap(selectedResources).entrySet()) {
				for (File file : resource.getValue()) {
					entries.put(resource.getKey() + "/" + file.getName(), file);
				}
			}
		}
		destArchive.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(destArchive))) {
			for (Map.Entry<String, File> entry : entries.entrySet()) {
				creationLog.info("Adding [" + entry.getKey() + "]");
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				Files.copy(entry.getValue().toPath(), zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			FileUtils.deleteQuietly(destArchive);
			throw new RapidDeployBusinessException("Unable to create the package [" + destArchive.getAbsolutePath() + "]: " + e.getMessage());
		}
		creationLog.info("Package [" + destArchive.getAbsolutePath() + "] created with " + entries.size() + " files.");
		Properties packagesInfo = loadPackagesInfo();
		packagesInfo.setProperty(destArchive.getName(), user.getUsername());
		savePackagesInfo(packagesInfo);
		return destArchive;
	}

	/**
	 * Ties the listed packages to this repository.
	 */
	protected List<DeploymentPackage> updatePackagesInfo(List<DeploymentPackage> deploymentPackages, boolean isFromPromotionStore) {
		for (DeploymentPackage deploymentPackage : deploymentPackages) {
			deploymentPackage.setRepositoryHandler(this);
		}
		return deploymentPackages;
	}

	protected void deletePackageInfo(DeploymentPackage deploymentPackage) {
		Properties packagesInfo = loadPackagesInfo();
		if (packagesInfo.remove(deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType()) != null) {
			savePackagesInfo(packagesInfo);
		}
	}

	private Properties loadPackagesInfo() {
		Properties packagesInfo = new Properties();
		File file = ProjectFilesHelper.getPackagesInfoFile(getProject());
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				packagesInfo.load(in);
			} catch (IOException e) {
				throw new RapidDeployException("Unable to read [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
			}
		}
		return packagesInfo;
	}

	private void savePackagesInfo(Properties packagesInfo) {
		File file = ProjectFilesHelper.getPackagesInfoFile(getProject());
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			packagesInfo.store(out, "Creator of each package");
		} catch (IOException e) {
			throw new RapidDeployException("Unable to write [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean canDeleteArchive() {
		return true;
	}

	@Override
	public boolean canModifyArchive() {
		return true;
	}

	@Override
	public boolean canPromoteArchive() {
		return true;
	}

	@Override
	public boolean canDeleteProjectArchives() {
		return false;
	}

	@Override
	public boolean deleteProjectArchives() {
		return false;
	}
}
