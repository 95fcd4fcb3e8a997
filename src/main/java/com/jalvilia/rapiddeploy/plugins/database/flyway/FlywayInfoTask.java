/*
 * Reads the current migration state through Flyway info and publishes its version, description,
 * install date and installing user as four job parameters. setOutputParamNames must run first
 * because it fills the four key fields that the puts read. Every failure here throws regardless of
 * the fail-on-error flag: an exception from info() and a missing current version both end in
 * RapidDeployException. The class does not override addFlywayConfiguration, so the Flyway instance
 * carries only the data source and schemas.
 */
package com.jalvilia.rapiddeploy.plugins.database.flyway;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;

/**
 * 
 * Required task parameters:
 * <ul>
 * <li>dbMigrationLocationPaths</li>
 * </ul>
 * 
 * Output task parameters:
 * <ul>
 * <li>latestVersionParam</li>
 * <li>latestVersionDescriptionParam</li>
 * <li>latestVersionUserParam</li>
 * <li>latestVersionDateParam</li>
 * </ul>
 */
public class FlywayInfoTask extends AbstractFlywayTask {

	private static final String DEFAULT_VERSION_PARAM = "${version}";
	private static final String DEFAULT_DESCRIPTION_PARAM = "${description}";
	private static final String DEFAULT_LAST_UPDATE_PARAM = "${lastMigrationDate}";
	private static final String DEFAULT_LAST_UPDATE_USER_PARAM = "${lastMigrationUser}";

	private static final String VERSION_OUTPUT_PARAM_NAME = "latestVersionParam";
	private static final String DESCRIPTION_OUTPUT_PARAM_NAME = "latestVersionDescriptionParam";
	private static final String DATE_OUTPUT_PARAM_NAME = "latestVersionDateParam";
	private static final String USER_OUTPUT_PARAM_NAME = "latestVersionUserParam";

	/**
	 * Output key names resolved on each run by setOutputParamNames; they stay null until runTask
	 * first calls it.
	 */
	private String versionParam;
	private String descriptionParam;
	private String lastUpdateDateParam;
	private String lastUpdateUserParam;

	public FlywayInfoTask() {
		getRequiredTaskParams().add("dbMigrationLocationPaths");
		getRequiredTaskParams().add("databaseUrl");
		getRequiredTaskParams().add("username");
		getRequiredTaskParams().add("password");
	}

	@Override
	public void runTask(final Map<String, Object> jobParameters) throws Throwable {

		setOutputParamNames();
		MigrationInfo latestVersionInfo = null;

		try {
			final MigrationInfoService migrationInfoService = getFlywayInstance().info();
			// current() gives the latest applied migration, or null when there is none, which the
			// check below turns into an error.
			latestVersionInfo = migrationInfoService.current();
		} catch (final Exception e) {
			throw new RapidDeployException(
					"It was not possible to retrieve information about latest version of database. Flyway INFO command failed with following exception"
							+ e.getMessage());
		}

		// A non-null info with a null version also takes the error branch. For version 1.2 with no
		// output names configured, "${version}" maps to "1.2"; the install date passes through
		// String.valueOf, so a null date is stored as the text "null", while description and user
		// are stored as returned.
		if (latestVersionInfo != null && latestVersionInfo.getVersion() != null) {
			getJobParams().put(versionParam, latestVersionInfo.getVersion().toString());
			getJobParams().put(descriptionParam, latestVersionInfo.getDescription());
			getJobParams().put(lastUpdateDateParam, String.valueOf(latestVersionInfo.getInstalledOn()));
			getJobParams().put(lastUpdateUserParam, latestVersionInfo.getInstalledBy());
		} else {
			throw new RapidDeployException(
					"It was not possible to retrieve information about latest version of database. Check if specified database is initiated with Flyway. Try to run baseline task first.");
		}

	}

	/**
	 * Each key uses its named task parameter when non-blank, else its default, so an empty
	 * latestVersionParam gives "${version}".
	 */
	private void setOutputParamNames() {
		versionParam = StringUtils.isNotBlank(getTaskParameterAsString(FlywayInfoTask.VERSION_OUTPUT_PARAM_NAME))
				? getTaskParameterAsString(FlywayInfoTask.VERSION_OUTPUT_PARAM_NAME)
				: FlywayInfoTask.DEFAULT_VERSION_PARAM;
		descriptionParam = StringUtils
				.isNotBlank(getTaskParameterAsString(FlywayInfoTask.DESCRIPTION_OUTPUT_PARAM_NAME))
						? getTaskParameterAsString(FlywayInfoTask.DESCRIPTION_OUTPUT_PARAM_NAME)
						: FlywayInfoTask.DEFAULT_DESCRIPTION_PARAM;
		lastUpdateDateParam = StringUtils.isNotBlank(getTaskParameterAsString(FlywayInfoTask.DATE_OUTPUT_PARAM_NAME))
				? getTaskParameterAsString(FlywayInfoTask.DATE_OUTPUT_PARAM_NAME)
				: FlywayInfoTask.DEFAULT_LAST_UPDATE_PARAM;
		lastUpdateUserParam = StringUtils.isNotBlank(getTaskParameterAsString(FlywayInfoTask.USER_OUTPUT_PARAM_NAME))
				? getTaskParameterAsString(FlywayInfoTask.USER_OUTPUT_PARAM_NAME)
				: FlywayInfoTask.DEFAULT_LAST_UPDATE_USER_PARAM;
	}

}
