/*
 * Runs a silent WebLogic installation by executing the installer jar with java. runTask checks
 * that the installer jar exists and stores tmpDir and processId for the run. It writes a response
 * file (wls.rsp) and an inventory pointer file (oraInst.loc) into the server temp directory as
 * Java properties files built from task parameters. It picks the java binary, with the LOCAL_JVMS
 * property overriding the default, and passes both files to the installer. It then deletes the
 * response file and, on non-Windows hosts, starts a recursive chmod.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* This Deployment Task installs all the Weblogic Binaries.
*
*/
public class WebLogicBinaryInstallTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(WebLogicBinaryInstallTask.class);

	/**
	 * Both are set at the start of each runTask call and used to name archiveRoot.
	 */
	private String tmpDir;
	private String processId;
	public static final String WLS_INSTALL_DIR = "WLS_INSTALL_DIR";
	public static final String LOCAL_JVMS = "LOCAL_JVMS";

	/**
	 * Constants ending in _RES are task parameter names that are read; those ending in _PROP are
	 * the keys written into the generated files.
	 */
	protected static final String INVENTORY_LOCATION_PROP = "inventory_loc";
	protected static final String INVENTORY_LOCATION_RES = "inventoryLocation";
	protected static final String INSTALLATION_GROUP_PROP = "inst_group";
	protected static final String INSTALLATION_GROUP_RES = "userGroup";
	protected static final String ORACLE_HOME_RES = "oracleHome";
	protected static final String INSTALL_TYPE_RES = "installType";
	protected static final String MYORACLESUPPORT_USERNAME_RES = "myOracleSupportUsername";
	protected static final String MYORACLESUPPORT_PASSWORD_RES = "myOracleSupportPassword";
	protected static final String DECLINE_SECURITY_UPDATES_RES = "declineSecurityUpdates";
	protected static final String SECURITY_UPDATES_VIA_MYORACLESUPPORT_RES = "securityUpdatesViaMyOracleSupport";
	protected static final String PROXY_HOST_RES = "proxyHost";
	protected static final String PROXY_PORT_RES = "proxyPort";
	protected static final String PROXY_USER_RES = "proxyUser";
	protected static final String PROXY_PWD_RES = "proxyPwd";
	protected static final String COLLECTOR_SUPPORTHUB_URL_RES = "collectorSupportHubUrl";
	protected static final String RESPONSE_FILE_VERSION_PROP = "Response File Version";
	protected static final String ORACLE_HOME_PROP = "ORACLE_HOME";
	protected static final String INSTALL_TYPE_PROP = "INSTALL_TYPE";
	protected static final String MYORACLESUPPORT_USERNAME_PROP = "MYORACLESUPPORT_USERNAME";
	protected static final String MYORACLESUPPORT_PASSWORD_PROP = "MYORACLESUPPORT_PASSWORD";
	protected static final String DECLINE_SECURITY_UPDATES_PROP = "DECLINE_SECURITY_UPDATES";
	protected static final String SECURITY_UPDATES_VIA_MYORACLESUPPORT_PROP = "SECURITY_UPDATES_VIA_MYORACLESUPPORT";
	protected static final String PROXY_HOST_PROP = "PROXY_HOST";
	protected static final String PROXY_PORT_PROP = "PROXY_PORT";
	protected static final String PROXY_USER_PROP = "PROXY_USER";
	protected static final String PROXY_PWD_PROP = "PROXY_PWD";
	protected static final String COLLECTOR_SUPPORTHUB_URL_PROP = "COLLECTOR_SUPPORTHUB_URL";

	@Override
	protected Log getLog() {
		return WebLogicBinaryInstallTask.log;
	}

	public WebLogicBinaryInstallTask() {
		// Registers the Oracle home and install type as required task parameters.
		getRequiredTaskParams().add(ORACLE_HOME_RES);
		getRequiredTaskParams().add(INSTALL_TYPE_RES);
	}

	/**
	 * Returns wls.rsp in workingDir, or null when opening or storing the file raises an
	 * IOException. Optional values default to "", but the Oracle home, install type and both
	 * security-update values go straight to Properties.setProperty, which throws
	 * NullPointerException on null, and that exception is not caught here.
	 */
	protected File createResponseFile(String workingDir) {
		File responseFile = new File(workingDir + File.separatorChar + "wls.rsp");

		Properties prop = new Properties();
		OutputStream output = null;

		try {
			output = new FileOutputStream(responseFile.getAbsolutePath());

			prop.setProperty(ORACLE_HOME_PROP, getTaskParameterAsString(ORACLE_HOME_RES));
			prop.setProperty(INSTALL_TYPE_PROP, getTaskParameterAsString(INSTALL_TYPE_RES));
			prop.setProperty(MYORACLESUPPORT_USERNAME_PROP, (getTaskParameterAsString(MYORACLESUPPORT_USERNAME_RES) != null) ? getTaskParameterAsString(MYORACLESUPPORT_USERNAME_RES): "");
			prop.setProperty(MYORACLESUPPORT_PASSWORD_PROP, (getTaskParameterAsString(MYORACLESUPPORT_PASSWORD_RES) != null) ? getTaskParameterAsString(MYORACLESUPPORT_PASSWORD_RES): "");
			prop.setProperty(DECLINE_SECURITY_UPDATES_PROP, getTaskParameterAsString(DECLINE_SECURITY_UPDATES_RES));
			prop.setProperty(SECURITY_UPDATES_VIA_MYORACLESUPPORT_PROP, getTaskParameterAsString(SECURITY_UPDATES_VIA_MYORACLESUPPORT_RES));
			prop.setProperty(PROXY_HOST_PROP, (getTaskParameterAsString(PROXY_HOST_RES) != null) ? getTaskParameterAsString(PROXY_HOST_RES): "");
			prop.setProperty(PROXY_PORT_PROP, (getTaskParameterAsString(PROXY_PORT_RES) != null) ? getTaskParameterAsString(PROXY_PORT_RES): "");
			prop.setProperty(PROXY_USER_PROP, (getTaskParameterAsString(PROXY_USER_RES) != null) ? getTaskParameterAsString(PROXY_USER_RES): "");
			prop.setProperty(PROXY_PWD_PROP, (getTaskParameterAsString(PROXY_PWD_RES) != null) ? getTaskParameterAsString(PROXY_PWD_RES): "");
			prop.setProperty(COLLECTOR_SUPPORTHUB_URL_PROP, (getTaskParameterAsString(COLLECTOR_SUPPORTHUB_URL_RES) != null) ? getTaskParameterAsString(COLLECTOR_SUPPORTHUB_URL_RES): "");

			// save properties to the working directory
			prop.store(output, null);

		} catch (IOException io) {
			log.error(io.getMessage());
			return null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}

		}
		return responseFile;
	}

	/**
	 * Writes oraInst.loc with the inventory location and install group, or returns null on
	 * IOException; both parameters must be non-null, because Properties rejects null values.
	 */
	protected File createInventoryFile(String workingDir) {
		File inventoryFile = new File(workingDir + File.separatorChar + "oraInst.loc");

		Properties prop = new Properties();
		OutputStream output = null;

		try {
			output = new FileOutputStream(inventoryFile.getAbsolutePath());

			prop.setProperty(INVENTORY_LOCATION_PROP, getTaskParameterAsString(INVENTORY_LOCATION_RES));
			prop.setProperty(INSTALLATION_GROUP_PROP, getTaskParameterAsString(INSTALLATION_GROUP_RES));

			// save properties to the working directory
			prop.store(output, null);

		} catch (IOException io) {
			log.error(io.getMessage());
			return null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			}

		}
		return inventoryFile;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

    	Map<String,String> configurationParameters = getTaskEntries(TYPE_PROPERTY);

    	String installationJarPath = getTaskParameterAsString("installationJarPath");
    	String local_JVMS = configurationParameters.get(LOCAL_JVMS);
		// The temp dir is read before the checks, and the same directory receives the response and
		// inventory files below.
		tmpDir = getServerTmpDir();
		processId = getCurrentProcessId();

		// A missing parameter and a path that is not a regular file both stop the task before any
		// file is written.
		if (installationJarPath == null)
			throw new Exception("No install Jar (deployFile) file entered : " + installationJarPath);
		File deployArchiveFile = new File(installationJarPath);
		if (deployArchiveFile.isFile() == false)
			throw new Exception("Installer Jar file (deployFile) not found: "+ installationJarPath);
		getJobParams().put("deployFile", getDeploymentArchiveFile());

		String deployArchiveFilename = deployArchiveFile.getName();
		// With tmpDir "/tmp", processId "1234" and jar "wls.jar", the path is "/tmp/1234_wls.jar";
		// it is used only as the chmod target at the end.
		String archiveRoot = new String(tmpDir + File.separatorChar + processId+ "_" + deployArchiveFilename);

		File responseFile = createResponseFile(tmpDir);
		File inventoryFile = createInventoryFile(tmpDir);

		// run the installation
		String cmdOpts = "";
		// On macOS the installer JVM is told its OS name is unix.
		if (getOsName().startsWith("Mac"))
			cmdOpts = "-Dos.name=unix";

		String javaExecutable = getJavaExecutable();
		String ext = "";
		if (isWindows()) {
			ext = ".exe";
		}
		// LOCAL_JVMS names a JDK home: "/opt/jdk" gives "/opt/jdk/bin/java", or "...\bin\java.exe"
		// on Windows.
		if (!StringUtils.isBlank(local_JVMS)) {
			javaExecutable = local_JVMS + OsUtils.getFileSep() + "bin" + OsUtils.getFileSep() + "java" + ext;
		}

		log.info(javaExecutable);
		log.info(installationJarPath);
		log.info(responseFile.getAbsolutePath());
		log.info(inventoryFile.getAbsolutePath());

		try {
			// One space-joined command line; when cmdOpts is empty, two spaces follow the java
			// path.
			LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(
					javaExecutable
							+ " " + cmdOpts
							+ " -Xmx1024m -jar "
							+ installationJarPath
							+ " -silent -responseFile "
							+ responseFile.getAbsolutePath()
							+ " -invPtrLoc "
							+ inventoryFile.getAbsolutePath()
							+ " -ignoreSysPrereqs", true);
		} finally {
			// The response file holds the support account and proxy credentials, so it is deleted
			// whether or not the installer succeeds; the inventory file is kept.
			responseFile.delete();
		}

		// chmod
		getLog().info("Task [ " + getTaskName() + " ]...Fixing permissions...");

		// The Process returned by exec is not waited for, so the method can return before chmod
		// finishes.
		if (!isWindows())
			Runtime.getRuntime().exec("chmod -R +x " + archiveRoot);
	}
}
