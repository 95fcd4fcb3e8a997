package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.JBossServer;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds and enables the data source (XA when isXa is true) datasourceName with its JNDI name,
 * connection URL, driver and credentials; a data source of that name already there counts as done.
 */
public class CreateDataSourceTask extends JBossCliTask {

	private Boolean isXa;
	private String datasourceName;
	private String jndiName;
	private String connectionUrl;
	private String driverName;
	private String dsUsername;
	private String dsPassword;

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		isXa = BooleanUtils.getSafeValue(getTaskParameter("isXa"));
		datasourceName = getValueFromScope("datasourceName", (String) null, false);
		jndiName = getValueFromScope("jndiName", (String) null, false);
		connectionUrl = getValueFromScope("connectionUrl", (String) null, false);
		driverName = getValueFromScope("driverName", (String) null, false);
		dsUsername = getValueFromScope("dsUsername", (String) null, false);
		dsPassword = getValueFromScope("dsPassword", (String) null, false);

		if (OsUtils.isWindows()) {
			JBossServer jbossServer = getJBossServer(false);
			if (!jbossServer.createDatasource(isXa, datasourceName, jndiName, connectionUrl, driverName, dsUsername,
					dsPassword, null)
					&& jbossServer.checkIfResourceExists("subsystem", "datasources", isXa ? "xa-data-source" : "data-source",
							datasourceName) == null) {
				throw new RapidDeployException("Data Source Resource has not been created.");
			}
		} else {
			runAsSeparateJavaProcess();
		}
	}

	@Override
	protected List<String> getOperationAndOptions() {
		List<String> cmd = new ArrayList<String>();
		cmd.add(this.getClass().getName());
		cmd.add("-isXA");
		cmd.add(isXa.toString());
		cmd.add("-datasourceName");
		cmd.add(datasourceName);
		cmd.add("-jndiName");
		cmd.add(jndiName);
		cmd.add("-connectionUrl");
		cmd.add(connectionUrl);
		cmd.add("-driverName");
		cmd.add(driverName);
		cmd.add("-dsUsername");
		cmd.add(dsUsername);
		cmd.add("-dsPassword");
		cmd.add(dsPassword);
		return cmd;
	}
}
