/*
 * Installs or uninstalls IBM MQ binaries on the target host through an OS-specific installer
 * executable and an OS-specific administration helper, both chosen at the start of runTask.
 * runTask merges the task's property entries into the job parameters, reads its flags into fields,
 * logs them, and then branches on the mode. Uninstall checks for root and removes packages. Any
 * other mode runs fulfillPrereqs, optionally removes an existing MQ version, installs packages,
 * optionally runs dltmqlnk and verifies the install. fulfillPrereqs reads the flags that runTask
 * sets, so it must run after them.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.wmq;

import com.jalvilia.rapiddeploy.orchestration.binary.AbstractPlatformInstallerTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Class to deal with the native installation and uninstallation of the
 * IBM MQ binaries.<br>
 * 
 *
 */

public class MqBinaryInstallTask extends AbstractPlatformInstallerTask {
	/** The Directory name for binary files *. */
	public static final String BINARIES_DIR = "binaryInstall";

	/** Init Log. */
	private static final Log log = LogFactory.getLog(MqBinaryInstallTask.class);

	/*
	 * Task & Installation Parameters & defaults
	 */
	String[] directoryPaths;
	/**
	 * amqinstallgskit holds the AMQINSTALLGSKIT parameter for the run summary, where a value of 0
	 * is described as skipping the GSKit install.
	 */
	String createGroupStr, createUserStr, createDirsStr, userChecksStr,
			groupChecksStr, changeDirOwnershipStr, uninstallExistingStr, amqinstallgskit;

	/**
	 * These defaults are overwritten in runTask, where Boolean.valueOf yields true only for the
	 * text "true" in any letter case; for example, userChecks ends up false when its parameter is
	 * absent, despite its default of true.
	 */
	Boolean createGroup = false;
	Boolean createUser = false;
	Boolean createDirs = false;
	Boolean userChecks = true;
	Boolean groupChecks = true;
	Boolean changeDirOwnership = false;
	Boolean uninstallExistingVersion;
	Boolean failOnUninstallError = false;
	Boolean dltmqlnk = false;
	String installMode;

	/**
	 * Returns the Log of this task.
	 * 
	 * @return Log
	 */
	@Override
	protected Log getLog() {
		return log;
	}

	

