/*
 * Connects a Maven repository, reached through MavenUtils, to the deployment framework as an
 * artifact store. init must run before any other call: it loads the NexusDomain settings and fills
 * two MavenUtils handles, slot 0 for the main repository and slot 1 for the promotion repository,
 * or a second reference to slot 0 when promotion is off. Listing, download, deletion, creation and
 * promotion each pick a handle through getMavenUtils and take the artifact version from the
 * package name with REGEX_ARTIFACT_VERSION. Creation builds a temporary archive, installs it into
 * the main local repository and, when enabled, deploys it remotely; promotion repeats install and
 * deploy against the promotion handle.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.nexus;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.artifactrepository.AbstractArtifactRepositoryHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.maven.MavenUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.eclipse.aether.version.Version;

public class Nexus extends AbstractArtifactRepositoryHandler<NexusDomain> {

	private static final long serialVersionUID = -4224011816531644842L;

	/**
	 * Three dot-separated digit groups, then anything to the end, so "1.2.3", "1.2.3-SNAPSHOT" and
	 * "10.0.7.RELEASE" all match but "1.2" does not.
	 */
	private static final String REGEX_ARTIFACT_VERSION = "\\d+\\.\\d+\\.\\d+.*";

	/**
	 * Slot 0 serves the main store and slot 1 the promotion store. Both stay null until init runs.
	 */
	private MavenUtils[] mavenUtils = new MavenUtils[2];

	/**
	 * Filled by init; canPromoteArchive is the only method that checks it for null.
	 */
	NexusDomain nexusDomain;

	/**
	 * Plugin key name
	 */
	@Override
	public String getPluginName() {
		return "Nexus (v" + getPluginVersion() + ")";
	}

	/**
	 * Plugin type
	 */
	@Override
	public PluginType getPluginType() {
		return PluginType.artifact;
	}

	/**
	 * Plugin version
	 */
	@Override
	public String getPluginVersion() {
		return "5.1.0";
	}

	@Override
	public void init(Project project) {
		nexusDomain = super.init(project, NexusDomain.class);
		if (log.isDebugEnabled()) {
			log.debug("Domain: " + nexusDomain.getMavenArtifactIdentifier());
		}
		// Any exception here is logged and not rethrown, so a failed setup leaves the unset slots
		// null and later calls fail when they reach them.
		try {
			// Main Repository
			mavenUtils[0] = new MavenUtils(nexusDomain.getMavenLocalRepository(), nexusDomain.getNexusRemoteRepositoryUrl());
			// Authentication is set only when both the username and the password are non-blank;
			// one alone is ignored.
			if (!StringUtils.isBlank(nexusDomain.getNexusUsername()) && !StringUtils.isBlank(nexusDomain.getNexusPassword())) {
				mavenUtils[0].setRemoteRepositoryAuthentication(nexusDomain.getNexusUsername(), nexusDomain.getNexusPassword());
			}
			if (BooleanUtils.isTrue(nexusDomain.isPromotionEnabled())) {
				// Promotion Repository
				mavenUtils[1] = new MavenUtils(nexusDomain.getMavenLocalPromotionRepository(), nexusDomain.getNexusRemotePromotionRepositoryUrl());
				if (!StringUtils.isBlank(nexusDomain.getNexusPromotionUsername()) && !StringUtils.isBlank(nexusDomain.getNexusPromotionPassword())) {
					mavenUtils[1].setRemoteRepositoryAuthentication(nexusDomain.getNexusPromotionUsername(), nexusDomain.getNexusPromotionPassword());
				}
			} else {
				// Sharing the same handle sends every promotion-store call to the main repository
				// when promotion is disabled or null.
				mavenUtils[1] = mavenUtils[0];
			}
		} catch (Exception e) {
			log.error("NexusArtifactRepositoryImpl init:", e);
		}
	}

	/**
	 * Returns null, not an empty list, when anything fails. Each version becomes a package named
	 * artifactId-version, for example "myapp-1.2.3" for artifactId "myapp" and version 1.2.3, and
	 * the list is reversed from the order MavenUtils.list gives.
	 */
	@Override
	public List<DeploymentPackage> listDeploymentPackages(boolean isFromPromotionStore) {
		if (log.isDebugEnabled()) {
			log.debug("listDeploymentPackages");
		}

		try {
			String artifactId = MavenUtils.getArtifactId(nexusDomain.getMavenArtifactIdentifier());
			List<Version> versions = getMavenUtils(isFromPromotionStore).list(nexusDomain.getMavenArtifactIdentifier());
			List<DeploymentPackage> deploymentPackages = new ArrayList<DeploymentPackage>();
			for (Version version : versions) {
				if (log.isDebugEnabled()) {
					log.debug("Version found: " + version.toString());
				}
				// Every listed package is marked as jar, whatever file the repository actually
				// holds.
				DeploymentPackage deploymentPackage = new DeploymentPackage(artifactId + "-" + version.toString(), ArchiveType.jar, isFromPromotionStore);
				deploymentPackages.add(deploymentPackage);
			}
			Collections.reverse(deploymentPackages);
			return super.updatePackagesInfo(deploymentPackages, isFromPromotionStore);
		} catch (Exception e) {
			log.error("List deployment packages error: ", e);
		}
		return null;
	}

	@Override
	public boolean deleteArchive(DeploymentPackage deploymentPackage) {
		try {
			// isLive selects the handle, so a live package is deleted through the promotion
			// handle. The stored package info is removed only after the repository delete
			// succeeds; on an exception false is returned and that info is left in place.
			getMavenUtils(deploymentPackage.isLive()).delete(nexusDomain.getMavenArtifactIdentifier(), getArtifactVersion(deploymentPackage), nexusDomain.isUploadToCentral());
			super.deletePackageInfo(deploymentPackage);
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean canDeleteArchive() {
		return true;
	}

	@Override
	public String downloadArchive(DeploymentPackage deploymentPackage) {
		return getMavenUtils(deploymentPackage.isLive()).resolve(nexusDomain.getMavenArtifactIdentifier(), getArtifactVersion(deploymentPackage));
	}

	/**
	 * The artifact is always resolved through the main handle first; the promotion path is then
	 * built from that result, not resolved separately.
	 */
	@Override
	public String getDeploymentPackagePath(DeploymentPackage deploymentPackage, boolean isPromotionStore) {
		String artifactPath = this.getMavenUtils(false).resolve(nexusDomain.getMavenArtifactIdentifier(), getArtifactVersion(deploymentPackage));
		// With promotion on, the result is the promotion local repository, a separator, and
		// relativizeFilePath applied to the main local repository and the resolved path. Otherwise
		// the resolved main path is returned even when isPromotionStore is true.
		if (isPromotionStore && BooleanUtils.isTrue(nexusDomain.isPromotionEnabled())) {
			return nexusDomain.getMavenLocalPromotionRepository() + File.separator + 
					FileServices.relativizeFilePath(nexusDomain.getMavenLocalRepository(), artifactPath);
		} else {
			return artifactPath;
		}
	}

	@Override
	public File createArchive(DeploymentPackage deploymentPackage, UserDetail user, Set<Resource> selectedResources, List<File> selectedFiles, String archiveRoot, Collection<String> sourceFiles,
			Log creationLog) throws FileExistsException, RapidDeployBusinessException {

		// The temporary archive is named from the package name plus the archive type as its
		// extension.
		File destArchive = new File(FileServices.createTempFileName(deploymentPackage.getPackagename(), "." + deploymentPackage.getArchiveType().toString()));
		creationLog.info("Package File Path: " + destArchive);

		// Stops before any work when a temporary file of that name already exists, rather than
		// overwriting it.
		if (destArchive.exists()) {
			throw new FileExistsException(FilenameUtils.separatorsToUnix(destArchive.getAbsolutePath()) + " already exists.");
		}

		File mvnArchive = null;
		try {

			// Create target archive
			File archiveFile = super.createArchiveFile(deploymentPackage, user, selectedResources, selectedFiles, destArchive, archiveRoot, sourceFiles, creationLog);

			creationLog.info("Installing Archive: " + archiveFile);
			// Install to local repository
			String artifactVersion = getArtifactVersion(deploymentPackage);
			// Installs into the main store; the returned file is the installed copy, which is the
			// method's result.
			mvnArchive = installArchive(artifactVersion, archiveFile, false);

			creationLog.info("Installed Nexus Archive: " + mvnArchive);

			// The remote deploy uses the path resolved from the main store after install, not the
			// temporary file, which the finally block removes.
			if (nexusDomain.isUploadToCentral()) {
				creationLog.info("Resolving to Central Artifact: " + nexusDomain.getMavenArtifactIdentifier());
				// Resolve to remote repository
				String fileLoc = getMavenUtils(false).resolve(nexusDomain.getMavenArtifactIdentifier(), artifactVersion);
				// Deploy to remote repository
				creationLog.info("Deploying Archive: " + fileLoc);
				deployArchive(artifactVersion, new File(fileLoc), false);
			}
		} finally {
			// Runs on success and failure alike, so the temporary archive never outlives the call;
			// only the installed copy remains.
			if (destArchive.exists()) {
				creationLog.info("Deleting Package File: " + destArchive);
				FileServices.delete(destArchive, false);
			}
		}
		return mvnArchive;
	}

	private File installArchive(String artifactVersion, File archiveFile, boolean isPromotionStore) {
		return getMavenUtils(isPromotionStore).install(nexusDomain.getMavenArtifactIdentifier(), artifactVersion, archiveFile);

	}

	private void deployArchive(String artifactVersion, File archiveFile, boolean isPromotionStore) {
		getMavenUtils(isPromotionStore).deploy(nexusDomain.getMavenArtifactIdentifier(), artifactVersion, archiveFile);

	}

	/**
	 * true selects slot 1, false slot 0.
	 */
	private MavenUtils getMavenUtils(boolean isPromotionStore) {
		return (isPromotionStore) ? mavenUtils[1] : mavenUtils[0];
	}

	@Override
	public void mkDirs() throws IOException {
		// Each local directory is created only when its path is configured, so an unset promotion
		// path is skipped.
		if (StringUtils.isNotBlank(nexusDomain.getMavenLocalRepository()))
			FileServices.createDirectory(new File(nexusDomain.getMavenLocalRepository()));
		if (StringUtils.isNotBlank(nexusDomain.getMavenLocalPromotionRepository()))
			FileServices.createDirectory(new File(nexusDomain.getMavenLocalPromotionRepository()));
	}

	@Override
	public boolean validateArchiveName(String archiveName) {
		// The archive identifier is joined into the pattern as given. With identifier "myapp",
		// "myapp-2.0.1" passes while "myapp-2.0" and "other-2.0.1" fail.
		if (!archiveName.toString().matches(getArchiveIdentifier() + "-" + REGEX_ARTIFACT_VERSION))
			return false;

		return true;
	}

	private String getArtifactVersion(DeploymentPackage deploymentPackage) {
		// Takes the first non-blank version-like match found in the package name
		Pattern patter = Pattern.compile(REGEX_ARTIFACT_VERSION);
		Matcher matcher = patter.matcher(deploymentPackage.getPackagename());
		// For "myapp-2.0.1-RC1" the first match is "2.0.1-RC1", since the trailing .* runs to the
		// end of the name. null is returned when no match exists.
		while (matcher.find()) {
			String version = matcher.group();
			if (StringUtils.isNotBlank(version)) {
				return version;
			}
		}
		return null;
	}

	@Override
	public boolean canPromoteArchive() {
		// Before init, and when promotionEnabled is false or null, the answer is false.
		if (nexusDomain != null) {
			return BooleanUtils.isTrue(nexusDomain.isPromotionEnabled());
		} else {
			return false;
		}
	}

	@Override
	public String getLocalRepositoryRoot() {
		return nexusDomain.getMavenLocalRepository();
	}

	@Override
	public void promoteArchive(DeploymentPackage deploymentPackage) {
		// promotionEnabled being null counts as disabled, so the exception is thrown.
		if (!BooleanUtils.isTrue(nexusDomain.isPromotionEnabled())) {
			throw new RapidDeployException("Promotion operation was disabled by plugin configuration and it cannot be processed.");
		}

		File targetFile = new File(getDeploymentPackagePath(deploymentPackage, true));

		// An artifact already present in the promotion path is left alone, so promoting the same
		// package twice does nothing the second time.
		if (!(targetFile.exists())) {
			// Find package path from the main Maven repository path
			File archiveFile = new File(getDeploymentPackagePath(deploymentPackage, false));
			log.info("Promoting Archive: " + archiveFile);
			// Install to Promotion repository
			String artifactVersion = getArtifactVersion(deploymentPackage);
			// Copies the main-store file into the promotion repository through slot 1.
			File mvnArchive = installArchive(artifactVersion, archiveFile, true);
			log.info("Promoted Nexus Archive: " + mvnArchive);

			if (nexusDomain.isUploadToCentral()) {
				log.info("Resolving to Promotion Artifact: " + nexusDomain.getMavenArtifactIdentifier());
				// Resolve to remote repository
				String fileLoc = getMavenUtils(true).resolve(nexusDomain.getMavenArtifactIdentifier(), artifactVersion);

				// Deploy to remote repository
				log.info("Deploying Promoted Archive: " + fileLoc);
				deployArchive(artifactVersion, new File(fileLoc), true);
			}
		}
	}

	@Override
	public String getLocalPromotionStore() {
		// null tells callers there is no promotion store when promotion is disabled or unset.
		if (BooleanUtils.isTrue(nexusDomain.isPromotionEnabled())) {
			return nexusDomain.getMavenLocalPromotionRepository();
		} else {
			return null;
		}
	}

	@Override
	public String getArchiveIdentifier() {
		return MavenUtils.getArtifactId(nexusDomain.getMavenArtifactIdentifier());
	}
	
	@Override
	public void setToPromotionStore() {
		// Overwrites the main local repository path in the shared settings, so
		// getLocalRepositoryRoot, getDeploymentPackagePath and mkDirs then use the promotion
		// directory. The MavenUtils handles built in init are not rebuilt.
		if (BooleanUtils.isTrue(nexusDomain.isPromotionEnabled())) {
			nexusDomain.setMavenLocalRepository(nexusDomain.getMavenLocalPromotionRepository());
		}
	}

	@Override
	public String getIconResourceName() {
		return "image/artifact/nexus_64.png";
	}

	@Override
	public String getThumbnailResourceName() {
		return "image/artifact/nexus_24.png";
	}
}
