/*
 * Builds a snapshot of an installation directory and either uploads it to the RapidDeploy server
 * or leaves it as a ZIP on the target. takeSnapshot checks the parameters, creates a timestamped
 * folder, copies the config files (and the binary files when downloadBinaries is set) into it, and
 * zips it. Zipping also writes a metadata.xml into the folder. That file holds the text of every
 * config file plus an MD5 listing of the binary fileset. The directoryName field caches the
 * generated name, so the folder, the ZIP and the upload target all share one base name. Settings
 * come from task parameters through the getters, and subclasses supply only the product type.
 */
package com.jalvilia.rapiddeploy.orchestration.core;

import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.domain.control.Snapshotable;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;
import com.jalvilia.rapiddeploy.utilities.compress.GenericArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.compress.JarArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.HttpClientBuilder;

public abstract class AbstractSnapshotTask extends AbstractJalviLiaTask implements Snapshotable {

    /**
     * Cached result of getSnapshotDirectoryName; stays blank until that method first runs.
     */
    public String directoryName;

    @Override
    public void takeSnapshot() {
        // The installation path must be an existing directory, because every copy and listing
        // below resolves relative to it.
        File installationDir = new File(getInstallationPath());
        if (!installationDir.isDirectory()) {
            throw new RapidDeployException("Wrong installation path defined! [" + getInstallationPath() + "]");
        }

        // Saving on the target needs a snapshotDirectory, since getSnapshotConfigurationFileName
        // puts the snapshot under that directory instead of the temp dir.
        if (isSaveOnTarget() && StringUtils.isBlank(getSnapshotDirectory())) {
            throw new RapidDeployException(
                    "You need to set a 'snapshotDirectory' if you want to save the snapshot locally in the target server.");
        }

        // Create snapshot file structure in target directory
        File localTargetDirFile = createSnapshotDirectory();
        getLog().info("Snapshot folder created [" + localTargetDirFile + "]");

        // Any failure here, including a RapidDeployException from compactSnapshot, is rewrapped
        // with its message and full stack trace appended.
        try {
            getLog().info("Adding configuration files...");
            // Copy configuration files to target dir
            FileServices.copyRelativeFiles(installationDir, localTargetDirFile, getConfigFilesetIncludes(),
                    getConfigFilesetExcludes());

            if (isDownloadBinaries()) {
                getLog().info("'downloadBinaries' set to 'true', adding binary files...");
                // Copy binary files to target dir
                FileServices.copyRelativeFiles(installationDir, localTargetDirFile, getBinaryFilesetIncludes(),
                        getBinaryFilesetExcludes());
            } else {
                getLog().info("'downloadBinaries' set to 'false', not including binary files.");
            }

            // Compact snapshot directory into file
            getLog().info("Compressing the snapshot folder into a ZIP file...");
            // Passing true removes the copied folder once the ZIP exists, so only the archive is
            // left.
            File snapshotFile = compactSnapshot(localTargetDirFile, true);
            // Uploading also deletes the local ZIP. In saveOnTarget mode the ZIP stays where it
            // was written.
            if (!isSaveOnTarget()) {
                uploadSnapshotFile(snapshotFile);
                getLog().info("Uploaded snapshot file to the RapidDeploy server.");
            } else {
                getLog().info("Saved snapshot file locally in the target server [" + snapshotFile.getAbsolutePath() + "]");

            }
        } catch (Exception e) {
            throw new RapidDeployException(e.getMessage() + "\n" + ExceptionHelper.stack2string(e));
        }
    }

    /**
     * Generates a folder that represents the snapshot to be compressed later.
     * 
     * @return
     */
    public File createSnapshotDirectory() {
        getLog().debug("createSnapshotDirectory");
        // The name is the cached timestamped path, so repeated calls return the same folder.
        File file = new File(getSnapshotDirectoryName());
        // Create directory if it does not exist.
        if (!file.exists()) {
            file.mkdirs();
        }

        // Fail if the folder could not be created.
        if (!file.isDirectory()) {
            throw new RapidDeployException("The snapshot directory could not be created: " + file);
        }
        return file;
    }

