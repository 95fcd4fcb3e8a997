/*
 * Checks a file or directory on disk and records each result as a "true" or "false" string in the
 * job parameters, under names taken from the *OutputParam task parameters. runTask resolves the
 * path, optionally under the archive root. It then tests existence, file or directory kind, and
 * read, write and execute permission, and finally hands off to doChecksums and doVersion. Each
 * failed test throws RapidDeployException when failOnError is set, and otherwise writes false and
 * logs. doVersion relies on the versionKey field that runTask fills in first.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.config.ManifestUtil;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.plexus.util.StringUtils;

public class CheckFileTask extends AbstractJalviLiaTask {

    private final static Log log = LogFactory.getLog(CheckFileTask.class);

    /**
     * Manifest attribute used when no versionKey parameter is given.
     */
    private final String VERSION_KEY = "Implementation-Version";
    /**
     * Assigned by runTask on each run and read later by doVersion, so it holds a usable key only
     * after runTask has set it.
     */
    private String versionKey;

    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        String filePath = getValueFromScope("fileOrDirectoryPathToCheck", (String) null, false);
        Boolean fileRelativeToArchiveRoot = getValueFromScope("fileRelativeToArchiveRoot", Boolean.FALSE, true);
        String fileExistsOutputParameter = getTaskParameterAsString("fileExistsOutputParam");
        Boolean testChecksum = getValueFromScope("testChecksum", Boolean.FALSE, true);
        String checksumOutputParam = getTaskParameterAsString("checksumOutputParam");
        // MD5 is the default; setting isMD5 to false selects CRC32 in doChecksums.
        Boolean isMD5 = getValueFromScope("isMD5", Boolean.TRUE, true);
        String isMD5OutputParam = getTaskParameterAsString("isMD5OutputParam");
        String checksum = getValueFromScope("checksum", (String) null, true);
        Boolean testVersion = getValueFromScope("testVersion", Boolean.FALSE, true);
        String version = getValueFromScope("version", (String) null, true);
        versionKey = getValueFromScope("versionKey", (String) null, true);
        String versionTestOutputParam = getTaskParameterAsString("versionTestOutputParam");
        Boolean testPathIsADirectory = getValueFromScope("isDirectory", Boolean.FALSE, true);
        String isDirectoryOutputParam = getTaskParameterAsString("isDirectoryOutputParam");
        Boolean testPathIsReadable = getValueFromScope("testReadable", Boolean.FALSE, true);
        String isReadableOutputParam = getTaskParameterAsString("isReadableOutputParam");
        Boolean testPathIsWritable = getValueFromScope("testWritable", Boolean.FALSE, true);
        String isWritableOutputParam = getTaskParameterAsString("isWritableOutputParam");
        Boolean testPathIsExecutable = getValueFromScope("testExecutable", Boolean.FALSE, true);
        String isExecutableOutputParam = getTaskParameterAsString("isExecutableOutputParam");

        final File fileOrDirectoryToCheck;
        // Example: archive root /opt/pkg and path lib\app.jar give /opt/pkg, a separator, then
        // lib\app.jar; separatorsToSystem then turns every slash or backslash into the platform
        // separator.
        if (fileRelativeToArchiveRoot) {
            fileOrDirectoryToCheck = new File(FilenameUtils.separatorsToSystem(getArchiveRoot() + File.separatorChar + filePath));
        }
        else {
            fileOrDirectoryToCheck = new File(FilenameUtils.separatorsToSystem(filePath));
        }

        // A blank or missing versionKey parameter falls back to the Implementation-Version
        // manifest attribute.
        if (StringUtils.isBlank(versionKey)) {
            versionKey = VERSION_KEY; // manifest
        }

        // A missing path ends the task here: no later test runs, and with failOnError off the task
        // still completes normally.
        if (!fileOrDirectoryToCheck.exists()) {
            String message = "Path: " + fileOrDirectoryToCheck.getAbsolutePath() + " does not exist on the file system.";
            if (getFailOnError()) {
                throw new RapidDeployException( message );
            } else {
                getJobParams().put(fileExistsOutputParameter, String.valueOf(false));
                getLog().info(message);
                getLog().info("Setting " + fileExistsOutputParameter + " to false");
                // Because isMD5 defaults to true, this branch is taken unless isMD5 is explicitly
                // false. Only the readable, writable and executable outputs are written as false;
                // the directory, checksum, MD5 and version outputs stay unset, as the warning
                // says.
                if (testChecksum || testPathIsADirectory || testPathIsReadable
                        || testPathIsWritable || testPathIsExecutable || isMD5 || testVersion) {

                    StringBuilder warningMessageBuilder = new StringBuilder();
                    warningMessageBuilder.append("WARNING!! : It is not possible to test file, because it doesn't exist");
                    warningMessageBuilder.append(" OutputParameters not set:").append(isDirectoryOutputParam).append(", ");
                    warningMessageBuilder.append(checksumOutputParam).append(", ").append(isMD5OutputParam).append(", ");
                    warningMessageBuilder.append(versionTestOutputParam).append(". ");
                    warningMessageBuilder.append("OutputParameters set to false: ").append(isReadableOutputParam).append(", ");
                    warningMessageBuilder.append(isWritableOutputParam).append(", ").append(isExecutableOutputParam).append(".");
                    log.warn(warningMessageBuilder.toString());
                    getJobParams().put(isReadableOutputParam, String.valueOf(false));
                    getJobParams().put(isWritableOutputParam, String.valueOf(false));
                    getJobParams().put(isExecutableOutputParam, String.valueOf(false));

                }
            }
            return;
        }

        // From here on the path exists, so each later test only has to handle a wrong kind or a
        // missing permission.
        getJobParams().put(fileExistsOutputParameter, String.valueOf(true));

        if (testPathIsADirectory) {
            getLog().info("Testing if path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is a directory.");
            // Since the path is known to exist, anything that is not a plain file counts as a
            // directory here.
            if (fileOrDirectoryToCheck.isFile()) {
                String message = "Path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is not a directory.";
                if (getFailOnError()) {
                    throw new RapidDeployException( message );
                } else {
                    getJobParams().put(isDirectoryOutputParam, String.valueOf(false));
                    getLog().info(message);
                }
            } else {
                getJobParams().put(isDirectoryOutputParam, String.valueOf(true));
                getLog().info("SUCCESS - Path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is a directory.");
            }
        } else {
            // Without isDirectory the path must be a file. A directory throws even when
            // failOnError is off, and no output parameter is written for this case.
            getLog().info("Testing if path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is a file.");
            if (fileOrDirectoryToCheck.isDirectory()) {
                throw new RapidDeployException( "Path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is not a file." );
            } else {
                getLog().info("SUCCESS - Path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is a file.");
            }
        }

        // The three permission tests run independently in this order, and each writes only its own
        // output parameter; the first failure with failOnError on stops the task before the later
        // tests run.
        if (testPathIsReadable) {
            getLog().info("Testing if path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is readable.");
            if (fileOrDirectoryToCheck.canRead()) {
                getJobParams().put(isReadableOutputParam, String.valueOf(true));
                getLog().info("SUCCESS - Path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is readable by user: " + getUserName());
            } else {
                String message = "Path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is not readable by user: " + getUserName();
                if (getFailOnError()) {
                    throw new RapidDeployException(message);
                } else {
                    getLog().info(message);
                    getJobParams().put(isReadableOutputParam, String.valueOf(false));
                }
            }
        }

        if (testPathIsWritable) {
            getLog().info("Testing if path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is writable.");
            if (fileOrDirectoryToCheck.canWrite()) {
                getJobParams().put(isWritableOutputParam, String.valueOf(true));
                getLog().info("SUCCESS - Path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is writable by user: " + getUserName());
            } else {
                String message = "Path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is not writable by user: " + getUserName();
                if (getFailOnError()) {
                    throw new RapidDeployException(message);
                } else {
                    getJobParams().put(isWritableOutputParam, String.valueOf(false));
                    getLog().info(message);
                }
            }
        }

        if (testPathIsExecutable) {
            getLog().info("Testing if path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is executable.");
            if (fileOrDirectoryToCheck.canExecute()) {
                getJobParams().put(isExecutableOutputParam, String.valueOf(true));
                getLog().info("SUCCESS - Path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is executable by user: " + getUserName());
            } else {
                String message = "Path: " + fileOrDirectoryToCheck.getAbsolutePath() + " is not executable by user: " + getUserName();
                if (getFailOnError()) {
                    throw new RapidDeployException(message);
                } else {
                    getJobParams().put(isExecutableOutputParam, String.valueOf(false));
                    getLog().info(message);
                }
            }
        }

        // Checksums are tested before the version, so a checksum failure with failOnError on means
        // the version is never checked.
        doChecksums(testChecksum, isMD5, fileOrDirectoryToCheck, checksum);
        doVersion(testVersion, fileOrDirectoryToCheck, version);
    }

    /**
     * Nothing is tested without an expected checksum, even when testChecksum is true, and
     * directories are skipped. The expected value is trimmed and compared case-sensitively with
     * the FileServices result, so its letter case must match that output.
     */
    private void doChecksums(boolean testChecksum, boolean isMD5, File fileToCheck, String checksum) {
        if (StringUtils.isBlank(checksum)) {
            return;
        }

        if (testChecksum && fileToCheck.isFile()) {
            // MD5 and CRC32 results go to different output parameters: isMD5OutputParam and
            // checksumOutputParam respectively.
            if (isMD5) {
                String isMD5OutputParam = getTaskParameterAsString("isMD5OutputParam");
                if (checksum.trim().equals(FileServices.getMD5CheckSum(fileToCheck.getAbsolutePath()))) {
                    getLog().info("SUCCESS - Path: " + fileToCheck.getAbsolutePath() + " has checksum: " + checksum);
                    getJobParams().put(isMD5OutputParam, String.valueOf(true));
                } else {
                    // On a mismatch the checksum is computed a second time, to show the actual
                    // value in the message.
                    String message = "Path: " + fileToCheck.getAbsolutePath() + " has incorrect MD5 checksum: "
                            + FileServices.getMD5CheckSum(fileToCheck.getAbsolutePath());
                    if (getFailOnError()) {
                        throw new RapidDeployException(message);
                    } else {
                        getJobParams().put(isMD5OutputParam, String.valueOf(false));
                        getLog().info(message);
                    }
                }
            } else {
                String checksumOutputParam = getTaskParameterAsString("checksumOutputParam");
                if (checksum.trim().equals(FileServices.getCRC32CheckSum(fileToCheck.getAbsolutePath()))) {
                    getLog().info("SUCCESS - Path: " + fileToCheck.getAbsolutePath() + " has checksum: " + checksum);
                    getJobParams().put(checksumOutputParam, String.valueOf(true));
                } else {
                    String message = "Path: " + fileToCheck.getAbsolutePath() + " has incorrect CRC32 checksum: "
                            + FileServices.getCRC32CheckSum(fileToCheck.getAbsolutePath());
                    if (getFailOnError()) {
                        throw new RapidDeployException(message);
                    } else {
                        getJobParams().put(checksumOutputParam, String.valueOf(false));
                        getLog().info(message);
                    }
                }
            }
        }
    }

    /**
     * Runs only for a file with testVersion set and a non-blank expected version, reading the
     * attribute named by versionKey from the jar manifest.
     */
    private void doVersion(boolean testVersion, File fileToCheck, String version) throws FileNotFoundException, IOException {
        if (testVersion && fileToCheck.isFile() && StringUtils.isNotBlank(version)) {
            String versionTestOutputParam = getTaskParameterAsString("versionTestOutputParam");

            // The suffix check is case-sensitive, so a name ending in .JAR is skipped with a
            // warning and no output parameter is written.
            if (!fileToCheck.getAbsolutePath().endsWith(".jar")) {
                getLog().warn("Path: " + fileToCheck.getAbsolutePath() + " is not a jar file");
                return;
            }

            String foundVersion = ManifestUtil.readManifestAttributeByKey(fileToCheck, versionKey);

            // A manifest without the attribute only warns and leaves the output parameter unset,
            // even with failOnError on.
            if (StringUtils.isBlank(foundVersion)) {
                getLog().warn("Path: " + fileToCheck.getAbsolutePath() + " has no version.");
                return;
            } else if (foundVersion.trim().equalsIgnoreCase(version)) {
                getLog().info("SUCCESS - Path: " + fileToCheck.getAbsolutePath() + " has version : " + foundVersion);
                getJobParams().put(versionTestOutputParam, String.valueOf(true));
            } else {
                String message = "Path: " + fileToCheck.getAbsolutePath() + " has incorrect version: " + foundVersion;
                if (getFailOnError()) {
                    throw new RapidDeployException(message);
                } else {
                    getJobParams().put(versionTestOutputParam, String.valueOf(false));
                    getLog().info(message);
                }
            }
        }
    }

    /**
     * The returned names are exactly the eight task parameters whose values name the job
     * parameters this task writes its results to.
     */
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("fileExistsOutputParam",
                "isDirectoryOutputParam",
                "isReadableOutputParam",
                "isWritableOutputParam",
                "isExecutableOutputParam",
                "versionTestOutputParam",
                "isMD5OutputParam",
                "checksumOutputParam");
    }
}
