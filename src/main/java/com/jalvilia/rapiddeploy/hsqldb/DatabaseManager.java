/*
 * Runs a single embedded HSQLDB network server and manages the files behind it for the current
 * user. At rest the data lives in a package file (mv-data.rds) plus an optional backup copy;
 * starting unpacks the package into a working directory through DatabaseHelper, and stopping packs
 * it back and, outside development mode, deletes that directory. init must run first: it stores
 * the config, derives every File field, and installs or restores the database when neither package
 * nor script is found. The operations other than init catch every Throwable and report through
 * returned Message lists, stopping and restarting a running server around file work.
 */
package com.jalvilia.rapiddeploy.hsqldb;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.hsqldb.helper.DatabaseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.SQLExec;
import org.hsqldb.server.Server;
import org.hsqldb.server.ServerAcl;
import org.hsqldb.server.ServerConfiguration;
import org.hsqldb.server.ServerProperties;

public class DatabaseManager implements Serializable {
    
    private static final long serialVersionUID = 7683187539139842660L;
    
    private static final Log log = LogFactory.getLog(DatabaseManager.class);
    
    private static final String MSG_THE_DATABASE_WAS_INSTALLED = "The Database was INSTALLED.";
    private static final String MSG_THE_DATABASE_WAS_RESTORED = "The Database was RESTORED.";
    private static final String MSG_THE_DATABASE_WAS_BACKED_UP = "The Database was BACKED UP.";
    private static final String MSG_THE_DATABASE_WAS_STOPPED = "The Database was STOPPED.";
    private static final String MSG_THE_DATABASE_WAS_STOPPED_COMPACT = "The Database was STOPPED (COMPACT).";
    private static final String MSG_THE_DATABASE_WAS_STARTED = "The Database was STARTED.";
    private static final String MSG_THE_DATABASE_IS_ALREADY_INSTALLED = "The Database is ALREADY INSTALLED.";
    
    private static DatabaseManager instance = null;
    
    /**
     * Null until the first start; isStopped treats null as stopped and isStarted as not started.
     */
    private Server server = null;
    private DatabaseConfig config = new DatabaseConfig();
    
    /**
     * All five File fields stay null until init, so every file operation depends on init having
     * run.
     */
    private File dbFile = null;
    private File dbPath = null;
    private File dbBackup = null;
    private File dbScript = null;
    private File rdProperties = null;
    
    public static DatabaseManager getInstance() {
	if (instance == null) {
	    instance = new DatabaseManager();
	}
	return instance;
    }
    
    private DatabaseManager() {
	
    }
    
    public List<Message> init(DatabaseConfig config) throws Exception {
	List<Message> msgs = new ArrayList<>();
	this.config = config;
	
	if (config.isDevelopment()) {
	    log.info("DEVELOPMENT MODE IS ON.");
	}
	
	log.info("DB NAME: [" + config.getDbname() + "]");
	log.info("DB FILE NAME: [" + config.getDatabase() + "]");
	log.info("ADDRESS:  [" + config.getAddress() + "]");
	log.info("PORT:  [" + config.getPort() + "]");
	log.info("DB HOME PATH: \n[" + config.getDbHomePath() + "]");
	// The File fields are assigned inside these log arguments; Java evaluates the arguments
	// whatever the log level, so the assignments always happen, but removing a log line would
	// leave its field null.
	log.info("DB ROOT PATH: \n[" + (dbPath = new File(config.getDbRootPath())) + "]");
	log.info("DB FILE PATH: \n[" + config.getDatabasePath() + "]");
	log.info("DB SCRIPT PATH: \n[" + (dbScript = new File(config.getDatabasePath() + DatabaseConstants.SCRIPT)) + "]");
	log.info("DB PROPERTIES PATH: \n[" + (rdProperties = new File(config.getDatabasePath() + DatabaseConstants.RDPROPS)) + "]");
	log.info("DB PACKAGE PATH: \n[" + (dbFile = new File(config.getDbHomePath() + File.separator + DatabaseConstants.MV_DATA + DatabaseConstants.RDS)) + "]");
	log.info("DB BACKUP PATH: \n[" + (dbBackup = new File(dbFile + DatabaseConstants.BKP)) + "]");
	
	prepareDb(msgs);
	
	return msgs;
    }
    
