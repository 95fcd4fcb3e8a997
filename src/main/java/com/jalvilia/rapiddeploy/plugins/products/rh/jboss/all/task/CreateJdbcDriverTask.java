package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.JBossServer;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds the JDBC driver driverName of module driverModuleName (XA data source class driverClass) to
 * the datasources subsystem; a driver of that name already there counts as done.
 */
public class CreateJdbcDriverTask extends JBossCliTask {

	private String driverName;
	private String driverModuleName;
	private String driverClass;

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		driverName = getValueFromScope("driverName", (String) null, false);
		driverModuleName = getValueFromScope("driverModuleName", (String) null, false);
		driverClass = getValueFromScope("driverClass", (String) null, false);

		if (OsUtils.isWindows()) {
			JBossServer jbossServer = getJBossServer(false);
			if (!jbossServer.createJdbcDriver(driverName, driverModuleName, driverClass)
					&& jbossServer.checkIfResourceExists("subsystem", "datasources", "jdbc-driver", driverName) == null) {
				throw new RapidDeployException("JDBC Driver Resource has not been created.");
			}
		} else {
			runAsSeparateJavaProcess();
		}
	}

	@Override
	protected List<String> getOperationAndOptions() {
		List<String> cmd = new ArrayList<String>();
		cmd.add(this.getClass().getName());
		cmd.add("-driverName");
		cmd.add(driverName);
		cmd.add("-driverModuleName");
		cmd.add(driverModuleName);
		cmd.add("-driverClass");
		cmd.add(driverClass);
		return cmd;
	}
}
