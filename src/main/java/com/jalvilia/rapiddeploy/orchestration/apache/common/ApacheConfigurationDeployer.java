/*
 * Copies a configuration template directory from an unpacked archive over an installation
 * directory, overwriting what is already there. The source is found by joining the archive root
 * and a relative path, while the destination is used exactly as given, with no existence check
 * here.
 */
package com.jalvilia.rapiddeploy.orchestration.apache.common;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApacheConfigurationDeployer {

    private static final Log log = LogFactory.getLog(ApacheConfigurationDeployer.class);

    public ApacheConfigurationDeployer() { }

    public void deployConfiguration(final String installationPath, final String templateDirectoryRelativePath, final String archiveRoot) throws IOException {
        final File srcDir = getSourceDirectory(archiveRoot, templateDirectoryRelativePath);
        final File destDir = new File(installationPath);
        log.info("Overwriting configuration from path " + srcDir.getAbsolutePath() + " to path " + destDir.getAbsolutePath() + "...");
        FileServices.recursiveOverwrite(srcDir, destDir, false);
    }

    /**
     * Protected so subclasses can locate templates differently; for example /tmp/arc and conf/tpl
     * give /tmp/arc/conf/tpl on Unix.
     */
    protected File getSourceDirectory(final String archiveRoot, final String templateDirectoryRelativePath){
        return new File(archiveRoot + OsUtils.getFileSep() + templateDirectoryRelativePath);
    }
}
