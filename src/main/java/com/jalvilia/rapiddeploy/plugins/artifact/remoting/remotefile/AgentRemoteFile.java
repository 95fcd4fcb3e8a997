/*
 * Keeps a project's deployment packages in a local build store and promotion store, and syncs them
 * with remote servers reached through a remoting agent transport. init must run first: it loads
 * the plugin settings and the server service that every transfer uses to turn comma-separated
 * server display names into transports. downloadArchive finds a package in the local build store,
 * then on repository servers, then on build servers, and checks it against a per-server manifest
 * whose lines hold package name, CRC32 checksum and a production flag. promoteArchive rewrites
 * that manifest with the flag set and copies the package into the promotion store. Manifests are
 * downloaded into the local build store, edited there and uploaded back.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.remoting.remotefile;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransport;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.artifactrepository.AbstractArtifactRepositoryHandler;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;

/**
 * All settings come from remoteFileDomain, and all three instance fields stay null until init
 * runs, so every other instance method depends on init having been called.
 */
public class AgentRemoteFile extends AbstractArtifactRepositoryHandler<AgentRemoteFileDomain> {

	private static final long serialVersionUID = 3517678255903296785L;
	
	/**
	 * Key of the settings field whose default is replaced by the project name in
	 * getDefaultValuesToOverride.
	 */
	private static final String DEPLOYMENT_PACKAGE_SEARCH_STRING = "deploymentPackageSearchString";
	private static final String DEPLOYMENT_PACKAGE_SEARCH_STRING_DEFAULT_REGEX = "SEARCH_STRING";
	
	private AgentDeploymentPackageRemoteFileReader deploymentPackageFileReader;
	
	private AgentRemoteFileDomain remoteFileDomain;

	private ServerService serverService;
	
	/**
	 * Suffix added to a server's display name to form its manifest file name. For example, server
	 * "repo1" gives "repo1.buildstore.manifest", kept both in that server's build store and in the
	 * local build store.
	 */
	private static final String BUILD_STORE_FILENAME = ".buildstore.manifest";
	
	@Override
	public String getPluginName() {
		return "Agent - Remote FileSystem (v" + getPluginVersion() + ")";
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.artifact;
	}
	
	@Override
	public String getPluginVersion() {
		return "5.1.0";
	}
	
	@Override
	public void init(Project project) {
		 // Order matters: the domain must be loaded before the reader is built, and the reader is
		 // handed the same server service that the transfer methods use.
		 remoteFileDomain = super.init(project, AgentRemoteFileDomain.class);
         serverService = AppContext.get().getBean("serverService",
                        ServerService.class);
         deploymentPackageFileReader = new AgentDeploymentPackageRemoteFileReader(serverService);
         
	}
	
	@Override
	protected Map<String, String> getDefaultValuesToOverride() {
        // Override the variable fields to set default values.
        Map<String, String> defaultValuesToOverride = new HashMap<String, String>();
        // With this default, validateArchiveName accepts only archive names that contain the
        // project name.
        defaultValuesToOverride.put(DEPLOYMENT_PACKAGE_SEARCH_STRING, getProject().getName());
        return defaultValuesToOverride;
	}
 
	public String getRegexForDefaultValueByFieldKey(String fieldKey){
        // Only the search-string field has a placeholder token; every other key yields null.
        return (fieldKey.equals(DEPLOYMENT_PACKAGE_SEARCH_STRING)) ?  DEPLOYMENT_PACKAGE_SEARCH_STRING_DEFAULT_REGEX : null;
	}
	
	@Override
	public java.util.List<DeploymentPackage> listDeploymentPackages(boolean isFromPromotionStore) {
		if(log.isDebugEnabled()) log.debug("listDeploymentPackages");
		// The reader lists what is in the configured store, and the superclass then merges stored
		// package information into that list.
		List<DeploymentPackage> deploymentPackages = deploymentPackageFileReader.listDeploymentPackages(getProject().getName(), remoteFileDomain, isFromPromotionStore);
		return super.updatePackagesInfo(deploymentPackages, isFromPromotionStore);
	};
	
