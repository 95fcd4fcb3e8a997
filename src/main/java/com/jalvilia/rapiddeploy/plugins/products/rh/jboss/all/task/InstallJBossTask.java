/*
 * Installs JBoss by copying the expanded binaries of an installation package into jbossHome. The
 * package path comes from packageInstallationFile, or else from packageRelativeInstallationFile
 * under the archive root. On systems other than Windows, the permissions of matching files are
 * then changed with an Ant-style chmod.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.binary.BinaryInstallHelper;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedChmod;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.plexus.util.StringUtils;

public class InstallJBossTask extends AbstractJalviLiaTask {
    private static final Log log = LogFactory.getLog(InstallJBossTask.class);
    private BinaryInstallHelper binaryInstallHelper = new BinaryInstallHelper();

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
        final String archiveType = getValueFromScope("archiveType", "zip", true);
        String installationFilePath = getValueFromScope("packageInstallationFile");
        // The relative path always starts with the archive root and a separator, even when the
        // relative parameter is unset.
        final String installationFileRelativePath = getArchiveRoot() + OsUtils.getFileSep() +
                getValueFromScope("packageRelativeInstallationFile");

        if (StringUtils.isBlank(installationFilePath)) {
            installationFilePath = installationFileRelativePath;
        }

        if (StringUtils.isBlank(installationFilePath)) {
            throw new RapidDeployException("Installation package path not provided!");
        }
        final File installationFile = new File(installationFilePath);
        final File installationDireFile = new File(getValueFromScope("jbossHome", "", false));
        // The helper takes the archive root and the installation file and returns a directory, and
        // that directory's contents are merged into jbossHome.
        FileUtils.copyDirectory(
                binaryInstallHelper.getExpandedBinariesDirectory(getArchiveRoot(), installationFile, OsUtils.getFileSep()),
                installationDireFile);

        if (!OsUtils.isWindows()) {
            // By default every .sh file at any depth gets mode 755, and getFailOnError decides
            // whether a chmod failure stops the task.
            final String filesetIncludes = getValueFromScope("chmodFilesetIncludes", "**/*.sh", true);
            final String filesetExcludes = getValueFromScope("chmodFilesetExcludes", "", true);
            final String permissions = getValueFromScope("chmodPermissions", "755", true);
            new AntBasedChmod().doChmod(installationDireFile.getAbsolutePath(), null, getFailOnError(), permissions,
                    filesetIncludes, filesetExcludes, false);
        }
    }
}
