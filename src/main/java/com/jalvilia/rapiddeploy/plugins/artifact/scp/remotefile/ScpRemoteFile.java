/*
 * Keeps deployment packages in a local build store and a local promotion store, and fetches
 * missing packages over the SSH transport from configured repository servers, then from build
 * servers. Each repository server has a manifest file with one line per package in the form "name
 * checksum isProduction". The manifest is downloaded into the local build store, edited there and
 * uploaded back. downloadArchive compares a local package's CRC32 checksum with its manifest entry
 * before returning the package path, and entries flagged as production are copied into the
 * promotion store. init must run first, because it sets the domain configuration, server service
 * and package reader that the other instance methods use.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.scp.remotefile;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.JschTransport;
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
 * This plugin retrieves deployment packages from a remote server via SCP. Optionally, a repository server and build store can be configured to optimise network transfers.
 * 
 */
public class ScpRemoteFile extends AbstractArtifactRepositoryHandler<ScpRemoteFileDomain> {
  private static final long serialVersionUID = 3517678255903296785L;
  /**
   * Config field key whose default value is overridden with the project name in
   * getDefaultValuesToOverride.
   */
  private static final String DEPLOYMENT_PACKAGE_SEARCH_STRING = "deploymentPackageSearchString";
  /**
   * Regex returned by getRegexForDefaultValueByFieldKey for the search-string key only.
   */
  private static final String DEPLOYMENT_PACKAGE_SEARCH_STRING_DEFAULT_REGEX = "SEARCH_STRING";

  /**
   * Created in init from the server service; listDeploymentPackages delegates to it.
   */
  private ScpDeploymentPackageRemoteFileReader deploymentPackageFileReader;
  /**
   * Plugin configuration loaded in init; every store path and server list below is read from it,
   * and setToPromotionStore changes it in place.
   */
  private ScpRemoteFileDomain scpRemoteFileDomain;

  private ServerService serverService;
  /**
   * Appended to a server's display name to form that server's manifest file name, e.g. server
   * "repo1" gives "repo1.buildstore.manifest", kept both in the remote server's build store and in
   * this plugin's local build store.
   */
  private static final String BUILD_STORE_FILENAME = ".buildstore.manifest";

