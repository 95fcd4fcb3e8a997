/*
 * Shared helpers for tasks that install, patch, inspect and remove WebSphere binaries and profiles
 * on the local host. Version helpers read version.txt, a fixpack directory listing and
 * IntegratedInstallInfo.xml under an archive root, or product and profile XML files, and turn them
 * into dotted version strings that compareVersions can rank. Registry helpers scan the cie and vpd
 * registry files for an install ID and throw when the state found is not the one the caller needs.
 * Command helpers build manageprofiles, serverStatus, start and stop, wsadmin and node scripts,
 * which may be prefixed by su, and run each one through LocalScriptRunner with LIBPATH blanked.
 * Subclasses set PID and tmpLocation so that cleanUp can delete their temporary files.
 */
package com.jalvilia.rapiddeploy.orchestration.core;

import com.jalvilia.rapiddeploy.domain.websphere7.iip.Applicability;
import com.jalvilia.rapiddeploy.domain.websphere7.iip.ContributionLocation;
import com.jalvilia.rapiddeploy.domain.websphere7.iip.ContributionLocationsWithinIIP;
import com.jalvilia.rapiddeploy.domain.websphere7.iip.IntegratedInstallInfo;
import com.jalvilia.rapiddeploy.domain.websphere7.iip.Platform;
import com.jalvilia.rapiddeploy.domain.websphere7.iip.Version;
import com.jalvilia.rapiddeploy.domain.websphere7.product.Product;
import com.jalvilia.rapiddeploy.domain.websphere7.profile.Profile;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.sed;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Uses sep, SCRIPT_SUFFIX, TYPE_VARIABLE, the OS tests and the logging inherited from
 * AbstractControlTask throughout, so all of them describe the local host the task runs on.
 */
public abstract class AbstractWebSphereBinaryTask extends AbstractControlTask {

	/**
	 * Line-break pattern used to split serverStatus output. The two-character CRLF alternative
	 * comes first, so a Windows line ending counts as one break rather than leaving an empty piece
	 * between CR and LF.
	 */
	private static final String SPLIT_STRING = "\r\n|\r|\n";

	/**
	 * Token that names this run's temporary files. cleanUp deletes the files in tmpLocation that
	 * FileListFilter accepts for it, and both fields must be non-blank or nothing is deleted.
	 */
	protected String PID;

	protected String tmpLocation;

	/**
	 * Deletes the temporary files first, then on failure logs the error and passes it to the
	 * parent cleanUp. On success this method does not call the parent cleanUp.
	 */
	@Override
	protected void cleanUp (Map<String, Object> jobParameterMap, Throwable error) {

		getLog().info("Task [" + getTaskName() + "]...remove temporary files");

		if (StringUtils.isNotBlank(this.PID) && StringUtils.isNotBlank(this.tmpLocation)) {

			File directory = new File(this.tmpLocation);

			FileListFilter filter = new FileListFilter(this.PID);

			File[] fileList = CoreTaskHelper.listFilesAsArray(directory, filter, false);

			for (int i = 0; i < fileList.length; ++i) {

				getLog().info(fileList[i].getName());

				CoreTaskHelper.delete(fileList[i]);

			}

		}

		if (error != null) {

			getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");

			getLog().error(error.getCause(), error);

			super.cleanUp(jobParameterMap, error);

		}

	}

	/**
	 * Creates the directory first when asked, so the space and writability checks have a path to
	 * test. spaceRequired is in megabytes, as the log message shows.
	 */
	public void checkDiskSpace(String task, Integer spaceRequired, String directoryName, boolean create) throws Exception {

		getLog().info("Task [" + task + "]...verify target disk space [" + spaceRequired + "Mb]...");

		if (create) {

			File directory = new File(directoryName);
			CoreTaskHelper.createDirectory(directory);

		}

		CoreTaskHelper.checkDiskSpace(spaceRequired, directoryName, true);

		CoreTaskHelper.checkDiskWritable(directoryName, true);

	}

	public String checkVersion(String task, String archiveRoot, String product, String osName) throws Exception {

		String directory = archiveRoot + sep + product;

		String[] prodVersion = getVersionData(task, directory, osName);

		String tmpVersion = "";

		String targetVersion = "";

		// prodVersion[0] is the version token. getVersionData has already thrown if the platform
		// token does not match osName.
		if (prodVersion.length > 1) {

			tmpVersion = prodVersion[0];

		}

		String fixpack = getFixpack(task, archiveRoot);

		String[] versionNumber = tmpVersion.split("\\.");

		targetVersion = versionNumber[0] + "." + versionNumber[1] + "." + versionNumber[2] + "." + fixpack;

		return targetVersion;

	}

