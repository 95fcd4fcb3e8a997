package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Deploys an application file (applicationPath, else applicationRelativePath under the archive
 * root) under its file name, replacing a deployment of that name when force is true; through the
 * server API on Windows or through the child CLI process elsewhere.
 */
public class DeployApplicationTask extends JBossCliTask {

	private String deploymentFile;
	private Boolean force;

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		deploymentFile = getValueFromScope("applicationPath");
		if (StringUtils.isBlank(deploymentFile)) {
			deploymentFile = getArchiveRoot() + OsUtils.getFileSep() + getValueFromScope("applicationRelativePath");
		}
		force = getValueFromScope("force", Boolean.FALSE, true);

		if (OsUtils.isWindows()) {
			getJBossServer(false).deployApplication(new File(deploymentFile), force);
		} else {
			runAsSeparateJavaProcess();
		}
	}

	@Override
	protected List<String> getOperationAndOptions() {
		List<String> cmd = new ArrayList<String>();
		cmd.add(this.getClass().getName());
		cmd.add("-deploymentFile");
		cmd.add(deploymentFile);
		cmd.add("-force");
		cmd.add(force.toString());
		return cmd;
	}
}
