/*
 * Publishes deployment packages as archive files in two local directories, a build store and a
 * promotion store, both taken from the LocalFileDomain settings that init loads for the project.
 * init must run first, because every other operation reads localFileDomain and the file reader
 * that init creates. New archives are written into the build store, and promoteArchive copies them
 * into the promotion store. Listing, path lookup and deletion pick one of the two stores by a live
 * or promotion flag. Archive names are matched against the search string either as a plain
 * substring or as a regular expression.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.localfile;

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
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

public class LocalFile extends AbstractArtifactRepositoryHandler<LocalFileDomain> {

	private static final long serialVersionUID = -8882602272086932728L;

	/**
	 * Created in init from the same regular-expression flag that validateArchiveName reads, and
	 * null until init runs.
	 */
	private DeploymentPackageFileReader deploymentPackageFileReader;

	private static final String DEPLOYMENT_PACKAGE_SEARCH_STRING = "deploymentPackageSearchString";
	private static final String DEPLOYMENT_PACKAGE_SEARCH_STRING_DEFAULT_REGEX = "SEARCH_STRING";

	/**
	 * Loaded in init. setToPromotionStore overwrites its build store, so from then on every
	 * build-store path below points at the promotion directory.
	 */
	private LocalFileDomain localFileDomain;

	@Override
	public String getPluginName() {
		return "Local FileSystem (v" + getPluginVersion() + ")";
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.artifact;
	}
	
	@Override
	public String getPluginVersion() {
		return "5.1.3";
	}

	@Override
	public void init(Project project) {
		localFileDomain = super.init(project, LocalFileDomain.class);
		// A null regularExpression setting counts as false through BooleanUtils.isTrue.
		deploymentPackageFileReader = new DeploymentPackageFileReader(BooleanUtils.isTrue(localFileDomain.getRegularExpression()));
	}

	@Override
	protected Map<String, String> getDefaultValuesToOverride() {
		Map<String, String> defaultValuesToOverride = new HashMap<String, String>();
		defaultValuesToOverride.put(DEPLOYMENT_PACKAGE_SEARCH_STRING, getProject().getName());
		return defaultValuesToOverride;
	}

	@Override
	public String getRegexForDefaultValueByFieldKey(String fieldKey) {
		// Only the search-string field has a pattern token; every other key yields null.
		return fieldKey.equals(DEPLOYMENT_PACKAGE_SEARCH_STRING)?DEPLOYMENT_PACKAGE_SEARCH_STRING_DEFAULT_REGEX:null;
	}

	@Override
	public List<DeploymentPackage> listDeploymentPackages(boolean isFromPromotionStore) {
		log.debug("listDeploymentPackages");

		// The reader is given the project name and the store flag, and the result is passed
		// through updatePackagesInfo with the same flag before it is returned.
		List<DeploymentPackage> deploymentPackages = deploymentPackageFileReader.listDeploymentPackages(getProject().getName(), localFileDomain, isFromPromotionStore);
		return super.updatePackagesInfo(deploymentPackages, isFromPromotionStore);
	}

	@Override
	public File createArchive(DeploymentPackage deploymentPackage, UserDetail user, Set<Resource> selectedResources,
			List<File> selectedFiles, String archiveRoot, Collection<String> sourceFiles, Log creationLog) throws FileExistsException, RapidDeployBusinessException {

		// For example, build store /data/build, package app-1.0 and an archive type that prints as
		// zip give /data/build/app-1.0.zip. This path uses the platform separator, not a forced
		// forward slash.
		File destArchive = new File(localFileDomain.getBuildStore() + File.separatorChar + deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString());
		creationLog.info("Package File Path: " + destArchive.getAbsolutePath());

		// An existing archive is never overwritten, and the exception carries its path in
		// forward-slash form.
		if(destArchive.exists()) {
			throw new FileExistsException(FilenameUtils.separatorsToUnix(destArchive.getAbsolutePath()));
		}
		
		// Copied onto the package before the package reaches createArchiveFile; a null setting
		// counts as false.
		deploymentPackage.setSupportLargeFiles(BooleanUtils.isTrue(localFileDomain.getSupportLargeFiles()));

		return super.createArchiveFile(deploymentPackage, user, selectedResources, selectedFiles, destArchive, archiveRoot, sourceFiles, creationLog);
	}

	@Override
	public boolean deleteArchive(DeploymentPackage deploymentPackage) {
		// Package info is removed before the file, even if the file delete then fails; the return
		// value reflects only the file deletion.
		super.deletePackageInfo(deploymentPackage);
		// Live packages sit in the promotion store and all others in the build store. The file
		// name is the package's string form appended to that directory.
		String parentPath  = (deploymentPackage.isLive())?localFileDomain.getPromotionStore():localFileDomain.getBuildStore();		
		return new File(parentPath + File.separatorChar + deploymentPackage).delete();
	}

	@Override
	public String downloadArchive(DeploymentPackage deploymentPackage) {
		// A live package resolves to its promotion-store copy; any other package resolves to the
		// build store.
		return getDeploymentPackagePath(deploymentPackage, deploymentPackage.isLive());
	}

	@Override
	public String getDeploymentPackagePath(DeploymentPackage deploymentPackage, boolean isPromotionStore) {
		// Both branches build <store>/<packagename>.<archive type> and turn every backslash into
		// '/', so a Windows store C:\rd\build yields C:/rd/build/app-1.0.zip.
		if(isPromotionStore) {
			return FilenameUtils.separatorsToUnix(localFileDomain.getPromotionStore() + OsUtils.getFileSep() + deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString()); 
		}
		return FilenameUtils.separatorsToUnix(localFileDomain.getBuildStore() + OsUtils.getFileSep() + deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString());
	}

	@Override
	public void mkDirs() throws IOException {
		// Creates both store directories; init must have run first so that the settings are
		// loaded.
		FileServices.createDirectory(new File(localFileDomain.getBuildStore()));
		FileServices.createDirectory(new File(localFileDomain.getPromotionStore()));
	}

	@Override
	public boolean validateArchiveName(String archiveName) {
		// A blank name (null, empty or whitespace only) is always rejected.
		if(StringUtils.isBlank(archiveName)) {
			return false;
		}
		
		String pattern = localFileDomain.getDeploymentPackageSearchString();
		// With no search string, every non-blank name is accepted.
		if(StringUtils.isNotBlank(pattern)) {
			// Regex mode uses String.matches, which must match the whole name: the pattern app
			// accepts only "app", while .*app.* accepts myapp-1.0.zip. Plain mode is a substring
			// test, so app also accepts myapp-1.0.zip.
			if(BooleanUtils.isTrue(localFileDomain.getRegularExpression())) {
				return archiveName.matches(pattern);
			} else {
				return archiveName.contains(pattern);
			}
		}
		
		return true;
	}

	@Override
	public String getLocalRepositoryRoot() {
		return localFileDomain.getBuildStore();
	}

	@Override
	public void promoteArchive(DeploymentPackage deploymentPackage) {
		// The source is always the build-store copy, whatever the package's live flag.
		File sourceFile = new File(FilenameUtils.separatorsToUnix(getDeploymentPackagePath(deploymentPackage, false)));
		File targetFile = new File(FilenameUtils.separatorsToUnix(getLocalPromotionStore() + OsUtils.getFileSep() + deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType()));
		try {
			// An existing promotion copy is kept as it is, so promoting twice copies only once.
			// Any copy failure is rethrown as a RapidDeployException, which needs no throws
			// clause.
			if(!targetFile.exists()) {
				FileServices.copy(sourceFile, targetFile);
			}
		} catch (Exception e) {
			throw new RapidDeployException("There was an error copying the deployment package into the promotion store.", e);
		}
	}

	@Override
	public String getLocalPromotionStore() {
		return localFileDomain.getPromotionStore();
	}

	@Override
	public String getArchiveIdentifier() {
		return localFileDomain.getDeploymentPackageSearchString();
	}

	@Override
	public void setToPromotionStore() {
		// Lasts for the rest of this instance. After it, createArchive, build-store paths and
		// getLocalRepositoryRoot all use the promotion directory.
		localFileDomain.setBuildStore(localFileDomain.getPromotionStore());
	}
	
	@Override
	public String getIconResourceName() {
		return "image/artifact/localfile_64.png";
	}

	@Override
	public String getThumbnailResourceName() {
		return "image/artifact/localfile_24.png";
	}

	@Override
	public boolean isDefaultSelected() {
		return true;
	}

	@Override
	public boolean canDeleteProjectArchives() {
		return true;
	}

	@Override
	public boolean deleteProjectArchives() {
		boolean result = false;
		// Does nothing and returns false unless the delete-project-packages setting is true; a
		// null setting counts as false.
		if(localFileDomain.isDeleteProjectPackages()) {

			// Build-store archives are deleted first, then promotion-store ones. Each file name is
			// the package's string form.
			List<DeploymentPackage> deploymentPackages = deploymentPackageFileReader.listDeploymentPackages(getProject().getName(), localFileDomain, false);
			for(DeploymentPackage deploymentPackage:deploymentPackages) {
				if(new File(localFileDomain.getBuildStore() + File.separatorChar + deploymentPackage).delete()) {
					// The result becomes true once any single file is deleted, and failed
					// deletions are not reported.
					result = true;
				}
			}

			deploymentPackages = deploymentPackageFileReader.listDeploymentPackages(getProject().getName(), localFileDomain, true);
			for(DeploymentPackage deploymentPackage:deploymentPackages) {
				if(new File(localFileDomain.getPromotionStore() + File.separatorChar + deploymentPackage).delete()) {
					result = true;
				}
			}
		}
		return result;
	}
}
