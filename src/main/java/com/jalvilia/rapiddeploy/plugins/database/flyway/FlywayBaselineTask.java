/*
 * Records a Flyway baseline on the configured database and reports the outcome under an output
 * key. runTask picks the key, then getFlywayInstance sets the data source and schemas and calls
 * this class's addFlywayConfiguration to add locations before baseline runs; success stores
 * "true", failure throws or stores "false".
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
 * <li>baseliningResultParam</li>
 * </ul>
 */
public class FlywayBaselineTask extends AbstractFlywayTask {

	private static final String DEFAULT_BASELINING_PARAM = "${baseliningResult}";
	private static final String OUTPUT_PARAM_NAME = "baseliningResultParam";

	public FlywayBaselineTask() {
		getRequiredTaskParams().add("dbMigrationLocationPaths");
		getRequiredTaskParams().add("databaseUrl");
		getRequiredTaskParams().add("username");
		getRequiredTaskParams().add("password");
	}

	@Override
	public void runTask(final Map<String, Object> jobParameters) throws Throwable {
		// A blank or missing output-name parameter falls back to the literal key
		// "${baseliningResult}", so the result has a key even when no name is configured.
		final String baseliningOutputParam = getTaskParameterAsString(FlywayBaselineTask.OUTPUT_PARAM_NAME);

		final String baseliningOutputParamFinal = StringUtils.isBlank(baseliningOutputParam)
				? FlywayBaselineTask.DEFAULT_BASELINING_PARAM : baseliningOutputParam;
		try {
			getFlywayInstance().baseline();
			getJobParams().put(baseliningOutputParamFinal, String.valueOf(true));
		} catch (final Exception e) {
			// With fail-on-error set, only the Flyway exception's message reaches
			// RapidDeployException; otherwise the task completes, stores "false" and logs at info
			// level.
			if (getFailOnError()) {
				throw new RapidDeployException("Baselining failed with following exception: " + e.getMessage());
			} else {
				getJobParams().put(baseliningOutputParamFinal, String.valueOf(false));
				getLog().info("Baselining failed with following exception: " + e.getMessage());
			}
		}
	}

	@Override
	protected Flyway addFlywayConfiguration(final Flyway flyway) {
		// A value like "sql/a, sql/b" becomes the locations "sql/a" and "sql/b": split on commas,
		// then stripAll trims each entry.
		flyway.setLocations(StringUtils.stripAll(StringUtils.split(getTaskParameterAsString("dbMigrationLocationPaths"), ',')));
		return flyway;
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList(FlywayBaselineTask.OUTPUT_PARAM_NAME);
	}

}
