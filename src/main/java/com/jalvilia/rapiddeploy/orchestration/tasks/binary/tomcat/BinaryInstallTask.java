/*
 * Installs Apache binaries from the task's archive into a target directory. runTask checks
 * required parameters, then reads the installation path and an installer file pattern. It hands
 * these, with the archive root and a non-Windows flag, to an ApacheBinaryInstaller. The installer
 * can be injected through the setter, or the getter creates a default on first use.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.tomcat;

import com.jalvilia.rapiddeploy.orchestration.apache.common.ApacheBinaryInstaller;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinaryInstallTask extends AbstractControlTask {
	private static final Log log = LogFactory.getLog(BinaryInstallTask.class);
	private ApacheBinaryInstaller apacheBinaryInstaller;
	/**
	 * Fallback pattern for installerFileRegEx; the (?i) flag makes it match "apache", "Apache" or
	 * "APACHE" alike.
	 */
	protected final static String DEFAULT_REGEX = "(?i)apache";
	
	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {	
		// Missing parameters are logged and turned into an exception, so the installer is never
		// called with partial input.
		if(!hasRequiredTaskParams()) {
			getLog().error("Task [ "+ getTaskName() + " ]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		} else {
			String installationPath = getTaskParameterAsString("installationPath");	  
			String filterRegex = getValueFromScope("installerFileRegEx", DEFAULT_REGEX, true);	
			// The installation path is resolved for the current OS before use.
			getApacheBinaryInstaller().installApacheBinaries(getArchiveRoot(), FileServices.discoverThePathOnOS(installationPath), filterRegex, isNotWindows());
		}
	}

	/**
	 * @param apacheBinaryInstaller the apacheBinaryInstaller to set
	 */
	public void setApacheBinaryInstaller(
			ApacheBinaryInstaller apacheBinaryInstaller) {
		this.apacheBinaryInstaller = apacheBinaryInstaller;
	}

	/**
	 * @return the apacheBinaryInstaller
	 */
	public ApacheBinaryInstaller getApacheBinaryInstaller() {
		// Lazy creation lets the task run without setter injection, and later calls reuse the same
		// instance.
		if(apacheBinaryInstaller == null) {
			apacheBinaryInstaller = new ApacheBinaryInstaller();
		}
		return apacheBinaryInstaller;
	}



}