    /**
     * Compacts the passed snapshot into a ZIP file.
     * 
     * @return compacted file
     */
    public File compactSnapshot(File snapshotFile, boolean deleteSource)
            throws FileNotFoundException, ArchiveException, IOException {
        getLog().debug("compactSnapshot");

        // The ZIP path always comes from the cached directory name plus ".zip", whatever file is
        // passed in. For example, "/tmp/web_h1_DEV_<date>" becomes "/tmp/web_h1_DEV_<date>.zip".
        File zipFile = new File(new StringBuffer(getSnapshotDirectoryName()).append(".zip").toString());
        // An existing ZIP file with the same name is returned as is.
        if (zipFile.exists()) {
            getLog().warn("ZIP file [" + zipFile.getAbsolutePath() + "] already exists. Returning existing ZIP file.");
        } else if (snapshotFile.exists()) {

            // A folder is archived with its contents relative to itself, while a single file is
            // archived under its own name.
            if (snapshotFile.isDirectory()) {
                getLog().debug("The snapshot is a folder, compacting folder...");

                // The metadata is built from the installation directory, not from the snapshot
                // folder, so it reflects the live files.
                String xmlString = readConfigToXml();

                // Include the metadata file in the snapshot path
                File metadataFile = new File(new StringBuffer(snapshotFile.getAbsolutePath()).append(sep).append("metadata.xml")
                        .toString());
                FileServices.createFile(metadataFile, xmlString);

                List<File> snapshotFiles = Arrays.asList(FileServices.listFiles(snapshotFile, "**/*", null));
                if (snapshotFiles.isEmpty()) {
                    throw new RapidDeployException("No files found at the snapshot file path [" + snapshotFile.getAbsolutePath()
                            + "]. The snapshot package could not be generated.");
                }
                getLog().debug(
                        "Compacting snapshot path [" + snapshotFile.getAbsolutePath() + "] to [" + zipFile.getAbsolutePath()
                                + "] snapshot file.");
                // Using snapshotFile as the root makes entry paths relative to the folder, which
                // keeps the folder name itself out of the archive.
                JarArchiveFileHelper.createNewJar(zipFile, snapshotFiles, snapshotFile);
                if (deleteSource) {
                    FileServices.delete(snapshotFile);
                    getLog().debug("Snapshot path deleted.");
                }

            } else {
                getLog().debug("The snapshot is a file, compressing file...");
                List<File> snapshotFiles = new ArrayList<File>();
                snapshotFiles.add(snapshotFile);
                getLog().debug(
                        "Compacting snapshot file [" + snapshotFile.getAbsolutePath() + "] to [" + zipFile.getAbsolutePath()
                                + "] snapshot file.");
                // The parent is the root, so the archive holds just the file name as its single
                // entry.
                JarArchiveFileHelper.createNewJar(zipFile, snapshotFiles, snapshotFile.getParentFile());
                if (deleteSource) {
                    FileServices.delete(snapshotFile);
                    getLog().debug("Snapshot path deleted.");
                }
            }
        }
        return zipFile;
    }

    /**
     * Uploads the ZIP with an HTTP PUT and deletes the local copy afterwards. If the call throws,
     * the deletion is skipped and the file remains.
     */
    public void uploadSnapshotFile(File snapshotFile) throws URISyntaxException, Exception {

        getLog().debug("Uploading snapshot file to the RapidDeploy server...");
        // Upload snapshot file to server
        String remoteTarget = getSnapshotDirectory();
        // With no snapshotDirectory set, the placeholder "DEFAULT_SNAPSHOT_PATH" becomes the
        // remote folder.
        if (StringUtils.isBlank(remoteTarget)) {
            remoteTarget = "DEFAULT_SNAPSHOT_PATH";
        }

        URIBuilder builder = new URIBuilder(getRapidDeployUrl());
        builder.setPath(StringUtils.defaultString(builder.getPath()) + "/ws/streamer/uploadSnapshot").setParameter("targetFile",
                FilenameUtils.separatorsToUnix(remoteTarget.trim() + sep + snapshotFile.getName()));
        getLog().debug("Callback URL: " + builder.build().toString());

        // callRDServerPutReq throws on any status of 400 or above, so the file is deleted only
        // after a successful response.
        String response = callRDServerPutReq(builder.build(), getAuthenticationToken(), snapshotFile);
        getLog().debug(response);

        FileServices.delete(snapshotFile, false);
    }

    /**
     * The snapshot directory name includes the time of the snapshot for easier browsing later.
     * 
     * @return
     */
    public String getSnapshotDirectoryName() {
        // Computed once and then reused, so the folder, the ZIP and later calls all get the same
        // date suffix.
        if (StringUtils.isBlank(directoryName)) {
            // For example, "/tmp/web_h1_DEV" becomes "/tmp/web_h1_DEV_" plus the date string from
            // FileServices.
            directoryName = new StringBuilder(getSnapshotConfigurationFileName()).append("_")
                    .append(FileServices.createDateForFileName()).toString();
        }
        return directoryName;
    }

