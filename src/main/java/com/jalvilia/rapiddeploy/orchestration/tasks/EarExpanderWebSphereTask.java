/*
 * Runs an external EAR expander tool that either expands an EAR into a working directory or
 * collapses that directory back into the EAR. A non-collapse run creates a uniquely named
 * directory and records its path with setExpandedWarOrEar. A later collapse run reads that path
 * back with getExpandedWarOrEar and throws if none was recorded. A collapse writes a new EAR
 * beside the original, moves it over the original, and then deletes the working directory.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EarExpanderWebSphereTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(EarExpanderWebSphereTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public EarExpanderWebSphereTask() {
        // These three names are what hasRequiredTaskParams checks in runTask.
        getRequiredTaskParams().add("earExpanderPath");
        getRequiredTaskParams().add("earFileRelativePath");
        getRequiredTaskParams().add("operation");

    }

    /**
     * When any required parameter is missing, the method returns without running anything and
     * without throwing.
     */
    public void runTask (Map<String, Object> jobParameterMap)
            throws Throwable {

        if (hasRequiredTaskParams()) {
            String earExpanderPath = getTaskParameterAsString("earExpanderPath");
            String operationToPerform = getTaskParameterAsString("operation");
            String earFileRelativePath = getTaskParameterAsString("earFileRelativePath");
            String expansionFlags = getTaskParameterAsString("expansionFlags");
            String temporaryDirectory = getTaskParameterAsString("temporaryDirectory");
            String operationDir;

            getLog().info("Performing EAR operation: " + operationToPerform + " on: " + earFileRelativePath);

            // A blank relative path falls back to deriveEarFileRelativePath, so the EAR location
            // can still be built.
            if(StringUtils.isBlank(earFileRelativePath)) {
                earFileRelativePath = deriveEarFileRelativePath();
            }
            // separatorsToUnix turns every backslash into a forward slash, so an archive root of
            // C:\arch and a path of app\my.ear give C:/arch/app/my.ear.
            String earLocation = FilenameUtils.separatorsToUnix(getArchiveRoot() + sep + earFileRelativePath);
            File earFile = new File(earLocation);

            // When no flags are given, the tool is told to expand only the WAR modules ("war").
            if (StringUtils.isBlank(expansionFlags)) {
                expansionFlags = "war";
            }

            if (StringUtils.isBlank(temporaryDirectory)) {
                temporaryDirectory = getTmpDir();
            }
            // A trailing separator is needed so that the UUID-based name below becomes a child of
            // the temporary directory rather than a suffix of its name.
            if (!temporaryDirectory.endsWith(sep)) {
                temporaryDirectory += sep;
            }

            // The check is exact and case-sensitive, so every value other than "collapse" gets a
            // fresh directory, e.g. /tmp/ + 1b2c... + "_" + my.ear. Its path is stored so a later
            // collapse can find it.
            if (!operationToPerform.equals("collapse")) {
                operationDir = temporaryDirectory + UUID.randomUUID() + "_" + earFile.getName();
                setExpandedWarOrEar(operationDir);
            } else {
                operationDir = getExpandedWarOrEar();
                if (StringUtils.isBlank(operationDir)) {
                    throw new RapidDeployException("No expanded directory recorded to collapse into: " + earLocation);
                }
            }

            // A collapse writes a fresh EAR, which replaces the existing one only once the tool has written it.
            String targetEarLocation = earLocation;
            if (operationToPerform.equals("collapse")) {
                // The new EAR is named "<uuid>_<ear name>" in the same directory as the original,
                // so the original stays untouched until the tool has finished writing.
                targetEarLocation = FilenameUtils.separatorsToUnix(earFile.getParent() + sep + UUID.randomUUID() + "_" + earFile.getName());
            }

            String delim = "";
            // On Windows the operation directory is wrapped in double quotes, so a path with
            // spaces stays one argument. The EAR path is never quoted.
            if (isWindows()) {
                delim = "\"";
            }

            String commandString = earExpanderPath +
                    " -ear "              + targetEarLocation +
                    " -operationDir "     + delim + operationDir + delim +
                    " -operation "        + operationToPerform +
                    " -expansionFlags "   + expansionFlags;

            // The tool runs with its own directory as the working directory, with the task's
            // variables passed as its environment.
            LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commandString, getTaskEntries(TYPE_VARIABLE), new File(earExpanderPath).getParent());
            if (operationToPerform.equals("collapse")) {
                // REPLACE_EXISTING lets the freshly written EAR overwrite the original in one
                // move. The move is reached only if the run above did not throw.
                Files.move(new File(targetEarLocation).toPath(), earFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // Only a collapse removes the working directory. An expansion leaves it in place so
            // that a later collapse can use it.
            if(operationToPerform.equals("collapse") && StringUtils.isNotBlank(operationDir)) {
                File operationDirFile = new File(operationDir);
                if (operationDirFile.exists()) {
                    getLog().debug("Removing all files at operationDir: " + operationDir);
                    FileServices.delete(operationDirFile);
                }
            }
        }
    }

}
