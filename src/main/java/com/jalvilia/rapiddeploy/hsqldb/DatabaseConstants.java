/*
 * Shared names for the embedded database: server defaults, HSQLDB server property keys, file
 * suffixes and resource name patterns read by DatabaseConfig and DatabaseManager.
 */
package com.jalvilia.rapiddeploy.hsqldb;

public interface DatabaseConstants {

    public final static String DEFAULT_SERVER_ADDRESS = "127.0.0.1";
    public final static String DEFAULT_SERVER_PORT = "9001";

    /**
     * Used both as the classpath folder holding the initial .script resource and as the on-disk
     * folder name under the user home.
     */
    public final static String DEFAULT_SERVER_DATABASE_FOLDER = "data";
    public final static String DEFAULT_SERVER_UPDATES_FOLDER = "updates";

    public final static String DEFAULT_SERVER_DATABASE = "RapidDeployDB";
    public final static String DEFAULT_SERVER_DBNAME = "rapiddeploy";

    public final static String DEFAULT_SERVER_USE_WEB_INF_PATH = "true";
    /**
     * A Boolean object, unboxed into DatabaseConfig's primitive development field.
     */
    public final static Boolean DEFAULT_SERVER_DEVELOPMENT = Boolean.FALSE;

    public final static String DEFAULT_SERVER_USER = "sa";
    public final static String DEFAULT_SERVER_PWD = "sa";

    public final static String JDBC_DRIVER = "org.hsqldb.jdbc.JDBCDriver";
    public final static String JDBC_URL_PATTERN = "jdbc:hsqldb:hsql://localhost:{0}/{1}";
    public final static String FILE_PREFIX = "file:";
    /**
     * Keys set on the HSQLDB ServerProperties when the manager starts a server; the manager sets
     * only index 0, so one database is served.
     */
    public final static String SERVER_PORT = "server.port";
    public final static String SERVER_ADDRESS = "server.address";
    public final static String SERVER_DBNAME_0 = "server.dbname.0";
    public final static String SERVER_DATABASE_0 = "server.database.0";
    public final static String SERVER_ROOT = "server.root";
    public final static String SERVER_DEFAULT_PAGE = "server.default_page";

    public final static String SCRIPT = ".script";
    public final static String RDMF = ".rdmf";
    public final static String RDPROPS = ".rdprops";
    public final static String UNKNOWN = "UNKNOWN";
    public final static String RDS = ".rds";
    public final static String BKP = ".bkp";
    
    public final static String RD_DATABASE_UPDATE = "rapiddeploy.database.update";
    public final static String MODIFIED = "modified";

    /**
     * MessageFormat pattern for update script names: {1} is zero-padded to three digits, so
     * database RapidDeployDB with update 4 gives RapidDeployDB.update.004.sql.
     */
    public final static String UPDATE_FILE_PATTERN= "{0}.update.{1,number,000}.sql";


    public final static String USERS = "users";
    public final static String MV_DATA = "mv-data";

}