    /**
     * Gets the filename that should be used to identify the snapshot file. This includes the server name, host name
     * and environment.
     * 
     * @return
     */
    public String getSnapshotConfigurationFileName() {
        // Get host name of the target server
        String hostname = getTargetHostname();
        // We include the server name and environment in the config file so that
        // later the browsing of the sanpshots is easier
        String parentDir = OsUtils.getTmpDir();
        // The snapshot lives in the OS temp dir when it will be uploaded, and in snapshotDirectory
        // when kept on the target.
        if (isSaveOnTarget()) {
            parentDir = getSnapshotDirectory();
        }
        // Joins the parent, sep and server_host_environment. Server "web", host "h1" and
        // environment "DEV" give "<parent><sep>web_h1_DEV".
        return new StringBuilder(parentDir).append(sep).append(getServer()).append("_").append(hostname).append("_")
                .append(getEnvironment()).toString();

    }

    /**
     * Converts the config settings to an XML string.
     * 
     * @return the XML snapshot file
     */
    private String readConfigToXml() {
        // Produces a root node named by getEnvironmentProductType. It holds one property per
        // config file (relative path key, full text value) and a nested "File Listings" node of
        // checksums.
        getLog().debug("readConfigToXml");
        File installationDir = new File(getInstallationPath());
        // Configuration data root tag
        ConfigurationData configurationData = new ConfigurationData();
        configurationData.setNode(getEnvironmentProductType());

        ArrayList<EnvironmentProperty> environmentProperties = new ArrayList<EnvironmentProperty>();

        List<File> allFiles = Arrays.asList(FileServices.listFiles(installationDir, getConfigFilesetIncludes(),
                getConfigFilesetExcludes()));

        for (File file : allFiles) {
            if (file.isDirectory()) {
                continue;
            }
            // Directories are skipped because only file contents are stored.
            getLog().debug("Processing file: " + file.getAbsolutePath());
            String fileContents = null;

            try {
                getLog().debug("Read file data: " + file.getAbsolutePath());
                EnvironmentProperty prop = new EnvironmentProperty();
                // The key is the file's path relative to the installation root, then sep and the
                // file name.
                prop.setKey(GenericArchiveFileHelper.getPathRelativeToRoot(installationDir, file) + sep + file.getName());

                // Contents are read with the platform default charset, so non-default encodings
                // may not round-trip.
                fileContents = FileUtils.readFileToString(file, Charset.defaultCharset());
                prop.setValue(fileContents);
                environmentProperties.add(prop);
                getLog().debug("Get next file...");
            } catch (IOException e) {
                getLog().error("File read exception on: " + file.getAbsolutePath() + " Exception: " + ExceptionHelper.stack2string(e));
            }
        }
        configurationData.setConfigurationList(environmentProperties);

        // The checksum listing uses the binary fileset even when downloadBinaries is false, so
        // binaries are recorded without being copied.
        configurationData.addConfigurationData(getFilesAndCheckSums(installationDir));
        return ObjectToXMLFileWriter.objectToXml(configurationData, true);

    }

    /**
     * Lists the binary fileset under the directory as "Relative file path" keys with "File
     * checksum" MD5 values. Any per-file error is logged and that file is skipped.
     */
    private ConfigurationData getFilesAndCheckSums(File targetDirectory) {

        getLog().debug("getFilesAndCheckSums");
        ConfigurationData fileListData = new ConfigurationData();
        fileListData.setNode("File Listings");

        ArrayList<EnvironmentProperty> environmentProperties = new ArrayList<EnvironmentProperty>();

        List<File> allFiles = Arrays.asList(FileServices.listFiles(targetDirectory, getBinaryFilesetIncludes(),
                getBinaryFilesetExcludes()));

        for (File file : allFiles) {
            if (file.isDirectory()) {
                continue;
            }
            try {
                getLog().debug("Read file checksum: " + file.getAbsolutePath());
                // Key is the path relative to the target directory plus the file name
                EnvironmentProperty prop = new EnvironmentProperty();
                prop.setKey("Relative file path: "
                        + GenericArchiveFileHelper.getPathRelativeToRoot(targetDirectory, file) + sep + file.getName());
                prop.setValue("File checksum: " + FileServices.getMD5CheckSum(file.getAbsolutePath()));
                environmentProperties.add(prop);
            } catch (Exception e) {
                getLog().error("Exception on: " + file.getAbsolutePath() + " Exception: " + ExceptionHelper.stack2string(e));
            }
        }
        fileListData.setConfigurationList(environmentProperties);
        return fileListData;
    }
    
    /**
     * Has no effect in this base class.
     */
    @Override
    public void setSnapshotParams(Project project, String hostname, String applicationName, 
                DeploymentPackage deploymentPackage) {
        // nothing to be performed in standard task
    }
    
