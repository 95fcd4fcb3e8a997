/*
 * Starts and stops an embedded HSQL DB server along with the servlet context. On startup it reads
 * the enabled flag from the cached properties. If the flag is true, it builds a DatabaseConfig
 * with loadConfig, passes it to the shared DatabaseManager's init, and then calls start. On
 * shutdown it stops the server only if the manager reports that it was started. Both fields are
 * set once, when the listener instance is created.
 */
package com.jalvilia.rapiddeploy.hsqldb.context;

import com.jalvilia.rapiddeploy.hsqldb.DatabaseConfig;
import com.jalvilia.rapiddeploy.hsqldb.DatabaseConstants;
import com.jalvilia.rapiddeploy.hsqldb.DatabaseManager;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple listener for managing the HSQL DB server.
 *
 */
public class HSQLDBApplicationContext implements ServletContextListener {
    private static final Log log = LogFactory.getLog(HSQLDBApplicationContext.class);

    private static final String HSQLDB_SERVER_ENABLED    = "rapiddeploy.built.in.hsqldb.server.enabled";
    private static final String HSQLDB_SERVER_ADDRESS    = "rapiddeploy.built.in.hsqldb.server.address";
    private static final String HSQLDB_SERVER_PORT       = "rapiddeploy.built.in.hsqldb.server.port";
    private static final String HSQLDB_SERVER_DATABASE   = "rapiddeploy.built.in.hsqldb.server.database";
    private static final String HSQLDB_SERVER_DBNAME     = "rapiddeploy.built.in.hsqldb.server.dbname";
    private static final String HSQLDB_SERVER_DEVELPOMENT= "rapiddeploy.built.in.hsqldb.server.development";
    private static final String HSQLDB_SERVER_USER       = "rapiddeploy.built.in.hsqldb.server.user";
    private static final String HSQLDB_SERVER_PWD        = "rapiddeploy.built.in.hsqldb.server.pwd";

    private Properties properties = PropertyCache.getProperties();
    private DatabaseManager manager = DatabaseManager.getInstance();

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        try {
            // The server stays off unless the enabled key resolves to true, because the default
            // passed here is false.
            if(PropertyUtils.getBoolean(HSQLDB_SERVER_ENABLED, false, properties)){
                log.info("Starting up HSQL DB Server.");
                // init has to come before start so that the manager has its address, port and
                // credentials when the server comes up.
                manager.init(loadConfig());
                manager.start();
                log.info("HSQL DB Server is started.");
            }else{
                log.info("HSQL DB Server is DISABLED.");
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        // When the server was disabled or never started, this check skips the shutdown.
        if(manager.isStarted()) {
            log.info("Stopping HSQL DB Server.");
            try {
                manager.shutdown();
                log.info("HSQL DB Server is stopped.");
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
                // The failure is logged and then thrown on unchanged.
                throw e;
            }
        }
    }
    
    /**
     * Each setting falls back to its default when its key is absent. For example, with no port key
     * the port is the string "9001".
     */
    private DatabaseConfig loadConfig(){
        DatabaseConfig config = new DatabaseConfig();
        config.setDevelopment(PropertyUtils.getBoolean(HSQLDB_SERVER_DEVELPOMENT, DatabaseConstants.DEFAULT_SERVER_DEVELOPMENT, properties));
        config.setDbname(PropertyUtils.getString(HSQLDB_SERVER_DBNAME, "rapiddeploy", properties));
        config.setDatabase(PropertyUtils.getString(HSQLDB_SERVER_DATABASE, "RapidDeployDB", properties));
        config.setAddress(PropertyUtils.getString(HSQLDB_SERVER_ADDRESS, "127.0.0.1", properties));
        config.setPort(PropertyUtils.getString(HSQLDB_SERVER_PORT, "9001", properties));
        config.setUser(PropertyUtils.getString(HSQLDB_SERVER_USER, "sa", properties));
        config.setPassword(PropertyUtils.getString(HSQLDB_SERVER_PWD, "sa", properties));
        return config;
    }
}
