/*
 * Deploys BAR archives to an integration broker and sets its HTTP listener and configurable
 * service properties through the broker administration proxy. Each public entry point first copies
 * settings from a Broker into instance fields, turns on API tracing if a trace path is set, and
 * connects. It then runs its steps and finally turns tracing off and disconnects. Code deployment
 * runs in a fixed order: delete execution groups marked for recreation, stop flows, create any
 * missing groups and deploy each group's bars, then restart flows. Before it is deployed, each bar
 * is resolved from a placeholder if needed and then rewritten in place by key=value overrides,
 * regular-expression edits to its META-INF/broker.xml and any matching .ovr file.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.barhandler.impl;

import com.ibm.broker.config.proxy.BrokerProxy;
import com.ibm.broker.config.proxy.CompletionCodeType;
import com.ibm.broker.config.proxy.ConfigManagerProxyLoggedException;
import com.ibm.broker.config.proxy.ConfigManagerProxyPropertyNotInitializedException;
import com.ibm.broker.config.proxy.DeployResult;
import com.ibm.broker.config.proxy.ExecutionGroupProxy;
import com.ibm.broker.config.proxy.LogEntry;
import com.ibm.broker.config.proxy.LogProxy;
import com.ibm.broker.config.util.ApplyBarOverride;
import com.jalvilia.rapiddeploy.domain.wmb.BarFile;
import com.jalvilia.rapiddeploy.domain.wmb.Broker;
import com.jalvilia.rapiddeploy.domain.wmb.ConfigurableServiceProperty;
import com.jalvilia.rapiddeploy.domain.wmb.ExecutionGroup;
import com.jalvilia.rapiddeploy.domain.wmb.HTTPListenerProperty;
import com.jalvilia.rapiddeploy.domain.wmb.OverrideProperty;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.barhandler.BarHandler;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.IntegrationNodeManagerHandler;
import com.jalvilia.rapiddeploy.utilities.compress.JarArchiveFileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All working state lives in instance fields that initialiseBrokerSettings fills and
 * initialiseBroker completes with a live bProxy, so every private method assumes one of the three
 * public entry points has loaded settings and connected first; each call on one instance
 * overwrites the previous call's values.
 */
public class DefaultBarHandler implements BarHandler {

    private static final Log logger = LogFactory.getLog(DefaultBarHandler.class);

    // Attributes required while Deploying
    private String brokerHostName = null;
    private String brokerQmgrName = null;
    /**
     * These defaults are replaced by the Broker's values in initialiseBrokerSettings before any
     * use; timeoutSecs feeds the deploy timeout in milliseconds, the deletion poll count
     * (timeoutSecs / 5) and the number of one-second deploy state polls.
     */
    private int brokerPort = 1414;
    private long timeoutSecs = 30;
    private Broker.DeploymentMode deployMode = null;
    private String brokerPhysicalName = null;
    private String brokerAliasName = null;
    /**
     * Connection obtained from the manager handler in initialiseBroker and handed back in
     * deInitialiseBroker; nearly every private method reads or changes the broker through it.
     */
    private BrokerProxy bProxy = null;
    private String apiTraceFilePath = null;
    private List<ExecutionGroup> executionGroups = null;
    private int retryCount;
    /**
     * These Boolean flags are unboxed in the if conditions that use them, so the Broker must
     * supply non-null values for them.
     */
    private Boolean brokerDeployRecreateMode = null;
    private Boolean brokerDeployClearDownMode = null;
    private Boolean brokerDeployIsNotRecreateMode = null;
    private Boolean stopAllFlows = null;
    private Broker broker = null;
    /**
     * Shared by a deployBar call and any deployBar calls it makes on itself, so all retries of one
     * bar advance the same counter; deployBarFiles resets it to 0 before each bar.
     */
    private int deploymentAttempt = 0;
    private IntegrationNodeManagerHandler brokerManagerHandler = null;

    public DefaultBarHandler(Properties props) {
    }

    @Override
    public void updateBrokerCodeAndConfig(Broker broker, IntegrationNodeManagerHandler brokerManagerHandler) {
        // Settings are loaded and the connection opened before the mode check, because deployMode
        // is only known once initialiseBrokerSettings has copied it from the Broker.
        this.initialiseBroker(broker, brokerManagerHandler);
        logger.info("ABOUT TO UPDATE BROKER: " + brokerPhysicalName + " : ALIAS NAME(" + brokerAliasName + ") : MODE("
                + deployMode + ").");

        if (deployMode == null) {
            throw new RapidDeployException("DEPLOYMENT MODE=null. PLEASE SET A DEPLOYMENT MODE IN YOUR CONFIGURATION.");
        }

        logger.info("Updating Broker Code For broker: " + brokerPhysicalName + " : ALIAS NAME(" + brokerAliasName
                + ") : MODE(" + deployMode.toString() + ").");
        // Deleting comes first so that deployBarFiles finds recreated groups missing and builds
        // them afresh; flows are stopped before and started after deployment, and properties are
        // applied only once the code is in place.
        this.deleteExecutionGroups();
        this.stopMessageFlowsInExecutionGroups();
        this.deployBarFiles();
        this.startMessageFlowsInExecutionGroups();
        this.updateBrokerConfiguration();
        this.deInitialiseBroker();
    }

    @Override
    public void updateBrokerCode(Broker broker, IntegrationNodeManagerHandler brokerManagerHandler) {
        this.initialiseBroker(broker, brokerManagerHandler);

        if (deployMode == null) {
            throw new RapidDeployException("DEPLOYMENT MODE=null. PLEASE SET A DEPLOYMENT MODE IN YOUR CONFIGURATION.");
        }

        logger.info("Updating Broker Code For broker: " + brokerPhysicalName + " : ALIAS NAME(" + brokerAliasName
                + ") : MODE(" + deployMode.toString() + ").");

        // Same code sequence as updateBrokerCodeAndConfig, but the broker's HTTP listener and
        // configurable service properties are left untouched.
        this.deleteExecutionGroups();
        this.stopMessageFlowsInExecutionGroups();
        this.deployBarFiles();
        this.startMessageFlowsInExecutionGroups();

        this.deInitialiseBroker();
    }