    public List<EnvironmentProperty> getDatabaseInfo() {
	List<EnvironmentProperty> databaseInfo = new ArrayList<EnvironmentProperty>();
	
	if (config.isDevelopment()) {
	    databaseInfo.add(new EnvironmentProperty("Development Mode", "ENABLED"));
	}
	
	databaseInfo.add(new EnvironmentProperty("Name", config.getDbname()));
	databaseInfo.add(new EnvironmentProperty("Database", config.getDatabase()));
	databaseInfo.add(new EnvironmentProperty("Address", config.getAddress()));
	databaseInfo.add(new EnvironmentProperty("Port", config.getPort()));
	
	databaseInfo.add(new EnvironmentProperty("User", config.getUser()));
	// One asterisk per character, e.g. a 3-character password shows ***; a null password gives an
	// empty string.
	databaseInfo.add(new EnvironmentProperty("Password", StringUtils.repeat("*", StringUtils.length(config.getPassword()))));
	// These paths are rebuilt from the config instead of read from the File fields, so this works
	// before init.
	databaseInfo.add(new EnvironmentProperty("Home Path", config.getDbHomePath()));
	databaseInfo.add(new EnvironmentProperty("Root Path", config.getDbRootPath()));
	databaseInfo.add(new EnvironmentProperty("File Name", config.getDatabasePath()));
	databaseInfo.add(new EnvironmentProperty("Script File", config.getDatabasePath() + DatabaseConstants.SCRIPT));
	databaseInfo.add(new EnvironmentProperty("Properties File", config.getDatabasePath() + DatabaseConstants.RDPROPS));
	databaseInfo.add(new EnvironmentProperty("Package File ", config.getDbHomePath() + File.separator + DatabaseConstants.MV_DATA + DatabaseConstants.RDS));
	databaseInfo.add(new EnvironmentProperty("Backup File ", config.getDbHomePath() + File.separator + DatabaseConstants.MV_DATA + DatabaseConstants.RDS + DatabaseConstants.BKP));
	
	databaseInfo.add(new EnvironmentProperty("Current State", getStateDescriptor()));
	return databaseInfo;
    }
    
    public DatabaseConfig getConfig() {
	return config;
    }
    
    public File getDatabaseBackupFile() {
	return dbBackup;
    }

    public String getStateDescriptor() {
	if (server != null) {
	    return server.getStateDescriptor();
	}
	return DatabaseConstants.UNKNOWN;
    }
    
    /**
     * Ends in the state it began in: a stopped server is started only so the compact shutdown can
     * run, and a running one is started again afterwards.
     */
    public List<Message> compact() {
	List<Message> msgs = new ArrayList<>();
	try {
	    boolean started = isStarted();
	    if (!started) {
		startServer(msgs);
	    }
	    // 3: compact close mode
	    stopServer(msgs, 3);
	    if (started) {
		startServer(msgs);
	    }
	} catch (Throwable t) {
	    logError(msgs, "Compact DB", t);
	}
	return msgs;
    }

    public List<Message> shutdown() {
	List<Message> msgs = new ArrayList<>();
	try {
	    // 2: normal close mode
	    stopServer(msgs, 2);
	} catch (Throwable e) {
	    logError(msgs, "Stop DB", e);
	}
	return msgs;
    }
    
    public List<Message> start() {
	List<Message> msgs = new ArrayList<>();
	try {
	    startServer(msgs);
	} catch (Throwable e) {
	    logError(msgs, "Start DB", e);
	}
	return msgs;
    }
    
