package com.jalvilia.rapiddeploy.plugins.database.flyway;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.flywaydb.core.Flyway;

/**
 * Migration location/path is defined as parameter dbMigrationLocationPaths.
 * Multiple locations are separated by ','. Boolean parameter baselineOnMigrate
 * default value is false. This can be changed in flow or through job parameters.
 * 
 * Task parameters:
 * <ul>
 * <li>baselineOnMigrate</li>
 * <li>dbMigrationLocationPaths</li>
 * </ul>
 * 
 * Output task parameter:
 * <ul>
 * <li>migrationResultParam</li>
 * </ul>
 */
public class FlywayMigrateTask extends AbstractFlywayTask {

	private static final String DEFAULT_MIGRATION_PARAM = "${migrationResult}";
	private static final String OUTPUT_PARAM_NAME = "migrationResultParam";

	public FlywayMigrateTask() {
		getRequiredTaskParams().add("dbMigrationLocationPaths");
		getRequiredTaskParams().add("databaseUrl");
		getRequiredTaskParams().add("username");
		getRequiredTaskParams().add("password");
	}

	@Override
	protected Flyway addFlywayConfiguration(final Flyway flyway) {
		// Obtaining value of baselineOnMigrate param and setting default value to false
		final Boolean baselineOnMigrate = getValueFromScope("baselineOnMigrate", Boolean.FALSE, true);
		// Obtaining param value and splitting multiple locations
		final String dbMigrationLocationPaths = getTaskParameterAsString("dbMigrationLocationPaths");
		// Splitting on "," keeps surrounding spaces, so "a, b" yields the locations "a" and " b".
		// A missing parameter makes this throw before any migration runs.
		final String[] locations = dbMigrationLocationPaths.split(",");
		flyway.setBaselineOnMigrate(baselineOnMigrate);
		flyway.setLocations(locations);

		return flyway;
	}

	@Override
	public void runTask(final Map<String, Object> jobParameters) throws Throwable {
		// The result is the count of applied migrations on success, so the same key holds a number
		// or "false" depending on the outcome.
		final String numberOfMigrationsOutputParam = getTaskParameterAsString(FlywayMigrateTask.OUTPUT_PARAM_NAME);

		final String numberOfMigrationsOutputParamFinal = StringUtils.isBlank(numberOfMigrationsOutputParam)
				? FlywayMigrateTask.DEFAULT_MIGRATION_PARAM : numberOfMigrationsOutputParam;
		try {
			final int numberOfMigrations = getFlywayInstance().migrate();
			getJobParams().put(numberOfMigrationsOutputParamFinal, String.valueOf(numberOfMigrations));
		} catch (final Exception e) {
			if (getFailOnError()) {
				throw new RapidDeployException("Database migration failed with following exception: " + e.getMessage());
			} else {
				// On a tolerated failure "false" is stored in place of a count, so readers of this
				// key must handle both forms.
				getJobParams().put(numberOfMigrationsOutputParamFinal, String.valueOf(false));
				getLog().info("Database migration failed with following exception: " + e.getMessage());
			}
		}
	}
}