    @Override
    public void updateBrokerConfiguration(Broker broker, IntegrationNodeManagerHandler brokerManagerHandler) {
        // Unlike the two code paths, this one does not require a deployment mode to be set.
        this.initialiseBroker(broker, brokerManagerHandler);
        logger.info("Updating Broker Configuration For broker: " + brokerPhysicalName + " : ALIAS NAME("
                + brokerAliasName + ".");
        this.updateBrokerConfiguration();

        this.deInitialiseBroker();

    }

    private void updateBrokerConfiguration() {
        //configure props
        logger.debug("UPDATING PROPERTIES FOR BROKER: " + brokerPhysicalName + " : ALIAS NAME(" + brokerAliasName + ").");
        // A null list means the broker has none of that kind and is only logged; each entry is
        // sent to the broker one at a time, so the first failure aborts the rest and earlier
        // settings stay applied.
        List<HTTPListenerProperty> httplistenerProperties = broker.getHTTPListenerPropertiesForBroker(broker);
        List<ConfigurableServiceProperty> configurableserviceProperties = broker.getConfigurableServicePropertiesForBroker(broker);
        try {
            if (httplistenerProperties != null) {
                for (HTTPListenerProperty httplistenerProperty : httplistenerProperties) {
                    logger.info("SETTING HTTP LISTENER PROPERTY: " + httplistenerProperty.getKey() + " to: "
                            + httplistenerProperty.getValue());
                    bProxy.setHTTPListenerProperty(httplistenerProperty.getKey(),
                            httplistenerProperty.getValue());
                }
            } else {
                logger.info("NO HTTP LISTENER PROPERTIES FOR BROKER ALIAS: " + brokerAliasName);
            }

            if (configurableserviceProperties != null) {
                for (ConfigurableServiceProperty configurableserviceProperty : configurableserviceProperties) {
                    logger.info("SETTING CONFIGURABLE SERVICE PROPERTY: " + configurableserviceProperty.getKey()
                            + " to: " + configurableserviceProperty.getValue());
                    bProxy.setConfigurableServiceProperty(configurableserviceProperty.getKey(),
                            configurableserviceProperty.getValue());
                }
            } else {
                logger.info("NO CONFIGURABLE SERVICE PROPERTIES FOR BROKER ALIAS: " + brokerAliasName);
            }
        } catch (ConfigManagerProxyLoggedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("ERROR WHILE UPDATING PRPERTIES ON " + brokerAliasName + "...");
        }

    }

    private void initialiseBroker(Broker broker, IntegrationNodeManagerHandler brokerManagerHandler) {
        this.initialiseBrokerSettings(broker, brokerManagerHandler);
        // Tracing is switched on before the connection is made and switched off before it is
        // released in deInitialiseBroker, so the trace covers the whole session.
        this.enableAPITracing();
        bProxy = brokerManagerHandler.connectToBroker(broker);

    }

    /**
     * Values are copied without any checks; nulls are only caught later, as with deployMode in the
     * public methods.
     */
    private void initialiseBrokerSettings(Broker broker, IntegrationNodeManagerHandler brokerManagerHandler) {
        this.broker = broker;
        this.brokerManagerHandler = brokerManagerHandler;
        brokerHostName = this.broker.getBrokerHostName();
        brokerQmgrName = this.broker.getBrokerQmgrName();
        brokerPort = this.broker.getBrokerPort();
        timeoutSecs = this.broker.getTimeoutSeconds();
        deployMode = this.broker.getDeploymentMode();
        brokerPhysicalName = this.broker.getBrokerPhysicalName();
        brokerAliasName = this.broker.getBrokerAliasName();
        apiTraceFilePath = this.broker.getApiTraceFilePath();
        brokerDeployRecreateMode = this.broker.isRecreateMode();
        brokerDeployClearDownMode = this.broker.isClearDownMode();
        executionGroups = this.broker.getExecutionGroups();
        retryCount = this.broker.getRetryCount();
        brokerDeployIsNotRecreateMode = this.broker.isNotRecreateMode();
        stopAllFlows = this.broker.getStopAllFlowsInExecutionGroups();
    }

    private void deInitialiseBroker() {
        this.disableAPITracing();
        brokerManagerHandler.disconnectfromBroker(bProxy);

    }

    private void enableAPITracing() {
        try {
            // A null or empty path leaves tracing off, and disableAPITracing tests the same
            // condition, so the two calls always pair up.
            if (apiTraceFilePath != null && !apiTraceFilePath.isEmpty()) {
                logger.info("TURNING ON BROKER API TRACING. Trace file: " + apiTraceFilePath);
                BrokerProxy.enableAdministrationAPITracing(apiTraceFilePath);
            }
        } catch (ConfigManagerProxyLoggedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("ERROR ENABLING API TRACE...");
        }
    }

    private void disableAPITracing() {
        if (apiTraceFilePath != null && !apiTraceFilePath.isEmpty()) {
            logger.info("TURNING OFF API TRACING. Trace file: " + apiTraceFilePath);
            BrokerProxy.disableAdministrationAPITracing();
        }
    }