	@Override
	public File createArchive(DeploymentPackage deploymentPackage, UserDetail user,
			Set<Resource> selectedResources, List<File> selectedFiles,
			String archiveRoot, Collection<String> sourceFiles, Log creationLog) throws FileExistsException, RapidDeployBusinessException {

		// Always resolves in the build store, whatever the package's live flag. For example, name
		// "app-1.0" with archive type "zip" gives "<buildStore>/app-1.0.zip".
		final File destArchive = new File(remoteFileDomain.getBuildStore() + File.separatorChar + deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString());

		creationLog.info("Package File Path: " + destArchive.getAbsolutePath());

		// Existing archives are never overwritten; the caller gets a FileExistsException carrying
		// the Unix-style path.
		if ( destArchive.exists() ) {
			throw new FileExistsException(FilenameUtils.separatorsToUnix(destArchive.getAbsolutePath()) + " already exists.");
		}

		return super.createArchiveFile(deploymentPackage, user, selectedResources, selectedFiles, destArchive, archiveRoot, sourceFiles, creationLog);

	};

	@Override
	public boolean deleteArchive(DeploymentPackage deploymentPackage) {
		
		// A non-live package first triggers a recursive call for its live twin, so the
		// promotion-store copy is removed too. That recursive call is live, so it does not recurse
		// again.
		if (!deploymentPackage.isLive()) {
			deleteArchive(new DeploymentPackage(deploymentPackage.getPackagename(), deploymentPackage.getArchiveType(), true));
		}
		
		super.deletePackageInfo(deploymentPackage);
		String parentPath = (deploymentPackage.isLive())?(remoteFileDomain.getPromotionStore()):(remoteFileDomain.getBuildStore());
		// The path is built from the package object's string form. The returned flag reflects only
		// this delete, not the one done by the recursive call.
		return new File(parentPath + File.separatorChar + deploymentPackage).delete();
	}

	@Override
	public String getDeploymentPackagePath(DeploymentPackage deploymentPackage, boolean isPromotionStore) {
		// Same layout as createArchive, but the store is chosen by the flag and separators are
		// normalised to '/'.
		if (isPromotionStore) {
			return FilenameUtils.separatorsToUnix(remoteFileDomain.getPromotionStore() + OsUtils.getFileSep() + deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString());
		}
		return FilenameUtils.separatorsToUnix(remoteFileDomain.getBuildStore() + OsUtils.getFileSep() + deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString());
	}

