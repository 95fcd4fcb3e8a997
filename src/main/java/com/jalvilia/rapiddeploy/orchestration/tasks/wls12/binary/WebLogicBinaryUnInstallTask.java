/*
 * Silently uninstalls WebLogic by running uninstall.jar from beaHome/utils/uninstall, with home
 * and install directories passed as system properties. The run writes uninstall.log into the
 * server temp directory, and that log is passed to Cat.cat once the runner returns.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.Cat;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Deployment Task uninstalls the Weblogic Binaries.
 *
 */
public class WebLogicBinaryUnInstallTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(WebLogicBinaryUnInstallTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		String beaHome = getTaskParameterAsString("beaHome");
		String wlsInstallDir = getTaskParameterAsString("wlsInstallDir");

		getLog().info("Passed parameters for this run\t       : ");
		getLog().info("Property (BEAHOME) \t\t               : " + beaHome);
		getLog().info("Property (USER_INSTALL_DIR) \t\t       : " + wlsInstallDir);

		if (beaHome == null)
			throw new Exception("No BEAHOME value specified: " + beaHome);
		if (wlsInstallDir == null)
			throw new Exception("No USER_INSTALL_DIR value specified: "	+ wlsInstallDir);

		// run the uninstaller
		String cmdOpts = "";
		// Ends with a separator, so "uninstall.log" can be appended directly.
		String workingDir = getServerTmpDir() + File.separatorChar;

		if (getOsName().startsWith("Mac"))
			cmdOpts = "-Dos.name=unix";

		// For beaHome "/opt/bea" this gives "/opt/bea/utils/uninstall", used both as
		// java.library.path and as the folder of uninstall.jar.
		String libPath = beaHome + File.separatorChar + "utils"	+ File.separatorChar + "uninstall";

		LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(
				getJavaExecutable()
						+ " " + cmdOpts + " -Xmx256m "
						+ "-Djava.library.path=" + libPath
						+ " -Dhome.dir=" + beaHome
						+ " -Dinstall.dir=" + wlsInstallDir
						+ " -jar " + libPath + File.separatorChar + "uninstall.jar"
						+ " -mode=silent" + " -log=" + workingDir + "uninstall.log", true);

		Cat.cat(workingDir + "uninstall.log");
	}
}