	/**
	 * Reads archiveRoot/iipInfo/IntegratedInstallInfo.xml and returns five strings: product, major
	 * version, full dotted version, lower-cased OS name and OS architecture. Errors are logged and
	 * rethrown, and the temporary copy is removed in every case.
	 */
	public String[] checkiipVersion(String task, String archiveRoot) throws Exception {
		String[] versionInfo = new String[5];

		// path to iip file
		String iipInfo = archiveRoot + sep + "iipInfo" + sep + "IntegratedInstallInfo.xml";

		getLog().debug("Task [" + task + "]...version file: " + iipInfo);

		File origConfFile = new File(iipInfo);

		// The rewritten copy is written here, under the task's temp directory, and parsed in place
		// of the original, which is left unchanged.
		File verConfFile = new File(getTmpDir() + sep + "tmpVersionConfFile");

		try {

			if (!origConfFile.exists()) {

				String message = "file [" + iipInfo + "] could not be found";

				getLog().error(message);

				throw new Exception(message);

			}

			ArrayList<String> fileContents = FileServices.readFile(iipInfo);

			ArrayList<String> newFile = new ArrayList<String>();

			Iterator<String> iterator = fileContents.iterator();

			while (iterator.hasNext()) {

				String string = iterator.next();

				// The root element line with its xmlns declarations becomes a bare tag, and the
				// iipinfo: and common: prefixes are removed from every other line, so the XML is
				// unmarshalled without namespaces. The whole root line is replaced, so nothing
				// else on it is kept.
				if (string.contains("xmlns") && string.contains("integratedInstallInfo")) {

					string = "<integratedInstallInfo>";

				} else {

					string = string.replace("iipinfo:", "");

					string = string.replace("common:", "");

				}

				newFile.add(string);

			}

			FileServices.writeToFile(newFile, verConfFile);

			IntegratedInstallInfo installInfo = XMLFileToObjectReader.xmlToObject(com.jalvilia.rapiddeploy.domain.websphere7.iip.IntegratedInstallInfo.class, verConfFile, false);

			ContributionLocationsWithinIIP locations = installInfo.getContributionLocationsWithinIIP();

			ContributionLocation location = locations.getContributionLocation();

			String ID = location.getContributionId();

			Version version = location.getVersion();

			String pVersion = version.getVersion();

			String pRelease = version.getRelease();

			String pRefPack = version.getRefreshPack();

			String pFixPack = version.getFixPack();

			Applicability applicability = location.getApplicability();

			Platform platform = applicability.getPlatform();

			String osName = platform.getOsName();

			String osArch = platform.getOsArch();

			// The product is the third dash-separated field of the contribution ID: for an ID
			// a-b-c-d it is c. An ID with fewer than three fields raises an index error, which the
			// catch rethrows.
			String[] prod = ID.split("-");

			String product = prod[2];

			versionInfo[0] = product;

			versionInfo[1] = pVersion.toString();

			versionInfo[2] = pVersion.toString() + "." + pRelease.toString() + "." + pRefPack.toString()  + "." + pFixPack.toString();

			versionInfo[3] = osName.toLowerCase();

			versionInfo[4] = osArch;

		} catch (Exception e) {

			getLog().error(e.getMessage(), e);

			getLog().warn("Task [" + task + "]...could not determine installed version");

			throw e;

		} finally {

			// Delete failures are logged at debug level only, so they never replace the exception
			// being rethrown or the result being returned.
			try {
				CoreTaskHelper.delete(verConfFile);
			} catch (Exception ex) {
				getLog().debug("error removing file");
			}

		}

		return versionInfo;

	}

	/**
	 * Returns the fixpack number as a string, or "0" when none is found. Only the first listed
	 * name containing -FP is examined, and its two characters ending one position before "pak" are
	 * taken. For ...-FP0000017.pak, with "pak" at index L, substring(L-3, L-1) is 17.
	 */
	public String getFixpack(String task, String archiveRoot) throws Exception {

		ArrayList<String> versionData = FileServices.readDirectory(archiveRoot + sep + "fixpack", true);

		String fixpack = "";

		Iterator<String> iterator = versionData.iterator();

		while (iterator.hasNext()) {

			String fixpackName = iterator.next();


			if (fixpackName.contains("-FP")) {

				Integer locate = fixpackName.indexOf("pak");

				// indexOf gives -1 when pak is absent, and this test also skips a name that starts
				// with pak. In both cases the loop still stops and the result falls back to "0".
				if (locate > 0) {

					fixpack = fixpackName.substring(locate-3, locate-1);

				}

				break;

			}

		}


		Integer size = fixpack.length();

		if (size == 0) {

			fixpack = "0";

		}


		getLog().info("Task [" + task + "]...includes fixpack: " + fixpack);

		return fixpack;

	}

	/**
	 * exists states what the caller requires: true means the product must already be installed,
	 * false means it must not be. The file is unmarshalled as a Product, and a parse failure is
	 * logged and treated as not installed, so with exists true it ends in the "not found"
	 * exception. Returns the installed version, or an empty string when nothing is installed and
	 * nothing was required.
	 */
	public String checkInstalledVersion(String task, String versionFile, boolean exists) throws Exception {

		boolean prodInstalled = false;

		String installedVersion = "";

		File verConfFile = new File(versionFile);

		try {

			if (verConfFile.exists()) {

				getLog().debug("Task [" + task + "]...version file: " + verConfFile.getPath());

				Product product = XMLFileToObjectReader.xmlToObject(Product.class, verConfFile, false);

				installedVersion = product.getVersion();

				prodInstalled = true;

				getLog().info("Task [" + task + "]...Installed Version: " + installedVersion);

			}

		} catch (Exception e) {

			getLog().error(e.getMessage());

			getLog().warn("Task [" + task + "]...could not determine installed version");

		}


		// Only the two mismatched combinations throw; the other two return normally.
		if (!prodInstalled && exists) {

			throw new Exception("product version file not found at: " + verConfFile.getParent());

		}


		if (prodInstalled && !exists) {

			throw new Exception("product already installed: " + installedVersion);

		}


		return installedVersion;

	}