	@Override
	public String downloadArchive(DeploymentPackage deploymentPackage) {
		
		String packageName = deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString();
		
		// The path is fixed here from the live flag, so later exists() checks re-read this same
		// location after any download.
		File localPackage = new File(((deploymentPackage.isLive()) ? remoteFileDomain.getPromotionStore() : remoteFileDomain.getBuildStore()) + OsUtils.getFileSep() + packageName);

		// A name with 10 contiguous digits is treated as a latest configuration package. When
		// modification is allowed and the file is present, all manifest checks are skipped.
		if (remoteFileDomain.isModifiable() && StringUtils.containsContiguousDigits(deploymentPackage.getPackagename(), 10) && localPackage.exists()) {
			log.warn("This package [" + packageName + "] is a latest configuration package and package modifications are allowed. No further remote SCP checking.");
			return localPackage.getAbsolutePath();
		}
		
		// When modification is not allowed, such a package also skips every check. Its local path
		// is returned after an error is logged, even if the file is absent.
		if (!remoteFileDomain.isModifiable() && StringUtils.containsContiguousDigits(deploymentPackage.getPackagename(), 10)) {
			log.error("Deployment package [" + packageName + "] is a latest configuration package and package modifications are not allowed for this plugin or project.");
			return localPackage.getAbsolutePath();
		}
		
		if (localPackage.exists()) {

			// Resolving the servers throws if any configured name is unknown or uses another
			// transport.
			final List<JBossRemotingTransport> transports = getHandlers(remoteFileDomain.getRepositoryServers(), serverService);

			// Without repository servers there is no manifest to check against
			if (transports.isEmpty()) {
				return localPackage.getAbsolutePath();
			}

			// Servers are tried in configuration order until one manifest matches.
			// moveProductionDeploymentPackage may copy the file to the promotion store, but it
			// returns the build-store path, so localPackage ends up there even for a live package.
			boolean checkSumsMatch = false;
			for (JBossRemotingTransport repositoryHandler : transports ) {
				List<String> contents = downloadAndReadManifest(repositoryHandler, remoteFileDomain.getBuildStore());
				checkSumsMatch = testCheckSum(contents, packageName, FileServices.getCRC32CheckSum(localPackage.getAbsolutePath()));
				if (checkSumsMatch) {
					localPackage = new File(moveProductionDeploymentPackage(contents, packageName));
					break;
				}
			}
			// Also reached when every manifest was null or lacked the package, because
			// testCheckSum then returns false.
			if (!checkSumsMatch) {
				throw new RapidDeployException("The local deployment package checksum does not match that in the downloaded manifest file. This package is not deployable. Has the package been tampered with in the local or remote repository?");
			}

		} else { // The package does not exist in the local build store
			
			log.info("Deployment package [" + packageName + "] not found in local servers build store. Now looking in repository servers.");
			// This yields the first repository server whose download produced the file. It yields
			// null when none is configured or none produced it, and it throws when the final
			// attempt failed.
			JBossRemotingTransport repositoryHandler = downloadFromRemoteServers(packageName, remoteFileDomain.getRepositoryServers());
			if (repositoryHandler == null) {
				// If no download produced the file, the first configured repository server is
				// still used as the manifest holder.
				final List<JBossRemotingTransport> repositoryHandlers = getHandlers(remoteFileDomain.getRepositoryServers(), serverService);
				if (!repositoryHandlers.isEmpty()) {
					repositoryHandler = repositoryHandlers.get(0);
				}
			}

			if (repositoryHandler != null) {
				// Re-checks the disk, since the download lands in the build store.
				if (!localPackage.exists()) {
					// We couldn't get it from the repository and we couldn't get it from the local build store, try the remote build servers
					log.info("Deployment package [" + packageName + "] not found on repository servers. Now looking in build servers.");
					// Build servers are only a source; the returned handler is ignored, and the
					// manifest used afterwards is still the repository server's.
					downloadFromRemoteServers(packageName, remoteFileDomain.getBuildServers());
					
					if (!localPackage.exists()) {
						log.error("Deployment package [" + packageName + "] not found in local buildstore, repository servers or build servers.");
						throw new RapidDeployException(
								"Deployment package [" + packageName + "] not found in local buildstore, repository servers or build servers."
								);
					}

					// The file has been moved from the remote build servers to the local server. Now copy the file to the remote repository.
					log.info("Uploading deployment package [" + packageName + "] to the repository server.");
					// Only the first repository server that resolves gets the file. Upload errors
					// are logged there and not rethrown.
					uploadToFirstRemoteServer(deploymentPackage, false, remoteFileDomain.getRepositoryServers());

					// Copy the manifest file from the remote repository
					List<String> contents = downloadAndReadManifest(repositoryHandler, remoteFileDomain.getBuildStore());
					// Adds or replaces the entry with the fresh checksum and flag false, then
					// writes the local manifest copy that uploadManifest sends back.
					contents = updateManifestContents(contents, packageName, FileServices.getCRC32CheckSum(localPackage.getAbsolutePath()), false, repositoryHandler);

					// Upload the manifest file with the new package
					uploadManifest(repositoryHandler);
				} else {
					// Check the manifest to ensure there isn't a checksum miss match and to ensure the file has not been promoted to production.

					String crc32CheckSum = FileServices.getCRC32CheckSum(localPackage.getAbsolutePath());
					// The file came from a repository server. If the manifest already lists it,
					// the checksums must agree; otherwise the package is recorded as a new,
					// non-production entry.
					List<String> contents = downloadAndReadManifest(repositoryHandler, remoteFileDomain.getBuildStore());
					if (contents != null && manifestContainsEntry(contents, packageName)) {
						if (testCheckSum(contents, packageName, crc32CheckSum)) {
							localPackage = new File(moveProductionDeploymentPackage(contents, packageName));
						} else {
							throw new RapidDeployException("The deployment package and manifest file have been downloaded from the remote respository, but the checksums do not match.  This package is not deployable.  Has the package been tampered with in the remote repository?");
						}
					} else {
						contents = updateManifestContents(contents, packageName, crc32CheckSum, false, repositoryHandler);
						// Upload the manifest file with the new package
						uploadManifest(repositoryHandler);
					}
				}
			} else {
				// There is no repository handler
				downloadFromRemoteServers(packageName, remoteFileDomain.getBuildServers());

				if (!localPackage.exists()) {
					log.error("Deployment package [" + packageName + "] not found in local buildstore, repository servers or build servers.");
					throw new RapidDeployException(
							"Deployment package [" + packageName + "] not found in local buildstore, repository servers or build servers."
							);
				}
			}
		}
		return localPackage.getAbsolutePath();
	}