    /**
     * Writes three diagnostic sources to the log: the proxy's last BIP messages, the responses
     * carried in the deploy result, and the entries of the broker's log proxy; callers invoke it
     * at debug level or just before throwing.
     */
    private void showDetailedOutput(DeployResult deployResult) {
        if (bProxy.getLastBIPMessages() != null) {
            logger.info("Last BIP Messages: ");
            for (int x = 0; x < bProxy.getLastBIPMessages().size(); x++) {
                LogEntry logEntry = (LogEntry) bProxy.getLastBIPMessages().get(x);
                logger.info(logEntry.toString());
            }
        }

        logger.info("Log From Deployment Result: ");
        Enumeration<LogEntry> deployResponses = deployResult.getDeployResponses();
        while (deployResponses.hasMoreElements()) {
            logger.info(deployResponses.nextElement());
        }

        String logResults = "";
        try {
            LogProxy logProxy = bProxy.getLog();

            Enumeration<LogEntry> logEntries = logProxy.elements();
            while (logEntries.hasMoreElements()) {
                String element = logEntries.nextElement().toString();
                logger.info(element);
                logResults = logResults + element;
            }
        } catch (ConfigManagerProxyPropertyNotInitializedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("ERROR GETTING LOG RESULTS...");
        }
        logger.debug(
                "If the above are empty check your logs on the target config manager/broker. This could be down to a BIP1111E java.lang.OutOfMemoryError  .");

    }

