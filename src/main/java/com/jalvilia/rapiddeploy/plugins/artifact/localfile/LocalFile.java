/*
 * Uses two local directories as a project's artifact repository: a build store where archives are
 * created, and a promotion store that receives copies. init must run first, because it loads the
 * project's LocalFileDomain settings and builds the DeploymentPackageFileReader that the
 * repository methods rely on. Listing delegates to the reader and then hands the sorted list to
 * the superclass. Creating, promoting and locating an archive each build the path as store
 * directory, separator, package name, a dot and the archive type. The search string's default is
 * tied to the project name through getDefaultValuesToOverride and
 * getRegexForDefaultValueByFieldKey.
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
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Plugin for local file system integration,
 * see {@link DeploymentPackageFileReader},{@link LocalFileDomain}
 * 
 */
public class LocalFile extends AbstractArtifactRepositoryHandler<LocalFileDomain>{
	private static final long serialVersionUID = -8882602272086932728L;
	/**
	 * Created in init and null before it; it keeps the packages map from its last listing.
	 */
	private DeploymentPackageFileReader deploymentPackageFileReader;
	private static final String DEPLOYMENT_PACKAGE_SEARCH_STRING = "deploymentPackageSearchString";
	/**
	 * Same text as the default search string in LocalFileDomain; getRegexForDefaultValueByFieldKey
	 * returns it for the search-string field, and getDefaultValuesToOverride supplies the project
	 * name for the same key.
	 */
	private static final String DEPLOYMENT_PACKAGE_SEARCH_STRING_DEFAULT_REGEX = "SEARCH_STRING";
	private LocalFileDomain localFileDomain;
	
	@Override
	public String getPluginName() {
		return "Local FileSystem (v"+getPluginVersion()+")";
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.artifact;
	}

	@Override
	public String getPluginVersion() {
		return "5.2.0";
	}
	
	@Override
	public void init(Project project) {
		localFileDomain=super.init(project,LocalFileDomain.class);
		// BooleanUtils.isTrue turns a null regularExpression into false, so an unset flag means
		// the search string is not a regex.
		deploymentPackageFileReader = new DeploymentPackageFileReader(BooleanUtils.isTrue(localFileDomain.getRegularExpression()));
	}
	
	@Override
	protected Map<String, String> getDefaultValuesToOverride() {
		Map<String,String> defaultValuesToOverride = new HashMap<String,String>();
		defaultValuesToOverride.put(DEPLOYMENT_PACKAGE_SEARCH_STRING, getProject().getName());
		return defaultValuesToOverride;
	}
	
	@Override
	public String getRegexForDefaultValueByFieldKey(String fieldKey) {
		return fieldKey.equals(DEPLOYMENT_PACKAGE_SEARCH_STRING)?DEPLOYMENT_PACKAGE_SEARCH_STRING_DEFAULT_REGEX:null;
	}
	
	@Override
	public List<DeploymentPackage> listDeploymentPackages(boolean isFromPromotionStore) {
		log.debug("listDeploymentPackages");

		List<DeploymentPackage> deploymentPackages = deploymentPackageFileReader.listDeploymentPackages(getProject().getName(),localFileDomain,isFromPromotionStore);
		
		// The reader's list is already in reverse natural order; it is passed on with the same
		// store flag.
		return super.updatePackagesInfo(deploymentPackages,isFromPromotionStore);
	}

	@Override
	public File createArchive(DeploymentPackage deploymentPackage, UserDetail user, Set<Resource> selectedResources, List<File> selectedFiles, String archiveRoot, Collection<String> sourceFiles, Log creationLog) throws FileExistsException, RapidDeployBusinessException{
		// New archives always go to the build store: a build store of /opt/pkg/build with package
		// app-3 of type zip gives /opt/pkg/build/app-3.zip.
		File destArchive = new File(localFileDomain.getBuildStore() + File.separatorChar
				+ deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString());
		
		creationLog.info("Package File Path: "+destArchive.getAbsolutePath());
		
		// An existing archive is never overwritten; the caller gets the path, with forward
		// slashes, in the exception.
		if (destArchive.exists()) throw new FileExistsException(FilenameUtils.separatorsToUnix(destArchive.getAbsolutePath()));
		
		deploymentPackage.setSupportLargeFiles(BooleanUtils.isTrue(localFileDomain.getSupportLargeFiles()));
		
		return super.createArchiveFile(deploymentPackage, user, selectedResources, selectedFiles, destArchive, archiveRoot, sourceFiles, creationLog);
	}
	
