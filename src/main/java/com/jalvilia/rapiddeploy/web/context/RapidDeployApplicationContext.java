/*
 * Starts and stops the web application's process-wide resources as a servlet context listener. At
 * start it copies proxy settings from GlobalConfig into JVM-wide http and https system properties
 * and, when a proxy user is configured, installs a default Authenticator for proxy challenges; it
 * then initialises every transport plugin. At stop it deregisters the JDBC drivers that
 * DriverManager reports and destroys the transport plugins. Both phases fetch the plugin list
 * afresh from the plugin service factory.
 */
package com.jalvilia.rapiddeploy.web.context;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extension for application context to perform any custom actions.
 */
public class RapidDeployApplicationContext implements ServletContextListener {

    private static final Log log = LogFactory.getLog(RapidDeployApplicationContext.class);

    /**
     * Host, port and nonProxyHosts use the JDK's standard networking property names; credentials
     * reach the JDK's HTTP handling through the Authenticator set below, and the user and password
     * keys are only set alongside them.
     */
    private static final String HTTP_PROXY_HOST = "http.proxyHost";
    private static final String HTTP_PROXY_PORT = "http.proxyPort";
    private static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";
    private static final String HTTP_PROXY_USERNAME = "http.proxyUser";
    private static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";
    private static final String HTTPS_PROXY_HOST = "https.proxyHost";
    private static final String HTTPS_PROXY_PORT = "https.proxyPort";
    private static final String HTTPS_NON_PROXY_HOSTS = "https.nonProxyHosts";
    private static final String HTTPS_PROXY_USERNAME = "https.proxyUser";
    private static final String HTTPS_PROXY_PASSWORD = "https.proxyPassword";

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // Proxy values are read and copied into system properties only here, once per context
        // start.
        GlobalConfig globalConfig = new GlobalConfig();
        String proxyHost = globalConfig.getProxyHost();
        // Set up default proxy for all negotiations
        if (StringUtils.isNotBlank(proxyHost)) {
            Integer proxyPort = globalConfig.getProxyPort();
            String proxyNonProxyHost = globalConfig.getProxyNonProxyHost();
            log.info("Setting up Default Proxy values for HTTP/HTTPS/FTP/Socks protocols.");
            log.info("Proxy Host: [" + proxyHost + "].");
            System.setProperty(HTTP_PROXY_HOST, proxyHost);
            System.setProperty(HTTPS_PROXY_HOST, proxyHost);
            log.info("Proxy Port: [" + proxyPort + "].");
            // One port serves both schemes, so a configured port of 8080 sets both http.proxyPort
            // and https.proxyPort to "8080".
            System.setProperty(HTTP_PROXY_PORT, String.valueOf(proxyPort));
            System.setProperty(HTTPS_PROXY_PORT, String.valueOf(proxyPort));
            // When no non-proxy list is configured, any nonProxyHosts value already given on the
            // command line stays as it was.
            if (StringUtils.isNotBlank(proxyNonProxyHost)) {
                log.info("Non Proxy Hosts: [" + proxyNonProxyHost + "].");
                System.setProperty(HTTP_NON_PROXY_HOSTS, proxyNonProxyHost);
                System.setProperty(HTTPS_NON_PROXY_HOSTS, proxyNonProxyHost);
            }

            // Declared final so the anonymous Authenticator can capture it; the password below is
            // captured the same way.
            final String proxyUser = globalConfig.getProxyUser();
            if (StringUtils.isNotBlank(proxyUser)) {
                final String proxyPass = globalConfig.getProxyPassword();
                log.info("Setting up Proxy Authentication values.");
                log.info("Proxy User: [" + proxyUser + "].");
                System.setProperty(HTTP_PROXY_USERNAME, proxyUser);
                System.setProperty(HTTPS_PROXY_USERNAME, proxyUser);
                log.info("Proxy Password: [*********].");
                System.setProperty(HTTP_PROXY_PASSWORD, proxyPass);
                System.setProperty(HTTPS_PROXY_PASSWORD, proxyPass);
                // The default Authenticator is process-wide; it answers only challenges from a proxy.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                            return null;
                        }
                        // Builds a new PasswordAuthentication on each proxy challenge from the
                        // values captured at start.
                        return (new PasswordAuthentication(proxyUser, proxyPass.toCharArray()));
                    }
                });
            }
        } else {
            // Allow for System Properties to be set externally via -D..
            log.info("Proxy for HTTP/HTTPS is NOT set. Using Direct Connection for external resources.");
        }

        // initialise all the transport handlers
        log.info("Loading Transport Plugins.");
        // Only transport-type plugins that extend AbstractTransportHandler are initialised; any
        // other plugin of that type is skipped.
        List<IPluginFunction> plugins = PluginServiceFactory.createPluginService().getPluginsByType(PluginType.transport);
        for (IPluginFunction plugin : plugins) {
            if (plugin instanceof AbstractTransportHandler) {
                log.debug("Initialising " + plugin.getPluginName() + " Transport  Plugin.");
                ((AbstractTransportHandler) plugin).init();
            }
        }
        log.info("RapidDeploy web application is started");
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        // Deregister all JDBC drivers registered with the DriverManager.
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        // DriverManager.getDrivers returns only drivers visible to the calling class loader. A
        // failure to deregister one driver is logged and the loop moves on, so the remaining
        // drivers and the transport cleanup still run.
        if (drivers != null) {
            while (drivers.hasMoreElements()) {
                Driver driver = drivers.nextElement();
                if (driver != null) {
                    try {
                        DriverManager.deregisterDriver(driver);
                        log.info(String.format("deregistering jdbc driver: %s", driver));
                    } catch (SQLException e) {
                        log.error(String.format("Error deregistering driver %s", driver), e);
                    }
                }
            }
        }

        // Release any resources that the transports have used.
        log.info("Releasing Transport Resources.");
        // The plugin list is fetched again here rather than kept from start, so destroy is called
        // on whatever handlers the factory returns at shutdown.
        List<IPluginFunction> plugins = PluginServiceFactory.createPluginService().getPluginsByType(PluginType.transport);
        for (IPluginFunction plugin : plugins) {
            if (plugin instanceof AbstractTransportHandler) {
                log.debug("Destroying " + plugin.getPluginName() + " Transport  Plugin.");
                ((AbstractTransportHandler) plugin).destroy();
            }
        }

        // Logged last, after driver deregistration and transport cleanup have both run.
        log.info("RapidDeploy web application is stopping");
    }
}
