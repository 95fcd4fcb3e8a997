/*
 * Checks the applied migrations against those at the configured locations using Flyway validate
 * and reports "true" or "false" under an output key that defaults to "${validationResult}". The
 * locations hook runs inside getFlywayInstance, after the data source and schemas are set.
 */
package com.jalvilia.rapiddeploy.plugins.database.flyway;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.flywaydb.core.Flyway;

/**
 * 
 * Required task parameters:
 * <ul>
 * <li>dbMigrationLocationPaths</li>
 * </ul>
 * 
 * Output task parameter:
 * <ul>
 * <li>validationResultParam</li>
 * </ul>
 */
public class FlywayValidateTask extends AbstractFlywayTask {

	private static final String DEFAULT_VALIDATION_PARAM = "${validationResult}";
	private static final String OUTPUT_PARAM_NAME = "validationResultParam";

	public FlywayValidateTask() {
		getRequiredTaskParams().add("dbMigrationLocationPaths");
		getRequiredTaskParams().add("databaseUrl");
		getRequiredTaskParams().add("username");
		getRequiredTaskParams().add("password");
	}

	@Override
	public void runTask(final Map<String, Object> jobParameters) throws Throwable {
		// A blank output-name parameter selects the default key, so a result is stored even when
		// no name is configured.
		final String validationOutputParam = getTaskParameterAsString(FlywayValidateTask.OUTPUT_PARAM_NAME);

		final String validationOutputParamFinal = StringUtils.isBlank(validationOutputParam)
				? FlywayValidateTask.DEFAULT_VALIDATION_PARAM : validationOutputParam;
		try {
			getFlywayInstance().validate();
			getJobParams().put(validationOutputParamFinal, String.valueOf(true));
		} catch (final Exception e) {
			// validate signals problems by throwing, so the catch is the failure path: with
			// fail-on-error set the task aborts carrying only the message, otherwise it stores
			// "false" and logs at info level.
			if (getFailOnError()) {
				throw new RapidDeployException("Validation failed with following exception: " + e.getMessage());
			} else {
				getJobParams().put(validationOutputParamFinal, String.valueOf(false));
				getLog().info("Validation failed with following exception: " + e.getMessage());
			}
		}
	}

	/**
	 * StringUtils.split treats adjacent commas as one, so "db/a,,db/b " yields "db/a" and "db/b"
	 * after stripAll.
	 */
	@Override
	protected Flyway addFlywayConfiguration(final Flyway flyway) {
		// The locations are given as one comma-separated string and split into separate locations.
		flyway.setLocations(StringUtils.stripAll(StringUtils.split(getTaskParameterAsString("dbMigrationLocationPaths"), ",")));
		return flyway;
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// Returns a one-element list naming only validationResultParam.
		return Arrays.asList(FlywayValidateTask.OUTPUT_PARAM_NAME);
	}

}
