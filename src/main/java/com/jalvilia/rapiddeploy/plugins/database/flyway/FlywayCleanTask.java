/*
 * Runs Flyway clean on the configured database and reports success as "true" or "false" under an
 * output key that defaults to "${cleanResult}". The instance comes from getFlywayInstance, which
 * sets the data source and schemas before this class's hook; no migration locations are set here.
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
 * Output task parameter:
 * <ul>
 * <li>cleanResultParam</li>
 * </ul>
 */
public class FlywayCleanTask extends AbstractFlywayTask {

	private static final String DEFAULT_VALIDATION_PARAM = "${cleanResult}";
	private static final String OUTPUT_PARAM_NAME = "cleanResultParam";

	public FlywayCleanTask() {
		getRequiredTaskParams().add("databaseUrl");
		getRequiredTaskParams().add("username");
		getRequiredTaskParams().add("password");
	}

	@Override
	public void runTask(final Map<String, Object> jobParameters) throws Throwable {
		final String cleaningOutputParam = getTaskParameterAsString(FlywayCleanTask.OUTPUT_PARAM_NAME);

		final String cleaningOutputParamFinal = StringUtils.isBlank(cleaningOutputParam)
				? FlywayCleanTask.DEFAULT_VALIDATION_PARAM : cleaningOutputParam;
		try {
			getFlywayInstance().clean();
			getJobParams().put(cleaningOutputParamFinal, String.valueOf(true));
		} catch (final Exception e) {
			// With fail-on-error set, the task aborts carrying only the exception message;
			// otherwise it stores "false" under the key and logs the message at info level.
			if (getFailOnError()) {
				throw new RapidDeployException("Cleaning database failed with following exception: " + e.getMessage());
			} else {
				getJobParams().put(cleaningOutputParamFinal, String.valueOf(false));
				getLog().info("Cleaning database failed with following exception: " + e.getMessage());
			}
		}
    }

	@Override
	protected Flyway addFlywayConfiguration(final Flyway flyway) {
		// Enables baseline-on-migrate on the instance that clean then runs on.
		flyway.setBaselineOnMigrate(true);
		return flyway;
	}

	/**
	 * Returns a one-element list naming only cleanResultParam.
	 */
	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList(FlywayCleanTask.OUTPUT_PARAM_NAME);
	}

}
