/*
 * Builds shell command lines that first load the integration product profile and then run an mqsi
 * command or MQSC script, and runs them through LocalScriptRunner to create, start, stop or delete
 * an integration node, add a queue manager listener, or run a bespoke command; it also opens and
 * closes BrokerProxy admin connections. The constructor reads os.name once and fixes the shell,
 * profile and separator fields. manageBroker parses the -action argument, maps it to a
 * BrokerAction and calls one or more private action methods in a fixed order. Each action method
 * works on the repository's first broker and reuses the shared commandArguments list and
 * startingDirectory field: it clears the list, builds one command string, wraps it with
 * setExecutable and runs it.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.impl;

import com.ibm.broker.config.proxy.BrokerProxy;
import com.ibm.broker.config.proxy.ConfigManagerProxyException;
import com.ibm.broker.config.proxy.IntegrationNodeConnectionParameters;
import com.jalvilia.rapiddeploy.domain.wmb.Broker;
import com.jalvilia.rapiddeploy.domain.wmb.BrokerRepository;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.IntegrationNodeManagerHandler;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultIntegrationNodeManagerHandler implements IntegrationNodeManagerHandler {

    /**
     * Also handed to LocalScriptRunner.getInstance on every command run.
     */
    private static final Log logger = LogFactory.getLog(DefaultIntegrationNodeManagerHandler.class);

    /**
     * Replaced by the repository passed to the constructor.
     */
    private BrokerRepository brokerRepository = new BrokerRepository();

    /**
     * Shared argument array for the next run; after clearCommands and setExecutable it holds
     * exactly [shell, shell flag, whole command string].
     */
    private final LinkedList<String> commandArguments = new LinkedList<String>();

    /**
     * Working directory for each run; it starts as the temp directory, and every action except
     * createListener resets it to the install's bin directory, so createListener runs in whatever
     * directory the previous action left.
     */
    private String startingDirectory = OsUtils.getTmpDir();
    /**
     * These six fields are set once by thisIsWindows or thisIsUnix and joined as sourceContext +
     * profileCmd + quote + commandSeparator, e.g. on Unix ". " + "./mqsiprofile" + "" + " ;" gives
     * ". ./mqsiprofile ;".
     */
    private String profileCmd;
    private String sourceContext;
    private String commandSeparator;
    private String executableShell;
    private String executableShellArg;
    private String quote;

    /**
     * Set by parseArguments to the token that follows -action; it stays null until such a token is
     * seen.
     */
    private String brokerAction;
    private boolean nextArgumentIsAction = false;

    /**
     * Maps the action names accepted after -action to the branches of manageBroker's switch.
     */
    public enum BrokerAction {
        CREATE_BROKER ("createBroker"),
        CREATE_AND_START_BROKER ("createAndStartBroker"),
        CREATE_AND_START_BROKER_AND_LISTENER ("createAndStartBrokerAndListener"),
        START_BROKER ("startBroker"),
        STOP_BROKER ("stopBroker"),
        DELETE_BROKER ("deleteBroker"),
        BESPOKE_COMMAND ("bespokeCommand"),
        BESPOKE_ACE_COMMAND ("bespokeACECommand");

        private String actionType;

        BrokerAction(final String actionType) {
            this.actionType = actionType;
        }

        public String getActionType() {
            return this.actionType;
        }

        /**
         * Case-insensitive linear search, so "STARTBROKER" returns START_BROKER; an unknown name
         * or null matches nothing, because equalsIgnoreCase(null) is false, and returns null,
         * which manageBroker turns into an exception.
         */
        public static BrokerAction getByActionType(String actionType) {
            for (BrokerAction action : BrokerAction.values()) {
                if (action.getActionType().equalsIgnoreCase(actionType)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * Class Constructor
     *
     * @param props
     * @param brokerRepository
     */
	public DefaultIntegrationNodeManagerHandler(Properties props , BrokerRepository brokerRepository) {

        this.brokerRepository = brokerRepository;
        String os = System.getProperty("os.name");
        // Only the first three letters of os.name, lower-cased, pick the shell: "Windows 10" gives
        // "win" and the Windows settings, while "Linux" gives "lin" and the Unix settings.
        String osPref = os.substring(0, 3).toLowerCase();

        logger.info("Operating System = " + System.getProperty("os.name"));

        if ( osPref.equals("win") ) {
            this.thisIsWindows();
        } else {
            this.thisIsUnix(os);
        }
	}

    /**
     * Create parameters in order to create a connection to the broker
     *
     * @param broker a broker object
     * @return A broker proxy to the broker
     */
    @Override
    public BrokerProxy connectToBroker (Broker broker) {
        String brokerHostName = broker.getBrokerHostName();
        int brokerPort = broker.getBrokerPort();
        int maxRetries = -1;
        int retryWaitMillis = -1;
        BrokerProxy bProxy;

        IntegrationNodeConnectionParameters bcp = new IntegrationNodeConnectionParameters(brokerHostName, brokerPort);
        bcp.setAdvancedConnectionParameters(maxRetries, retryWaitMillis);
        // The broker's service credentials are used for the admin connection as well as for
        // mqsicreatebroker.
        bcp.setUserID(broker.getServiceUserId());
        bcp.setPassword(broker.getServicePassword());

        try {
            logger.debug("Connecting to the integration node on hostname: " + brokerHostName + " Port: " + brokerPort + "...");
            bProxy = BrokerProxy.getInstance(bcp);

            // Check if the connection is active...
            if ( !bProxy.hasBeenPopulatedByBroker(true) ) {
                logger.info("The integration node is not responding.");
                throw new RapidDeployException ("Error while connecting to the integration node on " + brokerHostName + ":"
                        + brokerPort + "...");
            }

        } catch (ConfigManagerProxyException cmpEx) {
            // Proxy failures are printed to stderr and rethrown as RapidDeployException without
            // the original cause attached.
            cmpEx.printStackTrace();
            throw new RapidDeployException ("ERROR WHILE CONNECTING TO INTEGRATION NODE ON " + brokerHostName + ":"
                    + brokerPort + "...");
        }

        return bProxy;
    }

    /**
     * Disconnect from the broker
     *
     * @param brokerProxy A broker proxy to de broker
     */
    @Override
    public void disconnectfromBroker (BrokerProxy brokerProxy) {
        // Any failure while disconnecting is only logged, so callers always continue.
        try {
            logger.debug("Disconnecting from the Broker");
            brokerProxy.disconnect();

        } catch (Exception e) {
            logger.error(ExceptionHelper.stack2string(e));
        }
    }

    /**
     * Runs the broker action given after the "-action" argument
     *
     * @param manageBrokerParms command line arguments
     */
    @Override
    public void manageBroker( String[] manageBrokerParms ) {
        // Must run before the lookup, since it is the only place brokerAction is set.
        parseArguments(manageBrokerParms);

        BrokerAction action = BrokerAction.getByActionType(brokerAction);
        try {
            if (action == null) {
                throw new RapidDeployException("Error while performing broker manager action. Possible actions are createBroker, createAndStartBroker, createAndStartBrokerAndListener, " +
                        "startBroker, stopBroker, deleteBroker, bespokeCommand and bespokeACECommand");
            }

            // Combined actions run in order and stop at the first exception; an action that only
            // finds the node already in its target state returns normally, so the next step still
            // runs.
            switch (action) {
                case CREATE_BROKER:
                    createBroker();
                    break;
                case CREATE_AND_START_BROKER:
                    createBroker();
                    startBroker();
                    break;
                case CREATE_AND_START_BROKER_AND_LISTENER:
                    createBroker();
                    startBroker();
                    createListener();
                    break;
                case START_BROKER:
                    startBroker();
                    break;
                case STOP_BROKER:
                    stopBroker();
                    break;
                case DELETE_BROKER:
                    deleteBroker();
                    break;
                case BESPOKE_COMMAND:
                    bespokeCommand();
                    break;
                // The ACE action runs the same bespokeCommand as BESPOKE_COMMAND.
                case BESPOKE_ACE_COMMAND:
                    bespokeCommand();
                    break;
            }
        } catch (IOException e) {
            throw new RapidDeployException("Error while performing broker manager action " + brokerAction + ". ", e);
        }
    }

    /**
     * Assigns a variable named “brokerAction” with the action that the broker should execute.
     * Possible actions are createBroker, createAndStartBroker, createAndStartBrokerAndListener,
     * startBroker, stopBroker, deleteBroker, bespokeCommand and bespokeACECommand
     *
     * @param createBrokerParms Passes the command that needs to be executed to the tool
     */
    private void parseArguments( String[] createBrokerParms ) {
        // A token is taken as the action only directly after "-action": ["-action", "startBroker"]
        // sets "startBroker", every other token is ignored, and if "-action" appears twice the
        // later value wins.
        for ( String commandLineArg : createBrokerParms) {
            if ( "-action".equals(commandLineArg) ) {
                nextArgumentIsAction = true;
            } else {
                if (nextArgumentIsAction) {
                    brokerAction = commandLineArg;
                    nextArgumentIsAction = false;
                }
            }
        }
    }

    /**
     * Sets the shell and profile settings for Windows
     */
    private void thisIsWindows() {
        // Windows runs "cmd /c" and calls mqsiprofile.cmd directly, with "&" chaining the next
        // command.
        profileCmd = "mqsiprofile.cmd";
        sourceContext = "";
        commandSeparator = " &";
        executableShell = "cmd";
        executableShellArg = "/c";
        quote = "";
    }

    /**
     * Sets the shell and profile settings for unix
     *
     * @param os The operating system name
     */
    private void thisIsUnix(String os) {
        // Unix runs "/bin/sh -c" and sources ./mqsiprofile with ".", so the environment it sets
        // stays in the same shell for the command after ";".
        profileCmd = "./mqsiprofile";
        sourceContext =  ". ";
        commandSeparator = " ;";
        executableShell = "/bin/sh";
        executableShellArg = "-c";
        quote = "";
    }

    /**
     * Adds an argument to the list named "commandArguments"
     *
     * @param argument To add/append to the list
     */
    private void addCommandArgument(String argument) {
        // Null or empty arguments are dropped, so an empty shell flag adds no element.
        if ( argument != null &&
                argument.length() > 0 ) {
            commandArguments.add(argument);
        }
    }

    /**
     * Clear the list named "commandArguments"
     */
    private void clearCommands() {
        // Each action calls this before building its command so no arguments from an earlier run
        // are carried over.
        commandArguments.clear();
    }

    /**
     * Sets the executable to execute
     *
     * @param executable
     */
    private void setExecutable(String executable) {
        // addFirst puts the shell at the head; after clearCommands the list becomes e.g.
        // ["/bin/sh", "-c", ". ./mqsiprofile ; mqsistart NODE1"].
        commandArguments.addFirst(executableShell);
        this.addCommandArgument(executableShellArg);
        this.addCommandArgument(executable);
    }

    /**
     * Executes the command to run
     *
     * @return the command standard output
     * @throws CommandExecutionException
     * @throws CommandInvocationException
     */
    private String executeCommand() throws CommandExecutionException, CommandInvocationException {
        // Runs the current argument list in startingDirectory with an empty map as the environment
        // argument; the text returned by the runner is passed back.
        return LocalScriptRunner.getInstance(logger).run(
                commandArguments.toArray(new String[commandArguments.size()]), true, new HashMap(), startingDirectory);
    }

    /**
     * Executes the command to run and returns the stdout if it detects the successful completion message.
     *
     * @param exitString Exit message that the command throws upon successful completion
     * @return the command standard output
     * @throws CommandExecutionException
     * @throws CommandInvocationException
     */
    private String executeCommand(String exitString)  throws CommandExecutionException, CommandInvocationException {
        // Same as the overload above, but exitString is also passed to the runner, as the success
        // text to look for.
        return LocalScriptRunner.getInstance(logger).run(
                commandArguments.toArray(new String[commandArguments.size()]), true, new HashMap(), startingDirectory, exitString);
    }

    /**
     * Create String represent the command to pass it to the logger
     *
     * @return String represent the command to pass it to the logger
     */
    private String printCommand(){
        // The result starts with a space and puts one after every argument, e.g. " cmd /c
        // mqsiprofile.cmd & mqsistop N ".
        String output =" ";
        for (String arg : commandArguments ){
            output = output.concat(arg) + " ";
        }
        return output;
    }

    /**
     * Creates and executes the command string for creating a new broker
     *
     * @throws IOException
     */
    private void createBroker() throws IOException {

        clearCommands();

        Broker broker = brokerRepository.getFirstBroker();

        String commandString = "";
        // Setting the directory to the install's bin lets the relative "./mqsiprofile" on Unix
        // resolve.
        startingDirectory = broker.getBinaryInstallLocation() + "/bin";
        commandString = sourceContext + profileCmd + quote + commandSeparator;

        // If the property has a bespoke command assign it to a variable and do not append the generated command string
        if (broker.getManageBrokerBespokeCommand() != null) {
            commandString = commandString + " " + broker.getManageBrokerBespokeCommand();

        // Otherwise generate the command string and pass it to the variable commandArguments
        } else {

            commandString = commandString + " mqsicreatebroker";
            commandString = commandString + " " + broker.getBrokerPhysicalName();

            // The user id (-i) and password (-a) are appended whenever they are non-empty.
            if ( !broker.getServiceUserId().isEmpty() ) { // Windows domain ID
                commandString = commandString + " -i";
                commandString = commandString + " " + broker.getServiceUserId();
            }

            if ( !broker.getServicePassword().isEmpty() ) { // Windows password
                commandString = commandString + " -a";
                commandString = commandString + " " + broker.getServicePassword();
            }

            // Each string option below adds its flag and value only when the value is non-null and
            // non-empty, e.g. queue manager "QM1" appends " -q QM1".
            if ( broker.getBrokerQmgrName() != null && !broker.getBrokerQmgrName().isEmpty() ) {
                commandString = commandString + " -q";
                commandString = commandString + " " + broker.getBrokerQmgrName();
            }

            if ( broker.getConfigurationChangeTimeout() != null && !broker.getConfigurationChangeTimeout().isEmpty() ) {
                commandString = commandString + " -g";
                commandString = commandString + " " + broker.getConfigurationChangeTimeout();
            }

            if ( broker.getInternalConfigurationTimeout() != null && !broker.getInternalConfigurationTimeout().isEmpty() ) {
                commandString = commandString + " -k";
                commandString = commandString + " " + broker.getInternalConfigurationTimeout();
            }

            if ( broker.getWorkPath() != null && !broker.getWorkPath().isEmpty() ) {
                commandString = commandString + " -w";
                commandString = commandString + " " + broker.getWorkPath();
            }

            if ( broker.getSharedWorkPath() != null && !broker.getSharedWorkPath().isEmpty() ) {
                commandString = commandString + " -e";
                commandString = commandString + " " + broker.getSharedWorkPath();
            }

            if ( broker.getUserLilPath() != null && !broker.getUserLilPath().isEmpty() ) {
                commandString = commandString + " -l";
                commandString = commandString + " " + broker.getUserLilPath();
            }

            // Flag-only options are added only when the value is "true", case ignored; "false" or
            // "yes" adds nothing.
            if ( broker.getMqFastPath() != null && !broker.getMqFastPath().isEmpty() ) {
                if ( "true".equalsIgnoreCase(broker.getMqFastPath()) ) {
                    commandString = commandString + " -t";
                }
            }

            if ( broker.getMigratePubSub() != null && !broker.getMigratePubSub().isEmpty() ) {
                if ( "true".equalsIgnoreCase(broker.getMigratePubSub() )) {
                    commandString = commandString + " -m";
                }
            }

            if ( broker.getStatisticsMajorInterval() != null && !broker.getStatisticsMajorInterval().isEmpty() ) {
                commandString = commandString + " -v";
                commandString = commandString + " " + broker.getStatisticsMajorInterval();
            }

            if ( broker.getHttpListenerPort() != null && !broker.getHttpListenerPort().isEmpty() ) {
                commandString = commandString + " -P";
                commandString = commandString + " " + broker.getHttpListenerPort();
            }

            if ( broker.getIcuConverterPath() != null && !broker.getIcuConverterPath().isEmpty() ) {
                commandString = commandString + " -c";
                commandString = commandString + " " + broker.getIcuConverterPath();
            }

            if ( broker.getLdapPrincipal() != null && !broker.getLdapPrincipal().isEmpty() ) {
                commandString = commandString + " -y";
                commandString = commandString + " " + broker.getLdapPrincipal();
            }

            if ( broker.getLdapCredentials() != null && !broker.getLdapCredentials().isEmpty() ) {
                commandString = commandString + " -z";
                commandString = commandString + " " + broker.getLdapCredentials();
            }

            if ( broker.getUserExitPath() != null && !broker.getUserExitPath().isEmpty() ) {
                commandString = commandString + " -x";
                commandString = commandString + " " + broker.getUserExitPath();
            }

            if ( broker.getOperationMode() != null && !broker.getOperationMode().isEmpty() ) {
                commandString = commandString + " -o";
                commandString = commandString + " " + broker.getOperationMode();
            }

            if ( broker.getAdminSecurity() != null && !broker.getAdminSecurity().isEmpty() ) {
                commandString = commandString + " -s";
                commandString = commandString + " " + broker.getAdminSecurity();
            }

            if ( broker.getMQService() != null && !broker.getMQService().isEmpty() ) {
                commandString = commandString + " -d";
                commandString = commandString + " " + broker.getMQService();
            }
        }

        try {
            this.setExecutable(commandString);
            if (broker.getServicePassword() != null) {
                // Every occurrence of the password text in the logged command is replaced with
                // asterisks; the command that runs still contains it.
                logger.info("Running Command: " + printCommand().replace(broker.getServicePassword(), "****************"));
            } else {
                logger.info("Running Command: " + printCommand());
            }
            // The run must produce the text "Successful command completion" to count as a success.
            executeCommand("Successful command completion");
            logger.info("Integration Node Successfully Created.");

        } catch (Exception e) {
            // A message containing BIP8087E is taken to mean the node already exists: it logs a
            // warning and returns normally, so a combined action goes on to start the node.
            if (e.getMessage() != null && e.getMessage().contains("BIP8087E")) {
                logger.warn("Integration Node " + broker.getBrokerPhysicalName() + " Already Exists........");
                return;
            }
            logger.error(e.getMessage(), e);
            // Other failures are logged with their stack and rethrown without the cause attached.
            throw new RapidDeployException("The Create Integration Node command has failed");
        }
    }

    /**
     * Creates and executes the command string for starting an existing broker
     *
     * @throws IOException
     */
    private void startBroker() throws IOException {
        Broker broker = brokerRepository.getFirstBroker();

        clearCommands();

        String commandString = "";
        startingDirectory = broker.getBinaryInstallLocation() + "/bin";
        commandString = sourceContext + profileCmd + quote + commandSeparator;
        commandString = commandString + " mqsistart";
        commandString = commandString + " " + broker.getBrokerPhysicalName();

        try {
            this.setExecutable(commandString);
            logger.info("Running Command: " + printCommand());
            // Success here is keyed to output containing BIP8096I.
            executeCommand("BIP8096I");
            logger.info("Integration Node Successfully Started.");

        } catch (Exception e) {
            // BIP8018E in the message is taken to mean the node is already running and ends the
            // method normally.
            if ( e.getMessage().contains("BIP8018E") ) {
                logger.warn("Integration Node " + broker.getBrokerPhysicalName() + " Already Running........");
                return;
            }
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("The Integration Node has failed to start");
        }
    }

    /**
     * Create and start a listener if doesn't exist
     *
     * @throws IOException
     */
    private void createListener() throws IOException {
        String qmgrlistenerName;
        Broker broker = brokerRepository.getFirstBroker();
        clearCommands();
        String listenerDefinition;
        String startListenerCmd;

        // Uses the configured listener name, or else the queue manager name plus ".LISTENER", e.g.
        // "QM1" gives "QM1.LISTENER".
        if ( broker.getBrokerListener() != null && !broker.getBrokerListener().isEmpty() ) {
            qmgrlistenerName = broker.getBrokerListener();
        } else {
            logger.debug("Broker Listener (property <brokerListener>) not specified will create default.");
            qmgrlistenerName = broker.getBrokerQmgrName() + ".LISTENER";
        }

        // Decided by OsUtils.isUnix rather than the constructor's choice; on Unix the MQSC text is
        // single-quoted because sh treats bare parentheses as syntax.
        if ( OsUtils.isUnix() ) {
            listenerDefinition = "'DEFINE LISTENER(" + qmgrlistenerName + ") TRPTYPE(TCP) CONTROL(QMGR) PORT(" + broker.getBrokerPort() + ") REPLACE'";
            startListenerCmd = "'START LISTENER(" + qmgrlistenerName + ")'";

        } else {
            // Here the MQSC text is left unquoted.
            listenerDefinition = "DEFINE LISTENER(" + qmgrlistenerName + ") TRPTYPE(TCP) CONTROL(QMGR) PORT(" + broker.getBrokerPort() + ") REPLACE";
            startListenerCmd = "START LISTENER(" + qmgrlistenerName + ")";
        }
        // Gives e.g. "echo 'DEFINE LISTENER(QM1.LISTENER) TRPTYPE(TCP) CONTROL(QMGR) PORT(1414)
        // REPLACE' | runmqsc QM1"; no profile prefix is used, and the port is the broker port.
        this.setExecutable("echo " + listenerDefinition + " | runmqsc " + broker.getBrokerQmgrName());

        try {
            logger.info("Running Command: " + printCommand());
            // No success text is checked; REPLACE redefines an existing listener, so repeated runs
            // do not fail on an existing definition.
            executeCommand();
            logger.info("The listener has been successfully created.");

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("Failed to create the listener.");
        }

        // Clears the define command so the start command runs alone.
        clearCommands();

        this.setExecutable("echo " + startListenerCmd + "| runmqsc " + broker.getBrokerQmgrName());

        try {
            logger.info("Running Command: " + printCommand());
            executeCommand();
            logger.info("The listener has been started successfully.");

        } catch (Exception e) {
            // AMQ8730 in the message is taken to mean the listener is already running and ends the
            // method normally; any other failure is rethrown.
            if ( e.getMessage().contains("AMQ8730") ) {
                logger.warn("Listener " + qmgrlistenerName + " Already Started........");
                return;
            }
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("Failed to start the listener.");
        }
    }

    /**
     * Creates and executes the command string for stopping an existing broker
     *
     * @throws IOException
     */
    private void stopBroker() throws IOException {

        Broker broker = brokerRepository.getFirstBroker();

        clearCommands();
        String commandString = "";
        startingDirectory = broker.getBinaryInstallLocation() + "/bin";
        commandString = sourceContext + profileCmd + quote + commandSeparator;
        commandString = commandString + " mqsistop";
        commandString = commandString + " " + broker.getBrokerPhysicalName();

        try {
            this.setExecutable(commandString);
            logger.info("Running Command: " + printCommand());
            // No success text is checked for mqsistop.
            executeCommand();
            logger.info("Integration Node Successfully Stopped.");

        } catch (Exception e) {
            // BIP8019E in the message is taken to mean the node is already stopped and ends the
            // method normally.
            if ( e.getMessage().contains("BIP8019E") ) {
                logger.warn("Integration Node " + broker.getBrokerPhysicalName() + " Already Stopped........");
                return;
            }
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("The Integration Node has failed to stop");
        }
    }

    /**
     * Creates and executes the command string for deleting an existing broker
     *
     * @throws IOException
     */
    private void deleteBroker() throws IOException {
        Broker broker = brokerRepository.getFirstBroker();

        clearCommands();
        String commandString = "";
        startingDirectory = broker.getBinaryInstallLocation() + "/bin";
        commandString = sourceContext + profileCmd + quote + commandSeparator;
        commandString = commandString + " mqsideletebroker";
        commandString = commandString + " " + broker.getBrokerPhysicalName();

        try {
            this.setExecutable(commandString);
            logger.info("Running Command: " + printCommand());
            executeCommand();
            logger.info("Integration Node Successfully Deleted.");

        } catch (Exception e) {
            // BIP8868W in the message is taken to mean the node does not exist and only logs a
            // warning.
            if ( e.getMessage().contains("BIP8868W") ) {
                logger.warn("Integration Node " + broker.getBrokerPhysicalName() + " is not known........");
                return;
            }
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("The Integration Node has failed to delete");
        }
    }

    /**
     * Creates and executes a bespoke command for managing an existing broker
     */
    private void bespokeCommand() {
        // Runs the broker's manageBrokerBespokeCommand after the profile prefix, in the install's
        // bin directory.
        Broker broker = brokerRepository.getFirstBroker();

        clearCommands();
        String commandString = "";
        startingDirectory = broker.getBinaryInstallLocation() + "/bin";
        commandString = sourceContext + profileCmd + quote + commandSeparator;
        commandString = commandString + " " + broker.getManageBrokerBespokeCommand();

        try {
            this.setExecutable(commandString);
            logger.info("Running Command: " + printCommand());
            executeCommand();
            logger.info("Integration Node Bespoke Command Successfully.");

        } catch (Exception e) {
            // Unlike the other actions, no error text is treated as acceptable, so every failure
            // is rethrown.
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("The Bespoke Integration Node command has failed");
        }
    }
}