    /**
     * Does nothing unless the server is fully stopped. initDb runs first so the working directory
     * with its script exists before HSQLDB opens it.
     */
    private void startServer(List<Message> msgs) throws NoSuchAlgorithmException, IOException, ServerAcl.AclFormatException {
	if (isStopped()) {
	    initDb(msgs);
	    ServerProperties props = ServerConfiguration.newDefaultProperties(0);
	    props.removeProperty(DatabaseConstants.SERVER_DEFAULT_PAGE);
	    props.removeProperty(DatabaseConstants.SERVER_ROOT);
	    // The file: prefix makes HSQLDB open the catalog from files at databasePath; dbname.0 is
	    // the name clients put in the JDBC URL.
	    props.setProperty(DatabaseConstants.SERVER_DATABASE_0, DatabaseConstants.FILE_PREFIX + config.getDatabasePath());
	    props.setProperty(DatabaseConstants.SERVER_DBNAME_0, config.getDbname());
	    props.setProperty(DatabaseConstants.SERVER_ADDRESS, config.getAddress());
	    props.setProperty(DatabaseConstants.SERVER_PORT, config.getPort());
	    server = new Server();
	    server.setProperties(props);
	    server.start();
	    logInfo(msgs, "Start DB", MSG_THE_DATABASE_WAS_STARTED);
	    // Update scripts connect over JDBC, so they can only run once the server has started.
	    updateDb(msgs);
	}
    }
    
    /**
     * Acts only on a started server. The wait loop polls every 100 ms with no limit, and an
     * interrupted sleep is logged while the loop goes on. closeDb packs the working directory into
     * the package file, so it must follow the full shutdown.
     */
    private void stopServer(List<Message> msgs, int shutdownMode) throws NoSuchAlgorithmException, IOException {
	if (isStarted()) {
	    server.shutdownWithCatalogs(shutdownMode);
	    while (!isStopped()) {
		try {
		    Thread.sleep(100);
		} catch (Exception e) {
		    logError(msgs, "Stop DB", e);
		}
	    }
	    closeDb();
	    // 3: compact close mode
	    if (shutdownMode == 3) {
		logInfo(msgs, "Stop DB", MSG_THE_DATABASE_WAS_STOPPED_COMPACT);
	    } else {
		logInfo(msgs, "Stop DB", MSG_THE_DATABASE_WAS_STOPPED);
	    }
	}
    }
    
    private void prepareDb(List<Message> msgs) throws FileNotFoundException, IOException, NoSuchAlgorithmException {
	// Either the package or the working script counts as installed; only when both are missing is
	// the backup restored, or, lacking a backup, a fresh copy installed.
	if (!dbFile.exists() && !dbScript.exists()) {
	    // if database was not installed
	    if (dbBackup.exists()) {
		restoreDb(msgs);
	    } else {
		installDb(msgs);
	    }
	} else {
	    logInfo(msgs, "Prepate DB", MSG_THE_DATABASE_IS_ALREADY_INSTALLED);
	}
    }
    
    public List<Message> backup() {
	List<Message> msgs = new ArrayList<>();
	try {
	    // A running server is stopped first so closeDb packs current data into dbFile before it is
	    // copied.
	    if (isStarted()) {
		stopServer(msgs, 2);
		backupDb(msgs);
		startServer(msgs);
	    } else {
		backupDb(msgs);
	    }
	} catch (Throwable e) {
	    logError(msgs, "Backup DB", e);
	}
	return msgs;
    }
    
    private void backupDb(List<Message> msgs) throws IOException {
	FileUtils.copyFile(dbFile, dbBackup);
	logInfo(msgs, "Backup DB", MSG_THE_DATABASE_WAS_BACKED_UP);
    }

    public List<Message> restore() {
	List<Message> msgs = new ArrayList<>();
	try {
	    // If verification throws, the catch below records it before the server is stopped, leaving
	    // a running server as it was.
	    DatabaseHelper.verifyDbFile(config, dbBackup);
	    if (isStarted()) {
		stopServer(msgs, 2);
		restoreDb(msgs);
		startServer(msgs);
	    } else {
		restoreDb(msgs);
	    }
	} catch (Throwable e) {
	    logError(msgs, "Restore DB", e);
	}
	return msgs;
    }
    
