/*
 * Decides whether the product is installed under installPath by checking whether its bin
 * subdirectory exists and is non-empty. It then checks registry state for installID. A new install
 * needs an empty registry; an update or uninstall needs registry data for the current user. In
 * both cases a non-root user is checked against the root registry. Failures are thrown or only
 * logged, depending on getFailOnError. The closing check requires the product to be absent for a
 * new install and present otherwise.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IsServerInstalledTask extends AbstractWebSphereBinaryTask {

	private static final Log	log	= LogFactory.getLog(IsServerInstalledTask.class);

	private String installPath, installType, installID;
	private File directory;
	/**
	 * A Boolean filled from the scope. It is unboxed in the checks below, so it must be set by
	 * getResourceList first.
	 */
	private Boolean doUninstall;
	private boolean prodInstalled = false;
	private boolean overrideNIF;

	public IsServerInstalledTask() {
		super();
		getRequiredTaskParams().add("installPath");
	}

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		getResourceList();

		try {
			// A missing bin directory and an empty one are both treated as not installed.
			directory = new File(installPath + sep + "bin");
			if (directory.exists()) {
				if (FileServices.isDirEmpty(directory)) {
					getLog().info("Task [" + getTaskName() + "]...Product is not installed in [" + installPath + "]...");
				} else {
					getLog().info("Task [" + getTaskName() + "]...Product is installed in [" + installPath + "]...");
					prodInstalled = true;
				}
			} else {
				getLog().info("Task [" + getTaskName() + "]...Product is not installed in [" + installPath + "]...");
			}

			// This is the new-install path. Both the user's registry and, for a non-root user, the
			// root registry must be empty.
			if ((installType.equals("installNew")) && (!doUninstall)) {
				// verify no registry settings for current user or root
				checkRegEmpty(installID);

				if (!getUserName().equals("root")) {
					try {
						checkRootRegEmpty(installID);
					} catch (Exception e) {
						getLog().error("you are trying to Install as user " + getUserName() + ", but the ROOT registry contains data,");
						getLog().error("you must either run this install/update as the root user OR uninstall as root and re-install as " + getUserName());

						String message = "you are trying to Install as user " + getUserName() + ", but the ROOT registry contains data, you must either run this install/update as the root user OR uninstall as root and re-install as " + getUserName();
						throw new Exception(message);
					}
				}
			} else {
				// verify registry data exists for current user (otherwise the NIFenhancer has to create it)
				try {
					checkRegData(installID);
				} catch (Exception e) {
					if (getUserName().equals("root")) {
						if (getFailOnError()) {
							throw e;
						} else {
							getLog().error(e.getCause(), e);
						}
					} else {
						// For a non-root update, missing registry data only sets NIFrequired in
						// the job parameters, for later steps to act on.
						if (!doUninstall) {
							getLog().warn("Since there is no registry data, the NIFenhancer will be required to create it before running the update.");
							getJobParams().put("NIFrequired", Boolean.TRUE);
						}
					}
				}

				// Root registry data blocks a non-root update or uninstall unless overrideNIF is
				// true.
				if (!getUserName().equals("root")) {
					try {
						checkRootRegEmpty(installID);
					} catch (Exception e) {
						// warn, and fail unless overrideNIF is set
						getLog().warn("you are trying to Install as user " + getUserName() + ", but the ROOT registry contains data,");
						getLog().warn("you must either run this install/update as the root user OR uninstall as root and re-install as " + getUserName());
						getLog().info("** set property overrideNIF = true if you wish to bypass this check **");
						if (!overrideNIF) {
							// fail job
							String message = "you are trying to Install as user " + getUserName() + ", but the ROOT registry contains data, you must either run this install/update as the root user OR uninstall as root and re-install as " + getUserName();
							throw new Exception(message);
						} else {
							getLog().warn("YOU HAVE CHOSEN TO OVERRIDE THIS CHECK, and proceed with the update as " + getUserName());
						}
					}
				}
			}
		} catch (Exception e) {
			if (getFailOnError()) {
				throw e;
			} else {
				getLog().error(e.getCause(), e);
			}
		}

		// Uses the same new-install test as above. For example, installNew with prodInstalled true
		// warns, and fails only when getFailOnError is set.
		if ((installType.equals("installNew")) && (!doUninstall)) {
			if (prodInstalled) {
				String message = "Task [" + getTaskName() + "]...Product is already installed in [" + installPath + "]...";
				getLog().warn(message);
				if (getFailOnError()) {
					throw new Exception(message);
				}
			}
		} else {
			if (!prodInstalled) {
				String message = "Task [" + getTaskName() + "]...Product is not installed in [" + installPath + "]...";
				getLog().warn(message);
				if (getFailOnError()) {
					throw new Exception(message);
				}
			}
		}
	}

	/*
	 * Reads the install path, install type and uninstall/override flags.
	 */
	void getResourceList() throws Exception {
		if (!hasRequiredTaskParams()) {
			getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		installPath = this.getValueFromScope("installPath", "", true);
		if (StringUtils.isBlank(installPath)) {
			getLog().error("Task [" + getTaskName() + "]...FAILED...installPath was not provided to this task.");
			throw new Exception("installPath was not provided to this task.");
		}

		String[] pPath = installPath.split("/");
		// The last "/"-separated token of installPath becomes the registry key, for example
		// "/opt/web/was85" gives "was85".
		installID = pPath[pPath.length - 1];

		installType = this.getValueFromScope("installType", "installNew", true);

		// uninstall will override installType
		if (installType.equals("uninstall")) {
			doUninstall = true;
		} else {
			doUninstall = this.getValueFromScope("uninstall", Boolean.FALSE, true);
		}

		// Defaults to false, so root registry data fails a non-root update unless this flag is
		// set.
		overrideNIF = this.getValueFromScope("overrideNIF", Boolean.FALSE, true);
	}

}
