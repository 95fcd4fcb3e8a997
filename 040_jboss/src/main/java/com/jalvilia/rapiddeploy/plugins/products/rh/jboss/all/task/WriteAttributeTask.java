/*
 * Writes a JBoss attribute addressed by up to four name/value levels. On Windows it calls
 * JBossServer in-process; elsewhere it runs a separate Java process whose options come from
 * getOperationAndOptions. runTask must fill the eight fields first, since getOperationAndOptions
 * builds its list only from them.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.JBossServer;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WriteAttributeTask extends JBossCliTask {

	private String propNameLevel1;
	private String propValueLevel1;
	private String propNameLevel2;
	private String propValueLevel2;
	private String propNameLevel3;
	private String propValueLevel3;
	private String propNameLevel4;
	private String propValueLevel4;

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// Only level 1 is read with the last argument true; levels 2 to 4 use false and may stay
		// null.
		propNameLevel1 = (String) getValueFromScope("propNameLevel1", (String) null, true);
		propValueLevel1 = (String) getValueFromScope("propValueLevel1", (String) null, true);
		propNameLevel2 = (String) getValueFromScope("propNameLevel2", (String) null, false);
		propValueLevel2 = (String) getValueFromScope("propValueLevel2", (String) null, false);
		propNameLevel3 = (String) getValueFromScope("propNameLevel3", (String) null, false);
		propValueLevel3 = (String) getValueFromScope("propValueLevel3", (String) null, false);
		propNameLevel4 = (String) getValueFromScope("propNameLevel4", (String) null, false);
		propValueLevel4 = (String) getValueFromScope("propValueLevel4", (String) null, false);

		if (OsUtils.isWindows()) {

			JBossServer jbossServer = getJBossServer(false);

			// All eight values are passed as read, including null or blank deeper levels.
			boolean writeAttributeSucceeded = jbossServer.writeAttribute(propNameLevel1, propValueLevel1, propNameLevel2, propValueLevel2, propNameLevel3, propValueLevel3,
					propNameLevel4, propValueLevel4);

			// A false return becomes an exception so the task fails.
			if (!writeAttributeSucceeded) {
				throw new RapidDeployException("Write attribute failed.");
			}
		} else {
			runAsSeparateJavaProcess();
		}
	}

	@Override
	protected List<String> getOperationAndOptions() {

		List<String> cmd = new ArrayList<String>();

		cmd.add(this.getClass().getName());

		cmd.add("-propNameLevel1");
		cmd.add(propNameLevel1);
		cmd.add("-propValueLevel1");
		cmd.add(propValueLevel1);

		// Levels stop at the first pair with a blank name or value: if level 2 is blank, levels 3
		// and 4 are left out even when set. The separate process can therefore receive fewer
		// levels than the in-process call.
		if (StringUtils.isNotBlank(propNameLevel2) && StringUtils.isNotBlank(propValueLevel2)) {

			cmd.add("-propNameLevel2");
			cmd.add(propNameLevel2);
			cmd.add("-propValueLevel2");
			cmd.add(propValueLevel2);

			if (StringUtils.isNotBlank(propNameLevel3) && StringUtils.isNotBlank(propValueLevel3)) {
				cmd.add("-propNameLevel3");
				cmd.add(propNameLevel3);
				cmd.add("-propValueLevel3");
				cmd.add(propValueLevel3);

				if (StringUtils.isNotBlank(propNameLevel4) && StringUtils.isNotBlank(propValueLevel4)) {
					cmd.add("-propNameLevel4");
					cmd.add(propNameLevel4);
					cmd.add("-propValueLevel4");
					cmd.add(propValueLevel4);
				}
			}
		}

		return cmd;
	}

}
