/*
 * Runs Flyway repair against the migrations at the configured locations and reports success as
 * "true" or "false" under an output key that defaults to "${repairingResult}". runTask checks the
 * locations parameter first, then getFlywayInstance sets the data source and schemas and calls
 * this class's addFlywayConfiguration for the locations before repair runs.
 */
package com.jalvilia.rapiddeploy.plugins.database.flyway;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.flywaydb.core.Flyway;

/**
 * Flyway repair task.
 * 
 * Output task parameter:
 * <ul>
 * <li>repairingResultParam</li>
 * </ul>
 */
public class FlywayRepairTask extends AbstractFlywayTask {

	private static final String DEFAULT_REPAIRING_PARAM = "${repairingResult}";
	private static final String OUTPUT_PARAM_NAME = "repairingResultParam";

	public FlywayRepairTask() {
		getRequiredTaskParams().add("dbMigrationLocationPaths");
		getRequiredTaskParams().add("databaseUrl");
		getRequiredTaskParams().add("username");
		getRequiredTaskParams().add("password");
	}

	@Override
	public void runTask(final Map<String, Object> jobParameters) throws Throwable {
		// This check runs before any Flyway call and throws a plain Exception whether or not
		// fail-on-error is set; a value of only spaces also counts as missing.
		if (StringUtils.isBlank(getTaskParameterAsString("dbMigrationLocationPaths"))) {
			throw new Exception("Not all required parameters have been provided to this task.");
		}
		final String repairingOutputParam = getTaskParameterAsString(FlywayRepairTask.OUTPUT_PARAM_NAME);

		final String repairingOutputParamFinal = StringUtils.isBlank(repairingOutputParam)
				? FlywayRepairTask.DEFAULT_REPAIRING_PARAM : repairingOutputParam;
		try {
			getFlywayInstance().repair();
			getJobParams().put(repairingOutputParamFinal, String.valueOf(true));
		} catch (final Exception e) {
			// With fail-on-error set, only the exception message reaches RapidDeployException;
			// otherwise "false" is stored under the key and the message is logged at info level.
			if (getFailOnError()) {
				throw new RapidDeployException("Rapairing failed with following exception: " + e.getMessage());
			} else {
				getJobParams().put(repairingOutputParamFinal, String.valueOf(false));
				getLog().info("Repairing failed with following exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Entries are split on commas and trimmed, so "db/a , db/b" gives the locations "db/a" and
	 * "db/b".
	 */
	@Override
	protected Flyway addFlywayConfiguration(final Flyway flyway) {
		// Repair realigns the checksums with the migrations found at these locations.
		flyway.setLocations(StringUtils.stripAll(StringUtils.split(getTaskParameterAsString("dbMigrationLocationPaths"), ',')));
		return flyway;
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// Returns a one-element list naming only repairingResultParam.
		return Arrays.asList(FlywayRepairTask.OUTPUT_PARAM_NAME);
	}

}