    @Override
    public boolean isSnapshotable() {
        // Base snapshot tasks report themselves as not snapshotable.
        return false;
    }
    
    /**
     * Supplies the node name of the root metadata element written into metadata.xml.
     */
    public abstract String getEnvironmentProductType();
    
    /**
    * Getter for the saveOnTarget property. 
    * If the property is not present this method will return false.
    * 
    * @return the saveOnTarget property value.
    */
    public boolean isSaveOnTarget() {
        // The raw parameter string is converted by BooleanUtils.getSafeValue.
        return BooleanUtils.getSafeValue(getTaskParameterAsString("saveOnTarget"));
    }

    /**
     * Returns the URL of the RapidDeploy instance in this execution.
     * 
     * @return
     */
    public String getRapidDeployUrl() {
        // An explicit rapiddeployUrl parameter takes precedence over the server URL from the task
        // definition.
        String rapiddeployUrl = getTaskParameterAsString("rapiddeployUrl");
        if (StringUtils.isNotBlank(rapiddeployUrl)) {
            return rapiddeployUrl;
        }
        return getDefinition().getServerUrl();
    }

    /**
     * Returns the Basic auth token to authenticate the current execution.
     * If there is a current execution the token is created with the current job and application that the task
     * is being processed. Otherwise the auth parameter is returned.
     * 
     */
    public String getAuthenticationToken() throws Exception {
        // A job id other than 0 means a server-driven execution. The token is then derived from
        // that job id instead of being read from the parameters.
        if (!Integer.valueOf(0).equals(getDefinition().getJobId())) {
            // Encrypts the job id together with the concatenated application, server and
            // environment, then wraps it as an ENCRYPTED property for the current user.
            String encryptedJobId = EncryptionUtils.encryptValue(getApplication() + getServer() + getEnvironment(), getDefinition().getJobId().toString());
            EnvironmentProperty property = new EnvironmentProperty(getUserName(), encryptedJobId, EnvironmentProperty.ValueFormat.ENCRYPTED);
            // Base64 of "user:rawValue" as bytes in the platform default charset. This value is
            // sent as the Authorization header.
            return Base64.encodeBase64String(new StringBuilder(getUserName()).append(":").append(property.getRawValue()).toString().getBytes());
        }
        // Used when the job id is 0. It may be null if the parameter is absent.
        return getTaskParameterAsString("authenticationToken");
    }

    public String getInstallationPath() {
        return getTaskParameterAsString("installationPath");
    }

    public String getSnapshotDirectory() {
        return getTaskParameter("snapshotDirectory", "");
    }

    public String getConfigFilesetIncludes() {
        return getTaskParameter("configFilesetIncludes", "");
    }

    public String getConfigFilesetExcludes() {
        return getTaskParameter("configFilesetExcludes", "");
    }

    @Override
    public String getBinaryFilesetIncludes() {
        return getTaskParameter("binaryFilesetIncludes", "");
    }

    @Override
    public String getBinaryFilesetExcludes() {
        return getTaskParameter("binaryFilesetExcludes", "");
    }

    @Override
    public boolean isDownloadBinaries() {
        return BooleanUtils.getSafeValue((getTaskParameterAsString("downloadBinaries")));
    }
    
    @Override
    public void takePackageSnapshot() throws Exception {
        // do nothing
    }
    
    @Override
    public void makeRequest() {
        // do nothing
    }

    /**
     * Make request to the callback URL to the remote RDServer.
     * 
     * @param url request URL.
     * @param authenticationToken Basic Auth token to authenticate the request
     * @return response body of the callback as String.
     * @throws Exception
     */
    private String callRDServerPutReq(URI url, String authenticationToken, File snapshotFile) throws Exception {
        // Builds a new client for each call, and the whole file is streamed as an octet-stream
        // body.
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPut putRequest = new HttpPut(url);
        
        FileEntity entity = new FileEntity(snapshotFile, ContentType.APPLICATION_OCTET_STREAM);
        putRequest.addHeader("Authorization", authenticationToken);
        putRequest.setEntity(entity);
        HttpResponse response = httpClient.execute(putRequest);
        // The body stream is read exactly once, either into the error message or into the return
        // value.
        InputStream responseOutput = response.getEntity().getContent();

        int status = response.getStatusLine().getStatusCode();
        getLog().debug("Response status: " + status);
        // Statuses of 400 and above become an exception carrying the status line, the URL and the
        // server's response body.
        if (status >= 400) {
            throw new Exception(response.getStatusLine().toString() + "\nError calling RapidDeploy server on url: " + url + "\nCause: "
                    + FileServices.streamToString(responseOutput));
        }
        return FileServices.streamToString(responseOutput);
    }


}
