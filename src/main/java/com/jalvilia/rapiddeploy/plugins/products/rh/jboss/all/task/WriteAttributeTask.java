/*
 * Writes a JBoss attribute addressed by up to four name/value levels, of which only the first is
 * required. On Windows it calls writeAttribute in-process and throws RapidDeployException if that
 * returns false. On other systems it launches the child JVM through JBossCliTask. The eight fields
 * carry the values from runTask to getOperationAndOptions.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.JBossServer;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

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

		// read the parameters
		propNameLevel1 = getValueFromScope("propNameLevel1", (String) null, true);
		// Only level 1 is read with the third argument set to true. Levels 2 to 4 use false.
		propValueLevel1 = getValueFromScope("propValueLevel1", (String) null, true);
		propNameLevel2 = getValueFromScope("propNameLevel2", (String) null, false);
		propValueLevel2 = getValueFromScope("propValueLevel2", (String) null, false);
		propNameLevel3 = getValueFromScope("propNameLevel3", (String) null, false);
		propValueLevel3 = getValueFromScope("propValueLevel3", (String) null, false);
		propNameLevel4 = getValueFromScope("propNameLevel4", (String) null, false);
		propValueLevel4 = getValueFromScope("propValueLevel4", (String) null, false);

		if (OsUtils.isWindows()) {

			JBossServer jbossServer = getJBossServer(false);
			// All eight values are passed here, blank ones included. The CLI path instead cuts off
			// at the first blank level.
			if (jbossServer.writeAttribute(propNameLevel1, propValueLevel1, propNameLevel2,
					propValueLevel2, propNameLevel3, propValueLevel3, propNameLevel4,
					propValueLevel4)) {
				// success
			} else {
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
		// Level 1 is added without a blank check, because it is read as the required level.
		cmd.add(propNameLevel1);
		cmd.add("-propValueLevel1");
		cmd.add(propValueLevel1);

		// Each deeper level is passed only if it and every level above it have a non-blank name
		// and value. For example, a blank level 2 together with a set level 3 passes only level 1.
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

				if (StringUtils.isNotBlank(propNameLevel4)
						&& StringUtils.isNotBlank(propValueLevel4)) {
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
