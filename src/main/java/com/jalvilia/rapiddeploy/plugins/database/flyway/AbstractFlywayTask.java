package com.jalvilia.rapiddeploy.plugins.database.flyway;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import org.apache.commons.lang.StringUtils;
import org.flywaydb.core.Flyway;

/**
 * Abstract class provides basic global task parameters for flyway tasks. Note
 * that {@link #runTask(Map)} has to be implemented in subclass.
 * Implementation of {@link #addFlywayConfiguration(Flyway)} in subclass is
 * optional.
 * 
 * <p>
 * Required global task parameters:
 * <ul>
 * <li>databaseUrl</li>
 * <li>username</li>
 * <li>password</li>
 * </ul>
 * </p>
 * 
 * <p>
 * Optional global task parameters:
 * <ul>
 * <li>schemas</li>
 * </ul>
 * </p>
 * 
 * <p>
 * Output task parameters depend on Flyway command.
 * </p>
 */
public abstract class AbstractFlywayTask extends AbstractDeploymentTask {

	private String databaseUrl;
	private String username;
	private String password;
	private String schemas;
	private String flywayCommand;

	public String getDatabaseUrl() {
		return databaseUrl;
	}

	public void setDatabaseUrl(String databaseUrl) {
		this.databaseUrl = databaseUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String user) {
		this.username = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFlywayCommand() {
		return flywayCommand;
	}

	public void setFlywayCommand(String flywayCommand) {
		this.flywayCommand = flywayCommand;
	}

	/**
	 * Reads the connection settings from the task parameters on every call, overwriting whatever
	 * the setters stored, so the setters have no effect on the Flyway instance built here.
	 */
	protected Flyway getFlywayInstance() {
		databaseUrl = getTaskParameterAsString("databaseUrl");
		username = getTaskParameterAsString("username");
		password = getTaskParameterAsString("password");
		schemas = getTaskParameterAsString("schemas");

		Flyway flyway = new Flyway();
		flyway.setDataSource(databaseUrl, username, password);

		// A blank schemas value leaves Flyway's default schema in place; a non-blank value is
		// split on commas and each trimmed entry is passed as a separate schema.
		if (StringUtils.isNotBlank(schemas)) {
			flyway.setSchemas(StringUtils.stripAll(StringUtils.split(schemas, ',')));
		}

		// The hook runs last, so a subclass can override the data source or schema set above.
		flyway = addFlywayConfiguration(flyway);

		return flyway;
	}

	/**
	 * Hook for subclasses to add task specific configuration.
	 * 
	 * @param flyway
	 *            Flyway instance which needs to be enriched with specific
	 *            config.
	 * @return Flyway instance with extra config.
	 */
	protected Flyway addFlywayConfiguration(Flyway flyway) {
		return flyway;
	}

}
