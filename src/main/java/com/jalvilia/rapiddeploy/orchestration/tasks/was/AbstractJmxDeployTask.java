/*
 * Base for tasks that talk to a WebSphere deployment manager through a SOAP JMX AdminClient.
 * loadProperties copies the task's property entries into the shared properties field. init reads
 * connection settings from that field into protected fields, and getAdminClient checks those
 * settings, fills in default key store and trust store paths and passwords, and builds the client.
 * init reads properties, which stays null until loadProperties runs, so the calls are meant to run
 * in that order. Missing settings, unreadable files and connection failures surface as
 * RapidDeployException.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractJmxDeployTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(AbstractJmxDeployTask.class);

    protected static final String ALL_STRING = "ALL";
    /**
     * Used for the key and trust store passwords when none is configured.
     */
    protected static final String DEFAULT_PASSWORD_STRING = "WebAS";
    protected static final String DEFAULT_LOCALHOST_STRING = "localhost";

    protected Integer adminPort;
    protected String hostname;
    protected String username;
    protected String password;
    protected String soapClientPropsPath;
    protected String keyStorePath;
    protected String trustStorePath;
    protected String keyStorePassword;
    protected String trustStorePassword;

    /**
     * Created lazily by loadProperties and kept across calls, so entries from earlier loads stay
     * unless a later load overwrites the same key.
     */
    protected Properties properties = null;

    protected void init() throws UnknownHostException {

        adminPort = PropertyUtils.getInt("ADMIN_PORT", properties);
        // BINDINGS supplies the host; when it is absent, getHostname is used and its
        // UnknownHostException propagates out of init.
        hostname = PropertyUtils.getString("BINDINGS", properties);
        if (hostname == null) {
            hostname = getHostname();
        }

        soapClientPropsPath = PropertyUtils.getString("SOAP_CLIENT_PROPS_PATH", properties);
        
        // The null default keeps these fields null when a key is missing, which getAdminClient
        // reads as "derive a default or leave out".
        username = PropertyUtils.getString("USERNAME", null, properties);
        password = PropertyUtils.getString("PASSWORD", null, properties);        
        keyStorePath = PropertyUtils.getString("KEY_STORE_PATH", null, properties);
        trustStorePath = PropertyUtils.getString("TRUST_STORE_PATH", null, properties);        
        keyStorePassword = PropertyUtils.getString("KEY_STORE_PASSWORD", null, properties);
        trustStorePassword = PropertyUtils.getString("TRUST_STORE_PASSWORD", null, properties);
        
    }

    protected AdminClient getAdminClient(String host, String port, String soapClientPropsPath,
            String keyStorePath, String trustStorePath, String keyStorePassword, String trustStorePassword,
            String username, String password) {

        AdminClient adminClient = null;
        
        if (host == null) {
            host = "localhost";
        }

        // The port and the soap.client.props path are checked first, so these errors come before
        // any file check.
        if (port == null) {
            throw new RapidDeployException("A SOAP connection port (ADMIN_PORT) must be provided.");
        }

        if(soapClientPropsPath == null) {
            throw new RapidDeployException("The path to the soap.clients.props file (SOAP_CLIENT_PROPS_PATH) must be provided.");
        }
        
        File soapClientPropsFile = new File(soapClientPropsPath);
        if(!(new File(soapClientPropsPath)).canRead()){
            throw new RapidDeployException("The file: " + soapClientPropsPath + " cannot be read");
        }

        if(keyStorePath == null){
            // The store is looked for two levels above the props file:
            // /opt/WAS/profiles/Dmgr01/properties/soap.client.props gives
            // /opt/WAS/profiles/Dmgr01/etc/DummyClientKeyFile.jks.
            keyStorePath = soapClientPropsFile.getParentFile().getParent() + File.separatorChar + "etc" + File.separatorChar + "DummyClientKeyFile.jks";
            getLog().warn("No Key Store Path (KEY_STORE_PATH) supplied, using derived one: " + keyStorePath);
        }

        // Readability is checked after any derivation, so a derived path that does not exist also
        // stops the connection.
        if(!(new File(keyStorePath)).canRead()){
            throw new RapidDeployException("The file: " + keyStorePath + " cannot be read");
        }
        
        if(trustStorePath == null){
            trustStorePath = soapClientPropsFile.getParentFile().getParent() + File.separatorChar + "etc" + File.separatorChar + "DummyClientTrustFile.jks";
            getLog().warn("No Trust Store Path (TRUST_STORE_PATH) supplied, using derived one: " + trustStorePath);
        }

        if(!(new File(trustStorePath)).canRead()){
            throw new RapidDeployException("The file: " + trustStorePath + " cannot be read");
        }        

        if(keyStorePassword == null){
            keyStorePassword = DEFAULT_PASSWORD_STRING;
            // The log shows XXXXX in place of the password value.
            getLog().warn("No Key Store Password (KEY_STORE_PASSWORD) specified in the configuration file, using derived one: XXXXX");
        }        

        if(trustStorePassword == null){
            trustStorePassword = DEFAULT_PASSWORD_STRING;
            getLog().warn("No Trust Store Password (TRUST_STORE_PASSWORD) specified in the configuration file, using derived one: XXXXX");
        }


        // A null username or password is not set in the connection properties, leaving the client
        // to use the file named by com.ibm.SOAP.ConfigURL.
        if(username == null){
            getLog().warn("No Username (USERNAME) specified in the configuration file, using derived one from soap.client.props.");
        }

        if(password == null){
            getLog().warn("No Password (PASSWORD) specified in the configuration file, using derived one from soap.client.props.");
        }

        soapClientPropsPath = FilenameUtils.separatorsToUnix(soapClientPropsPath);
        
        if (OsUtils.isWindows()) {
            // Windows paths start with a drive letter, so the URI needs an extra slash
            soapClientPropsPath = "file:///" + soapClientPropsPath;
        } else {
            soapClientPropsPath = "file://" + soapClientPropsPath;
        }

        getLog().info("soap.clients.props URI path is now: " + soapClientPropsPath);

        java.util.Properties props = new java.util.Properties();
        // Every client built here uses the SOAP connector with security enabled, taking its SSL
        // stores from the javax.net.ssl properties below.
        props.setProperty("host", host);
        props.setProperty("port", port);
        props.setProperty("type", "SOAP");

        props.setProperty("securityEnabled", "true");
        props.setProperty("javax.net.ssl.trustStore",   trustStorePath);
        props.setProperty("javax.net.ssl.keyStore",     keyStorePath);
        props.setProperty("javax.net.ssl.trustStorePassword",   trustStorePassword);
        props.setProperty("javax.net.ssl.keyStorePassword",     keyStorePassword);

        props.setProperty("cacheDisabled", "true");
        props.setProperty("com.ibm.SOAP.requestTimeout", "2400");
        
        if(username != null){
        props.setProperty("username", username);
        }
        
        if(password != null){
        props.setProperty("password", password);
        }

        props.setProperty("com.ibm.SOAP.ConfigURL", soapClientPropsPath);

        try {
            // Any creation failure is wrapped in a RapidDeployException whose message lists the
            // host, the port and the conditions to check.
            adminClient = AdminClientFactory.createAdminClient(props);
        } catch (Exception e) {

            String msg = new StringBuilder("Unable to establish an AdminClient connection for: \"").append(host)
                                                 .append(":").append(port).append("\".\n\n")
                                                 .append("Please check the following:\n\n")
                                                 .append("This orchestration is being run using an IBM 1.6+ JRE or JDK.\n")
                                                 .append("The correct version of the websphere client libraries are in the [deployment.library.directory] directory.\n")
                                                 .append("The deployment manager is up and running on the host [").append(host)
                                                 .append("] and port [").append(port).append("].\n")
                                                 .append("The deployment manager soap.client.props file has the username and password set and soap security is turned on.\n\n").toString();

            getLog().error(msg);
            log.error(e.getMessage(), e);
            throw new RapidDeployException(msg, e);
        }

        return adminClient;
    }


    protected boolean loadProperties() throws Exception {

        // Always returns true once the entries are copied; a key already in properties is
        // overwritten by the new value.
        Map<String, String> ConfigurationProperties = getTaskEntries(TYPE_PROPERTY);
        if (properties == null) {
            properties = new Properties();
        }

        for (String key : ConfigurationProperties.keySet()) {
            properties.put(key, ConfigurationProperties.get(key));
        }

        return true;
    }
}
