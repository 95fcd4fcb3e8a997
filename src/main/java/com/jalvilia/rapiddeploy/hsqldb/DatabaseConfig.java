/*
 * Holds the settings for one HSQLDB server and its files, each starting from a DatabaseConstants
 * default and changeable through setters before the config is passed to DatabaseManager.init. The
 * three path fields are built at construction, each from the one before: a per-user home under
 * OsUtils.getMvHome(), a data folder below it, and the database file base name inside that folder.
 * The update level is carried as a string, which the manager rewrites as update scripts run.
 */
package com.jalvilia.rapiddeploy.hsqldb;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;

import org.apache.commons.lang3.BooleanUtils;

public class DatabaseConfig {

    private boolean development = DatabaseConstants.DEFAULT_SERVER_DEVELOPMENT;

    private String dbname = DatabaseConstants.DEFAULT_SERVER_DBNAME;
    private String database = DatabaseConstants.DEFAULT_SERVER_DATABASE;
    private String address = DatabaseConstants.DEFAULT_SERVER_ADDRESS;
    private String port = DatabaseConstants.DEFAULT_SERVER_PORT;

    private String user = DatabaseConstants.DEFAULT_SERVER_USER;
    private String password = DatabaseConstants.DEFAULT_SERVER_PWD;

    /**
     * Example: with home H and user U this is H/users/U/, ending in a separator so the next field
     * can append to it directly.
     */
    private String dbHomePath = OsUtils.getMvHome() + File.separator
	    + DatabaseConstants.USERS + File.separator + OsUtils.getUserName() + File.separator;

    /**
     * Derived once from dbHomePath's initial value; a later setDbHomePath does not change this
     * field or databasePath, so each must be set on its own.
     */
    private String dbRootPath = dbHomePath + DatabaseConstants.DEFAULT_SERVER_DATABASE_FOLDER + File.separator;

    private String databasePath = dbRootPath + DatabaseConstants.DEFAULT_SERVER_DATABASE;

    /**
     * Update level as a decimal string; DatabaseManager parses it with Integer.parseInt, so it
     * must stay numeric.
     */
    private String dbUpdate = "0";

    public boolean isDevelopment() {
	return BooleanUtils.isTrue(development);
    }

    public void setDevelopment(boolean debug) {
	this.development = debug;
    }

    public String getDbname() {
	return dbname;
    }

    public void setDbname(String dbname) {
	this.dbname = dbname;
    }

    public String getDatabase() {
	return database;
    }

    public void setDatabase(String database) {
	this.database = database;
    }

    public String getAddress() {
	return address;
    }

    public void setAddress(String address) {
	this.address = address;
    }

    public String getPort() {
	return port;
    }

    public void setPort(String port) {
	this.port = port;
    }

    public String getDatabasePath() {
	return databasePath;
    }

    protected String getDbHomePath() {
	return dbHomePath;
    }

    protected void setDbHomePath(String dbHomePath) {
	this.dbHomePath = dbHomePath;
    }

    protected String getDbRootPath() {
	return dbRootPath;
    }

    protected void setDbRootPath(String dbRootPath) {
	this.dbRootPath = dbRootPath;
    }

    public void setDatabasePath(String databasePath) {
	this.databasePath = databasePath;
    }

    public String getDbUpdate() {
	return dbUpdate;
    }

    public void setDbUpdate(String dbUpdate) {
	this.dbUpdate = dbUpdate;
    }

    public String getUser() {
	return user;
    }

    public void setUser(String user) {
	this.user = user;
    }

    public String getPassword() {
	return password;
    }

    public void setPassword(String password) {
	this.password = password;
    }

}