  @Override
  public String getPluginName() {
    // With the version below this yields "Scp Remote FileSystem (v5.1.0)".
    return "Scp Remote FileSystem (v" + getPluginVersion() + ")";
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
  public void init(final Project project) {
    // Order matters: the domain is loaded first, then the server service is looked up in the
    // Spring context, and the reader is built on that service.
    scpRemoteFileDomain = super.init(project, ScpRemoteFileDomain.class);
    serverService = AppContext.get().getBean("serverService", ServerService.class);
    deploymentPackageFileReader = new ScpDeploymentPackageRemoteFileReader(serverService);
  }

  @Override
  protected Map<String, String> getDefaultValuesToOverride() {
    final Map<String, String> defaultValuesToOverride = new HashMap<String, String>();
    // The search string defaults to the project's name.
    defaultValuesToOverride.put(DEPLOYMENT_PACKAGE_SEARCH_STRING, getProject().getName());
    return defaultValuesToOverride;
  }

  @Override
  public String getRegexForDefaultValueByFieldKey(final String fieldKey) {
    // Any key other than the search-string key has no default regex and gets null.
    return fieldKey.equals(DEPLOYMENT_PACKAGE_SEARCH_STRING) ? DEPLOYMENT_PACKAGE_SEARCH_STRING_DEFAULT_REGEX : null;
  }

  @Override
  public List<DeploymentPackage> listDeploymentPackages(final boolean isFromPromotionStore) {

    if (log.isDebugEnabled()) {
      log.debug("listDeploymentPackages");
    }

    // The reader lists the packages, and the base class then merges stored package info into them
    // before they are returned.
    final List<DeploymentPackage> deploymentPackages = deploymentPackageFileReader.listDeploymentPackages(getProject().getName(), scpRemoteFileDomain, isFromPromotionStore);
    return super.updatePackagesInfo(deploymentPackages, isFromPromotionStore);
  }

  @Override
  public File createArchive(final DeploymentPackage deploymentPackage, final UserDetail user, final Set<Resource> selectedResources, final List<File> selectedFiles,
      final String archiveRoot, final Collection<String> sourceFiles, final Log creationLog) throws FileExistsException, RapidDeployBusinessException {

    // Path is buildStore + separator + package name + "." + archive type, e.g. package "app-1.0"
    // becomes "<buildStore>/app-1.0.<archiveType>".
    final File destArchive = new File(scpRemoteFileDomain.getBuildStore() + File.separatorChar + deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString());

    creationLog.info("Package File Path: " + destArchive.getAbsolutePath());

    // An existing archive is never overwritten; the caller gets FileExistsException with a
    // Unix-style path.
    if (destArchive.exists()) {
      throw new FileExistsException(FilenameUtils.separatorsToUnix(destArchive.getAbsolutePath()) + " already exists.");
    }
    return super.createArchiveFile(deploymentPackage, user, selectedResources, selectedFiles, destArchive, archiveRoot, sourceFiles, creationLog);
  }

  @Override
  public boolean deleteArchive(final DeploymentPackage deploymentPackage) {
    // Package info is removed before the file delete is attempted, so it is gone even when the
    // delete returns false.
    super.deletePackageInfo(deploymentPackage);
    final String parentPath = deploymentPackage.isLive() ? scpRemoteFileDomain.getPromotionStore() : scpRemoteFileDomain.getBuildStore();
    // Live packages are looked up under the promotion store and others under the build store; the
    // result is File.delete's return value, which is false when nothing was deleted.
    return new File(parentPath + File.separatorChar + deploymentPackage).delete();
  }

  @Override
  public String getDeploymentPackagePath(final DeploymentPackage deploymentPackage, final boolean isPromotionStore) {
    // Both branches produce the same "<store>/<name>.<archiveType>" form with Unix separators;
    // only the store differs.
    if (isPromotionStore) {
      return FilenameUtils.separatorsToUnix(scpRemoteFileDomain.getPromotionStore() + OsUtils.getFileSep() + deploymentPackage.getPackagename() + "."
          + deploymentPackage.getArchiveType().toString());
    }
    return FilenameUtils.separatorsToUnix(scpRemoteFileDomain.getBuildStore() + OsUtils.getFileSep() + deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString());
  }

  @Override
  public String downloadArchive(final DeploymentPackage deploymentPackage) {
    // Manifest lines and store file names all use this "name.archiveType" form.
    final String packageName = deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString();
    // Live packages resolve to the promotion store and all others to the build store.
    File localPackage = new File((deploymentPackage.isLive() ? scpRemoteFileDomain.getPromotionStore() : scpRemoteFileDomain.getBuildStore()) + OsUtils.getFileSep() + packageName);
    // A name containing ten contiguous digits is treated as a latest configuration package; when
    // modification is allowed and the file is already local, its path is returned with no checksum
    // check.
    if (scpRemoteFileDomain.isModifiable() && StringUtils.containsContiguousDigits(deploymentPackage.getPackagename(), 10) && localPackage.exists()) {
      log.warn("This package [" + packageName + "] is a latest configuration package and package modifications are allowed. No further remote SCP checking.");
      return localPackage.getAbsolutePath();
    } else if (!scpRemoteFileDomain.isModifiable() && StringUtils.containsContiguousDigits(deploymentPackage.getPackagename(), 10)) {
      log.error("Deployment package [" + packageName
          + "] is a latest configuration package and package modifications are not allowed for this plugin or project.");
      return localPackage.getAbsolutePath();
    } else if (localPackage.exists()) {
      List<JschTransport> transports = getHandlers(scpRemoteFileDomain.getRepositoryServers(), serverService);
      // With no repository servers configured, the local copy is returned unverified.
      if (transports.isEmpty()) {
        return localPackage.getAbsolutePath();
      } else {
        boolean checkSumsMatch = false;
        for (JschTransport repositoryHandler : transports) {
          List<String> contents = downloadAndReadManifest(repositoryHandler, scpRemoteFileDomain.getBuildStore());
          // Test the checksums
          checkSumsMatch = testCheckSum(contents, packageName, FileServices.getCRC32CheckSum(localPackage.getAbsolutePath()));

          // If production package, copy it to the promotion store
          if (checkSumsMatch) {
            // moveProductionDeploymentPackage returns the build-store path; the copy into the
            // promotion store happens only as a side effect.
            localPackage = new File(moveProductionDeploymentPackage(contents, packageName));
            break;
          }
        }

        // Reached when no repository manifest holds a matching entry, including when no manifest
        // could be read.
        if (!checkSumsMatch) {
          throw new RapidDeployException("The local deployment package checksum does not match that in the downloaded manifest file. This package is not deployable. Has the package been tampered with in the local or remote repository?");
        }
      }
    } else {
      // The package is not local, so repository servers are tried first and build servers after
      // them.
      log.info("Deployment package [" + packageName + "] not found in local servers build store. Now looking in repository servers.");
      // On success the file lands in the build store and the handler of the server that supplied
      // it is returned; otherwise the result is null.
      JschTransport repositoryHandler = downloadFromRemoteServers(packageName, scpRemoteFileDomain.getRepositoryServers());
      // Falls back to the first configured repository handler so that a package fetched from a
      // build server can still be recorded in a repository manifest.
      if (repositoryHandler == null) {
        final List<JschTransport> repositoryHandlers = getHandlers(scpRemoteFileDomain.getRepositoryServers(), serverService);
        if (!repositoryHandlers.isEmpty()) {
          repositoryHandler = repositoryHandlers.get(0);
        }
      }

      // A non-null handler here means at least one repository server is configured.
      if (repositoryHandler != null) {
        // if the package is not in the repository store, then go and try and get it from the build servers
        if (!localPackage.exists()) {
          log.info("Deployment package [" + packageName + "] not found on repository servers. Now looking in build servers.");
          // The return value is not needed, because success is judged only by whether the file now
          // exists locally.
          downloadFromRemoteServers(packageName, scpRemoteFileDomain.getBuildServers());
          if (!localPackage.exists()) {
            log.error("Deployment package [" + packageName + "] not found in local buildstore, repository servers or build servers.");
            throw new RapidDeployException("Deployment package [" + packageName + "] not found in local buildstore, repository servers or build servers.");
          } else {
            // Found the package on the build servers, so upload it to the repository server
            log.info("Uploading deployment package [" + packageName + "] to the repository server.");
            // The package fetched from a build server is pushed to a repository server, and its
            // checksum is then recorded as non-production in the fallback handler's manifest,
            // which is uploaded afterwards.
            uploadToFirstRemoteServer(deploymentPackage, false, scpRemoteFileDomain.getRepositoryServers());
            List<String> contents = downloadAndReadManifest(repositoryHandler, scpRemoteFileDomain.getBuildStore());
            contents = updateManifestContents(contents, packageName, FileServices.getCRC32CheckSum(localPackage.getAbsolutePath()), false, repositoryHandler);
            uploadManifest(repositoryHandler);
          }
        } else {
          // Get the checksum of the local package
          String crc32CheckSum = FileServices.getCRC32CheckSum(localPackage.getAbsolutePath());
          // Get the manifest file from the repository server and see if it contains an entry for this file
          List<String> contents = downloadAndReadManifest(repositoryHandler, scpRemoteFileDomain.getBuildStore());
          // A null list means the manifest could not be read; a new entry is written and uploaded
          // without any checksum check.
          if (contents == null || !manifestContainsEntry(contents, packageName)) {
            // If not, then update the file with the entry and reupload it
            contents = updateManifestContents(contents, packageName, crc32CheckSum, false, repositoryHandler);
            uploadManifest(repositoryHandler);
          } else {
            // If so, then check that the checksums match
            if (testCheckSum(contents, packageName, crc32CheckSum)) {
              // match, so the package is ok, so get the production promotion status from the manifest
              localPackage = new File(moveProductionDeploymentPackage(contents, packageName));
            } else {
              // If not, the package is not deployable
              throw new RapidDeployException("The deployment package and manifest file have been downloaded from the remote respository, but the checksums do not match.  This package is not deployable.  Has the package been tampered with in the remote repository?");
            }
          }
        }
      } else {
        // if the package is not in the repository store, then go and try and get it from the build servers
        downloadFromRemoteServers(packageName, scpRemoteFileDomain.getBuildServers());
        // No repository server is configured, so a package found on a build server is returned
        // without any manifest entry or checksum check.
        if (!localPackage.exists()) {
          log.error("Deployment package [" + packageName + "] not found in local buildstore, repository servers or build servers.");
          throw new RapidDeployException("Deployment package [" + packageName + "] not found in local buildstore, repository servers or build servers.");
        } 
      }
    }

    return localPackage.getAbsolutePath();
  }

  /**
   * Tries each hostname of the repository server until one download succeeds; failures are only
   * logged. The local copy is read even if every download failed, so an older local manifest may
   * be returned. Returns null when the handler or server is null, or when the file cannot be read;
   * in the last case an empty local manifest is created first, and a failure to create it throws.
   */
  public static List<String> downloadAndReadManifest(JschTransport repositoryHandler, final String localBuildStore) {
    if (repositoryHandler != null) {
      Server server = repositoryHandler.getServer();
      if (server != null) {
        final String manifestFileName = server.getDisplayname() + BUILD_STORE_FILENAME;
        final String sourceManifestFile = FilenameUtils.separatorsToUnix(server.getBuildStore() + OsUtils.getFileSep() + manifestFileName);
        final String targetManifestFile = FilenameUtils.separatorsToUnix(localBuildStore + OsUtils.getFileSep() + manifestFileName);

        if (log.isDebugEnabled()) {
          log.debug("Downloading remote repository manifest [" + sourceManifestFile + "] to local filesystem [" + targetManifestFile + "] from server " + server.getDisplayname());
        }

        for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
          try {
            repositoryHandler.downloadFile(hostname, sourceManifestFile, targetManifestFile);
            break;
          } catch (Exception e) {
            log.warn("The remote manifest file: " + sourceManifestFile + " on server: " + server.getDisplayname() + " could not be read");
          }
        }

        try {
          return FileServices.readFile(targetManifestFile);
        } catch (Exception e) {
          log.warn("There was an error reading the contents of the build store manifest file: " + targetManifestFile, e);
          try {
            FileServices.createFile(new File(targetManifestFile), true, true, false, true);
          } catch (IOException e1) {
            // The exception thrown carries the original read failure as its cause, not the
            // creation failure.
            throw new RapidDeployException("There was an error creating an empty build store manifest file: " + targetManifestFile, e);
          }
          return null;
        }
      }
    }

    return null;
  }