	/**
	 * Same contract as checkInstalledVersion, but the file is read as a Profile and the messages
	 * refer to the profile.
	 */
	public String checkInstalledProfileVersion(String task, String versionFile, boolean exists) throws Exception {

		boolean profileInstalled = false;

		String installedVersion = "";

		File verConfFile = new File(versionFile);

		try {

			if (verConfFile.exists()) {

				getLog().debug("Task [" + task + "]...version file: " + verConfFile.getPath());

				Profile profile = XMLFileToObjectReader.xmlToObject(Profile.class, verConfFile, false);

				installedVersion = profile.getVersion();

				profileInstalled = true;

				getLog().info("Task [" + task + "]...Installed Version: " + installedVersion);

			}

		} catch (Exception e) {

			getLog().error(e.getMessage());

			getLog().warn("Task [" + task + "]...could not determine installed version");

		}


		if (!profileInstalled && exists) {

			throw new Exception("profile version file not found at: " + verConfFile.getParent());

		}


		if (profileInstalled && !exists) {

			throw new Exception("profile already installed: " + installedVersion);

		}


		return installedVersion;

	}

	/**
	 * Non-silent form: it logs both a match and a mismatch.
	 */
	public String[] getVersionData(String task, String directory, String osName) throws Exception {

		return getVersionData(task, directory, osName, false);

	}

	/**
	 * Reads the version, platform and architecture tokens from directory/version.txt and returns
	 * them split on whitespace, with the version at index 0 and the platform at index 1. The
	 * platform is lower-cased before the substring test but osName is not, so a match needs osName
	 * in lower case. A missing or empty version.txt raises FileNotFoundException, a platform
	 * mismatch raises Exception, and silent only suppresses the logging.
	 */
	public String[] getVersionData(String task, String directory, String osName, boolean silent) throws Exception {

		String prodVersion = readVersionTxt(directory);

		String tmpPlatform = "";

		String[] versionData = null;

		if (StringUtils.isBlank(prodVersion)) {

			String message = "No product Version data found in " + directory;
			getLog().error(message);
			throw new FileNotFoundException(message);

		}

		versionData = prodVersion.split("\\s+");

		if (versionData.length > 1) {

			tmpPlatform = versionData[1];

		}


		if (tmpPlatform.toLowerCase().contains(osName)) {

			if (!silent) {
				getLog().info("Task [" + task + "]...correct version for target platform [" + prodVersion + "]");
			}

			return versionData;

		} else {

			String message = "the os type of the software to install[" + tmpPlatform + "] is not the same as the target host[" + osName + "]";

			if (!silent) {
				getLog().error(message);
			}

			throw new Exception(message);

		}

	}

	private String readVersionTxt(String directory) throws Exception {

		String prodVersion = "";

		List<String> versionData = readFile(directory + sep + "version.txt");

		if (versionData == null || versionData.isEmpty())
			return prodVersion;


		Iterator<String> iterator = versionData.iterator();

		while (iterator.hasNext()) {

			String line = iterator.next();


			// A null entry ends the scan early.
			if (line == null)
				break;


			if (line.contains("Version")) {

				String[] data = line.split("\\s+");

				for (int i = 1; i < data.length; ++i) {

					prodVersion = prodVersion + data[i] + " ";

				}

			} else if (line.contains("Platform")) {

				String[] data = line.split("\\s+");

				for (int i = 1; i < data.length; ++i) {

					prodVersion = prodVersion + data[i] + " ";

				}

			} else if (line.contains("Architecture")) {

				String[] data = line.split("\\s+");

				for (int i = 1; i < data.length; ++i) {

					prodVersion = prodVersion + data[i] + " ";

				}

			}

		}

		return prodVersion;

	}

	public String compareVersions(String oldVersion, String newVersion) {

		// format xxx.yyy.zzz.vvvv
		// newer, older, equal
		if (StringUtils.isBlank(oldVersion) || StringUtils.isBlank(newVersion)) {

			return "error";

		}

		getLog().debug("compare Versions: [" + oldVersion + "] [" + newVersion + "]");

		String comparison = "";

		if (oldVersion.equals(newVersion)) {

			comparison = "equal";

			return comparison;

		}

		String[] oldVersionData = oldVersion.split("\\.");

		String[] newVersionData = newVersion.split("\\.");

		if (Integer.parseInt(newVersionData[0]) > Integer.parseInt(oldVersionData[0])) {

			comparison = "newer";

		}
		else {

			if (Integer.parseInt(newVersionData[3]) > Integer.parseInt(oldVersionData[3])) {

				comparison = "newer";

			} else if (Integer.parseInt(newVersionData[3]) < Integer.parseInt(oldVersionData[3])) {

				comparison = "older";

			} else {

				comparison = "equal";

			}

		}

		return comparison;

	}

	/**
	 * Treats the directory as empty if it has no entries, or if it becomes empty after leftover
	 * logs and lost+found directories are removed. Removal is tried only with fewer than two
	 * entries on Windows or fewer than three elsewhere. On Linux, [logs, lost+found] is cleared
	 * and gives true, while [logs, bin] loses logs but gives false. Deletion failures are logged,
	 * and the answer comes from a fresh check.
	 */
	public boolean isDirEmpty(String Path, String osType) throws Exception {

		boolean retVal = false;

		if (CoreTaskHelper.isDirEmpty(Path)) {

			retVal = true;

		} else {

			// read directory...if contains expected files, delete them
			ArrayList<String> dirContents = FileServices.readDirectory(Path, false);

			int maxSize;

			if (isWindows()) {

				maxSize = 2;

			} else {

				maxSize = 3;

			}

			try {

				if (dirContents.size() < maxSize) {

					Iterator<String> iterator = dirContents.iterator();

					while (iterator.hasNext()) {

						String string = iterator.next();

						if (string.contentEquals("logs")) {

							// delete this directory
							getLog().debug("removing logs directory");
							File targetDir = new File(Path + sep + "logs");

							CoreTaskHelper.delete(targetDir);

						} else if (string.contentEquals("lost+found")) {

							// delete this directory
							getLog().debug("removing lost+found directory");
							File targetDir = new File(Path + sep + "lost+found");
							CoreTaskHelper.delete(targetDir);

						}

					}

				}

			} catch (Exception e) {

				getLog().error(e.getCause(), e);

			}


			retVal = CoreTaskHelper.isDirEmpty(Path);

		}

		return retVal;

	}