    private void restoreDb(List<Message> msgs) throws IOException, NoSuchAlgorithmException {
	FileUtils.copyFile(dbBackup, dbFile);
	// closeDb keeps the working directory in development mode, so it is removed here and the next
	// start unpacks the restored package instead of reusing the old script.
	if (config.isDevelopment()) {
	    FileUtils.deleteDirectory(dbPath);
	}
	logInfo(msgs, "Restore DB", MSG_THE_DATABASE_WAS_RESTORED);
    }
    
    public List<Message> install() {
	List<Message> msgs = new ArrayList<>();
	try {
	    if (isStarted()) {
		stopServer(msgs, 2);
		installDb(msgs);
		startServer(msgs);
	    } else {
		installDb(msgs);
	    }
	} catch (Throwable e) {
	    logError(msgs, "Install DB", e);
	}
	return msgs;
    }
    
    private void installDb(List<Message> msgs) throws FileNotFoundException, IOException, NoSuchAlgorithmException {
	// Starts from an empty working directory, writes the bundled data/<database>.script into it,
	// then packs it as the package file.
	FileUtils.deleteDirectory(dbPath);
	dbPath.mkdirs();
	InputStream is = this.getClass().getClassLoader().getResourceAsStream(DatabaseConstants.DEFAULT_SERVER_DATABASE_FOLDER + "/" + config.getDatabase() + DatabaseConstants.SCRIPT);
	FileOutputStream os = new FileOutputStream(dbScript);
	try {
	    IOUtils.copy(is, os);
	} finally {
	    IOUtils.closeQuietly(is);
	    IOUtils.closeQuietly(os);
	}
	DatabaseHelper.createDbFile(config, dbPath, dbFile);
	if (!config.isDevelopment()) {
	    FileUtils.deleteDirectory(dbPath);
	}
	logInfo(msgs, "Install DB", MSG_THE_DATABASE_WAS_INSTALLED);
    }
    
    private void initDb(List<Message> msgs) throws IOException, NoSuchAlgorithmException {
	// An absent script is the normal case: the working directory is rebuilt from the package file,
	// and a failed restore removes the partial directory outside development mode before throwing.
	if (!dbScript.exists()) {
	    if (dbFile.exists()) {
		dbPath.mkdirs();
		if (!DatabaseHelper.restoreDbFile(config, dbPath, dbFile)) {
		    if (!config.isDevelopment()) {
			FileUtils.deleteDirectory(dbPath);
		    }
		    logWarn(msgs, "Init DB", "Error on validation!! The database could not be loaded!!.");
		    throw new IOException("The database could not be loaded.");
		}
	    } else {
		logWarn(msgs, "Init DB", "Error on validation!! The datadase file does not exist!!.");
		throw new IOException("The database file does not exist.");
	    }
	} else {
	    // A script already on disk means the working directory survived, as after a stop that
	    // never reached closeDb or in development mode, where closeDb keeps it; the server then
	    // opens it as it is.
	    logWarn(msgs, "Init DB", "************* DATABASE DOES NOT SHUTDOWN PROPERLY ***************");
	}
    }
    
