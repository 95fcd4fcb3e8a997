/*
 * Installs JBoss Web Server in three steps: it unpacks the installation archive into the archive
 * root, checks for the expected web server directory inside it, and merges that directory into
 * jbossHome. On systems other than Windows, it then changes permissions on the httpd binaries. The
 * package path is taken from packageInstallationFile when set, or else from
 * packageRelativeInstallationFile under the archive root.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedChmod;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstallJBossWebServerTask extends AbstractJBossTask {

    // ------------------------------ FIELDS ------------------------------

    private static final Log log = LogFactory.getLog(InstallJBossWebServerTask.class);

    // --------------------- GETTER / SETTER METHODS ---------------------

    @Override
    protected Log getLog() {
        return log;
    }

    // -------------------------- OTHER METHODS --------------------------

    @Override
    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
        final String archiveType = getValueFromScope("archiveType", "zip", true);
        String packageInstallationFile = getValueFromScope("packageInstallationFile");
        final String packageRelativeInstallationFile = getArchiveRoot() + OsUtils.getFileSep() +
                getValueFromScope("packageRelativeInstallationFile");

        if (StringUtils.isBlank(packageInstallationFile)) {
            packageInstallationFile = packageRelativeInstallationFile;
        }

        final File installationFile = new File(packageInstallationFile);

        final String installationDirectory = getValueFromScope("jbossHome", "", false);
        // archiveType defaults to "zip" and must match an ArchiveType constant name exactly, or
        // valueOf throws.
        doZipUnzip(ArchiveType.valueOf(archiveType), installationFile, new File(getArchiveRoot()));

        // The directory name inside the archive defaults to "jboss-ews-1.0" and can be overridden
        // with zipFileRelativeWebServerDir.
        final File archiveWebServerDir =
                new File(getArchiveRoot() + OsUtils.getFileSep() +
                        getValueFromScope("zipFileRelativeWebServerDir", "jboss-ews-1.0", true));
        // Checking before copying makes a wrong directory name fail with the path in the message,
        // not inside the copy.
        if (!archiveWebServerDir.exists()) {
            throw new RapidDeployException(
                    "JBoss Web Server not found in directory: " + archiveWebServerDir.getAbsolutePath());
        }

        // The copy merges into jbossHome and overwrites existing files that have the same name.
        FileUtils.copyDirectory(archiveWebServerDir, new File(installationDirectory));

        if (!OsUtils.isWindows()) {
            final String filesetIncludes =
                    getValueFromScope("chmodFilesetIncludes", "**/httpd/bin/*,**/httpd/sbin/*", true);
            final String filesetExcludes = getValueFromScope("chmodFilesetExcludes", "", true);
            final String permissions = getValueFromScope("chmodPermissions", "755", true);
            new AntBasedChmod()
                    .doChmod(installationDirectory, null, getFailOnError(), permissions, filesetIncludes,
                            filesetExcludes,
                            false);
        }
    }
}