	/**
	 * Returns the manifest lines, or null when the handler or server is null or the local copy
	 * cannot be read. In the unreadable case an empty local manifest is created first.
	 */
	public static List<String> downloadAndReadManifest(JBossRemotingTransport repositoryHandler, String localBuildStore) {

		if (repositoryHandler != null) {
			final Server server = repositoryHandler.getServer();
			if (server != null) {
				String manifestFileName = server.getDisplayname() + BUILD_STORE_FILENAME;
				String sourceManifestFile = FilenameUtils.separatorsToUnix(server.getBuildStore() + OsUtils.getFileSep() + manifestFileName);
				String targetManifestFile = FilenameUtils.separatorsToUnix(localBuildStore + OsUtils.getFileSep() + manifestFileName);

				if (log.isDebugEnabled()) log.debug("Downloading remote repository manifest [" + sourceManifestFile + "] to local filesystem ["+targetManifestFile+"] from server "+server.getDisplayname());	
				// Hostnames are tried in order, and the loop stops at the first successful
				// download.
				for ( final String hostname : ServerHostnameHelper.getHostnames(server, true)) {
					try {
						repositoryHandler.downloadFile(hostname, sourceManifestFile, targetManifestFile);
					} catch (Exception e) {
						log.warn("The remote manifest file: " + sourceManifestFile + " on server: " + server.getDisplayname() + " hostname: "+hostname+" could not be read");
						continue;
					}
					
					break;
				}
				
				// The local copy is read even if every host failed, so a file left by an earlier
				// download can be returned.
				try {
					return FileServices.readFile(targetManifestFile);
				} catch (Exception e) {
					log.warn("There was an error reading the contents of the build store manifest file: " + targetManifestFile, e);
					try {
						FileServices.createFile(new File(targetManifestFile), true, true, false, true);
					} catch (IOException e1) {
						throw new RapidDeployException("There was an error creating an empty build store manifest file: " + targetManifestFile, e);
					}
				}
			}			
		}  
		return null;
	}
	
	/**
	 * Sends the local manifest copy to the server's build store. The upload is repeated for every
	 * hostname, and any failure propagates to the caller.
	 */
	private void uploadManifest(JBossRemotingTransport repositoryHandler) {
		if (repositoryHandler != null) {
			final Server server = repositoryHandler.getServer();
			if (server != null) {
				String manifestFileName = server.getDisplayname() + BUILD_STORE_FILENAME;
				String sourceManifestFile = FilenameUtils.separatorsToUnix(server.getBuildStore() + OsUtils.getFileSep() + manifestFileName);
				String targetManifestFile = FilenameUtils.separatorsToUnix(remoteFileDomain.getBuildStore() + OsUtils.getFileSep() + manifestFileName);
				
				if (log.isDebugEnabled()) log.debug("Uploading local manifest file [" + targetManifestFile + "] to remote filesystem ["+sourceManifestFile+"] for: " + getProject().getName() + " on server " + repositoryHandler.getServer().getDisplayname());	
				for ( final String hostname : ServerHostnameHelper.getHostnames(server, true)) {
					repositoryHandler.uploadFile(hostname, targetManifestFile, sourceManifestFile);
				}
			}			
		}
	}

