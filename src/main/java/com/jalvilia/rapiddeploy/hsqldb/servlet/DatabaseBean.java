package com.jalvilia.rapiddeploy.hsqldb.servlet;

import com.jalvilia.rapiddeploy.hsqldb.DatabaseConfig;

/**
 * What the database administration page shows: the configuration, the server state and the outcome of the last command.
 */
public class DatabaseBean {

	private final DatabaseConfig config;
	private String state;
	private String info;
	private String error;

	public DatabaseBean(DatabaseConfig config) {
		this.config = config;
	}

	public DatabaseConfig getConfig() {
		return config;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
