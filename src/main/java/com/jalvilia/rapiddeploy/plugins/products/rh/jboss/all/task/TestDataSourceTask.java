/*
 * Tests a JBoss data source by name, either in-process through JBossServer on Windows or through a
 * separate Java process built from getOperationAndOptions; a failed in-process test throws
 * RapidDeployException.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.JBossServer;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestDataSourceTask extends JBossCliTask {

	private Boolean isXa;
	private String datasourceName;

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// Taken from the task parameter itself, not from scope like datasourceName.
		isXa = BooleanUtils.getSafeValue(getTaskParameter("isXa"));

		datasourceName = getValueFromScope("datasourceName", (String) null, false);

		if (OsUtils.isWindows()) {

			JBossServer jbossServer = getJBossServer(false);
			boolean result = jbossServer.testDataSource(isXa, datasourceName);

			if (!result) {
				throw new RapidDeployException("Data source test failed.");
			}
		} else {
			runAsSeparateJavaProcess();
		}
	}

	@Override
	protected List<String> getOperationAndOptions() {

		List<String> cmd = new ArrayList<String>();
		cmd.add(this.getClass().getName());

		// The option is spelled -isXA, unlike the field name.
		cmd.add("-isXA");
		cmd.add(isXa.toString());
		cmd.add("-datasourceName");
		cmd.add(datasourceName);

		return cmd;
	}
}