  /**
   * Pushes the local manifest copy into the server's build store. It uploads to every hostname
   * returned, not just the first, and upload exceptions are not caught here.
   */
  private void uploadManifest(JschTransport repositoryHandler) {
    if (repositoryHandler != null) {
      Server server = repositoryHandler.getServer();
      if (server != null) {
        final String manifestFileName = server.getDisplayname() + BUILD_STORE_FILENAME;
        final String sourceManifestFile = FilenameUtils.separatorsToUnix(server.getBuildStore() + OsUtils.getFileSep() + manifestFileName);
        final String targetManifestFile = FilenameUtils.separatorsToUnix(scpRemoteFileDomain.getBuildStore() + OsUtils.getFileSep() + manifestFileName);

        if (log.isDebugEnabled()) {
          log.debug("Uploading local manifest file [" + targetManifestFile + "] to remote filesystem [" + sourceManifestFile + "] for: " + getProject().getName() + " on server "
              + repositoryHandler.getServer().getDisplayname());
        }

        for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
          repositoryHandler.uploadFile(hostname, targetManifestFile, sourceManifestFile);
        }
      }
    }

  }

  /**
   * Rebuilds the manifest, replacing each line that starts with packageName with a fresh entry and
   * appending one if none matched. Matching is by prefix, not by the exact first field. Example:
   * ["a.zip 1 false", "b.zip 9 true"] updated with "a.zip", checksum 4, production true gives
   * ["a.zip 4 true", "b.zip 9 true"]. The result is also written to the local manifest file for
   * the handler's server.
   */
  private List<String> updateManifestContents(List<String> contents, final String packageName, String crc32CheckSum, boolean isProduction, JschTransport repositoryHandler) {
    List<String> newContents = new ArrayList<String>();
    boolean isAdded = false;
    if (contents != null && !contents.isEmpty()) {
      for (String line : contents) {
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

    // At least one entry was added above, so the list is non-empty and the local file is always
    // written; a write failure throws.
    if (newContents != null && !newContents.isEmpty()) {
      final String targetManifestFile = FilenameUtils.separatorsToUnix(scpRemoteFileDomain.getBuildStore() + OsUtils.getFileSep() + repositoryHandler.getServer().getDisplayname()
          + BUILD_STORE_FILENAME);
      try {
        if (log.isDebugEnabled()) {
          log.debug("Updating contents of local manifest file [" + targetManifestFile + "] for: " + getProject().getName());
        }
        FileServices.writeToFile(newContents, new File(targetManifestFile));
      } catch (Exception e) {
        throw new RapidDeployException("There was an error updating the contents of the build store manifest file: " + targetManifestFile, e);
      }
    }

    return newContents;
  }

  /**
   * True if any non-blank line starts with packageName; null or empty contents give false.
   */
  private boolean manifestContainsEntry(List<String> contents, final String packageName) {
    if (contents != null && !contents.isEmpty()) {
      for (String line : contents) {
        if (org.apache.commons.lang.StringUtils.isNotBlank(line) && line.startsWith(packageName)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * The first non-blank line starting with packageName that has at least two space-separated
   * fields decides the result by comparing its second field to the checksum. Lines with one field
   * are skipped. Example: line "a.zip 4 true" with checksum "4" gives true. Null or empty contents
   * give false.
   */
  private boolean testCheckSum(List<String> contents, String packageName, final String crc32CheckSum) {
    if (contents != null && !contents.isEmpty()) {
      for (String line : contents) {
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
   * Copies the package into the promotion store when a matching line's third field parses as true
   * (Boolean.parseBoolean, case-insensitive). Null or empty contents always promote. The
   * build-store path is returned in every case.
   */
  private String moveProductionDeploymentPackage(List<String> contents, final String packageName) {
    File targetFile = new File(FilenameUtils.separatorsToSystem(scpRemoteFileDomain.getPromotionStore() + OsUtils.getFileSep() + packageName));

    if (contents != null && !contents.isEmpty()) {
      for (String line : contents) {
        if (org.apache.commons.lang.StringUtils.isNotBlank(line) && line.startsWith(packageName)) {
          String[] vals = line.split(" ");
          if (vals.length > 2 && Boolean.parseBoolean(line.split(" ")[2])) {
            // It is a production package, so need to move it to the Promotion store
            doPromote(targetFile, packageName);
          }
        }
      }
    } else {
      // The promoteArchive path with no repository servers passes null here, so promotion happens
      // without any manifest.
      doPromote(targetFile, packageName);
    }

    return scpRemoteFileDomain.getBuildStore() + OsUtils.getFileSep() + packageName;
  }

  /**
   * Copies only when the target is absent, so an existing promotion-store copy is never replaced;
   * callers ignore the returned path.
   */
  private String doPromote(File targetFile, final String packageName) {
    try {
      if (!targetFile.exists()) {
        FileServices.copy(new File(FilenameUtils.separatorsToSystem(scpRemoteFileDomain.getBuildStore() + OsUtils.getFileSep() + packageName)), targetFile);
      }
      return targetFile.getAbsolutePath();
    } catch (IOException e) {
      throw new RapidDeployException("There was an error copying the deployment package to the local promotion store.", e);
    }
  }

  private void updateContents(String packageName, String crc32CheckSum, List<String> newContents, boolean isProduction) {
    // Manifest line format: name, checksum and production flag separated by single spaces, e.g.
    // "app.zip 12345 false".
    newContents.add(packageName + " " + crc32CheckSum + " " + isProduction);
  }

  /**
   * Downloads into a temporary directory and then moves the file into the build store. Servers are
   * tried in list order, and within each server its hostnames are tried until one succeeds.
   * Returns the handler of the first server whose download succeeded and whose file is then
   * present in the build store; otherwise returns null.
   */
  private JschTransport downloadFromRemoteServers(final String fileName, final String remoteServers) {
    final String targetFile = scpRemoteFileDomain.getBuildStore() + OsUtils.getFileSep() + fileName;

    String downloadDirectory = scpRemoteFileDomain.getDownloadDirectory();
    // With no configured download directory, buildStore/tmp is used.
    if (org.apache.commons.lang.StringUtils.isBlank(scpRemoteFileDomain.getDownloadDirectory())) {
      downloadDirectory = scpRemoteFileDomain.getBuildStore() + OsUtils.getFileSep() + "tmp";
    }

    File downloadDirectoryFile = new File(downloadDirectory);
    // A missing download directory is created; if creation fails, the method throws instead of
    // trying any server.
    if (!downloadDirectoryFile.exists()) {
      boolean created = downloadDirectoryFile.mkdirs();
      if (!created) {
        throw new RapidDeployException("Download directory [" + downloadDirectory + "] does not exist and could not be created on this server.");
      } 
    }

    final String tmpFile = downloadDirectory + OsUtils.getFileSep() + fileName;
    final List<JschTransport> handlers = getHandlers(remoteServers, serverService);
    if (handlers != null && !handlers.isEmpty()) {
      boolean exception = false;
      Exception ex = null;

      for (JschTransport handler : handlers) {
        final Server server = handler.getServer();
        final String sourceFile = server.getBuildStore() + OsUtils.getFileSep() + fileName;
        if (log.isDebugEnabled()) {
          log.debug("Downloading remote file [" + sourceFile + "] to local filesystem [" + targetFile + "] for: " + getProject().getName() + " from server " + server.getDisplayname());
        }

        // The exception flag is reset on success, so after this loop it reflects only this
        // server's outcome.
        for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
          try {
            handler.downloadFile(hostname, sourceFile, tmpFile);
            exception = false;
            ex = null;
            break;
          } catch (Exception e) {
            log.error("The remote package file: [" + sourceFile + "] on server: [" + server.getDisplayname() + "] hostname: " + hostname + " could not be downloaded. ["
                + ExceptionUtils.getRootCauseMessage(e) + "].");
            exception = true;
            ex = e;
          }
        }

        // A server is used only if one of its hostnames succeeded; if neither the temp file nor
        // the target exists afterwards, the next server is tried.
        if (!exception) {
          try {
            // Now move the file from the temporary directory to the
            // build store
            final File targetFileFile = new File(targetFile);

            if (!targetFileFile.exists() && new File(tmpFile).exists()) {
              if (log.isDebugEnabled()) {
                log.debug("Moving file [" + tmpFile + "] to  [" + targetFile + "] for: " + getProject().getName());
              }
              FileUtils.moveFile(new File(tmpFile), targetFileFile);

              return handler;
            }
            // A file already in the build store is kept and the fresh temp copy deleted; the
            // existing file is not replaced.
            if (targetFileFile.exists()) {
              new File(tmpFile).delete();
              return handler;
            }
          } catch (IOException e) {
            throw new RapidDeployException("The package file: [" + tmpFile + "] on server: [" + server.getDisplayname() + "] could not be moved to: [" + targetFile + "].", e);
          }
        }
      }

      // Only the last server's failure is reported here, because earlier failures were already
      // logged per hostname.
      if (exception) {
        log.warn("The remote package file: [" + fileName + "] could not be downloaded. [" + ExceptionUtils.getRootCauseMessage(ex) + "].");
      }
    }

    return null;
  }

  /**
   * Walks the configured names in order and skips blank ones. The first server whose uploads to
   * all its hostnames complete without an exception ends the loop. Errors, including an unknown or
   * non-SSH server, are logged and the next name is tried.
   */
  private void uploadToFirstRemoteServer(DeploymentPackage deploymentPackage, final boolean isProduction, final String remoteServers) {
    final List<String> serverNames = getServerNames(remoteServers);
    if (serverNames != null && !serverNames.isEmpty()) {
      for (String serverName : serverNames) {
        try {
          if (org.apache.commons.lang.StringUtils.isNotBlank(serverName)) {
            // The local source is always the build-store copy, whatever store the package was read
            // from.
            final String packageName = deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString();
            final String sourceFile = FilenameUtils.separatorsToUnix(scpRemoteFileDomain.getBuildStore() + OsUtils.getFileSep() + packageName);
            final JschTransport handler = getTransportHandler(serverService, serverName);
            final String targetFile = FilenameUtils.separatorsToUnix(handler.getServer().getBuildStore() + OsUtils.getFileSep() + packageName);

            if (log.isDebugEnabled()) {
              log.debug("Uploading local deployment package [" + sourceFile + "] to remote filesystem [" + targetFile + "] for: " + getProject().getName() + " on server " + serverName);
            }

            final Server server = handler.getServer();
            for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
              handler.uploadFile(hostname, sourceFile, targetFile);
            }
            break;
          }
        } catch (Exception e) {
          log.error("There was an error uploading the deployment package to the remote server: " + serverName, e);
        }
      }
    }
  }

  /**
   * Get the transport handler used for this plugin to download/upload archives
   */
  private static JschTransport getTransportHandler(ServerService serverService, final String serverName) {

    // Lookup exceptions are swallowed, so a failed lookup and an unknown display name both end in
    // the same "does not exist" exception.
    Server server = null;
    try {
      server = serverService.loadServerByDisplayname(serverName, true, false);
    } catch (final Exception e) {
    }

    if (server == null) {
      throw new RapidDeployException("Server with display name [" + serverName
          + "] is defined in the Project Artifact AgentRemoteFile plugin, but it does not exist as a RapidDeploy defined Server.  Please check the Server exists in RapidDeploy.");
    } else {
      AbstractTransportHandler<?> handler = TransportHandlerFactory.getTransportImpl(server);
      // Only SSH (JschTransport) handlers are accepted; any other transport type throws.
      if (handler instanceof JschTransport) {
        return (JschTransport) handler;
      } else {
        throw new RapidDeployException("Server with display name [" + serverName
            + "] is incompatible with the Project Artifact AgentRemoteFile plugin, please choose a Server that is defined with an SSH transport mechanism.");
      }
    }
  }

  /**
   * Splits on commas, trims each name and drops repeats while keeping first-seen order, e.g.
   * "repo1, repo2,repo1" gives [repo1, repo2]. Blank input gives an empty list.
   */
  private static List<String> getServerNames(final String serverDisplayNames) {
    final List<String> serverNames = new ArrayList<String>();

    if (org.apache.commons.lang.StringUtils.isNotBlank(serverDisplayNames)) {
      final String[] remoteServerNames = serverDisplayNames.split(",");

      for (String remoteServerName : remoteServerNames) {
        if (!serverNames.contains(remoteServerName.trim())) {
          serverNames.add(remoteServerName.trim());
        }
      }
    }

    return serverNames;
  }

  /**
   * Returns a list containing all the transport handlers for the list of servers displaynames. If serverDislpayNames is null or blank, then the returned list will be empty
   */
  public static List<JschTransport> getHandlers(final String serverDisplayNames, ServerService serverService) {
    // Fails fast: one unknown or non-SSH server name throws, and no handlers are returned for the
    // others.
    final List<JschTransport> handlers = new ArrayList<JschTransport>();
    final List<String> serverNames = getServerNames(serverDisplayNames);
    if (serverNames != null && !serverNames.isEmpty()) {
      for (String serverName : serverNames) {
        handlers.add(getTransportHandler(serverService, serverName));
      }
    }

    return handlers;
  }

  @Override
  public void mkDirs() throws IOException {
    // Both local stores are created; createDirectory is called for each path.
    FileServices.createDirectory(new File(scpRemoteFileDomain.getBuildStore()));
    FileServices.createDirectory(new File(scpRemoteFileDomain.getPromotionStore()));
  }

  @Override
  public boolean validateArchiveName(final String archiveName) {
    // A null search string accepts every name; otherwise the name must contain it, e.g. pattern
    // "shop" accepts "shop-1.2.zip" and rejects "cart-1.2.zip".
    final String pattern = scpRemoteFileDomain.getDeploymentPackageSearchString();
    // We check that archiveName contains the pattern
    // else it is not a standard rapiddeploy artifact, but we currently ignore it.
    if (pattern != null && !archiveName.toString().contains(pattern)) {
      return false;
    }

    return true;
  }

  @Override
  public String getLocalRepositoryRoot() {
    // After setToPromotionStore this returns the promotion store path.
    return scpRemoteFileDomain.getBuildStore();
  }

  @Override
  public void promoteArchive(DeploymentPackage deploymentPackage) {
    if (log.isDebugEnabled()) {
      log.debug("promoteArchive");
    }

    final String packageName = deploymentPackage.getPackagename() + "." + deploymentPackage.getArchiveType().toString();
    // With no repository servers, promotion is a plain local copy, because null contents always
    // trigger doPromote.
    if (org.apache.commons.lang.StringUtils.isBlank(scpRemoteFileDomain.getRepositoryServers())) {
      moveProductionDeploymentPackage(null, packageName);
    } else {
      // A null handler means no repository server delivered the file, and promotion then does
      // nothing at all.
      final JschTransport repositoryHandler = downloadFromRemoteServers(packageName, scpRemoteFileDomain.getRepositoryServers());

      if (repositoryHandler != null) {
        List<String> contents = downloadAndReadManifest(repositoryHandler, scpRemoteFileDomain.getBuildStore());
        // The build-store copy's checksum is recorded with the production flag true. The manifest
        // is uploaded next, and the updated contents, whose entry now says true, drive the copy
        // into the promotion store.
        contents = updateManifestContents(contents, packageName, FileServices.getCRC32CheckSum(getDeploymentPackagePath(deploymentPackage, false)), true, repositoryHandler);
        // Upload the manifest to the remote server
        uploadManifest(repositoryHandler);

        // Move the package to the promotion store
        moveProductionDeploymentPackage(contents, packageName);
      }
    }
  }

  @Override
  public String getLocalPromotionStore() {
    return scpRemoteFileDomain.getPromotionStore();
  }

  @Override
  public String getArchiveIdentifier() {
    // The configured search string also serves as the archive identifier.
    return scpRemoteFileDomain.getDeploymentPackageSearchString();
  }

  public void setToPromotionStore() {
    // Points the build store at the promotion store for the rest of this instance's life, which
    // changes every later build-store path, manifest location and download target.
    scpRemoteFileDomain.setBuildStore(scpRemoteFileDomain.getPromotionStore());
  }

  public boolean canModifyArchive() {
    // Same flag that lets downloadArchive skip remote checks for latest configuration packages.
    return scpRemoteFileDomain.isModifiable();
  }

  public String getIconResourceName() {
    return "image/artifact/remote-folder_64.png";
  }

  public String getThumbnailResourceName() {
    return "image/artifact/remote-folder_24.png";
  }

}