	/**
	 * Rebuilds the manifest, replacing every line that starts with packageName, or appending one
	 * entry if none does, then saves it locally under the repository server's manifest name. For
	 * example, with packageName "app.zip", the line "app.zip 111 false" becomes "app.zip 222
	 * true".
	 */
	private List<String> updateManifestContents(List<String> contents, String packageName, String crc32CheckSum, boolean isProduction, JBossRemotingTransport repositoryHandler) {

		List<String> newContents = new ArrayList<>();
		boolean isAdded = false;	
		if (contents != null && ! contents.isEmpty()) {
			for( String line : contents) {
				if (line.startsWith(packageName)) {
					updateContents(packageName, crc32CheckSum, newContents, isProduction);
					isAdded = true;
				} else {
					newContents.add(line);
				}
			}
		}
		if (!isAdded) {
			updateContents(packageName, crc32CheckSum, newContents, isProduction);
		}
		// At least one entry has been added by this point, so the local file is always rewritten.
		if (newContents != null && ! newContents.isEmpty()) {
			String targetManifestFile = FilenameUtils.separatorsToUnix(remoteFileDomain.getBuildStore() + OsUtils.getFileSep() + repositoryHandler.getServer().getDisplayname() + BUILD_STORE_FILENAME);
			try {
				if (log.isDebugEnabled()) log.debug("Updating contents of local manifest file [" + targetManifestFile + "] for: " + getProject().getName());	
				FileServices.writeToFile(newContents, new File(targetManifestFile));
			} catch (Exception e) {
				throw new RapidDeployException("There was an error updating the contents of the build store manifest file: " + targetManifestFile, e);
			}
		}
		
		return newContents;
	}

