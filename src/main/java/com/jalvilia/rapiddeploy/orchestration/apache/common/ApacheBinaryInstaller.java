/*
 * Installs server binaries by finding the unpacked binaries directory inside an archive, copying
 * it over an install path resolved for the current OS, and then preparing its bin folder. The bin
 * folder must exist after the copy on every platform, or a RuntimeException is raised. On
 * non-Windows hosts its mode is then changed and its files made executable, and any failure there
 * is logged and rethrown as a RuntimeException. The helper that finds the binaries directory is
 * created lazily and reused.
 */
package com.jalvilia.rapiddeploy.orchestration.apache.common;

import com.jalvilia.rapiddeploy.orchestration.binary.BinaryInstallHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApacheBinaryInstaller {

    private static final Log log = LogFactory.getLog(ApacheBinaryInstaller.class);

    private BinaryInstallHelper tomcatBinaryInstallHelper;

    public void installApacheBinaries(final String archiveRoot, final String pathFromEnvConfiguration, final String filterRegex, final boolean isNotWindows) throws IOException {
        final String sep = OsUtils.getFileSep();
        final String installPath = FileServices.discoverThePathOnOS(pathFromEnvConfiguration);
        log.info("Discovered installPath: " + installPath);

        // The helper picks the source directory from archiveRoot using filterRegex and the
        // platform separator.
        final File installationBinariesDir = getTomcatBinaryInstallHelper().getInstallationDirectoryPath(archiveRoot, filterRegex, sep);

        // Commons IO copies the directory's contents into installPath, creating it if needed and
        // overwriting files of the same name.
        FileUtils.copyDirectory(installationBinariesDir, new File(installPath));

        // Avoids a doubled separator, so both /opt/tomcat and /opt/tomcat/ give /opt/tomcat/bin.
        final String binDirPath = installPath.endsWith(sep) ? installPath + "bin" : installPath + sep + "bin";
        if (log.isDebugEnabled()) log.debug("Change Mode (Unix Only) on : " + binDirPath );

        // Change Mode
        if (false == new File(binDirPath).exists()) {
            throw new RuntimeException("ERROR: It was not possible to change mode of bin directory. " +
                    "Please check if the bin folder exists and if the user is allowed to change the mode of this file. ");
        }
        // We only need to do this on unix platforms
        if (isNotWindows) {
            try {
                FileServices.changeModeUnix(binDirPath, 755, true );
                FileServices.makeFilesExecutable(binDirPath, false);
            }
            catch (final Exception e) {
                log.error(e);
                throw new RuntimeException("ERROR: It was not possible to change mode of bin directory. " +
                        "Please check if the bin folder exists and if the user is allowed to change the mode of this file. ", e);

            }
        }
    }

    public BinaryInstallHelper getTomcatBinaryInstallHelper() {
        if (tomcatBinaryInstallHelper == null) {
            tomcatBinaryInstallHelper = new BinaryInstallHelper();
        }
        return tomcatBinaryInstallHelper;
    }
}
