/*
 * Updates integration node configuration, deployed code or both, as chosen by maintainOperation.
 * runTask checks the configuration file and data-root directory, adds integrationApiPath and every
 * jar under extraClasspath to the classpath, then asks the subclass to load the properties. It
 * adds the bar file location and, when a readable override file is given, the parsed override
 * lists. One IntegrationNodeFactoryContext built from those properties supplies the broker
 * repository, bar handler and manager handler, which DefaultIntegrationNodeAction combines to run
 * the selected update.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.tasks;

import com.jalvilia.rapiddeploy.domain.wmb.BrokerRepository;
import com.jalvilia.rapiddeploy.domain.wmb.ConfigurableServiceProperty;
import com.jalvilia.rapiddeploy.domain.wmb.HTTPListenerProperty;
import com.jalvilia.rapiddeploy.domain.wmb.OverrideProperty;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.IntegrationNodeFactoryContext;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.action.DefaultIntegrationNodeAction;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.barhandler.BarHandler;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.barhandler.BarHandlerFactory;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.IntegrationNodeManagerHandler;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.IntegrationNodeManagerHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.exec.ClassPathHacker;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DeploymentTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(DeploymentTask.class);
    private String maintainOperation;
    private String maintainDataRootRelativePath;
    private String configurationPropertyFilePath;
    private String searchReplacePropertyFilePath;

    /**
     * Subclass hook, called first so the setters can fill the path and operation fields read
     * below.
     */
    protected abstract void loadResources() throws Exception;

    @Override
    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

        // configurationPropertyFilePath must be set by now; a null path makes the File constructor
        // throw NullPointerException.
        loadResources();

        final File confFile = new File(configurationPropertyFilePath);
        // Both checks fail before any classpath change or node work, naming the absolute path in
        // the message.
        if (!confFile.canRead()) {
            throw new Exception("Cannot read: " + confFile.getAbsolutePath());
        }

        final String maintainDataRootAbsolutePath = getArchiveRoot() + File.separatorChar + maintainDataRootRelativePath;
        final File maintainDataRootFile = new File(maintainDataRootAbsolutePath);
        if (!maintainDataRootFile.isDirectory()) {
            throw new Exception("Cannot find directory: " + maintainDataRootFile.getAbsolutePath());
        }

        log.info("Performing an integration Deployment...");

        final String integrationApiPath = getTaskParameterAsString("integrationApiPath");
        if (StringUtils.isNotBlank(integrationApiPath)) {
            ClassPathHacker.addFile(integrationApiPath);
        }

        final String extraClasspath = getTaskParameterAsString("extraClasspath");
        if (StringUtils.isNotBlank(extraClasspath)) {
            // Searches the directory recursively and adds each file found with a "jar" extension.
            final Collection<File> files = FileUtils.listFiles(new File(extraClasspath), new String[]{"jar"}, true);
            for (File file : files) {
                ClassPathHacker.addFile(file);
            }
        }

        // The subclass turns the checked file into Properties; later puts add to or replace keys
        // in that same object.
        final Properties configuration = loadConfiguration(confFile);
        // A trailing separator is appended, so "/arch/data" becomes "/arch/data/", presumably so
        // bar names can be appended directly.
        configuration.put("bar.file.locations", maintainDataRootFile.getAbsolutePath() + OsUtils.getFileSep());

        // Handle overrides
        if (StringUtils.isNotBlank(this.searchReplacePropertyFilePath)) {
            final File searchReplaceFile = new File(this.searchReplacePropertyFilePath);
            if (searchReplaceFile != null && searchReplaceFile.canRead()) {
                configuration.put("overrides.file.location", searchReplaceFile.getAbsolutePath());
                // loadCustomOverrideFile reads the path back from the key set on the line above
                // and adds the lists to the same Properties object, so its return value can be
                // ignored.
                loadCustomOverrideFile(configuration);
            }
        }

        // Get the IntegrationNodeFactoryContext
        final IntegrationNodeFactoryContext factoryContext = new IntegrationNodeFactoryContext(configuration, null);

        //Retrieve the broker configuration repository
        final BrokerRepository brokerRepository = factoryContext.createBrokerRepository();

        // Create an Instance of BarHandlerFactory
        final BarHandlerFactory barHandlerFactory = new BarHandlerFactory();
        // The bar handler and manager factories are initialized with the same context, so they
        // work from the same configuration.
        barHandlerFactory.init(factoryContext);

        // Get the BarHandler Object
        final BarHandler barHandler = barHandlerFactory.createInstance();

        // Create an Instance of IntegrationNodeManagerHandlerFactory
        final IntegrationNodeManagerHandlerFactory managerFactory = new IntegrationNodeManagerHandlerFactory();
        managerFactory.init(factoryContext);

        // Get the Broker handler Object
        final IntegrationNodeManagerHandler brokerManager = managerFactory.createInstance();

        // Create an  Deployment Object and set the broker configuration and code deployment handlers
        final DefaultIntegrationNodeAction brokerAction = new DefaultIntegrationNodeAction(brokerRepository, barHandler, brokerManager);

        // A switch on a null String throws NullPointerException; a value matching no case runs no
        // update and logs no completion message.
        switch (this.maintainOperation) {
            case "updateBroker":
                log.debug("Configuration loaded: " + configuration);
                brokerAction.updateBroker();
                log.info("COMPLETE - SUCCESSFULLY UPDATED MESSAGE BROKER CONFIGURATION AND CODE.");
                break;

            case "updateBrokerConfig":
                log.debug("Configuration loaded: " + configuration);
                brokerAction.updateBrokerConfiguration();
                log.info("COMPLETE - SUCCESSFULLY UPDATED MESSAGE BROKER CONFIGURATION.");
                break;

            case "updateBrokerCode":
                log.debug("Configuration loaded: " + configuration);
                brokerAction.updateBrokerCode();
                log.info("COMPLETE - SUCCESSFULLY UPDATED MESSAGE BROKER CODE.");
                break;

        }

    }

    /**
     * Contract: load the given configuration file into Properties for the factory context.
     */
    protected abstract Properties loadConfiguration(File confFile);

    public void setMaintainOperation(String maintainOperation) {
        this.maintainOperation = maintainOperation;
    }

    public void setMaintainDataRootRelativePath(String maintainDataRootRelativePath) {
        this.maintainDataRootRelativePath = maintainDataRootRelativePath;
    }

    public void setConfigurationPropertyFilePath(String configurationPropertyFilePath) {
        this.configurationPropertyFilePath = configurationPropertyFilePath;
    }

    public void setSearchReplacePropertyFilePath(String searchReplacePropertyFilePath) {
        this.searchReplacePropertyFilePath = searchReplacePropertyFilePath;
    }

    /**
     * Reads the override file line by line and sorts each line into one of three lists by the
     * first dot-separated segment of its key. The lists are then stored in props under fixed keys.
     */
    private Properties loadCustomOverrideFile(Properties props) {

        // Retrieve the Integration Node Custom Configuration file
        final String configurationFileName = props.getProperty("overrides.file.location");

        // Check to see if you have a custom configuration file to load
        if (configurationFileName == null) {
            // Unreachable from runTask, which always sets this key before the call; it is kept for
            // callers that do not set it.
            log.debug("Property 'overrides.file.location' not set.");
            return props;
        } else {
            List<OverrideProperty> overrideProperties = new ArrayList<OverrideProperty>();
            List<HTTPListenerProperty> httplistenerProperties = new ArrayList<HTTPListenerProperty>();
            List<ConfigurableServiceProperty> configurableserviceProperties = new ArrayList<ConfigurableServiceProperty>();

            // Open and read the property file
            final File overrideFile = new File(configurationFileName);
            InputStream inputStream = null;
            BufferedReader br = null;

            try {
                inputStream = new FileInputStream(overrideFile);
                br = new BufferedReader(new InputStreamReader(inputStream));

                String strLine = "";
                while ((strLine = br.readLine()) != null) {

                    // Lines have the form key=name=value: "override.a.B.c.D.e.F=K=V" gives name
                    // "K", value "V" and key segments "B", "D", "F". Only the text before a third
                    // '=' is kept as the value.
                    final String[] splits = strLine.split("=");
                    final String[] splitPropertyKey = splits[0].trim().split("\\.");
                    // Blank lines split to a single empty segment, fall to the unsupported branch
                    // and are only logged at debug level.
                    if (splitPropertyKey[0].equals("override")) {
                        log.debug("Bar Override Property Found: Key=" + splits[1] + " Value=" + splits[2] + ".");
                        // An override key needs at least seven dot segments and the line two '='
                        // signs. Fewer causes ArrayIndexOutOfBoundsException, which the catch
                        // below wraps.
                        overrideProperties.add(new OverrideProperty(splits[1].trim(), splits[2].trim(), splitPropertyKey[2].trim(), splitPropertyKey[4].trim(), splitPropertyKey[6].trim()));
                    } else if (splitPropertyKey[0].equals("httplistener")) {
                        log.debug("HTTPListener Property Found: Key=" + splits[1] + " Value=" + splits[2] + ".");
                        // httplistener and configurableservice keys use only the third segment, so
                        // three segments are enough.
                        httplistenerProperties.add(new HTTPListenerProperty(splits[1].trim(), splits[2].trim(), splitPropertyKey[2].trim()));
                    } else if (splitPropertyKey[0].equals("configurableservice")) {
                        log.debug("ConfigurableService Property Found: Key=" + splits[1] + " Value=" + splits[2] + ".");
                        configurableserviceProperties.add(new ConfigurableServiceProperty(splits[1].trim(), splits[2].trim(), splitPropertyKey[2].trim()));
                    } else {
                        log.debug("###WARNING: PROPERTY TYPE: " + splitPropertyKey[0] + " NOT SUPPORTED. IGNORING THIS PROPERTY. PROPERTY TYPES SUPPORTED: override, httplistener, configurableservice.");
                    }
                }
            } catch (final Exception e) {
                log.error(e.getMessage(), e);
                // Any read or parse error stops the whole load and is rethrown with the file path;
                // lists built up to that point are discarded.
                throw new RapidDeployException("Cannot load override file: " + configurationFileName, e);
            } finally {
                IOUtils.closeQuietly(br);
                IOUtils.closeQuietly(inputStream);
            }
            // Update the Props with the required overrides
            if (overrideProperties != null) {
                // Each of the three keys is set even when its list is empty, replacing any earlier
                // value under that key.
                props.put("override.properties", overrideProperties);
            }

            if (httplistenerProperties != null) {
                props.put("httplistener.properties", httplistenerProperties);
            }

            if (configurableserviceProperties != null) {
                props.put("configurableservice.properties", configurableserviceProperties);
            }
            // Return props with required overrides
            return props;
        }
    }
}
