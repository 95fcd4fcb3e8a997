package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Succeeds when the resource propertyName=propertyValue has no child of type resultType named
 * resultingPropertyName (e.g. subsystem=datasources, data-source, ExampleDS), and fails with the
 * children found otherwise.
 */
public class CheckResourceExistTask extends JBossCliTask {

	private String propertyName;
	private String propertyValue;
	private String resultType;
	private String resultingPropertyName;

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		propertyName = getValueFromScope("propertyName", (String) null, false);
		propertyValue = getValueFromScope("propertyValue", (String) null, false);
		resultType = getValueFromScope("resultType", (String) null, false);
		resultingPropertyName = getValueFromScope("resultingPropertyName", (String) null, false);

		if (OsUtils.isWindows()) {
			String resource = getJBossServer(false).checkIfResourceExists(propertyName, propertyValue, resultType,
					resultingPropertyName);
			if (resource != null) {
				throw new RapidDeployException("Resource Exists: " + resource);
			}
		} else {
			runAsSeparateJavaProcess();
		}
	}

	@Override
	protected List<String> getOperationAndOptions() {
		List<String> cmd = new ArrayList<String>();
		cmd.add(this.getClass().getName());
		cmd.add("-propertyName");
		cmd.add(propertyName);
		cmd.add("-propertyValue");
		cmd.add(propertyValue);
		cmd.add("-resultType");
		cmd.add(resultType);
		cmd.add("-resultingPropertyName");
		cmd.add(resultingPropertyName);
		return cmd;
	}
}
