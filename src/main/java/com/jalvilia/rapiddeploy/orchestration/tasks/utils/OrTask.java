package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Combines boolean text values with logical OR into one job param.
 */
public class OrTask extends AbstractDeploymentTask {

	public OrTask() {
		getRequiredTaskParams().add("conditionParameters");
		getRequiredTaskParams().add("resultParameter");
	}

	@Override
	public void runTask(Map<String, Object> jobParameters) throws Throwable {
		if (hasRequiredTaskParams()) {
			boolean result = false;
			for (String condition : getTaskParameterAsList("conditionParameters")) {
				getLog().info("condition " + condition);
				result |= Boolean.parseBoolean(condition);
			}
			getLog().info("result " + result);
			getJobParams().put(getTaskParameterAsString("resultParameter"), String.valueOf(result));
		}
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("resultParameter");
	}
}
