/*
 * Drives msiexec to install and remove Windows packages on top of AbstractGenericInstaller. The
 * constructor pushes the switches, log file, parameter keys and default paths into the base class.
 * installPackages and uninstallPackages then clear the shared commandArguments list for each
 * package, append switches, a quoted package path and properties in order, and call executeCommand
 * once per package. Package lists come from getPackages as one comma-separated string, and
 * relative paths in params are resolved against the archiveRoot entry.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class WindowsGenericInstaller extends AbstractGenericInstaller {
	
	private static final String EXECUTABLE_PATH = "msiexec.exe";
	private static final String SILENT_INSTALL_FILE_SWITCH = "/qn";
	private static final String UNINSTALL_SWITCH = "/x";
	private static final String INSTALL_SWITCH = "/i";
	private static final String PATCH_SWITCH = "/p";
	private static final String ROOT_PATH_SWITCH = "";
	private static final String LOG_SWITCH = "/log";
	/**
	 * Built once at class load from the temp directory with a backslash separator, so the install
	 * commands here all write to the same install.log.
	 */
	private static final String INSTALLATION_LOG = OsUtils.getTmpDir() + "\\install.log";
	private static final String PARAM_PACKAGE_RELATIVE_PATH = "windowsPackageRelativePath";
	private static final String PARAM_PACKAGE_NAMES = "windowsPackageNames";
	private static final String PARAM_LISTFILE_RELATIVE_PATH = "windowsListFileRelativePath";
	private static final String DEFAULT_LISTFILE_RELATIVE_PATH = "windows/listfile.txt";
	protected static final String DEFAULT_UNINSTALL_LISTFILE_RELATIVE_PATH = "windows/listfile_VERSION.txt";
	private static final String DEFAULT_PACKAGE_RELATIVE_PATH = "windows";

	/**
	 * Stores every switch, key and default in the base class; the methods below read them back
	 * through getters, except getAbsolutePackagePath, which uses the constants directly.
	 */
	public WindowsGenericInstaller() {
		setExecutable(EXECUTABLE_PATH);
		setUninstallSwitch(UNINSTALL_SWITCH);
		setInstallSwitch(INSTALL_SWITCH);
		setUpdateSwitch(PATCH_SWITCH);
		setRootPathSwitch(ROOT_PATH_SWITCH);
		setSilentInstallFileSwitch(SILENT_INSTALL_FILE_SWITCH);
		setLogSwitch(LOG_SWITCH);
		setInstallationLog(INSTALLATION_LOG);
		setParamPackageRelativePath(PARAM_PACKAGE_RELATIVE_PATH);
		setParamListFileRelativePath(PARAM_LISTFILE_RELATIVE_PATH);
		setParamPackageNames(PARAM_PACKAGE_NAMES);
		setDefaultPackageRelativePath(DEFAULT_PACKAGE_RELATIVE_PATH);
		setDefaultListFileRelativePath(DEFAULT_LISTFILE_RELATIVE_PATH);
		setDefaultUninstallListFileRelativePath(DEFAULT_UNINSTALL_LISTFILE_RELATIVE_PATH);
	}

	public void fulfillPrereqs(Map<String, String> params, String location) {

	}

	/**
	 * Appends to commandArguments without clearing it first. The order is: silent switch, /i or
	 * /x, quoted absolute path, /log and the log file, then one key=value property per map entry.
	 * The output of executeCommand is returned.
	 */
	@Override
	public String installPackage(String packagePath, Map<String, String> params, boolean installMode) throws Exception {
		/*
		 * Example commands
		 * 
		 * Command for installation. 
		 * msiexec /qn /i C:\InstallMQ\temp\ser\7.5.0.
		 * 3\windows\MQServer\MSI\WebSphereMQ.msi CREATEQMGR=N
		 * START_SERVICES=N INSTALLSAMP=N /log C:\Windows\temp\install.log
		 * 
		 * Command for uninstall. 
		 * msiexec /qn /x C:\InstallMQ\temp\ser\7.5.0.3\
		 * windows\MQServer\MSI\WebSphereMQ.msi REMOVE=ALL /log C:\Windows\temp\install.log
		 */
		addCommandArgument(getSilentInstallFileSwitch());
		if (installMode)
			addCommandArgument(getInstallSwitch());
		else
			addCommandArgument(getUninstallSwitch());
		addCommandArgument("\"" + new File(packagePath).getAbsolutePath() + "\"");
		addCommandArgument(getLogSwitch());
		addCommandArgument(getInstallationLog());

		Iterator<String> it = params.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Object val = params.get(key);
			// The declared map type makes every non-null value a String, so this test only skips
			// keys mapped to null.
			if (val instanceof String) {
				addCommandArgument(key + "=" + params.get(key));
			}
		}
		log.info("Running the mqsiexec command for: " + packagePath + ", with the following parameters: ");
		log.info(commandArguments);
		return executeCommand();
	}

	@Override
	public String installPackages(Map<String, String> params) throws Exception {
		// getPackages with true returns the comma-separated list. split yields one entry per
		// package, and an empty list gives a single empty entry.
		String fullyQualifiedPackageNames = getPackages(params, true);
		String[] packages = fullyQualifiedPackageNames.split(",");
		String packageListfilePath = params.get(getParamListFileRelativePath());
		if (packageListfilePath == null) {
			// With no list-file key, the default windows/listfile.txt is joined to archiveRoot; a
			// missing archiveRoot becomes the text null in the path.
			packageListfilePath = params.get("archiveRoot") + File.separator + getDefaultListFileRelativePath();
			log.info(getParamListFileRelativePath() + " not found in orchestration file - using default path: " + packageListfilePath);
		} else {
			packageListfilePath = params.get("archiveRoot") + File.separator + packageListfilePath;
			log.info(getParamListFileRelativePath() + " found in orchestration file: " + packageListfilePath);
		}
		// Only the list file's folder is kept: for archiveRoot C:\pkg and the default list file,
		// response files are looked up in C:\pkg\windows.
		String responseFileDir = new File(packageListfilePath).getParent();
		
		for (String packageFile : packages) {
			String amqinstallgskit = params.get("AMQINSTALLGSKIT");
			// Each package starts from an empty argument list, so switches from the previous
			// msiexec call are not repeated.
			clearCommands();
			if (packageFile.contains("responseFile=")) {
				// An entry of the form <package>responseFile=<name> splits into the package path
				// at index 0 and the response file name at index 1. If nothing follows
				// responseFile=, split drops the empty tail and reading index 1 throws
				// ArrayIndexOutOfBoundsException.
				String[] packageResponseFile = packageFile.split("responseFile=");
				
				addCommandArgument(getSilentInstallFileSwitch());
				addCommandArgument(getInstallSwitch());
				addCommandArgument("\"" + new File(packageResponseFile[0]).getPath() + "\"");
				// The response file name is resolved against the list file's folder and passed as
				// the USEINI property.
				addCommandArgument("USEINI=" + responseFileDir + File.separator + packageResponseFile[1]);
				addCommandArgument(getLogSwitch());
				addCommandArgument(getInstallationLog());
				// AMQINSTALLGSKIT from params is forwarded only on the response-file branch.
				if (amqinstallgskit != null)
					addCommandArgument("AMQINSTALLGSKIT=" + amqinstallgskit);
				
				log.info("Running the mqsiexec command passing in the response file: " + packageResponseFile[1]);
				log.info(commandArguments);
				executeCommand();
			} else {
				addCommandArgument(getSilentInstallFileSwitch());
				addCommandArgument(getInstallSwitch());
				addCommandArgument("\"" + new File(packageFile).getPath() + "\"");
				addCommandArgument(getLogSwitch());
				addCommandArgument(getInstallationLog());
				log.info("Running the mqsiexec command for packages in the, with the following parameters: ");
				log.info(commandArguments);
				executeCommand();
			}
		}
		// Returns the whole comma-separated list, not the output of the msiexec calls.
		return fullyQualifiedPackageNames;
	}

	/**
	 * Uses the same package list as installPackages and runs msiexec /i <path> /q REMOVE="All" for
	 * each package. Unlike the install commands, it adds no /log argument.
	 */
	@Override
	public void uninstallPackages(Map<String, String> params) throws CommandExecutionException, CommandInvocationException, Exception {
		// msiexec /i <package>.msi /q REMOVE="All"
		String fullyQualifiedPackageNames = getPackages(params, true);
		String[] packages = fullyQualifiedPackageNames.split(",");
		String packageListfilePath = params.get(getParamListFileRelativePath());
		if (packageListfilePath == null) {
			packageListfilePath = params.get("archiveRoot") + File.separator + getDefaultListFileRelativePath();
			log.info(getParamListFileRelativePath() + " not found in orchestration file - using default path: " + packageListfilePath);
		} else {
			packageListfilePath = params.get("archiveRoot") + File.separator + packageListfilePath;
			log.info(getParamListFileRelativePath() + " found in orchestration file: " + packageListfilePath);
		}
		
		for (String packageFile : packages) {
			clearCommands();
		
			addCommandArgument(getInstallSwitch());
			// Any entry holding = is split on responseFile=. If that marker is absent, split
			// returns the whole entry at index 0, so the result matches the else branch.
			if (packageFile.contains("=")) {
				String[] packageResponseFile = packageFile.split("responseFile=");
				addCommandArgument("\"" + new File(packageResponseFile[0]).getPath() + "\"");
			} else {
				addCommandArgument("\"" + new File(packageFile).getPath() + "\"");
			}
			addCommandArgument("/q");
			addCommandArgument("REMOVE=\"All\"");
			log.info("Running the mqsiexec command to uninstall.");
			log.info(commandArguments);
			executeCommand();
		}
	}

	// Not used for windows
	public void uninstallExisting(Map<String, String> params, String location) {
	}
	
	@Override
	public String getAbsolutePackagePath(Map<String, String> params) {
		// For archiveRoot C:\pkg and no windowsPackageRelativePath this returns C:\pkg\windows; a
		// given relative path takes the place of windows.
		String archiveRoot = params.get("archiveRoot");
		String packagePath = params.get(PARAM_PACKAGE_RELATIVE_PATH);
		if (packagePath == null) {
			packagePath = archiveRoot + File.separator + DEFAULT_PACKAGE_RELATIVE_PATH;
		} else {
			packagePath = archiveRoot + File.separator + packagePath;
		}
		return packagePath;
	}
	
	@Override
	public void addPackageArguments(String packageName) {
		addCommandArgument(packageName);
	}

	@Override
	public SystemsAdministerable getAdministrator() {
		return null;
	}

	/**
	 * Delegates to uninstallPackages with the same params; the installer path is not read.
	 */
	@Override
	public void uninstallWMQUsingInstallerPath(String installerPath, Map<String, String> params) throws Exception {
		uninstallPackages(params);		
	}

}
