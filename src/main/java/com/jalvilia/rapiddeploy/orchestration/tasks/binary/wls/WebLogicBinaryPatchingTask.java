/*
 * Applies a WebLogic patch by running a jar named by patchJarPath, resolved under
 * beaHome/utils/bsu, with the JDK's java and the free-form options string appended unchanged.
 * runTask requires beaHome and wlsInstallDir and adds -prod_dir when a product directory is
 * available.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.wls;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebLogicBinaryPatchingTask extends AbstractDeploymentTask {
    private final static Log log = LogFactory.getLog(WebLogicBinaryPatchingTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Only options and patchJarPath are registered as required here; beaHome and wlsInstallDir are
     * checked inside runTask.
     */
    public WebLogicBinaryPatchingTask() {
        // Add mandatory parameters

        getRequiredTaskParams().add("options");
        getRequiredTaskParams().add("patchJarPath");

    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        if (!hasRequiredTaskParams()) {
        }
        String beaHome = getTaskParameterAsString("beaHome");
        String wlsInstallDir = getTaskParameterAsString("wlsInstallDir");
        String patchJarPath = getTaskParameterAsString("patchJarPath");
        // prodDir falls back to wlsInstallDir when no prodDir parameter is given.
        String prodDir = getTaskParameter("prodDir", wlsInstallDir);
        String options = getTaskParameterAsString("options");


        getLog().info("Passed parameters for this run\t: ");
        getLog().info("Property (deployFile) \t\t: " + getTaskParameterAsString("patchJarPath"));
        getLog().info("Property (unpackLocation) \t\t: " + getTmpDir());
        getLog().info("Property (BEAHOME) \t\t: " + beaHome);
        getLog().info("Property (PROD_DIR) \t\t: " + prodDir);
        getLog().info("Property (WLS_INSTALL_DIR) \t\t: " + wlsInstallDir);
        getLog().info("Property (Options) \t\t: " + options);

        if (beaHome == null) {
            throw new Exception("No BEAHOME value specified: " + beaHome);
        }

        if (wlsInstallDir == null) {
            throw new Exception("No WLS_INSTALL_DIR value specified: " + wlsInstallDir);
        }

        String cmdOpts = "";
        if (getOsName().startsWith("Mac")) cmdOpts = "-Dos.name=unix";

        // Because wlsInstallDir is non-null by this point, the fallback normally makes prodDir
        // non-null as well. For example, beaHome /opt/bea, patchJarPath patch-client.jar and
        // prodDir /opt/bea/wlserver run -jar /opt/bea/utils/bsu/patch-client.jar
        // -prod_dir=/opt/bea/wlserver followed by options.
        if (prodDir != null) {
            LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(getJavaExecutable() + " " + cmdOpts + " -Xmx256m -jar " + beaHome + File.separatorChar + "utils" + File.separatorChar + "bsu" + File.separatorChar + patchJarPath + " -prod_dir=" + prodDir + " " + options, true);
        } else {
            LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(getJavaExecutable() + " " + cmdOpts + " -Xmx256m -jar " + beaHome + File.separatorChar + "utils" + File.separatorChar + "bsu" + File.separatorChar + patchJarPath + " " + options, true);
        }
    }




}
