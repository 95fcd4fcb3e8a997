/*
 * Builds the command lines a subclass runs to install, uninstall or drive the installation
 * manager, from values looked up by key through getValueFromScope. getInstallCommand picks the
 * installer binary in the archive root. When that binary is absent, it unpacks the package named
 * by projectRelativePathToPackage into a fresh sibling directory and uses the binary found there;
 * on non-Windows hosts the chosen directory is marked executable. getInstallOptions and
 * getUninstallOptions join option fragments that are each empty or start with a space, so the
 * order of the getters sets the order of the flags. getIMCLCommand checks the requested imcl
 * command against a fixed list, finds the imcl binary under installationManagerPath and adds only
 * the options that command takes, falling back to the archive or the unpacked package for the
 * repository location.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.installers;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractIbmInstallationManagerTask extends AbstractControlTask {

	/**
	 * Label written into the log lines of this class; it is only used for logging, not to look
	 * anything up.
	 */
	private static final String task = "IbmInstallationManagerInstallTask";

	/**
	 * Tries the archive root first, so a package already unpacked there wins; only when the
	 * expected binary is missing is the project package unpacked. For example, with archive root
	 * /opt/pkg on Linux as user deploy it checks /opt/pkg/userinstc. Both paths end with the
	 * directory made executable, since the binary is run afterwards.
	 */
	protected String getInstallCommand() throws Exception {

		String runCmd = getInstallCommand(getArchiveRoot());
		if (!new File(runCmd).exists()) {
			getLog().info("File [" + runCmd + "] does not exist...Looking for package with the project");
			runCmd = getInstallCommandFromProjectPackage();
		} else {
			changeToExecuteMode(getArchiveRoot());
		}

		return runCmd;

	}

	/**
	 * Requires projectRelativePathToPackage to name an existing regular file under the archive
	 * root. Each call unpacks into a new directory, so the returned command path points inside
	 * that fresh copy.
	 */
	private String getInstallCommandFromProjectPackage() throws IOException, Exception {

		String runCmd = "";
		File projectPackage = new File(getArchiveRoot() + sep + getProjectRelativePathToInstallPackage());
		if (!projectPackage.isFile()) {
			throw new RapidDeployException(
					"IBM Installation Manager package is not with the project please check setting [projectRelativePathToPackage] is correct and the package exists within the project.");
		}

		File projectPackageUnJarDir = unzipPackage(projectPackage);
		runCmd = getInstallCommand(projectPackageUnJarDir.getAbsolutePath());

		changeToExecuteMode(projectPackageUnJarDir.getAbsolutePath());

		return runCmd;

	}

	/**
	 * Uses exists rather than isFile, then accepts the unpacked directory as a repository only if
	 * it holds repository.config or autorun.inf at its top level; a package with these files one
	 * folder down is rejected.
	 */
	private String getRepositoryFromProjectPackage() throws IOException, Exception {

		File projectPackage = new File(getArchiveRoot() + sep + getProjectRelativePathToInstallPackage());
		if (!projectPackage.exists()) {
			throw new RapidDeployException(
					"IBM package is not with the project please check setting [projectRelativePathToPackage] is correct and the package exists within the project.");
		}

		File projectPackageUnJarDir = unzipPackage(projectPackage);
		if (new File(projectPackageUnJarDir.getAbsolutePath() + sep + "repository.config").exists()
				|| new File(projectPackageUnJarDir.getAbsolutePath() + sep + "autorun.inf").exists()) {
			return projectPackageUnJarDir.getAbsolutePath();
		} else {
			throw new RapidDeployException(
					"IBM package does not contain the file repository.config, please check setting [projectRelativePathToPackage] is correct, the package exists within the project and it contains the file respository.config.");
		}

	}

	private File unzipPackage(File projectPackage) throws IOException, Exception {

		// The archive type is the text after the last dot, matched exactly against the enum
		// constant names, so /proj/im.zip gives zip; an extension with no matching constant makes
		// valueOf throw IllegalArgumentException before the switch is reached.
		ArchiveType type = ArchiveType.valueOf(projectPackage.getAbsolutePath().substring(projectPackage.getAbsolutePath().lastIndexOf(".") + 1));
		// Any value other than true, ignoring case, selects the non-Ant unpacker, since
		// Boolean.valueOf treats everything else as false.
		Boolean antCompression = Boolean.valueOf(getValueFromScope("useAntCompression", "false", true));
		// A random UUID suffix gives each call its own target, for example /proj/im.zip_<uuid>, so
		// repeated unpacks do not share a directory.
		File projectPackageUnJarDir = new File(projectPackage.getAbsolutePath() + "_" + UUID.randomUUID().toString());
		switch (type) {
			case jar:
			case tar:
			case zip:
				FileServices.createDirectory(projectPackageUnJarDir);
				if (antCompression) {
					CoreTaskHelper.unjarAnt(projectPackage, projectPackageUnJarDir);
				} else {
					CoreTaskHelper.unjar(projectPackage, projectPackageUnJarDir);
				}
				break;
			// Enum constants other than jar, tar and zip are valid names but have no unpacker
			// here, so they end in a logged error and an exception.
			default:
				getLog().error("The package type is not supported/recognised: " + type.name());
				throw new Exception("The package type is not supported/recognised: " + type.name());
		}
		return projectPackageUnJarDir;

	}

	private void changeToExecuteMode(String archiveRoot) {

		// On Windows this step is skipped. Failures are logged and swallowed, so the caller still
		// gets its command path and a permission problem shows up only when the binary is run.
		if (isNotWindows()) {
			try {
				// Applies mode 755 (owner read, write and execute; group and others read and
				// execute) to the directory named by archiveRoot.
				FileServices.changeModeUnix(archiveRoot, 755, true);
			} catch (Exception e) {
				getLog().error(e);
			}
		}

	}

	private String getInstallCommand(String archiveRoot) {

		String runCmd;
		if (isNotWindows()) {
			// Any user name containing root, not only root itself, selects installc; all other
			// users get userinstc.
			if (OsUtils.getUserName().contains("root")) {
				runCmd = archiveRoot + sep + "installc";
			} else {
				runCmd = archiveRoot + sep + "userinstc";
			}
		} else {
			// Windows uses installc.exe whatever the user.
			runCmd = archiveRoot + sep + "installc.exe";
		}
		return runCmd;

	}

	/**
	 * Reuses getOptionDataLocation, which returns the flag form, so the leading " -dataLocation "
	 * is stripped to get the bare path; for /var/im this gives /var/im/uninstall/uninstallc on
	 * non-Windows. The subdirectory check in getOptionDataLocation therefore applies here too and
	 * can throw.
	 */
	protected String getUninstallCommand() {

		String agentDataLocation = getOptionDataLocation();
		// A blank result means dataLocation was not supplied, which is fatal here, unlike
		// installs, where it is simply omitted.
		if (StringUtils.isNotBlank(agentDataLocation)) {
			if (agentDataLocation.startsWith(" -dataLocation ")) {
				agentDataLocation = agentDataLocation.substring(" -dataLocation ".length());
			}
			if (isNotWindows()) {
				return agentDataLocation + sep + "uninstall" + sep + "uninstallc";
			} else {
				return agentDataLocation + sep + "uninstall" + sep + "uninstallc.exe";
			}
		} else {
			throw new RapidDeployException(
					"Parameter or parameter with the name [dataLocation] has not been supplied to this task and is mandatory to uninstall IBM Installation Manager.");
		}

	}

	/**
	 * Each getter returns an empty string or a fragment with a leading space, so plain
	 * concatenation yields a space-separated flag list in this order; -acceptLicense,
	 * --launcher.suppressErrors, -nosplash, -silent and -showVerboseProgress are always present.
	 * Validation errors from getOptionDataLocation surface here as RapidDeployException.
	 */
	protected String getInstallOptions() throws IOException, Exception {

		return getOptionAcceptLicence() + getOptionAccessRights() + getOptionConnectPassportAdvantage() + getOptionDataLocation() + getOptionInstallationDirectory() + getOptionEclipseLocation() + getOptionKeyringFile() + getOptionLauncherSuppressErrors() + getOptionLogFile() + getOptionNaturalLanguage() + getOptionNoSplash() + getOptionPasswordKey() + getOptionPreferences() + getOptionProperties() + getOptionResponseFile() + getOptionShowProgress() + getOptionShowVerboseProgress() + getOptionSkipInstall() + getOptionSilent() + getOptionUseServiceRepository();

	}

	/**
	 * Uses a subset of the install flags in a different order; no license, data location,
	 * installation directory, keyring or secure storage flags go to the uninstaller.
	 */
	protected String getUninstallOptions() {

		return getOptionAccessRights() + getOptionLogFile() + getOptionNaturalLanguage() + getOptionPreferences() + getOptionResponseFile() + getOptionPasswordKey() + getOptionShowProgress() + getOptionShowVerboseProgress() + getOptionSilent();

	}

	protected String getIMCLCommand() throws IOException, Exception {

		// A blank imclCommand is not in the list below, so it is rejected rather than run.
		String imclCommand = getValueFromScope("imclCommand", "", false);

		getLog().info("Task [ " + task + " ]...imclCommand: " + imclCommand);
		
		// Allowed commands, compared by exact, case-sensitive equality; the option builders below
		// branch on the same names.
		String[] allCmds = "input,install,import,listAvailableFixes,listAvailablePackages,listInstallationDirectories,listInstalledFeatures,listInstalledPackages,modify,rollback,uninstall,uninstallAll,updateAll,version,viewLog".split(",");
		boolean isValidImclCmd = false;
		for (String cmd : allCmds) {
			if (cmd.equals(imclCommand)) {
				isValidImclCmd = true;
				break;
			}
		}
		if(!isValidImclCmd) {
			throw new RapidDeployException("Invalid IMCL command ["+imclCommand+"] only available commands are "+StringUtils.join(allCmds,", "));
		}
		
		String ext = "";
		if (isWindows()) {
			ext = ".exe";
		}
		// The binary lives at <installationManagerPath>/eclipse/tools/imcl, with .exe on Windows;
		// getOptionInstallationManagerDirectory throws if the setting is blank or the path is
		// missing.
		String cmdFile = getOptionInstallationManagerDirectory() + sep + "eclipse" + sep + "tools" + sep + "imcl" + ext;

		if (!new File(cmdFile).exists()) {
			throw new RapidDeployException("Install command [" + cmdFile + "] does not exist.  Please check the IBM Installation Manager is installed on the target server.");
		}

		// Quoting keeps a binary path with spaces as one token on the command line; option values
		// added later are not quoted here.
		if(cmdFile.contains(" ")) {
			cmdFile = "\""+cmdFile+"\"";
		}
		
		// Each helper returns an empty string for commands it does not apply to, so this order
		// fixes where options land. For install with packageId com.x, packageFeatures core and
		// installFixes none this becomes "install com.x,core -installFixes none -repositories
		// ...".
		String imclCommandAndOptions = imclCommand;
		imclCommandAndOptions += getInputOptions(imclCommand);
		imclCommandAndOptions += getOptionPackageId(imclCommand);
		imclCommandAndOptions += getOptionInstallFixes(imclCommand);
		imclCommandAndOptions += getOptionRepositories(imclCommand);
		imclCommandAndOptions += getOptionSharedResourcesDirectory(imclCommand);

		return cmdFile + " " + imclCommandAndOptions;

	}

	private String getInputOptions(String imclCommand) {
		
		// Only the input command takes a positional script path, and for it the value is
		// mandatory.
		if ("input".equals(imclCommand)) {
			String input = getValueFromScope("input", "", false);
			if (StringUtils.isNotBlank(input)) {
				getLog().info("Task [ " + task + " ]...input: " + input);
				return " " + input;
			} else {
				throw new RapidDeployException("The location to the Installation Manager script file has not been specified.");
			}
		}
		return "";
	}

	private String getOptionPackageId(String imclCommand) {

		// The package id is mandatory for these five commands and is added as a positional
		// argument. Features are attached right after it, so install gives "pkg,feat" while modify
		// gives "pkg -addFeatures ...".
		if ("install".equals(imclCommand) || "modify".equals(imclCommand) || "rollback".equals(imclCommand) || "uninstall".equals(imclCommand) || "listAvailableFixes".equals(imclCommand)) {
			String packageId = getValueFromScope("packageId", "", false);
			if (StringUtils.isNotBlank(packageId)) {
				getLog().info("Task [ " + task + " ]...packageId: " + packageId);
				return " " + packageId + getOptionFeatures(imclCommand);
			} else {
				throw new RapidDeployException("The package id has not been specified for imcl command ["+imclCommand+"].");
			}
		}
		return "";
	}

	private String getOptionFeatures(String imclCommand) {
		
		// For install and uninstall the feature list is joined to the package id with a comma and
		// no space.
		if("install".equals(imclCommand) || "uninstall".equals(imclCommand)) {
			String packageFeatures = getValueFromScope("packageFeatures", "", true);
			if (StringUtils.isNotBlank(packageFeatures)) {
				getLog().info("Task [ " + task + " ]...packageFeatures: " + packageFeatures);
				return "," + packageFeatures;
			}
		} else if ("modify".equals(imclCommand)) {
			// The add and remove lists are independent: either, both or neither may be supplied,
			// and neither gives an empty string.
			String addRemoveFeatures = "";
			String addFeatures = getValueFromScope("addFeatures", "", true);
			if (StringUtils.isNotBlank(addFeatures)) {
				getLog().info("Task [ " + task + " ]...addFeatures: " + addFeatures);
				addRemoveFeatures = " -addFeatures " + addFeatures;
			}
			String removeFeatures = getValueFromScope("removeFeatures", "", true);
			if (StringUtils.isNotBlank(removeFeatures)) {
				getLog().info("Task [ " + task + " ]...removeFeatures: " + removeFeatures);
				addRemoveFeatures += " -removeFeatures " + removeFeatures;
			}
			return addRemoveFeatures;
		}
		return "";
		
	}

	private String getOptionInstallFixes(String imclCommand) {
		// Values other than none, recommended or all are dropped without an error, and the flag is
		// left out.
		if ( "install".equals(imclCommand) || "installAll".equals(imclCommand) || "updateAll".equals(imclCommand) ) {
			String installFixes = getValueFromScope("installFixes", "", true);
			if (StringUtils.isNotBlank(installFixes) && (installFixes.equals("none") || installFixes.equals("recommended") || installFixes.equals("all"))) {
				getLog().info("Task [ " + task + " ]...installFixes: " + installFixes);
				return " -installFixes " + installFixes;
			} 
		}
		return "";
	}

	/**
	 * Returns an empty string when unset, so callers then build a path that is just the archive
	 * root plus a separator.
	 */
	private String getProjectRelativePathToInstallPackage() {

		String projectRelativePathToPackage = getValueFromScope("projectRelativePathToPackage", "", false);
		if (StringUtils.isNotBlank(projectRelativePathToPackage)) {
			getLog().info("Task [ " + task + " ]...projectRelativePathToPackage: " + projectRelativePathToPackage);
			return (projectRelativePathToPackage);
		}
		return "";

	}

	private String getOptionUseServiceRepository() {

		String useServiceRepository = getValueFromScope("useServiceRepository", "", true);
		if (StringUtils.isNotBlank(useServiceRepository)) {
			getLog().info("Task [ " + task + " ]...useServiceRepository: " + useServiceRepository);
			return " -useServiceRepository " + useServiceRepository;
		}
		return "";

	}

	/**
	 * When dataLocation is set, skipInstall takes that value as its argument, converted to host
	 * separators; otherwise the flag stands alone.
	 */
	private String getOptionSkipInstall() {

		String skipInstall = getValueFromScope("skipInstall", "", true);
		if (StringUtils.isNotBlank(skipInstall)) {
			getLog().info("Task [ " + task + " ]...skipInstall: " + skipInstall);
			String dataLocation = getValueFromScope("dataLocation", "", true);
			if (StringUtils.isNotBlank(dataLocation)) {
				return " -skipInstall " + FilenameUtils.separatorsToSystem(dataLocation);
			} else {
				return " -skipInstall";
			}
		}
		return "";

	}

	private String getOptionShowVerboseProgress() {

		return " -showVerboseProgress";

	}

	private String getOptionSilent() {

		return " -silent";

	}

	/**
	 * Any non-blank value, even false, turns the flag on; the value itself is only logged.
	 */
	private String getOptionShowProgress() {

		String showProgress = getValueFromScope("showProgress", "", true);
		if (StringUtils.isNotBlank(showProgress)) {
			getLog().info("Task [ " + task + " ]...showProgress: " + showProgress);
			return " -showProgress";
		}
		return "";

	}

	private String getOptionSharedResourcesDirectory(String imclCommand) {

		// Applies only to install, import and installAll; for other commands the setting is
		// ignored.
		if ( "install".equals(imclCommand) || "import".equals(imclCommand) || "installAll".equals(imclCommand)) {
			String sharedResourcesDirectory = getValueFromScope("sharedResourcesDirectory", "", true);
			if (StringUtils.isNotBlank(sharedResourcesDirectory)) {
				getLog().info("Task [ " + task + " ]...sharedResourcesDirectory: " + sharedResourcesDirectory);
				return " -sharedResourcesDirectory " + sharedResourcesDirectory;
			}
		}
		return "";

	}

	private String getOptionRepositories(String imclCommand) throws IOException, Exception {

		// The repository is looked up in this order: the repositories setting, then the archive
		// root if it holds repository.config or autorun.inf, then the unpacked project package,
		// which throws if that package is missing or lacks both files.
		if ("install".equals(imclCommand) || "import".equals(imclCommand) || "installAll".equals(imclCommand) || "updateAll".equals(imclCommand) || "modify".equals(imclCommand) || "rollback".equals(imclCommand) || "listAvailablePackages".equals(imclCommand) || "listAvailableFixes".equals(imclCommand)) {
			String repositories = getValueFromScope("repositories", "", true);
			if (StringUtils.isNotBlank(repositories)) {
				getLog().info("Task [ " + task + " ]...repositories: " + repositories);
				return " -repositories " + repositories;
			} else {
				getLog().info("Task [ " + task + " ]...repositories not supplied...looking in archive for repository file");
				if (!new File(getArchiveRoot() + sep + "repository.config").exists() && !new File(getArchiveRoot() + sep + "autorun.inf").exists()) {
					getLog().info("Task [ " + task + " ]...repositories not in archive root...looking in archive for package to repository file");
					repositories = getRepositoryFromProjectPackage();
					getLog().info("Task [ " + task + " ]...repositories found in package: " + repositories);
					return " -repositories " + repositories;
				} else {
					repositories = getArchiveRoot();
					getLog().info("Task [ " + task + " ]...repositories found in archive: " + repositories);
					return " -repositories " + repositories;
				}
			}
		}
		return "";

	}

	/**
	 * The responseFile key is passed under the -record flag.
	 */
	private String getOptionResponseFile() {

		String responseFile = getValueFromScope("responseFile", "", true);
		if (StringUtils.isNotBlank(responseFile)) {
			getLog().info("Task [ " + task + " ]...responseFile: " + responseFile);
			return " -record " + responseFile;
		}
		return "";

	}

	/**
	 * Like preferences and nl, the value is passed on as given, with no separator conversion or
	 * quoting.
	 */
	private String getOptionProperties() {

		String properties = getValueFromScope("properties", "", true);
		if (StringUtils.isNotBlank(properties)) {
			getLog().info("Task [ " + task + " ]...properties: " + properties);
			return " -properties " + properties;
		}
		return "";

	}

	private String getOptionPreferences() {

		String preferences = getValueFromScope("preferences", "", true);
		if (StringUtils.isNotBlank(preferences)) {
			getLog().info("Task [ " + task + " ]...preferences: " + preferences);
			return " -preferences " + preferences;
		}
		return "";

	}

	/**
	 * The log masks the value with asterisks; the returned fragment carries the real key.
	 */
	private String getOptionPasswordKey() {

		String passwordKey = getValueFromScope("passwordKey", "", true);
		if (StringUtils.isNotBlank(passwordKey)) {
			getLog().info("Task [ " + task + " ]...passwordKey: ********");
			return " -passwordKey " + passwordKey;
		}
		return "";

	}

	private String getOptionNoSplash() {

		return " -nosplash";

	}

	private String getOptionNaturalLanguage() {

		String nl = getValueFromScope("nl", "", true);
		if (StringUtils.isNotBlank(nl)) {
			getLog().info("Task [ " + task + " ]...nl: " + nl);
			return " -nl " + nl;
		}
		return "";

	}

	/**
	 * The path is converted to host separators and quoted when it contains a space, for example
	 * C:\my logs\im.xml becomes "C:\my logs\im.xml"; getLogFile reads the same key without
	 * quoting.
	 */
	private String getOptionLogFile() {

		String logPath = getValueFromScope("logPath", "", true);
		if (StringUtils.isNotBlank(logPath)) {
			logPath = FilenameUtils.separatorsToSystem(logPath);
			if(logPath.contains(" ")) {
				logPath = "\""+logPath+"\"";
			}
			getLog().info("Task [ " + task + " ]...logPath: " + logPath);
			return " -log " + logPath;
		}
		return "";

	}
	
	/**
	 * Returns null when logPath is blank, so callers must check before reading the file; the path
	 * uses host separators and is not quoted, unlike the -log fragment.
	 */
	protected File getLogFile() {
		File silentLogFile = null;
		String logPath = getValueFromScope("logPath", "", true);
		if (StringUtils.isNotBlank(logPath)) {
			logPath = FilenameUtils.separatorsToSystem(logPath);
			silentLogFile = new File(logPath);
		}
		return silentLogFile;
	}

	private String getOptionLauncherSuppressErrors() {

		return " --launcher.suppressErrors";

	}


	/**
	 * keyring takes precedence: when it is set, secureStorageFile and masterPasswordFile are
	 * ignored, and password is added only together with keyring.
	 */
	private String getOptionKeyringFile() {

		String keyringFile = getValueFromScope("keyring", "", true);
		if (StringUtils.isNotBlank(keyringFile)) {
			keyringFile = FilenameUtils.separatorsToSystem(keyringFile);
			getLog().info("Task [ " + task + " ]...keyring: " + keyringFile);
			String password = getValueFromScope("password", "", true);
			if (StringUtils.isNotBlank(password)) {
				getLog().info("Task [ " + task + " ]...password: ********");
				return " -keyring " + keyringFile + " -password " + password;
			} else {
				return " -keyring " + keyringFile;
			}
		} else {
			return getOptionSecureStorageFile();
		}

	}

	/**
	 * Reached only when keyring is blank; masterPasswordFile is added only together with
	 * secureStorageFile.
	 */
	private String getOptionSecureStorageFile() {

		String secureStorageFile = getValueFromScope("secureStorageFile", "", true);
		if (StringUtils.isNotBlank(secureStorageFile)) {
			secureStorageFile = FilenameUtils.separatorsToSystem(secureStorageFile);
			getLog().info("Task [ " + task + " ]...secureStorageFile: " + secureStorageFile);
			String masterPasswordFile = getValueFromScope("masterPasswordFile", "", true);
			if (StringUtils.isNotBlank(masterPasswordFile)) {
				getLog().info("Task [ " + task + " ]...masterPasswordFile: " + masterPasswordFile);
				return " -secureStorageFile " + secureStorageFile + " -masterPasswordFile " + masterPasswordFile;
			} else {
				return " -secureStorageFile " + secureStorageFile;
			}
		}
		return "";

	}

	private String getOptionInstallationDirectory() {
		
		// installPath is preferred, and installationDirectory is read only when installPath is
		// blank. Converting to forward slashes first and then to the host form evens out mixed
		// separators.
		String installationDirectory = FilenameUtils.separatorsToUnix(getValueFromScope("installPath", "", true));
		
		if(StringUtils.isBlank(installationDirectory)) {
			installationDirectory = FilenameUtils.separatorsToUnix(getValueFromScope("installationDirectory", "", true));
		}
		
		if (StringUtils.isNotBlank(installationDirectory)) {
			installationDirectory = FilenameUtils.separatorsToSystem(installationDirectory);
			getLog().info("Task [ " + task + " ]...installationDirectory: " + installationDirectory);
			return " -installationDirectory " + installationDirectory;
		}
		return "";

	}

	private String getOptionEclipseLocation() {

		String eclipseLocation = FilenameUtils.separatorsToUnix(getValueFromScope("eclipseLocation", "", true));
		if (StringUtils.isNotBlank(eclipseLocation)) {
			eclipseLocation = FilenameUtils.separatorsToSystem(eclipseLocation);
			getLog().info("Task [ " + task + " ]...installPath: " + eclipseLocation);
			return " -eclipseLocation " + eclipseLocation;
		}
		return "";

	}

	/**
	 * Unlike the optional settings, this one is mandatory and must name an existing path; both
	 * failures throw RapidDeployException.
	 */
	private String getOptionInstallationManagerDirectory() {
		
		String installationManagerPath = getValueFromScope("installationManagerPath", "", false);
		if (StringUtils.isNotBlank(installationManagerPath)) {
			installationManagerPath = FilenameUtils.separatorsToSystem(installationManagerPath);
			if (!new File(installationManagerPath).exists()) {
				throw new RapidDeployException("The location for installationManagerPath [" + installationManagerPath + "] does not exist.  Please check IBM Installation Manager is installed at the specified location.");
			}
			getLog().info("Task [ " + task + " ]...installationManagerPath: " + installationManagerPath);
			return installationManagerPath;
		}
		
		throw new RapidDeployException("Please specify an installationManagerPath as a parameter or a parameter for this task to execute.");		
		
	}

	private String getOptionDataLocation() {

		// The data location keeps forward slashes, also on Windows, and is returned in that form.
		String dataLocation = FilenameUtils.separatorsToUnix(getValueFromScope("dataLocation", "", true));
		if (StringUtils.isNotBlank(dataLocation)) {
			
			// compare against the bare installation path, without the option prefix
			String installationPath = FilenameUtils.separatorsToUnix(StringUtils.removeStart(getOptionInstallationDirectory(), " -installationDirectory "));
			// The trailing slash makes the prefix test match whole directory names: /opt/IM/data
			// is rejected under /opt/IM, but /opt/IM2 is not, because it does not start with
			// /opt/IM/.
			if (!installationPath.endsWith("/")) {
				installationPath += "/";
			}
			getLog().debug("Checking data location path ["+dataLocation+"] does not start with ["+installationPath+"]");
			// The blank check matters because an unset installation directory leaves
			// installationPath as "/", which every absolute Unix path starts with; without it each
			// such data location would be rejected.
			if(dataLocation.startsWith(installationPath) && StringUtils.isNotBlank(getOptionInstallationDirectory())) {
				throw new RapidDeployException("The 'dataLocation' directory must not be a subdirectory of the Installation Manager installation directory");
			}
			getLog().debug("The data location path ["+dataLocation+"] is not a sub directory of the installation path ["+installationPath+"]");
			
			getLog().info("Task [ " + task + " ]...dataLocation: " + dataLocation);
			return " -dataLocation " + dataLocation;
		}
		
		// A missing dataLocation is not an error for installs; the option is left out and only
		// this message is logged.
		getLog().info("Task [ " + task + " ]...dataLocation has not been supplied using the default location " +
				"\n\nThe default data location for administrator users are: " +
				"\nWindows 2000 and Windows XP Professional: C:\\Documents and Settings\\All Users\\Application Data\\IBM\\Installation Manager" +
				"\nWindows Vista, Windows 2008, and Windows 7: C:\\ProgramData\\IBM\\Installation Manager" +
				"\nLinux and UNIX: /var/ibm/InstallationManager" +
				"\nIBM i: /QIBM/InstallationManager/.ibm/registry/InstallationManager.dat" +
				"\nz/OS: /InstallationManager/appdata" +
				"\n\nThe default data location for non-administrator users are: " +
				"\nWindows 2000 and Windows XP Professional: C:\\Documents and Settings\\user\\Application Data\\IBM\\Installation Manager" +
				"Windows Vista, Windows 2008, and Windows 7: C:\\Users\\user\\AppData\\Roaming\\IBM\\Installation Manager" +
				"Linux and UNIX: /user_home_directory/var/ibm/InstallationManager" +
				"IBM i: /user_home_directory/etc/.ibm/registry/InstallationManager.dat" +
				"z/OS: /user_home_directory/InstallationManager/appdata");
		return "";
	}

	/**
	 * Any non-blank value turns the flag on; the value is not passed on.
	 */
	private String getOptionConnectPassportAdvantage() {

		String connectPassportAdvantage = getValueFromScope("connectPassportAdvantage", "", true);
		if (StringUtils.isNotBlank(connectPassportAdvantage)) {
			getLog().info("Task [ " + task + " ]...connectPassportAdvantage: " + connectPassportAdvantage);
			return " -connectPassportAdvantage";
		}
		return "";

	}

	private String getOptionAccessRights() {

		String mode = getValueFromScope("accessRights", "", true);
		// Only admin, nonAdmin and group are accepted, case-sensitively; anything else leaves the
		// flag out without an error.
		if (StringUtils.isNotBlank(mode) && (mode.equals("admin") || mode.equals("nonAdmin") || mode.equals("group"))) {
			getLog().info("Task [ " + task + " ]...accessRights: " + mode);
			return " -accessRights " + mode;
		}
		return "";

	}

	private String getOptionAcceptLicence() {

		return " -acceptLicense";

	}

}