    private void updateDb(List<Message> msgs) throws FileNotFoundException, IOException {
	boolean doUpdate = false;
	String dbUpdate = "0";
	// Without the properties file, doUpdate stays false and the level starts at 0, so the loop
	// below only counts the bundled scripts and records the highest as the current level without
	// running them. With the file, a missing or blank level skips updating entirely.
	if (rdProperties.exists()) {
	    Properties rdProps = DatabaseHelper.loadProperties(rdProperties);
	    dbUpdate = rdProps.getProperty(DatabaseConstants.RD_DATABASE_UPDATE);
	    doUpdate = true;
	}
	
	if (dbUpdate != null && !dbUpdate.trim().isEmpty()) {
	    config.setDbUpdate(dbUpdate);
	    // Parsed outside the try below, so a non-numeric level throws to the caller instead of
	    // shutting the server down.
	    int intdbUpdate = Integer.parseInt(dbUpdate);
	    int latest = intdbUpdate;
	    String updateResource;
	    InputStream is = null;
	    try {
		// Tries consecutive numbers from level+1 and stops at the first missing resource. Example:
		// level 2 with scripts 003 and 004 bundled runs both and ends at 4; a missing 003 stops at
		// once even if 004 exists.
		do {
		    updateResource = MessageFormat.format(DatabaseConstants.UPDATE_FILE_PATTERN, config.getDatabase(),++ latest);
		    is = this.getClass().getClassLoader().getResourceAsStream(DatabaseConstants.DEFAULT_SERVER_UPDATES_FOLDER + "/" + updateResource);
		    if (is != null) {
			if (doUpdate) {
			    logInfo(msgs, "Update DB", "************* DATABASE UPDATE SCRIPT [" + updateResource + "] ***************");
			    File tempSqlFile = DatabaseHelper.createTempFile(is, updateResource);
			    try {
				executeSQLScript(tempSqlFile);
			    } finally {
				tempSqlFile.delete();
			    }
			}
			// Advanced after each script, so a later failure leaves the config at the last script
			// that ran, although the properties file is then not rewritten.
			config.setDbUpdate(String.valueOf(latest));
		    }
		} while (is != null);
		DatabaseHelper.writeRDProperties(config, rdProperties);
	    } catch (Exception e) {
		log.error(e.getMessage(), e);
		msgs.add(new Message(Severity.ERROR, "Update DB", e.getMessage()));
		// Any failed script or file step shuts the server down immediately instead of leaving it
		// running.
		if (server != null) {
		    // 1: immediate close mode
		    server.shutdownWithCatalogs(1);
		}
	    }
	}
    }
    
    /**
     * Runs one SQL file through Ant's SQLExec as the configured user with autocommit off; it
     * connects to localhost on the configured port and dbname, not to the configured address.
     */
    private void executeSQLScript(File srcFile) {
	SQLExec sqlExec = new SQLExec();
	sqlExec.setUserid(config.getUser());
	sqlExec.setPassword(config.getPassword());
	sqlExec.setAutocommit(false);
	sqlExec.setUrl("jdbc:hsqldb:hsql://localhost:" + config.getPort() + "/" + config.getDbname());
	sqlExec.setDriver("org.hsqldb.jdbcDriver");
	sqlExec.setProject(new Project());
	sqlExec.setSrc(srcFile);
	sqlExec.execute();
    }
    
    /**
     * Packs the working directory into the package file; outside development mode the directory is
     * then removed, leaving only the package on disk.
     */
    private void closeDb() throws IOException, NoSuchAlgorithmException {
	DatabaseHelper.createDbFile(config, dbPath, dbFile);
	if (!config.isDevelopment()) {
	    FileUtils.deleteDirectory(dbPath);
	}
    }
    
    /**
     * isStarted and isStopped are not opposites: a server in a state between online and shutdown
     * makes both false.
     */
    public boolean isStarted() {
	// 1: server state online
	return server != null && server.getState() == 1;
    }
    
    public boolean isStopped() {
	// 16: server state shutdown
	return server == null || server.getState() == 16;
    }
    
    private static void logInfo(List<Message> msgs, String summary, String detail) {
	log.info(detail);
	if (msgs != null) {
	    msgs.add(new Message(Severity.INFO, summary, detail));
	}
    }
    
    private static void logWarn(List<Message> msgs, String summary, String detail) {
	log.info(detail);
	if (msgs != null) {
	    msgs.add(new Message(Severity.WARNING, summary, detail));
	}
    }
    
    private static void logError(List<Message> msgs, String summary, Throwable t) {
	log.error(t.getMessage(), t);
	if (msgs != null) {
	    msgs.add(new Message(Severity.ERROR, summary, t.getMessage()));
	}
    }
}
