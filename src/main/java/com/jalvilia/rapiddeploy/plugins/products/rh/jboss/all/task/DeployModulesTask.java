/*
 * Copies a JBoss module tree into the jbossModulesDir location and logs every file that was
 * copied. The source is looked up in order: an absolute directory, an absolute archive, then a
 * directory or archive relative to the archive root, falling back to "modules". An archive is
 * first unpacked into the archive root, and its modules subdirectory then becomes the source.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeployModulesTask extends AbstractJBossTask {

    // ------------------------------ FIELDS ------------------------------

    private static final Log log = LogFactory.getLog(DeployModulesTask.class);

    // -------------------------- OTHER METHODS --------------------------

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

        final File targetModulesDir = new File(getValueFromScope("jbossModulesDir", "", false));
        boolean isZip = false;

        // The absolute directory wins, and the absolute archive is used only when the directory
        // parameter is blank.
        String zipFileOrDir = getValueFromScope("projectModulesDir");
        if (StringUtils.isBlank(zipFileOrDir)) {
            zipFileOrDir = getValueFromScope("projectZipFile");
            if (StringUtils.isNotBlank(zipFileOrDir)) {
                isZip = true;
            }
        }
        // A missing value becomes new File(""), which does not exist, so control falls through to
        // the relative lookup.
        File sourceModulesDir = new File(StringUtils.defaultString(zipFileOrDir));

        if (!sourceModulesDir.exists()) {
            getLog().warn("Modules not found with an absolute path! Trying a relative path...");

            String relativeZipFileOrDir = getValueFromScope("projectRelativeModulesDir");
            // The flag is reset so that an absolute archive that could not be found does not cause
            // a relative directory to be treated as an archive.
            isZip = false;

            if (StringUtils.isBlank(relativeZipFileOrDir)) {
                relativeZipFileOrDir = getValueFromScope("projectRelativeZipFile");
                if (StringUtils.isBlank(relativeZipFileOrDir)) {
                    relativeZipFileOrDir = "modules";
                } else {
                    isZip = true;
                }
            }

            sourceModulesDir = new File(getArchiveRoot() + OsUtils.getFileSep() + relativeZipFileOrDir);
            if (!sourceModulesDir.exists()) {
                throw new RapidDeployException("Unable to locate projectRelativeModulesDir or projectRelativeZipFile " +
                                                       "at location: " + sourceModulesDir.getAbsolutePath());
            }

        }

        String zipFileRelativeModulesDir = "";
        if (isZip) {
            final String archiveType = getValueFromScope("archiveType", "zip", true);
            // archiveType must exactly match an ArchiveType constant name, otherwise valueOf
            // throws before anything is unpacked.
            doZipUnzip(ArchiveType.valueOf(archiveType), sourceModulesDir, new File(getArchiveRoot()));

            zipFileRelativeModulesDir = getValueFromScope("zipFileRelativeModulesDir", "modules", true);
            sourceModulesDir = new File(getArchiveRoot() + OsUtils.getFileSep() + zipFileRelativeModulesDir);
            if (!sourceModulesDir.exists()) {
                throw new RapidDeployException(
                        "Unable to locate zipFileRelativeModulesDir at location: " + sourceModulesDir.getAbsolutePath());
            }

        }

        // The tree is merged into the target, overwriting files that have the same name; file
        // dates are not preserved.
        FileUtils.copyDirectory(sourceModulesDir, targetModulesDir, false);
        final List<File> files = (List<File>) FileUtils.listFiles(sourceModulesDir, TrueFileFilter.INSTANCE,
                                                                  TrueFileFilter.INSTANCE);

        // The length of the source prefix is cut from each file path to leave the relative part.
        // For a source /a/modules and a file /a/modules/x/y.jar the result is "/x/y.jar".
        // Converting separators replaces one character with one character, so the native length
        // still lines up.
        final int index = sourceModulesDir.getCanonicalPath().length();
        for (final File file : files) {
            // For an archive the log shows the relative subdirectory after the marker; otherwise
            // it shows the full canonical source path.
            if (isZip) {
                getLog().info(
                        "Copied file: <ARCHIVE_ROOT>" + zipFileRelativeModulesDir +
                                FilenameUtils.separatorsToUnix(file.getCanonicalPath()).substring(index) +
                                " to " + FilenameUtils.separatorsToUnix(targetModulesDir.getCanonicalPath())
                );
            } else {
                getLog().info(
                        "Copied file: <ARCHIVE_ROOT>" + sourceModulesDir.getCanonicalPath() +
                                FilenameUtils.separatorsToUnix(file.getCanonicalPath()).substring(index) +
                                " to " + FilenameUtils.separatorsToUnix(targetModulesDir.getCanonicalPath())
                );
            }
        }
    }
}