	/**
	 * Copies source to target and returns the target File. An unreadable source and a failed copy
	 * both raise Exception with the path in the message; the second carries no original cause.
	 */
	public File copyTmpFile(String source, String target) throws Exception {

		getLog().debug("Copying from: " + source);
		getLog().debug("          to: " + target);


		File lfileSource = new File(source);

		File lfileTarget = new File(target);


		if (!lfileSource.canRead())
			throw new Exception("Cannot read: " + source);


		try {

			CoreTaskHelper.copy(lfileSource, lfileTarget, false);

		} catch (Exception e) {

			throw new Exception("Cannot write: " + target);

		}

		return lfileTarget;

	}

	/**
	 * Passes fileTarget as both file arguments of sed.replaceAll. Any failure is rethrown as a
	 * generic Exception naming the file.
	 */
	public void replaceValue(File fileTarget, String key, String value) throws Exception {

		getLog().debug("Searching for : " + key);
		getLog().debug("Replacing with: " + value);

		try {

			sed.replaceAll(fileTarget, fileTarget, key, value);

		} catch (Exception e1) {

			throw new Exception("String Replacement Failed on: " + fileTarget.getName());

		}

	}

	/**
	 * Runs the UpdateInstaller uninstaller silently, with the bundled java/jre as its Java home,
	 * then empties what remains of the UpdateInstaller directory. A missing directory returns at
	 * once. A failed uninstall run is only logged, so the delete step still runs, and a failure
	 * there is what propagates.
	 */
	public void uninstallUpdateInstaller(String task, String installPath, String osType) throws Exception {

		getLog().info("Task [" + task + "]...uninstall the current updateInstaller...");

		File lTargetDir = new File(installPath + sep + "UpdateInstaller");

		if (!lTargetDir.exists()) {

			getLog().info("Task [" + task + "]...the updateInstaller is not installed...");

			return;

		}

		try {

			String startDir = installPath + sep + "UpdateInstaller" + sep + "uninstall";

			String runCmd;

			if (isWindows()) {

				runCmd = startDir + sep + "uninstall.exe -is:javahome " + installPath + sep + "java" + sep + "jre -silent";

			} else {

				runCmd = startDir + sep + "uninstall -is:javahome " + installPath + sep + "java" + sep + "jre -silent";

			}

			Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
			// LIBPATH is set to an empty string in the environment map handed to the runner; the
			// same is done before every script launch in this class.
			env.put("LIBPATH", "");

			LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);

		} catch (Exception e) {

			getLog().error(e.getCause());

			getLog().info("Task [" + task + "]...could not run the Uninstall process...");

		}