	/**
	 * Matches by prefix on non-blank lines, the same rule used by the checksum test and the
	 * promotion check.
	 */
	private boolean manifestContainsEntry(List<String> contents, String packageName) {
		if (contents != null && ! contents.isEmpty()) {
			for( String line : contents) {
				if (org.apache.commons.lang.StringUtils.isNotBlank(line) && line.startsWith(packageName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The first non-blank line that starts with the name and has at least two space-separated
	 * fields decides the result. Its second field must equal the checksum exactly. For example,
	 * "app.zip 3456 false" with "3456" gives true. Null or empty contents give false.
	 */
	private boolean testCheckSum(List<String> contents, String packageName, String crc32CheckSum) {
		
		if (contents != null && ! contents.isEmpty()) {
			for( String line : contents) {
				if (org.apache.commons.lang.StringUtils.isNotBlank(line) && line.startsWith(packageName)) {
					String[] vals = line.split(" ");
					if (vals.length > 1) {
						return crc32CheckSum.equals(line.split(" ")[1]);	
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Copies the package to the promotion store when a matching line's third field parses as true
	 * (case-insensitive). It also copies when the manifest is null or empty. The result is always
	 * the build-store path, never the promotion copy.
	 */
	private String moveProductionDeploymentPackage(List<String> contents, String packageName) {
		
		File targetFile = new File(FilenameUtils.separatorsToSystem(remoteFileDomain.getPromotionStore() + OsUtils.getFileSep() + packageName));
		
		if (contents != null && ! contents.isEmpty()) {
			for( String line : contents) {
				if (org.apache.commons.lang.StringUtils.isNotBlank(line) && line.startsWith(packageName)) {
					String[] vals = line.split(" ");
					if (vals.length > 2 && Boolean.parseBoolean(line.split(" ")[2])) {
						doPromote(targetFile, packageName);
					}
				}
			}
		
		// There are no contents for the manifest, perhaps it is a new implementation.
		} else {
			doPromote(targetFile, packageName);
		}
		
		return remoteFileDomain.getBuildStore() + OsUtils.getFileSep() + packageName;
	}
	
	/**
	 * Copies only when the target is absent, so an existing promoted copy is kept as is. The
	 * returned path is not used by its callers here.
	 */
	private String doPromote(File targetFile, String packageName) {
		// Copy from buildstore to promotionstore if file does not exist.
		try {
			if (! targetFile.exists()) {
				FileServices.copy(new File(FilenameUtils.separatorsToSystem(remoteFileDomain.getBuildStore() + OsUtils.getFileSep() + packageName)), targetFile);
			}
			return targetFile.getAbsolutePath();
		} catch (IOException e) {
			throw new RapidDeployException("There was an error copying the deployment package to the local promotion store.", e);
		}
	}

	private void updateContents(String packageName, String crc32CheckSum, List<String> newContents, boolean isProduction) {
		// The line format is name, checksum and flag separated by single spaces, e.g. "app.zip
		// 3456 false". testCheckSum and moveProductionDeploymentPackage read it back by splitting
		// on spaces.
		newContents.add(packageName + " " + crc32CheckSum + " " + isProduction);
	}

	/**
	 * Downloads into a temporary directory and then moves the file into the build store. Servers
	 * are tried in configuration order, and each server's hostnames are tried until one works.
	 */
	private JBossRemotingTransport downloadFromRemoteServers(String fileName, String remoteServers) {

		String targetFile = remoteFileDomain.getBuildStore() + OsUtils.getFileSep() + fileName;
		
		final String downloadDirectory;
		
		String sourceFile;
		// A blank download directory falls back to "<buildStore>/tmp".
		if (org.apache.commons.lang.StringUtils.isBlank(remoteFileDomain.getDownloadDirectory())) {
			downloadDirectory = remoteFileDomain.getBuildStore() + OsUtils.getFileSep() + "tmp";
		} else {
			downloadDirectory = remoteFileDomain.getDownloadDirectory();
		}

		final File downloadDirectoryFile = new File(downloadDirectory);
		
		// The directory is created on demand, and the call fails if mkdirs cannot create it.
		if (!downloadDirectoryFile.exists()) {
			boolean created = downloadDirectoryFile.mkdirs();
			
			if(!created) {
				throw new RapidDeployException("Download directory [" + downloadDirectory + "] does not exist and could not be created on this server.");
			}
		}
		
		String tmpFile = downloadDirectory + OsUtils.getFileSep() + fileName;
		
		List<JBossRemotingTransport> handlers = getHandlers(remoteServers, serverService);
		Exception ex = null;
		
		if ( handlers != null && ! handlers.isEmpty( ) ) {
			for( JBossRemotingTransport handler : handlers) {
				
				Server server = handler.getServer();
				
				sourceFile = server.getBuildStore() + OsUtils.getFileSep() + fileName;
				
				if (log.isDebugEnabled()) log.debug("Downloading remote file [" + sourceFile + "] to local filesystem ["+targetFile+"] for: " + getProject().getName() + " from server " + server.getDisplayname());	
				for ( final String hostname : ServerHostnameHelper.getHostnames(server, true)) {
					try {
						handler.downloadFile(hostname, sourceFile, tmpFile);
						// Clears failures from earlier hostnames so a later success counts as
						// success.
						ex = null;
					} catch ( Exception e ) {
						log.error("The remote package file: [" + sourceFile + "] on server: [" +  server.getDisplayname() + "] hostname: "+hostname+" could not be downloaded. [" + ExceptionUtils.getRootCauseMessage(e) + "].");
						ex = e;
						continue;
					}
					
					break;
				}
				
				if (ex == null) {
					try {
						File targetFileFile = new File(targetFile);
						// If the build store already holds the file, the downloaded copy is
						// discarded and the existing one kept. When no temporary file appeared,
						// the loop moves on to the next server.
						if (! targetFileFile.exists() &&  new File(tmpFile).exists() ) {
							if(log.isDebugEnabled()) log.debug("Moving file [" + tmpFile + "] to  [" + targetFile + "] for: " + getProject().getName());
							FileUtils.moveFile(new File(tmpFile), targetFileFile);
							return handler;
						} else if (new File(tmpFile).exists()) {
							FileUtils.deleteQuietly(new File(tmpFile));
							return handler;
						}
					} catch (IOException e) {
						throw new RapidDeployException("The package file: [" + tmpFile + "] on server: ["+ server.getDisplayname() + "] could not be moved to: ["+targetFile+"].", e);
					}

				}
			}
			
			// Only the outcome of the last attempt is checked here. Earlier server failures
			// followed by a success that left no file end in a null return instead.
			if (ex != null) {
				throw new RapidDeployException("The remote package file: [" + fileName + "] could not be downloaded. [" + ExceptionUtils.getRootCauseMessage(ex) + "].");
			}
			
		} 
		return null;
	}

	/**
	 * Walks the names in order; the first non-blank name that resolves receives the package on
	 * every hostname, and then the method returns. Any exception, including an unknown server, is
	 * logged and the next name is tried.
	 */
	private void uploadToFirstRemoteServer(DeploymentPackage deploymentPackage, boolean isProduction, String remoteServers) {

		List<String> serverNames = getServerNames(remoteServers);
		
		if ( serverNames != null && ! serverNames.isEmpty() ) {
			for( String serverName : serverNames) {
				
				try {
					if (org.apache.commons.lang.StringUtils.isNotBlank(serverName) ) {
						String packageName = deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString();
						String sourceFile = FilenameUtils.separatorsToUnix(remoteFileDomain.getBuildStore() + OsUtils.getFileSep() + packageName);
						JBossRemotingTransport handler = getTransportHandler(serverService, serverName);
						String targetFile = FilenameUtils.separatorsToUnix(handler.getServer().getBuildStore() + OsUtils.getFileSep() + packageName);
							
						
						if (log.isDebugEnabled()) log.debug("Uploading local deployment package [" + sourceFile + "] to remote filesystem ["+targetFile+"] for: " + getProject().getName() + " on server " + serverName);
						Server server = handler.getServer();
						for ( final String hostname : ServerHostnameHelper.getHostnames(server, true)) {
							handler.uploadFile(hostname, sourceFile, targetFile);
						}

						return;
					}
				} catch (Exception e) {
					log.error("There was an error uploading the deployment package to the remote server: " + serverName, e);
				}
				
			}
		} 
	}
	
	/**
	 * Load errors are swallowed, so a failed lookup and an absent server both produce the same
	 * not-defined message.
	 */
	private static JBossRemotingTransport getTransportHandler(ServerService serverService, String serverName) {

		Server server = null;
		AbstractTransportHandler<?> handler;
		try {
			server = serverService.loadServerByDisplayname(serverName, true, false);
		} catch (Exception e) {
		}
		
		if (server == null) {
			throw new RapidDeployException("Server with display name [" + serverName + "] is defined in the Project Artifact AgentRemoteFile plugin, but it does not exist as a RapidDeploy defined Server.  Please check the Server exists in RapidDeploy.");
		}
		
		handler = TransportHandlerFactory.getTransportImpl(server);
		// Only agent remoting transports can move files for this plugin; other transport types are
		// rejected.
		if (!(handler instanceof JBossRemotingTransport)) {
			throw new RapidDeployException("Server with display name [" + serverName + "] is incompatible with the Project Artifact AgentRemoteFile plugin, please choose a Server that is defined with an Remoting Agent transport mechanism.");
		} 
		
		return (JBossRemotingTransport)handler;
	}

	/**
	 * Splits on commas, trims, and drops duplicates while keeping first-seen order. For example,
	 * "repo1, repo2,repo1" gives [repo1, repo2]. Empty entries are kept as "" once.
	 */
	private static List<String> getServerNames(String serverDisplayNames) {
		List<String> serverNames = new ArrayList<String>();
		
		if ( org.apache.commons.lang.StringUtils.isNotBlank(serverDisplayNames) ) {
			String[] remoteServerNames = serverDisplayNames.split(",");
			for (String remoteServerName : remoteServerNames) {
				if (!serverNames.contains(remoteServerName.trim())) {
					serverNames.add(remoteServerName.trim());
				}
			}
		}
		return serverNames;
	}
		
	/**
	 * Resolves every name and stops with the first exception. A blank input gives an empty list.
	 */
	public static List<JBossRemotingTransport> getHandlers(String serverDisplayNames, ServerService serverService) {
		
		List<JBossRemotingTransport> handlers = new ArrayList<JBossRemotingTransport> ();

		List<String> serverNames = getServerNames(serverDisplayNames);
		
		if ( serverNames != null && ! serverNames.isEmpty() ) {
			for( String serverName : serverNames) {
				handlers.add(getTransportHandler(serverService, serverName));
			}
		}
		
		return handlers;
	}
	
	@Override
	public void mkDirs() throws IOException {
		// Creates both stores used by every path built in this class.
		FileServices.createDirectory(new File(remoteFileDomain.getBuildStore()));	
		FileServices.createDirectory(new File(remoteFileDomain.getPromotionStore()));	
	}

	@Override
	public boolean validateArchiveName(String archiveName) {
		String pattern = remoteFileDomain.getDeploymentPackageSearchString();
		// The check is a plain substring test, not a regex. For example, pattern "shop" accepts
		// "shop-1.0.zip". A null pattern accepts every name.
		if (pattern != null && !archiveName.toString().contains(pattern))
			return false;
		return true;
	}

	@Override
	public String getLocalRepositoryRoot() {
		return remoteFileDomain.getBuildStore();
	}


	@Override
	public void promoteArchive(DeploymentPackage deploymentPackage) {
		
		if(log.isDebugEnabled()) log.debug("promoteArchive");	
		
		String packageName = deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString();		
		
		// With no repository servers, the package is copied straight from the build store to the
		// promotion store, because null contents always trigger the copy.
		if (org.apache.commons.lang.StringUtils.isBlank(remoteFileDomain.getRepositoryServers())) {
			moveProductionDeploymentPackage(null, packageName);
			return;
		}
		
		// Fetch the package from the repository servers
		JBossRemotingTransport repositoryHandler = downloadFromRemoteServers(packageName, remoteFileDomain.getRepositoryServers());
		
		if (repositoryHandler != null) {
			// Copy the manifest file from the remote repository
			List<String> contents = downloadAndReadManifest(repositoryHandler, remoteFileDomain.getBuildStore());
			// The checksum is taken from the build-store copy and written with flag true. That
			// makes the following moveProductionDeploymentPackage call copy the file into the
			// promotion store. If no repository server produced the file, nothing is promoted and
			// no error is raised.
			contents = updateManifestContents(contents, packageName, FileServices.getCRC32CheckSum(getDeploymentPackagePath(deploymentPackage, false)), true, repositoryHandler);
			uploadManifest(repositoryHandler);

			moveProductionDeploymentPackage(contents, packageName);
		}
	}

	@Override
	public String getLocalPromotionStore() {
		return remoteFileDomain.getPromotionStore();
	}

	@Override
	public String getArchiveIdentifier() {
		return remoteFileDomain.getDeploymentPackageSearchString();
	}

	@Override
	public void setToPromotionStore() {
		// Overwrites the build-store setting with the promotion-store path. From then on
		// createArchive, downloads and local manifests all resolve in the promotion store, and no
		// method here restores the old value.
		remoteFileDomain.setBuildStore(remoteFileDomain.getPromotionStore());
	}

	@Override
	public boolean canModifyArchive() {
		// The same flag decides whether downloadArchive returns latest configuration packages
		// without manifest checks.
		return remoteFileDomain.isModifiable();
	}


	@Override
	public String getIconResourceName() {
		return "image/artifact/remote-folder_64.png";
	}

	@Override
	public String getThumbnailResourceName() {
		return "image/artifact/remote-folder_24.png";
	}
}