	@Override
	public boolean deleteArchive(DeploymentPackage deploymentPackage){
		super.deletePackageInfo(deploymentPackage);
		// A live package is looked for in the promotion store, any other in the build store.
		String parentPath = deploymentPackage.isLive() ? localFileDomain.getPromotionStore() : localFileDomain.getBuildStore();
		return new File(parentPath + File.separatorChar + deploymentPackage).delete();
	}

	@Override
	public String downloadArchive(DeploymentPackage deploymentPackage){
		// Returns a path string, not file content; live packages resolve under the promotion
		// store.
		return getDeploymentPackagePath(deploymentPackage, deploymentPackage.isLive());
	}

	@Override
	public String getDeploymentPackagePath(DeploymentPackage deploymentPackage, boolean isPromotionStore) {
		if(isPromotionStore){
			return FilenameUtils.separatorsToUnix(localFileDomain.getPromotionStore()+OsUtils.getFileSep()+deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString()) ;
		}else{
			return FilenameUtils.separatorsToUnix(localFileDomain.getBuildStore()+OsUtils.getFileSep()+deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString());
		}
	}

	@Override
	public void mkDirs() throws IOException{
		FileServices.createDirectory(new File(localFileDomain.getBuildStore()));
		FileServices.createDirectory(new File(localFileDomain.getPromotionStore()));
	}

	@Override
	public boolean validateArchiveName(String archiveName) {
		// Null, empty and whitespace-only names are rejected before any pattern check.
		if(StringUtils.isBlank(archiveName)){
			return false;
		}
		String pattern = localFileDomain.getDeploymentPackageSearchString();
		if(StringUtils.isNotBlank(pattern)){
			if(BooleanUtils.isTrue(localFileDomain.getRegularExpression())){
				// String.matches needs the whole name to match, while the plain branch accepts the
				// search string anywhere: with "app", myapp-1 passes in plain mode but fails in
				// regex mode.
				return archiveName.matches(pattern);
			}else{
				return archiveName.contains(pattern);
			}
		}else{
			// With no search string configured, any non-blank name is accepted.
			return true;
		}
	}

	@Override
	public String getLocalRepositoryRoot() {
		return localFileDomain.getBuildStore();
	}

	@Override
	public void promoteArchive(DeploymentPackage deploymentPackage) {
		File sourceFile = new File(FilenameUtils.separatorsToUnix(getDeploymentPackagePath(deploymentPackage, false)));
		File targetFile = new File(FilenameUtils.separatorsToUnix(getLocalPromotionStore()+OsUtils.getFileSep()+deploymentPackage.getPackagename()+"."+String.valueOf(deploymentPackage.getArchiveType())));
		try {
			// An existing target is left untouched, so promoting the same package twice copies
			// once; any copy failure is rethrown as RapidDeployException.
			if (!targetFile.exists()){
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
		// Afterwards both settings name the promotion directory, so createArchive,
		// getLocalRepositoryRoot and build-store listings all use it.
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
		// Ends true if at least one file was deleted; it stays false when deletion is disabled or
		// nothing was removed.
		boolean result = false;
		// isDeleteProjectPackages treats null as false, so deletion must be switched on
		// explicitly.
		if(localFileDomain.isDeleteProjectPackages()){
			// Each listing rescans its store and resets the reader's map, so the second loop sees
			// only promotion-store packages.
			for (DeploymentPackage deploymentPackage: deploymentPackageFileReader.listDeploymentPackages(getProject().getName(),localFileDomain,false)) {
				if(new File(localFileDomain.getBuildStore() + File.separatorChar + deploymentPackage).delete()){
					result=true;
				}
			}
			for (DeploymentPackage deploymentPackage: deploymentPackageFileReader.listDeploymentPackages(getProject().getName(),localFileDomain,true)) {
				if(new File(localFileDomain.getPromotionStore() + File.separatorChar + deploymentPackage).delete()){
					result=true;
				}
			}
		}
		return result;
	}
}