    /**
     * Copies in 1 KB chunks until read returns no more bytes, overwriting any existing target;
     * both streams are closed quietly whatever happens, and I/O errors become a
     * RapidDeployException naming the source path.
     */
    private void copyFileToNewFile(File barInDefaultStore, String newBarFile) {
        File newBarFileStream = new File(newBarFile);
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new FileInputStream(barInDefaultStore);
            out = new FileOutputStream(newBarFileStream);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("File Not Found  " + barInDefaultStore.getAbsolutePath() + "...");
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException(
                    "IO Exception  " + barInDefaultStore.getAbsolutePath() + "... New File " + newBarFile + "");
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);

        }

    }

    private void deleteExecutionGroups() {
        for (ExecutionGroup executiongroup : executionGroups) {
            // A group is deleted when it is itself in recreate mode, or when the broker is in
            // recreate mode and the group is neither append nor clear-down or has no mode of its
            // own. For example, broker recreate true with group mode null deletes; broker recreate
            // false with group append deletes nothing.
            if (executiongroup.isRecreateMode() || (brokerDeployRecreateMode
                    && ((!executiongroup.isAppendMode() && !executiongroup.isClearDownMode())
                    || executiongroup.getDeploymentMode() == null))) {
                this.deleteExecutionGroup(executiongroup);
            }
        }
    }

    private void deleteExecutionGroup(ExecutionGroup executionGroup) {
        logger.debug("DISCOVERING EXECUTION GROUP '" + executionGroup.getNameWithPrefixSuffix() + "'...");
        try {
            // Groups are looked up by their prefixed and suffixed name, and a group that does not
            // exist is simply skipped.
            ExecutionGroupProxy eg = bProxy.getExecutionGroupByName(executionGroup.getNameWithPrefixSuffix());
            if (eg == null) {
                logger.debug("EXECUTION GROUP NOT FOUND");
            } else {
                logger.info("DELETING EXECUTION GROUP: " + executionGroup.getNameWithPrefixSuffix()
                        + ", ON BROKER: " + brokerPhysicalName);
                bProxy.deleteExecutionGroup(executionGroup.getNameWithPrefixSuffix());
                eg = bProxy.getExecutionGroupByName(executionGroup.getNameWithPrefixSuffix());
                // After the first delete, while the group is still visible, executionGroupCheck is
                // run up to retryCount + 1 times. With retryCount 2 and timeoutSecs 30, that is at
                // most 3 checks of 30 seconds each before the group is declared undeletable.
                for (int index = 0; eg != null && index < retryCount + 1; index++) {
                    logger.debug("Attempt: " + index + " of Retry Count: " + retryCount);
                    eg = this.executionGroupCheck(executionGroup);
                    if (eg == null) {
                        logger.debug("Returned from executionGroupCheck egProxy = null");
                    }
                }
                if (eg != null) {
                    throw new RapidDeployException(
                            "ERROR DELETING EXECUTION GROUP " + executionGroup.getNameWithPrefixSuffix() + ".");
                }
                logger.info(
                        "EXECUTION GROUP " + executionGroup.getNameWithPrefixSuffix() + " DELETED.");
            }
        } catch (ConfigManagerProxyPropertyNotInitializedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException(
                    "ERROR DELETING EXECUTION GROUP " + executionGroup.getNameWithPrefixSuffix() + ".");
        } catch (ConfigManagerProxyLoggedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException(
                    "ERROR DELETING EXECUTION GROUP " + executionGroup.getNameWithPrefixSuffix() + ".");
        }

    }

    private ExecutionGroupProxy executionGroupCheck(ExecutionGroup executionGroup)
            throws ConfigManagerProxyPropertyNotInitializedException, ConfigManagerProxyLoggedException {
        try {
            // Integer division sets the number of 5-second polls: timeoutSecs 30 gives 6 polls, 30
            // seconds in all; a value under 5 gives no polls, so only the final lookup below runs.
            for (int count = 0; count < timeoutSecs / 5; count++) {
                Thread.sleep(5000);
                logger.debug("Count: " + count + ", Timeout Seconds: " + timeoutSecs / 5);
                ExecutionGroupProxy eg = bProxy.getExecutionGroupByName(executionGroup.getNameWithPrefixSuffix());
                if (eg == null) {
                    return eg;
                } else {
                    logger.debug("EXECUTION GROUP " + executionGroup.getNameWithPrefixSuffix()
                            + " PENDING DELETION........");
                    // The delete request is sent again on every poll while the group is still
                    // present, in case the earlier request did not take effect.
                    bProxy.deleteExecutionGroup(executionGroup.getNameWithPrefixSuffix());
                }
            }
            return bProxy.getExecutionGroupByName(executionGroup.getNameWithPrefixSuffix());
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException(
                    "ERROR DELETING EXECUTION GROUP " + executionGroup.getNameWithPrefixSuffix() + ".");
        }

    }

    private ExecutionGroupProxy createExecutionGroup(String executionGroupName)
            throws ConfigManagerProxyLoggedException {
        logger.debug("EXECUTION GROUP NOT FOUND, CREATING EXECUTION GROUP " + executionGroupName);
        ExecutionGroupProxy eg = bProxy.createExecutionGroup(executionGroupName);
        // The BIP messages and completion code are only read when debug logging is on, so in
        // normal runs creation costs a single proxy call.
        if (logger.isDebugEnabled()) {
            if (bProxy.getLastBIPMessages() != null) {
                logger.info("Last BIP Messages: ");
                for (int x = 0; x < bProxy.getLastBIPMessages().size(); x++) {
                    LogEntry logEntry = (LogEntry) bProxy.getLastBIPMessages().get(x);
                    logger.info(logEntry.toString());
                }
            }
            CompletionCodeType compCode = eg.getLastCompletionCode();
            logger.info("Last Completion Code: " + compCode.toString());
        }

        return eg;
    }

    private void stopMessageFlowsInExecutionGroups() {
        // The same condition guards startMessageFlowsInExecutionGroups, so flows are restarted
        // only when this step stopped them.
        if (brokerDeployIsNotRecreateMode && stopAllFlows) {
            for (ExecutionGroup executiongroup : executionGroups) {
                this.stopFlowsInExecutionGroup(executiongroup);
            }
        }
    }

    private void stopFlowsInExecutionGroup(ExecutionGroup executionGroup) {
        logger.debug("DISCOVERING EXECUTION GROUP '" + executionGroup.getNameWithPrefixSuffix() + "'...");
        try {
            ExecutionGroupProxy eg = bProxy.getExecutionGroupByName(executionGroup.getNameWithPrefixSuffix());
            if (eg == null) {
                logger.debug("EXECUTION GROUP NOT FOUND");
            } else {
                logger.debug("STOPPING ALL FLOWS IN EXECUTION GROUP: " + executionGroup.getNameWithPrefixSuffix()
                        + ", ON BROKER: " + brokerPhysicalName);
                // Groups missing on the broker are skipped here; deployBarFiles creates them
                // afterwards.
                eg.stopMessageFlows();
            }
        } catch (ConfigManagerProxyPropertyNotInitializedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException(
                    "ERROR STOPPING FLOW IN EXECUTION GROUP " + executionGroup.getNameWithPrefixSuffix() + ".");
        } catch (ConfigManagerProxyLoggedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException(
                    "ERROR STOPPING FLOW IN EXECUTION GROUP " + executionGroup.getNameWithPrefixSuffix() + ".");
        }
    }

    private void startMessageFlowsInExecutionGroups() {
        if (brokerDeployIsNotRecreateMode && stopAllFlows) {
            for (ExecutionGroup executiongroup : executionGroups) {
                this.startFlowsInExecutionGroup(executiongroup);
            }
        }
    }

    private void startFlowsInExecutionGroup(ExecutionGroup executionGroup) {
        logger.debug("DISCOVERING EXECUTION GROUP '" + executionGroup.getNameWithPrefixSuffix() + "'...");
        try {
            ExecutionGroupProxy eg = bProxy.getExecutionGroupByName(executionGroup.getNameWithPrefixSuffix());
            if (eg == null) {
                logger.debug("EXECUTION GROUP NOT FOUND");
            } else {
                logger.debug("STARTING ALL FLOWS IN EXECUTION GROUP: " + executionGroup.getNameWithPrefixSuffix()
                        + ", ON BROKER: " + brokerPhysicalName);
                eg.startMessageFlows();
            }
        } catch (ConfigManagerProxyPropertyNotInitializedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException(
                    "ERROR STARTING FLOWS IN EXECUTION GROUP " + executionGroup.getNameWithPrefixSuffix() + ".");
        } catch (ConfigManagerProxyLoggedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException(
                    "ERROR STARTING FLOWS IN EXECUTION GROUP " + executionGroup.getNameWithPrefixSuffix() + ".");
        }
    }

    /**
     * Does nothing unless a broker and a non-empty group list are loaded; the groups are processed
     * in list order, and each one's bars are deployed in the order they are listed.
     */
    private void deployBarFiles() {
        try {
            /* CHECK REQUIRED ELEMENTS PRESENT */
            if (broker != null && executionGroups != null && !executionGroups.isEmpty()) {

                // Foreach execution group in broker
                for (ExecutionGroup executionGroup : executionGroups) {

                    // See if execution group exists
                    logger.debug("DISCOVERING EXECUTION GROUP '" + executionGroup.getNameWithPrefixSuffix() + "'...");
                    ExecutionGroupProxy eg = bProxy.getExecutionGroupByName(executionGroup.getNameWithPrefixSuffix());

                    // If execution group does not exist create the execution
                    // group
                    int egRetry = 0;
                    // Creation is tried up to retryCount times; with retryCount 0 a missing group
                    // is never created and the check below throws.
                    while (eg == null && egRetry < retryCount) {
                        logger.debug("CREATING EXECUTION GROUP: " + executionGroup.getNameWithPrefixSuffix()
                                + " REFERENCE: " + egRetry + 1);
                        eg = createExecutionGroup(executionGroup.getNameWithPrefixSuffix());
                        egRetry++;
                    }
                    if (eg == null) {
                        throw new RapidDeployException("ERROR ATTEMPTING TO CREATE AN EXECUTION GROUP "
                                + executionGroup.getNameWithPrefixSuffix() + "...");
                    }

                    // The first bar of a group is deployed non-incrementally when clear-down
                    // applies, and every later bar is deployed incrementally.
                    Boolean incremental = true;

                    logger.debug("DEPLOYING TO EXECUTION GROUP: " + executionGroup.getNameWithPrefixSuffix()
                            + " in mode " + executionGroup.getDeploymentMode());
                    if (executionGroup.getBarFiles() == null || executionGroup.getBarFiles().isEmpty()) {
                        logger.debug("NO BAR FILES TO DEPLOY");
                        continue;
                    }
                    // This mirrors the recreate test in deleteExecutionGroups: the group's own
                    // clear-down mode, or broker clear-down when the group is neither append nor
                    // recreate or has no mode of its own.
                    if (executionGroup.isClearDownMode() || (brokerDeployClearDownMode
                            && ((!executionGroup.isAppendMode() && !executionGroup.isRecreateMode())
                            || executionGroup.getDeploymentMode() == null))) {
                        incremental = false;
                    }
                    for (BarFile barFile : executionGroup.getBarFiles()) {

                        // A null result means the placeholder needs no deployment of its own or
                        // could not be resolved, so nothing is deployed for it and incremental
                        // stays unchanged.
                        barFile = checkIfPlaceHolderBar(barFile, executionGroup);
                        if (barFile != null) {

                            logger.debug("OVERRIDING BAR FILE: " + barFile.getAbsolutePath());
                            // Overrides rewrite the bar file on disk in place, so they must finish
                            // before the deploy call reads it.
                            overrideBar(executionGroup, barFile);

                            // Deploy bar with override properties provided
                            deploymentAttempt = 0;
                            deployBar(eg, executionGroup, barFile, incremental);
                            // set incremental to true as we want the rest of the
                            // bar files to be incremental
                            incremental = true;
                        }
                    }
                }
            }
        } catch (ConfigManagerProxyLoggedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("ERROR WHILE PERFORMING DEPLOYMENT TO " + brokerPhysicalName + "...");
        } catch (ConfigManagerProxyPropertyNotInitializedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("ERROR WHILE PERFORMING DEPLOYMENT " + brokerPhysicalName + "...");
        }
    }

    private DeployResult deployBar(ExecutionGroupProxy eg, ExecutionGroup executionGroup, BarFile barFile,
            Boolean incremental) throws ConfigManagerProxyLoggedException,
            ConfigManagerProxyPropertyNotInitializedException {
        DeployResult deployResult = null;
        logger.info("DEPLOYING BAR FILE: " + barFile.getAbsolutePath());
        try {
            // The timeout is passed in milliseconds, so timeoutSecs 30 lets the deploy call wait
            // 30000 ms.
            deployResult = eg.deploy(barFile.getAbsolutePath(), incremental, timeoutSecs * 1000);
            CompletionCodeType compCode = deployResult.getCompletionCode();
            logger.debug("DEPLOYMENT ATTEMPT " + (deploymentAttempt + 1) + " OF BARFILE " + barFile.getFileName()
                    + " RESULT = " + compCode + " with incremental=" + incremental);

            if (logger.isDebugEnabled()) {
                this.showDetailedOutput(deployResult);
            }

            // The loop keeps going while the result is not success and attempts remain, and it
            // never stops on submitted. A success result, or a non-success result once the
            // attempts are used up, ends the loop unless the result is submitted.
            while (compCode != CompletionCodeType.success && deploymentAttempt < (retryCount + 1)
                    || compCode == CompletionCodeType.submitted) {
                deploymentAttempt++;
                // When attempts are used up and the result is neither success nor submitted, the
                // details are logged and the deployment fails.
                if (compCode != CompletionCodeType.success && deploymentAttempt >= (retryCount + 1)
                        && compCode != CompletionCodeType.submitted) {
                    this.showDetailedOutput(deployResult);
                    throw new RapidDeployException("ERROR WHILE PERFORMING DEPLOYMENT TO " + brokerQmgrName + " AT "
                            + brokerHostName + ":" + brokerPort + "...");
                } else if (compCode == CompletionCodeType.submitted || compCode == CompletionCodeType.pending
                        || compCode == CompletionCodeType.initiated) {
                    logger.debug("DEPLOYMENT STATE=" + compCode + ". GIVING THE BROKER " + timeoutSecs
                            + " SECONDS MORE TO RESPOND.");
                    // In-progress states are polled for up to 10 + timeoutSecs seconds; the
                    // returned code then decides the next loop pass.
                    compCode = this.deployCheck(eg);
                    logger.debug("DEPLOYMENT STATE=" + compCode);
                    if (compCode.toString() != "success") {
                        if (logger.isDebugEnabled()) {
                            this.showDetailedOutput(deployResult);
                        }
                    }
                    if (deploymentAttempt > (retryCount + 1)) {
                        throw new RapidDeployException(
                                "DEPLOYMENT STATE=" + compCode + ". PLEASE RECTIFY THE ISSUE MANUALLY.");
                    }
                } else if (compCode == CompletionCodeType.failure && deploymentAttempt < (retryCount + 1)) {
                    logger.debug("Attempting a redeploy as we have had a failure response.");
                    // A failure triggers a full redeploy by recursion, and the nested call
                    // advances the same deploymentAttempt. For example, with retryCount 1: the
                    // first failure sets the attempt to 1 and redeploys; if that also fails, the
                    // nested loop sets it to 2 and throws, because 2 >= retryCount + 1.
                    deployResult = deployBar(eg, executionGroup, barFile, incremental);
                    compCode = deployResult.getCompletionCode();
                    logger.debug("RESULT OF DEPLOYMENT RETRY " + deploymentAttempt + " = " + compCode);
                    if (logger.isDebugEnabled()) {
                        this.showDetailedOutput(deployResult);
                    }

                    if (compCode == CompletionCodeType.failure) {
                        this.showDetailedOutput(deployResult);
                    }
                } else {
                    // Any other completion code, or a failure once attempts are used up, is not
                    // retried and ends the deployment with an error.
                    this.showDetailedOutput(deployResult);
                    throw new RapidDeployException("DEPLOYMENT STATE=" + compCode
                            + ". PLEASE RECTIFY THE ISSUE MANUALLY.");
                }
                logger.debug("ACEBroker Deploy: " + deploymentAttempt + " of  " + retryCount + ".....");
            }

            logger.info("DEPLOYMENT OF BAR FILE: " + barFile.getAbsolutePath() + " " + compCode);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            throw new RapidDeployException("ERROR WHILE PERFORMING DEPLOYMENT ON " + brokerQmgrName + " AT "
                    + brokerHostName + ":" + brokerPort + "...");
        }
        return deployResult;
    }

    private CompletionCodeType deployCheck(ExecutionGroupProxy eg)
            throws ConfigManagerProxyPropertyNotInitializedException {
        CompletionCodeType compCode = null;
        try {
            logger.debug("AWAITING CHECK OF DEPLOYMENT STATE........");
            // Total waiting is 10 seconds plus one second per poll: timeoutSecs 30 means up to 40
            // seconds.
            Thread.sleep(10000); // wait 10 seconds before the first check
            logger.debug("AWAITING CHECK OF DEPLOYMENT STATE........");
            int secondsLeft;
            for (int count = 0; count < timeoutSecs; count++) {
                secondsLeft = (int) timeoutSecs;
                Thread.sleep(1000); // wait 1 second between checks
                compCode = eg.getLastCompletionCode();
                // A success result does not end the loop, so polling continues for the full count;
                // only failure returns early. Otherwise the last code seen is returned.
                if (compCode.toString().equals("success") == true) {
                    logger.debug("AWAITING CHECK OF DEPLOYMENT STATE, WAITING FOR SUCCESS........");
                } else if (compCode.toString().equals("failure") == true) {
                    logger.debug("DEPLOYMENT STATE: " + compCode + "........");
                    return compCode;
                } else {
                    logger.debug("DEPLOYMENT STATE: " + compCode + " WAITING TO RECHECK STATUS IN " + secondsLeft
                            + "........");
                }
                secondsLeft--;
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("ERROR DEPLOYING TO BROKER " + brokerPhysicalName + ".");
        }
        return compCode;
    }

    private BarFile checkIfPlaceHolderBar(BarFile barFile, ExecutionGroup executionGroup) {
        // Names ending in .bar are real archives; names matching neither suffix are also returned
        // unchanged at the end.
        if (barFile.getFileName().endsWith(".bar") == true) {
            logger.debug("This is not a placeholder bar...." + barFile.getFileName());
            return barFile;
        } else if (barFile.getFileName().endsWith(".bar.placeholder") == true) {
            logger.debug("PlaceHolder BAR: " + barFile.getFileName() + " found. Checking for actual bar....");
            // If the group also lists the real bar, that bar gets its own turn in deployBarFiles,
            // so the placeholder is dropped to avoid deploying the same bar twice.
            for (BarFile actualBarFile : executionGroup.getBarFiles()) {
                if (actualBarFile.getFileName()
                        .equals(barFile.getFileName().substring(0, barFile.getFileName().lastIndexOf(".placeholder")))) {
                    logger.debug("Actual BAR " + actualBarFile.getFileName()
                            + " already exists in the list. No action required.");
                    return null;
                }
            }

            // If we have got to this point we can copy the actual bar from the
            // default bar store.
            File barInDefaultStore = new File(
                    new File(barFile.getAbsolutePath()).getParentFile().getParentFile()
                            + "/" + broker.getDefaultBarFileStore() + File.separatorChar + barFile.getFileName()
                            .substring(0, barFile.getFileName().lastIndexOf(".placeholder")));
            // The real bar is looked for two directories above the placeholder, under the default
            // bar store, and copied next to the placeholder. For example,
            // /pkg/eg1/app.bar.placeholder with store barstore reads /pkg/barstore/app.bar and
            // writes /pkg/eg1/app.bar.
            String newBarFile = barFile.getAbsolutePath()
                    .substring(0, barFile.getAbsolutePath().lastIndexOf(".placeholder"));
            if (barInDefaultStore.exists()) {
                logger.debug("BAR File " + barInDefaultStore + " exists in the Default BuildStore. Copying to: "
                        + newBarFile);
                copyFileToNewFile(barInDefaultStore, newBarFile);
                return new BarFile(new File(newBarFile), this.broker, executionGroup);
            } else {
                logger.warn("The barFile for placeholder " + barFile.getFileName()
                        + " does not exist in the default barstore " + broker.getDefaultBarFileStore());
                return null;
            }
        }

        return barFile;
    }

    private void overrideBar(ExecutionGroup executionGroup, BarFile barFile) {
        // Plain key=value overrides and regular-expression overrides come back as separate lists,
        // and each list is applied only when it is non-empty.
        List<OverrideProperty> ops = broker.getNonRegularExpressionOverridePropertiesForExecutionGroupBarFile(executionGroup, barFile);
        List<OverrideProperty> opsRegex = broker.getRegularExpressionOverridePropertiesForExecutionGroupBarFile(executionGroup, barFile);
        if (ops != null && !ops.isEmpty()) {
            logger.debug("OVERRIDE PROPERTIES FOR EXECUTION GROUP: " + executionGroup.getName() + ", BAR FILE: "
                    + barFile.getFileName() + " - " + ops.toString());
            // Plain overrides go through a generated properties file that ApplyBarOverride applies
            // to the bar.
            String overRidePropsFileName = createBarOverrideFile(ops, barFile);
            String barFileName = barFile.getAbsolutePath();
            executeOverride(barFileName, overRidePropsFileName, ".trace");
        } else {
            logger.debug("NO OVERRIDE PROPERTIES FOR EXECUTION GROUP: " + executionGroup.getName() + ", BAR FILE: "
                    + barFile.getFileName() + ", ON BROKER: " + brokerAliasName);
        }

        if (opsRegex != null && !opsRegex.isEmpty()) {
            logger.debug("REGEX OVERRIDE PROPERTIES FOR EXECUTION GROUP: " + executionGroup.getName() + ", BAR FILE: "
                    + barFile.getFileName() + " - " + opsRegex.toString());
            logger.debug("About to unpack:  " + barFile.getAbsolutePath());
            // Regex overrides edit the bar's META-INF/broker.xml directly instead of going through
            // ApplyBarOverride.
            overrideRegExInBarFile(barFile.getAbsolutePath(), opsRegex);
        } else {
            logger.debug("NO REGEX OVERRIDE PROPERTIES FOR EXECUTION GROUP: " + executionGroup.getName() + ", BAR FILE: "
                    + barFile.getFileName() + ", ON BROKER: " + brokerAliasName);
        }

        // Any .ovr file is applied last, after the generated and regex overrides.
        this.executeOverrideGivenBar(barFile, executionGroup);
    }

    private int executeOverride(String barFileName, String overRideFileName, String traceFileExtension) {
        // The trace file name is taken from the override file's name. For example,
        // "app_overrides.props" with ".trace" gives "app_overrides.trace". A nonzero return code
        // from ApplyBarOverride fails the deployment.
        String traceFileName = overRideFileName.substring(0, overRideFileName.lastIndexOf("."))
                + traceFileExtension;
        // The bar, the override file and the trace file are passed as command-line style options
        // to the ApplyBarOverride utility, which works on the bar in place.
        String[] args = {"-runtime", "-b", barFileName, "-p", overRideFileName, "-r", "-v", traceFileName};
        logger.debug("OVERRIDING BARFILE: " + barFileName + " WITH GIVEN OVERRIDE FILE: " + overRideFileName);
        logger.debug("Arguments to the bar override command: " + Arrays.toString(args));
        int retCode = ApplyBarOverride.execute(args);
        if (retCode != 0) {
            throw new RapidDeployException("ERROR WHILE OVERRIDING BARFILE " + barFileName + " WITH OVERRIDE FILE "
                    + overRideFileName + ". RETURN CODE: " + retCode);
        }
        return retCode;
    }

    private String createBarOverrideFile(List<OverrideProperty> ops, BarFile barFile) {
        // The extension is replaced: /pkg/eg1/app.bar gives /pkg/eg1/app_overrides.props. Any
        // existing file of that name is overwritten.
        String overRidePropsFileName = barFile.getAbsolutePath().substring(0,
                barFile.getAbsolutePath().lastIndexOf('.')) + "_overrides.props";
        File overRidePropsFile = new File(overRidePropsFileName);
        BufferedWriter overRidePropsFW;
        try {
            overRidePropsFW = new BufferedWriter(new FileWriter(overRidePropsFile));
            logger.debug("OVERRIDE PROPERTY FILE NAME:" + overRidePropsFileName);
            for (OverrideProperty overrideProperty : ops) {
                // One key=value line is written per property, with the key and value exactly as
                // given.
                overRidePropsFW.write(overrideProperty.getKey() + "=" + overrideProperty.getValue() + "\n");
            }
            overRidePropsFW.close();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException(
                    "ERROR WHILE OVVERRIDING BARFILE " + barFile.getFileName() + " WITH OVERRIDES " + ops.toString());
        }
        return overRidePropsFileName;
    }

    private void overrideRegExInBarFile(String containingBar, List<OverrideProperty> opsRegex) {

        // broker.xml is extracted into the bar's own directory: /pkg/eg1/app.bar puts it at
        // /pkg/eg1/broker.xml. The path must contain a separator, and bars in the same directory
        // reuse that file name.
        String destinationDir = containingBar.substring(0, containingBar.lastIndexOf(File.separator));
        extractBrokerXMLFromBar(containingBar, destinationDir);

        String brokerXMLPath = destinationDir + File.separator + "broker.xml";
        for (OverrideProperty overrideProperty : opsRegex) {
            logger.debug("Override:  " + brokerXMLPath + " keyValue: " + overrideProperty.getKey() + " new Value: "
                    + overrideProperty.getValue());
            overridePropertyXML(overrideProperty.getValue(), overrideProperty.getKey(), brokerXMLPath);
        }

        // The edited file is written back into the bar only after every regex override has been
        // applied to it.
        repackBrokerXMLToBar(containingBar, brokerXMLPath);
    }

    private void extractBrokerXMLFromBar(String containingBar, String destinationDir) {
        String brokerXMLFile = "META-INF/broker.xml";
        logger.debug("Containing BAR File: " + containingBar);
        try {
            JarFile jar = new JarFile(containingBar);
            ZipEntry entry = jar.getEntry("META-INF/broker.xml");
            // The entry name is cut from its last slash, so the result is /broker.xml, which
            // resolves as a child of destinationDir. If the bar has no such entry, the null entry
            // fails here and the catch below reports the extraction error.
            File efile = new File(destinationDir, entry.getName().substring(entry.getName().lastIndexOf("/")));

            InputStream in = new BufferedInputStream(jar.getInputStream(entry));
            OutputStream out = new BufferedOutputStream(new FileOutputStream(efile));
            try {
                byte[] buffer = new byte[2048];
                // Copies in 2 KB chunks until read returns zero or less, then flushes before the
                // streams and the jar are closed.
                for (; ; ) {
                    int nBytes = in.read(buffer);
                    if (nBytes <= 0) {
                        break;
                    }
                    out.write(buffer, 0, nBytes);
                }
                out.flush();
            } finally {
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(in);
                jar.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("Error extacting file:  META-INF/broker.xml from BarFile " + containingBar);
        }

    }

    private void overridePropertyXML(String overrideValue, String attrValue, String fileName) {

        try {

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(fileName);
            // The first child of the document is treated as the root; the loops walk its children
            // (the compiled flows) and their children, and test every attribute of the elements
            // found there.
            Node broker = doc.getFirstChild();
            NodeList compiledMFlist = broker.getChildNodes();
            for (int i = 0; i < compiledMFlist.getLength(); i++) {

                Node compiledMessageFlow = compiledMFlist.item(i);
                NodeList configPropertyList = compiledMessageFlow.getChildNodes();

                for (int y = 0; y < configPropertyList.getLength(); y++) {
                    Node configProperty = configPropertyList.item(y);

                    if (configProperty.hasAttributes()) {
                        NamedNodeMap configPropAttrs = configProperty.getAttributes();
                        for (int z = 0; z < configPropAttrs.getLength(); z++) {
                            Node attr = configPropAttrs.item(z);
                            // A leading * is not a valid regex start, so a dot is added:
                            // *queueName becomes .*queueName. The new value no longer starts with
                            // *, so this happens once and is kept for all later attributes.
                            if (attrValue.startsWith("*")) {
                                logger.debug("KeyValue: " + attrValue
                                        + " starts with a * - this is not a true regular expression so we will add a '.'.");
                                attrValue = "." + attrValue;
                            }
                            // String.matches must cover the whole attribute value. For example,
                            // .*queueName matches flow#Input.queueName, and that element then gets
                            // override set to the configured value.
                            if (attr.getNodeValue().matches(attrValue) == true) {
                                Attr override = doc.createAttribute("override");
                                override.setValue(overrideValue);
                                configPropAttrs.setNamedItem(override);
                                logger.debug("Regular Expression Attribute: " + attr.getNodeValue()
                                        + " matches regular expression keyvalue=" + attrValue + " override="
                                        + overrideValue);
                            }
                        }
                    }
                }
            }

            // The changed document is serialised to a string, written to fileName.new and only
            // then put in place of the original, so a failed transform leaves broker.xml
            // unchanged.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(new StringWriter());

            BufferedWriter bw = new BufferedWriter(new FileWriter(fileName + ".new"));

            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);

            bw.write(result.getWriter().toString());
            bw.flush();
            bw.close();
            logger.debug("Finsihed overwriting file");

            // The original is deleted first so that the rename can take its name.
            File oldFile = new File(fileName);
            oldFile.delete();

            File newFile = new File(fileName + ".new");
            newFile.renameTo(new File(fileName));

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("Error Overriding Regular Expression  brokerxml file:  " + fileName
                    + " override Value: " + overrideValue + " attribute Value: " + attrValue);
        }

    }

    private void repackBrokerXMLToBar(String destinationBar, String fileToAdd) {
        List<File> fileList = new ArrayList<File>();
        fileList.add(new File(fileToAdd));

        try {
            logger.debug("ABOUT TO REPACK broker.xml file: " + fileToAdd + " into BAR FILE: " + destinationBar);
            // The edited file is handed to the helper together with META-INF as its folder inside
            // the archive.
            JarArchiveFileHelper.addFilesToJar(new File(destinationBar), fileList, "META-INF");
            logger.debug("REPACKED broker.xml file: " + fileToAdd + " into BAR FILE: " + destinationBar);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException(
                    "Error Repacking  brokerxml file:  " + fileToAdd + " to Bar File: " + destinationBar);
        }

    }

    private int executeOverrideGivenBar(BarFile barFile, ExecutionGroup executionGroup) {
        String barFileName = barFile.getAbsolutePath();
        // For /pkg/eg1/app.bar the paths are /pkg/eg1/app.ovr and /pkg/eg1/app.ovr.placeholder; a
        // real .ovr file takes precedence over a placeholder.
        String overRideFileName = barFileName.substring(0, barFileName.lastIndexOf("."))
                + ".ovr";
        String placeHolderOverRideFileName = barFileName.substring(0, barFileName.lastIndexOf("."))
                + ".ovr.placeholder";
        if (new File(overRideFileName).exists()) {
            // With the .ovr.trace extension, app.ovr gets the trace file app.ovr.trace.
            return this.executeOverride(barFileName, overRideFileName, ".ovr.trace");
        } else if (new File(placeHolderOverRideFileName).exists()) {
            logger.debug("PlaceHolder Override File: " + placeHolderOverRideFileName
                    + " found. Checking for actual override file in default BAR store....");
            // Resolved like placeholder bars: for /pkg/eg1/app.bar with store barstore, the file
            // read is /pkg/barstore/app.ovr. It is applied from that location without being
            // copied.
            File barOverrideInDefaultStore = new File(new File(barFile.getAbsolutePath()).getParentFile()
                    .getParentFile() + "/" + broker.getDefaultBarFileStore() + File.separatorChar + barFile.getFileName()
                    .substring(0, barFile.getFileName().lastIndexOf(".")) + ".ovr");
            if (barOverrideInDefaultStore.exists()) {
                logger.debug("BAR Override File " + barOverrideInDefaultStore + " exists in the Default BuildStore.");
                return this.executeOverride(barFileName, barOverrideInDefaultStore.getAbsolutePath(), ".ovr.trace");
            } else {
                logger.warn("The BAR override file for placeholder override" + placeHolderOverRideFileName
                        + " does not exist in the default barstore " + broker.getDefaultBarFileStore());
            }
        } else {
            logger.debug("NO OVERRIDE FILE NAMED " + overRideFileName + " FOUND IN THE PACKAGE.");
        }

        // Returns 0 when no override file was found or a placeholder could not be resolved; it
        // then matches the return code of a successful override.
        return 0;
    }

}