		uninstallUIcleanup(task, installPath);

	}

	/**
	 * Calls deleteDirectoryContents on UpdateInstaller, then waits two seconds before returning.
	 * Any failure, including an interrupted sleep, becomes a single "Cannot delete" exception.
	 */
	private void uninstallUIcleanup(String task, String installPath) throws Exception {

		getLog().info("Task [" + task + "]...delete any remaining files...");

		File lTargetDir = new File(installPath + sep + "UpdateInstaller");

		try {

			CoreTaskHelper.deleteDirectoryContents(lTargetDir);

			Thread.currentThread().sleep(2000);

		} catch (Exception e) {

			throw new Exception("Cannot delete: " + lTargetDir.getPath() + " contents");

		}

	}

	/**
	 * Removes a fixpack by running update.exe or update.sh from UpdateInstaller with a response
	 * file prepared for this run. Runner failures are logged and rethrown unchanged.
	 */
	public void uninstallFixpack(String task, String installPath, String installedVersion, String tmp, String PID, String osType) throws Exception {

		getLog().info("Task [" + task + "]...uninstall fixpack(" + installedVersion + ")...");

		String responseFile = createUninstallResponseFile(task, installPath, tmp, PID);

		String startDir = installPath + sep + "UpdateInstaller";

		String osSuffix;

		if (isWindows()) {

			osSuffix = ".exe";

		} else {

			osSuffix = ".sh";

		}

		String installCmd = startDir + sep + "update" + osSuffix + " -options " + responseFile + " -silent";

		try {

			Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
			env.put("LIBPATH", "");

			LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(installCmd, env, startDir);

		} catch (Exception e) {

			getLog().error("run command failed");

			getLog().error(e.getCause(), e);

			throw e;

		}

	}

	/**
	 * Copies the uninstall.txt template from UpdateInstaller/responsefiles into tmp under a name
	 * suffixed with the PID, writes installPath over its placeholder and appends two -OPT lines.
	 * With tmp /tmp, PID 123 and "/" as sep, the file is /tmp/uninstall.txt_123. Returns that path
	 * for the update command's -options argument.
	 */
	private String createUninstallResponseFile(String task, String installPath, String tmp, String PID) throws Exception {

		getLog().info("Task [" + task + "]...create the uninstall parameter file...");

		String template = "uninstall.txt";

		String responseFile = tmp + sep + template + "_" + PID;	// TMP location
		String tmpFPResponseFile = installPath + sep + "UpdateInstaller" + sep + "responsefiles" + sep + template;

		File fileTarget = copyTmpFile(tmpFPResponseFile, responseFile);

		replaceValue(fileTarget, "<SPECIFY_PRODUCT_INSTALL_LOCATION_HERE>", installPath);

		ArrayList<String> dataToAdd = new ArrayList<String>();

		String newLine = "-OPT rootUserHasRunSlibcleanCommandSuccessfully=\"true\"";

		dataToAdd.add(newLine);

		newLine = "-OPT disableNonBlockingPrereqChecking=\"true\"";

		dataToAdd.add(newLine);

		FileServices.appendToFileFromStringArray(dataToAdd, fileTarget);

		return responseFile;

	}

	/**
	 * Delegates to CoreTaskHelper.changeOwner; how far the ownership change reaches is decided
	 * there.
	 */
	public void changeOwner(String task, String directoryName, String owner) throws Exception {

		getLog().info("Task [" + task + "]...set installation owner to: " + owner);

		File directory = new File(directoryName);

		CoreTaskHelper.changeOwner(directory, owner);

	}

	/**
	 * Requires cie registry data for installID: a missing cie entry throws, while a missing vpd
	 * entry only adds to the warning and the message. Both registries are read from the current
	 * user's locations.
	 */
	public void checkRegData(String installID) throws Exception {

		boolean regEmpty = false;

		String message = "";

		// check CIE registry
		if (!readnif(installID)) {

			message = "the cie registry does NOT contain data for this cell ... ";

			getLog().warn("..." + message);

			regEmpty = true;

		}

		// check VPD registry
		if (!readvpd(installID)) {

			message = message + "the vpd registry does NOT contain data for this cell ... ";

			getLog().warn("..." + message);

		}

		if (regEmpty) {

			throw new Exception(message);

		}

	}

	/**
	 * The opposite check: throws if either registry still mentions installID, with a single
	 * message covering both when both do.
	 */
	public void checkRegEmpty(String installID) throws Exception {

		boolean regEmpty = true;

		String message = "";

		// check CIE registry
		if (readnif(installID)) {

			message = "the cie registry contains data for this cell, you must clean this up before proceeding ... ";

			getLog().warn("..." + message);

			regEmpty = false;

		}

		// check VPD registry
		if (readvpd(installID)) {

			message = message + "the vpd registry contains data for this cell, you must clean this up before proceeding ... ";

			getLog().warn("..." + message);

			regEmpty = false;

		}

		if (!regEmpty) {

			throw new Exception(message);

		}

	}

	/**
	 * The same check against the root-owned registry locations, made only on non-Windows hosts; on
	 * Windows it returns without reading anything.
	 */
	public void checkRootRegEmpty(String installID) throws Exception {

		boolean regEmpty = true;

		String message = "";

		if (isNotWindows()) {

			// check CIE registry
			if (readnif(installID, "root")) {

				message = "the root cie registry contains data for this cell, you must clean this up before proceeding ... ";

				getLog().warn("..." + message);

				regEmpty = false;

			}

			// check VPD registry
			if (readvpd(installID, "root")) {

				message = message + "the root vpd registry contains data for this cell, you must clean this up before proceeding ... ";

				getLog().warn("..." + message);

				regEmpty = false;

			}

			if (!regEmpty) {

				throw new Exception(message);

			}

		}

	}

	/**
	 * Blocks uninstall by a non-root user on non-Windows hosts when the root registries mention
	 * installID. The cie check runs first and throws before vpd is read. Root users and Windows
	 * hosts pass without any read.
	 */
	public void verifyUninstallOK(String userID, String installID) throws Exception {

		if ( (isNotWindows()) && (!("root".equals(userID)) )) {

			// check CIE registry
			if (readnif(installID, "root")) {

				String message = "the cie registry contains data for this cell, you cannot uninstall as a non-root user.";

				getLog().warn("..." + message);

				throw new Exception(message);

			}

			// check VPD registry
			if (readvpd(installID, "root")) {

				String message = "the vpd registry contains data for this cell, you cannot uninstall as a non-root user.";

				getLog().warn("..." + message);

				throw new Exception(message);

			}

		}

	}

	/**
	 * Throws when the current user's cie registry mentions installID. readnif has already logged
	 * the matching lines, which the warning calls the lines above.
	 */
	public void nifcleanup(String task, String installID) throws Exception {

		String userName = getUserName();

		getLog().info("Task [" + task + "]...check the cie registry ...");

		if (readnif(installID)) {

			getLog().warn("Task [" + task + "]...The Above lines will need to be MANUALLY removed from the cie registry ...");

			throw new Exception("cie registry contains data, which needs to be removed by the " + userName + " user, check the vpd registry as well");

		}

	}

	private boolean readnif(String installID) throws Exception {

		String userName = getUserName();

		return readnif(installID, userName);

	}

	/**
	 * Chooses the .nifregistry location from host and user: root on Linux reads /opt/.ibm/.nif,
	 * root on other non-Windows hosts reads /usr/.ibm/.nif, other users read their home directory,
	 * and Windows reads a fixed file under C:/Windows. Returns true if any line contains
	 * installID, logging each such line. A missing or empty file, or a read error, yields false or
	 * the matches found so far, with a warning instead of an exception.
	 */
	private boolean readnif(String installID, String userName) throws Exception {

		List<String> nifData = null;

		boolean nifDataFound = false;

		try {

			if (isNotWindows()) {

				if ("root".equals(userName)) {

					if (isLinux()) {

						nifData = readFile("/opt/.ibm/.nif/.nifregistry");

					} else {

						nifData = readFile("/usr/.ibm/.nif/.nifregistry");

					}

				} else {

					nifData = readFile(getUserHome() + "/.ibm/.nif/.nifregistry");

				}

			} else {

				nifData = readFile("C:/Windows/.nifregistry");

			}

			if (nifData == null || nifData.isEmpty()) {
				getLog().warn("could not read the .nifregistry");
				return nifDataFound;
			}


			Iterator<String> iterator = nifData.iterator();

			while (iterator.hasNext()) {

				String line = iterator.next();


				if (line == null)
					break;


				if (line.contains(installID)) {

					getLog().info(line);

					nifDataFound = true;

				}

			}

		} catch (Exception e) {

			getLog().warn("could not read the .nifregistry", e);

		}

		return nifDataFound;

	}

	/**
	 * Returns null rather than throwing when the path does not exist; callers treat null and an
	 * empty list alike as no data.
	 */
	private List<String> readFile(String path) throws Exception {

		getLog().debug("Read FILE: [" + path + "].");

		if (new File(path).exists()) {

			return FileServices.readFile(path);

		} else {

			getLog().debug("WARNING: file [" + path + "] does not exist.");

			return null;

		}

	}

	/**
	 * Like nifcleanup, but for the vpd registry, and the warning is logged at error level.
	 */
	public void vpdcleanup(String task, String installID) throws Exception {

		getLog().info("Task [" + task + "]...check the vpd registry ...");

		String userName = getUserName();

		if (readvpd(installID)) {

			getLog().error("Task [" + task + "]...The Above data will need to be MANUALLY removed from the vpd registry ...");

			throw new Exception("VPD registry contains data, which needs to be removed by the " + userName + " user, check the cie registry as well");

		}

	}

	private boolean readvpd(String installID) throws Exception {

		String userName = getUserName();

		return readvpd(installID, userName);

	}

	/**
	 * Reads vpd.properties from the user's home for root on Linux and for non-root users, from
	 * /usr/lib/objrepos for root on other non-Windows hosts, and from C:/Windows on Windows.
	 * Matching lines are split on "|" and fields 0, 21 and 12 are logged, so each matching line
	 * needs at least 22 fields. A shorter line raises an index error, which the catch logs, ending
	 * the scan with the result found so far.
	 */
	private boolean readvpd(String installID, String userName) throws Exception {

		List<String> vpdData = null;

		boolean vpdCleanupRequired = false;

		try {

			if (isNotWindows()) {

				if ("root".equals(userName)) {

					if (isLinux()) {

						vpdData = readFile(getUserHome() + "/vpd.properties");

					} else {

						vpdData = readFile("/usr/lib/objrepos/vpd.properties");

					}

				} else {

					vpdData = readFile(getUserHome() + "/vpd.properties");

				}

			} else {

				vpdData = readFile("C:/Windows/vpd.properties");

			}


			if (vpdData == null || vpdData.isEmpty()) {

				getLog().warn("could not read the vpd registry");

				return vpdCleanupRequired;

			}


			Iterator<String> iterator = vpdData.iterator();

			while (iterator.hasNext()) {

				String line = iterator.next();


				if (line == null)
					break;


				if (line.contains(installID)) {

					String[] versionData = line.split("\\|");

					getLog().info("VPD: " + versionData[0] + "  " + versionData[21] + "  " + versionData[12]);

					vpdCleanupRequired = true;

				}

			}

		} catch (Exception e) {

			getLog().warn("could not read the vpd registry", e);

		}

		return vpdCleanupRequired;

	}

	/**
	 * Builds an "su - <userID> -c " prefix only on non-Windows hosts, when the current user name
	 * contains root and a non-blank userID is in scope. Otherwise it returns an empty string and
	 * commands run as the current user.
	 */
	private String checkUser() {

		String runAs = "";

		if (isNotWindows()) {

			String userID = getValueFromScope("userID", "", true);

			if (getUserName().contains("root")) {

				if (StringUtils.isNotBlank(userID)) {

					runAs = "su - " + userID.trim() + " -c ";

				}

			}

		}
		return runAs;

	}

	/**
	 * Returns a double quote exactly when checkUser gives a prefix, so the command that follows is
	 * quoted as one argument to su -c. For userID appuser, the listing command becomes su -
	 * appuser -c "<installPath>/bin/manageprofiles.<SCRIPT_SUFFIX> -listProfiles".
	 */
	private String checkUserWrapper() {

		String wrapper = "";

		if (StringUtils.isNotBlank(checkUser())) {

			wrapper = "\"";

		}

		return wrapper;

	}

	/**
	 * Runs manageprofiles -listProfiles from installPath/bin as the user chosen by checkUser and
	 * parses the first output line that starts with "[". Runner failures are logged and rethrown.
	 */
	public String[] getProfiles(String installPath) throws Exception {

		String profiles = null;

		String runAs = checkUser();

		String wrapper = checkUserWrapper();

		String startDir = installPath + sep + "bin";

		String runCmd = 	runAs
				+ wrapper
				+ installPath + sep + "bin" + sep + "manageprofiles." + SCRIPT_SUFFIX + " -listProfiles"
				+ wrapper;

		String[] profileList;

		try {

			Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
			env.put("LIBPATH", "");

			ArrayList<String> ret = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);

			// [AppSrv01, aNewProfile, Dmgr01]
			if (ret != null) {
				Iterator<String> iterator = ret.iterator();
				while (iterator.hasNext()) {
					String line = iterator.next();
					getLog().info("Processing Line: " + line);
					if (line.startsWith("[")) {
						profiles = line;
						break;
					}
				}

				getLog().info("Found Profiles: " + profiles);
				// Example: "[AppSrv01, Dmgr01]" becomes "AppSrv01,Dmgr01" and then the array
				// {AppSrv01, Dmgr01}.
				profiles = profiles.replaceAll("\\[", "");	// remove [
				profiles = profiles.replaceAll("\\]", "");	// remove ]
				profiles = profiles.replaceAll(" ", "");	// remove spaces
				profileList = profiles.split(",");
			}
			else
				profileList = null;

		} catch (Exception e) {

			getLog().error("get Profile List failed");

			getLog().error(e.getCause(), e);

			throw e;

		}

		List<String> profileList1 = new ArrayList<String>();

		// chomp drops one trailing line break from each name before it is copied into the returned
		// array.
		for (String profile : profileList)
		{
			profile = StringUtils.chomp(profile);
			profileList1.add(profile);
		}

		return profileList1.toArray(new String[profileList1.size()]);

	}

	/**
	 * Runs manageprofiles with the given response file as the user chosen by checkUser; errors are
	 * logged and rethrown.
	 */
	public void manageProfile(String installPath, String responseFile) throws Exception {

		String runAs = checkUser();

		String wrapper = checkUserWrapper();

		String startDir = installPath + sep + "bin";

		String runCmd = 	runAs
				+ wrapper
				+ installPath + sep + "bin" + sep + "manageprofiles." + SCRIPT_SUFFIX + " -response " + responseFile
				+ wrapper;

		try {
			Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
			env.put("LIBPATH", "");

			LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);

		} catch (Exception e) {

			getLog().error("manage profile command failed");

			getLog().error(e.getCause(), e);

			throw e;

		}

	}

	/**
	 * Asks manageprofiles for a profile's path and returns the first output line containing the
	 * path separator, with line breaks and square brackets removed. This method never throws: any
	 * failure, including no such line, is logged and yields null.
	 */
	public String getProfilePath(String installPath, String profileName) {

		String profilePath = null;

		String runAs = checkUser();

		String wrapper = checkUserWrapper();

		String startDir = installPath + sep + "bin";

		String runCmd = 	runAs
				+ wrapper
				+ installPath + sep + "bin" + sep + "manageprofiles." + SCRIPT_SUFFIX + " -getPath -profileName " + profileName
				+ wrapper;

		try {
			Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
			env.put("LIBPATH", "");

			ArrayList<String> ret = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);

			if (ret != null) {
				Iterator<String> iterator = ret.iterator();

				while (iterator.hasNext()) {
					String line = iterator.next();

					if (line.contains(sep)) {

						profilePath = line;

						break;

					}
				}

				profilePath = profilePath.trim().replaceAll("\r\n|\r|\n", "");

				profilePath = profilePath.replaceAll("\\[", "");	// remove [

				profilePath = profilePath.replaceAll("\\]", "");	// remove ]

			}


			else {
				profilePath = null;
			}

		} catch (Exception e) {

			getLog().error("get Profile Path failed");

			getLog().error(e.getCause(), e);

			profilePath = null;

		}

		return profilePath;

	}

	/**
	 * Runs serverStatus -all and collects server names from lines holding one of two message
	 * codes: ADMU0508I when listStarted is true, ADMU0506I otherwise. Each output entry is split
	 * on line breaks first, since one entry may hold several lines. Returns null if running or
	 * parsing throws.
	 */
	public String[] getServerList(String installPath, boolean listStarted) {

		ArrayList<String> tmpList = new ArrayList<String>();

		String exists = "ADMU0506I";

		String started = "ADMU0508I";

		String searchString;

		String serverName;

		if (listStarted) {

			searchString = started;

		} else {

			searchString = exists;

		}

		String runAs = checkUser();

		String wrapper = checkUserWrapper();

		String startDir = installPath + sep + "bin";

		String runCmd = 	runAs
				+ wrapper
				+ installPath + sep + "bin" + sep + "serverStatus." + SCRIPT_SUFFIX + " -all"
				+ wrapper;

		String[] serverList;

		try {

			Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
			env.put("LIBPATH", "");

			ArrayList<String> ret = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);

			// scan each entry
			if (ret != null) {

				Iterator<String> iterator = ret.iterator();

				while (iterator.hasNext()) {

					String line = iterator.next();

					String[] serverData;

					if (line == null)
						break;

					String[] splitLine = line.split(SPLIT_STRING);

					int j = splitLine.length;
					for (int i = 0; i < j; ++i) {
						String string = splitLine[i];

						if (string.contains(searchString)) {

							// For started servers the name is the text inside the first pair of
							// double quotes, so a line x "server1" y gives server1. Otherwise it
							// is the third colon-separated field, trimmed, so a: b: server1 gives
							// server1.
							if (listStarted) {

								serverData = string.split("\"");

								serverName = serverData[1];

								getLog().info("Server: " + serverName + " is running  ");

							} else {

								serverData = string.split(":");

								serverName = serverData[2].trim();

								getLog().info("Server: " + serverName);

							}

							tmpList.add(serverName);

						}

					}

				}

				getLog().info("Server List Entries: " + tmpList.size());

			}

			else {

				serverList = null;

				getLog().info("Server List is null");

			}


			// This runs after both branches, so a null runner result still ends as an empty array
			// rather than null.
			serverList = tmpList.toArray(new String[0]);

		} catch (Exception e) {

			getLog().error("get Server List failed");

			getLog().error(e.getCause(), e);

			serverList = null;

		}

		return serverList;

	}

	/**
	 * dmgr maps to stopManager, nodeagent to stopNode, and any other name to stopServer with that
	 * name; the match is exact and case-sensitive. Runner errors propagate.
	 */
	public void stopServer(String serverName, String profilePath) throws Exception {

		String runAs = checkUser();

		String wrapper = checkUserWrapper();

		String startDir = profilePath + sep + "bin";

		String runCmd;

		if (serverName.equals("dmgr")) {

			runCmd = 	runAs
					+ wrapper
					+ profilePath + sep + "bin" + sep + "stopManager." + SCRIPT_SUFFIX
					+ wrapper;

		} else if (serverName.equals("nodeagent")) {

			runCmd = 	runAs
					+ wrapper
					+ profilePath + sep + "bin" + sep + "stopNode." + SCRIPT_SUFFIX
					+ wrapper;

		} else {

			runCmd = 	runAs
					+ wrapper
					+ profilePath + sep + "bin" + sep + "stopServer." + SCRIPT_SUFFIX + " " + serverName
					+ wrapper;

		}

		getLog().debug(runCmd);

		Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
		env.put("LIBPATH", "");

		LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);

	}

	/**
	 * Mirror of stopServer, using startManager, startNode and startServer with the same exact name
	 * matching.
	 */
	public void startServer(String serverName, String profilePath) throws Exception {

		String runAs = checkUser();

		String wrapper = checkUserWrapper();

		String startDir = profilePath + sep + "bin";

		String runCmd;

		if (serverName.equals("dmgr")) {

			runCmd = 	runAs
					+ wrapper
					+ profilePath + sep + "bin" + sep + "startManager." + SCRIPT_SUFFIX
					+ wrapper;

		} else if (serverName.equals("nodeagent")) {

			runCmd = 	runAs
					+ wrapper
					+ profilePath + sep + "bin" + sep + "startNode." + SCRIPT_SUFFIX
					+ wrapper;

		} else {

			runCmd = 	runAs
					+ wrapper
					+ profilePath + sep + "bin" + sep + "startServer." + SCRIPT_SUFFIX + " " + serverName
					+ wrapper;

		}

		getLog().debug(runCmd);

		Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
		env.put("LIBPATH", "");

		LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);

	}

	/**
	 * Makes the script readable and executable by everyone and writable only by its owner, then
	 * runs it with wsadmin -lang jython. Permission failures are logged and the run goes ahead. A
	 * null arguments string leaves nothing after the script path.
	 */
	public void runWebSphereJyFile(File script, String profilePath, String arguments) throws Exception {

		String runAs = checkUser();

		String wrapper = checkUserWrapper();

		String startDir = profilePath + sep + "bin";

		try {

			script.setReadable(true, false);

			// Write permission is cleared for everyone first, so the next call can grant it back
			// to the owner alone.
			script.setWritable(false, false);

			script.setWritable(true, true);

			script.setExecutable(true, false);

		} catch (Exception e) {

			getLog().error("Could not set permissions on " + script.getAbsolutePath(), e);

		}

		String runCmd;
		if (arguments == null) {

			runCmd = 	runAs
					+ wrapper
					+ profilePath + sep + "bin" + sep + "wsadmin." + SCRIPT_SUFFIX
					+ " -lang jython -f " + script.getCanonicalPath()
					+ wrapper;

		} else {

			runCmd = 	runAs
					+ wrapper
					+ profilePath + sep + "bin" + sep + "wsadmin." + SCRIPT_SUFFIX
					+ " -lang jython -f " + script.getCanonicalPath() + " " + arguments
					+ wrapper;

		}

		getLog().info(runCmd);

		Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
		env.put("LIBPATH", "");

		LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);

	}

	/**
	 * On Windows, addNode.bat runs directly without the su prefix; elsewhere, addNode.sh goes
	 * through checkUser and the wrapper. arguments is appended verbatim.
	 */
	public void federateNode(String profilePath, String arguments) throws Exception {

		String runAs = checkUser();

		String wrapper = checkUserWrapper();

		String startDir = profilePath + sep + "bin";

		getLog().info("Task [ " + getTaskName() + " ]...Federating node at " + profilePath + "...");

		String runCmd;

		if (isWindows()) {

			runCmd = 	profilePath + sep + "bin" + sep + "addNode.bat " + arguments;

		} else {

			runCmd = 	runAs
					+ wrapper
					+ profilePath + sep + "bin" + sep + "addNode.sh " + arguments
					+ wrapper;

		}

		getLog().info(runCmd);

		Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
		env.put("LIBPATH", "");

		LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);

	}

	/**
	 * Runs removeNode only when the script file exists, and otherwise does nothing. arguments is
	 * placed after -profileName, and on Windows the su prefix is not used.
	 */
	public void removeNode(String profilePath, String arguments) throws Exception {

		String runAs = checkUser();

		String wrapper = checkUserWrapper();

		String startDir = profilePath + sep + "bin";

		String removeCmd;

		String runCmd;

		if (isWindows()) {

			removeCmd = 	profilePath + sep + "bin" + sep + "removeNode.bat";

			runCmd = removeCmd + " -profileName " + arguments;

		} else {

			removeCmd = 	profilePath + sep + "bin" + sep + "removeNode.sh";

			runCmd = 	runAs
					+ wrapper
					+ removeCmd + " -profileName " + arguments
					+ wrapper;

		}

		File removeNodeCmd = new File(removeCmd);

		if (removeNodeCmd.exists()) {

			getLog().info("Task [ " + getTaskName() + " ]...Removing node " + arguments);

			getLog().info(runCmd);

			Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
			env.put("LIBPATH", "");

			LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);

		}

	}

	/**
	 * Returns true when userID is null, when systemUsername contains userID, or when it contains
	 * root. These are substring tests, so systemUsername appuser2 with userID appuser passes.
	 */
	protected static boolean userNameMatchesResourceUserIDOrRoot(String systemUsername, String userID) {

		if (userID != null) {

			if (!systemUsername.contains(userID)) {
				if (!systemUsername.contains("root")) {

					return false;

				}
			}

		}
		return true;

	}

}
