/*
 * Copies configuration templates from the task archive into an installation path. runTask resolves
 * installationPath for the current OS and passes it, with templateDirectoryRelativePath and the
 * archive root, to an ApacheConfigurationDeployer. The deployer comes from the setter or is
 * created lazily by the getter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.tomcat;

import com.jalvilia.rapiddeploy.orchestration.apache.common.ApacheConfigurationDeployer;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deploys configuration files from a template directory in the archive into the installation path.
 */

public class DeployConfigurationTask extends AbstractControlTask {
	private static final Log log = LogFactory.getLog(DeployConfigurationTask.class); 
	/**
	 * Injected through the setter, or created on the first getter call if still null.
	 */
	private ApacheConfigurationDeployer apacheConfigurationDeployer;
	
	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {	
		String installationPath = getTaskParameterAsString("installationPath"); 
		// The template directory is passed as given, relative to the archive root, while the
		// installation path is first resolved for the OS.
		getApacheConfigurationDeployer().deployConfiguration(FileServices.discoverThePathOnOS(installationPath), getTaskParameterAsString("templateDirectoryRelativePath"), getArchiveRoot());
	}
	
	/**
	 * @param apacheConfigurationDeployer the apacheConfigurationDeployer to set
	 */
	public void setApacheConfigurationDeployer(
			ApacheConfigurationDeployer apacheConfigurationDeployer) {
		this.apacheConfigurationDeployer = apacheConfigurationDeployer;
	}

	/**
	 * @return the apacheConfigurationDeployer
	 */
	public ApacheConfigurationDeployer getApacheConfigurationDeployer() {
		// Lazy default creation; later calls return the same deployer.
		if(apacheConfigurationDeployer == null) {
			apacheConfigurationDeployer = new ApacheConfigurationDeployer();
		}
		return apacheConfigurationDeployer;
	}

}