	/**
	 * MQ Binary Installation task.
	 * 
	 * @see com.jalvilia.rapiddeploy.orchestration.binary.AbstractPlatformInstallerTask#runTask(java.util.Map)
	 */
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		// The installer and the administration helper are chosen for the current OS before
		// anything else, because every later step, including the root check, goes through them.
		installerExecutable = getOsSpecificExecutable();
		systemsAdministerable = getOsSpecificAdministerable();
		// Property-type task entries are copied into the job parameters before any step reads
		// them.
		getJobParams().putAll(getTaskEntries(TYPE_PROPERTY));
		// When mandatory parameters are missing, only an error is logged and the method returns
		// without throwing.
		if (hasRequiredTaskParams()) {
			// Set parameter combinations
			Boolean lbooleanUninstallExisting = Boolean.valueOf(getTaskParameterAsString("uninstallExistingVersion"));
			Boolean lbooleanUninstallFail = Boolean.valueOf(getTaskParameterAsString("failOnUninstallError"));
			lbooleanUninstallFail = (lbooleanUninstallFail == null ? false : lbooleanUninstallFail);
			setInstallerPath(getTaskParameterAsString("installerPath"));
			installerExecutable.setStartingDirectory(getInstallerPath());
			installMode = getTaskParameterAsString("mode");
			// A null mode falls back to install; any mode other than uninstall (ignoring case)
			// takes the install branch below.
			installMode = installMode == null ? "install" : installMode;
			installerExecutable.setInstallMode(installMode);
			
			changeDirOwnership = Boolean.valueOf(getTaskParameterAsString("changeDirOwnership"));
			createDirs = Boolean.valueOf(getTaskParameterAsString("createDirs"));
			createUser = Boolean.valueOf(getTaskParameterAsString("createUser"));
			createGroup = Boolean.valueOf(getTaskParameterAsString("createGroup"));
			userChecks = Boolean.valueOf(getTaskParameterAsString("userChecks"));
			groupChecks =  Boolean.valueOf(getTaskParameterAsString("groupChecks"));

			dltmqlnk = Boolean.valueOf(getTaskParameterAsString("dltmqlnk"));
			uninstallExistingVersion = Boolean.valueOf(getTaskParameterAsString("uninstallExistingVersion"));
			failOnUninstallError = Boolean.valueOf(getTaskParameterAsString("failOnUninstallError"));
			// The locals and the fields come from the same parameters, so these lines keep the
			// value true when either source is true; the locals drive the log and the branch
			// decisions below.
			lbooleanUninstallExisting = (uninstallExistingVersion == Boolean.TRUE ? uninstallExistingVersion : lbooleanUninstallExisting);
			lbooleanUninstallFail = (failOnUninstallError == Boolean.TRUE ? failOnUninstallError : lbooleanUninstallFail);
			
			amqinstallgskit = getTaskParameterAsString("AMQINSTALLGSKIT");


			// Log what is going to be done
			getLog().info("Running Binary Install with the following parameters");
			getLog().info("----------------------------------------------------");
			getLog().info(getInstallerPath() != null ? "Installer Path:             \t"	+ getInstallerPath() : "Installer Path:             <none defined>");
			getLog().info("Installation Mode:          \t" + installMode);
			getLog().info("Create Directories?:        \t" + createDirs);
			getLog().info("Change Directory Ownership?:\t" + changeDirOwnership);
			getLog().info("Do User Checks:             \t" + userChecks);
			getLog().info("Create User?:               \t" + createUser);
			getLog().info("Do Group Checks?:           \t" + groupChecks);
			getLog().info("Create Group?:              \t" + createGroup);
			getLog().info("Delete links to 32 bit MQ libraries (run dltmqlnk)? \t" + dltmqlnk);
			getLog().info("Uninstall Existing Version?:\t" + lbooleanUninstallExisting);
			getLog().info("Fail on Uninstall Error?:   \t" + lbooleanUninstallFail);
			getLog().info("AMQINSTALLGSKIT (will not install GSKit if set to 0):   \t" + amqinstallgskit);

			// Installer Code
			if (installMode.equalsIgnoreCase("uninstall")) {
				//all uninstalls must be done by the root user
				checkRoot();
				// On failure, the failOnUninstallError flag is handed to the base task before the
				// exception is rethrown, so how that flag affects the outcome is decided there.
				try {
					installerExecutable.uninstallPackages(getJobParamsAsString());
				} catch (Exception e) {
					setFailOnError(lbooleanUninstallFail);
					throw e;
				}
				
			} else {
				// Prerequisites (root, the mqm group and user, kernel parameters and directories)
				// are settled before any old version is removed or any package is installed.
				fulfillPrereqs(getJobParamsAsString());
				
				//check and possibly remove old version
				if (lbooleanUninstallExisting){
					// The installed MQ version is read so the existing MQ packages can be removed
					// before the new ones go in.
					String mqVersion = systemsAdministerable.getMQversion();
					installerExecutable.uninstallExisting(getJobParamsAsString(),"MQ",mqVersion);
				}
				installerExecutable.installPackages(getJobParamsAsString());				
				// The dltmqlnk step is skipped on Windows whatever the flag says.
				if (!isWindows() && dltmqlnk){systemsAdministerable.dltmqlnk();}
				systemsAdministerable.verifyMQInstallation();
			}

		} else {

			getLog().error("This task does not have the mandatory parameters setup - exiting...");
		}
	}
	
	//Checks if the current execution security context is root
	private void checkRoot() throws Exception{
		// Every path that needs root throws here rather than continuing; the helper decides what
		// counts as root, and the log text says a Windows install passes as well.
		if (systemsAdministerable.isRoot()) {
			getLog().info("Running as root (or windows install) - continuing");
		}else {
			throw new Exception("NOT Running as root - exiting...");
		}		
	}
	

	/**
	 * Throws at the first unmet requirement whose matching create or change flag is false; a
	 * missing mqm group with createGroup false causes no change and is not treated as an error
	 * here.
	 */
	public void fulfillPrereqs(Map<String, String> params) throws Exception{
		//all prereqs must be performed by the root user
		checkRoot();
		// group checks
		if (groupChecks) {
			getLog().info("Checking if mqm group exists");
			if (!systemsAdministerable.groupExists("mqm")) {
				if (createGroup) {
					// The group is created before the user step, so a user created later can take
					// mqm as its group.
					systemsAdministerable.createGroup("mqm");
				}
			}
		}
		
		// The kernel parameter check runs whether or not the group and user checks are enabled.
		systemsAdministerable.checkMQKernelParams();
		// user checks
		if (userChecks) {
			getLog().info("Checking if mqm user exists");
			// The user is checked before directory ownership, so a user created here exists for the
			// chown below.
			if (!systemsAdministerable.userExists("mqm")) {
				if (createUser) {
					// The new user gets mqm as its group, relying on the group step above having
					// created that group when needed.
					systemsAdministerable.createUserBelongingToGroup("mqm","mqm");
				} else {
					throw new Exception("User mqm does not exist and createUser Parameter not set to true");
				}
			}
			getLog().info("Checking if user mqm has group mqm as primary");
			if (!systemsAdministerable.userHasPrimaryGroup("mqm", "mqm")) {
				if (createUser) {
					// createUser also allows fixing the primary group of an existing user.
					systemsAdministerable.addGroupToUser("mqm", "mqm");
				} else {
					throw new Exception("User mqm does not have mqm as primary group and createUser Parameter not set to true");
				}
			}
		}
		// dir checks: the installDirs parameter directories must exist,
		// or are created if createDirs is set
		String installDirParam = params.get("installDirs");
		getLog().info("Installation Directories for binaries are: "	+ installDirParam);
		if (installDirParam != null) {
			// The value is split on commas without trimming: "/opt/mqm,/var/mqm" gives two paths,
			// and "/opt/mqm, /var/mqm" keeps the leading space on the second.
			String[] installDirs = installDirParam.split(",");
			//create directories if required
			if (!createDirs) {
				if (!checkInstallationPathsExist(installDirs)) {
					throw new Exception("Some installation paths do not exist on the target server");
				}
			} else {
				// With createDirs true, the two-argument form is called with true, and its result
				// is not checked.
				checkInstallationPathsExist(installDirs, true);
			}
			//ownership changes are done after directories are created
			if (installDirParam != null) {
				for (String installDir : installDirs) {
					getLog().info("Checking that directory " + installDir+ " belongs to mqm:mqm");
					String ownership =systemsAdministerable.getDirectoryOwnership(installDir);
					// Ownership must equal exactly "mqm:mqm", so any other owner or group string
					// counts as wrong.
					if (!ownership.equals("mqm:mqm")) {
						if (changeDirOwnership) {
							systemsAdministerable.changeDirectoryOwnership(installDir, "mqm", "mqm");
						} else {
							throw new Exception("Required Install/Config Directory "+ installDir+ " does not belong to mqm:mqm and changeDirOwnership Parameter not set to true, ownership ="+ ownership+ ".");
						}
					}
				}
			}
		}
	}	
}
