/*
 * Runs lifecycle actions for an integration node (create, start, stop, delete, a listener, or a
 * custom command) by building one shell command line and handing it to LocalScriptRunner, and
 * separately opens and closes BrokerProxy connections. manageBroker reads the action from its
 * arguments, maps it to a BrokerAction and calls the matching private methods in order. Each of
 * those methods reads the first Broker from the repository, clears the shared commandArguments
 * list, builds a profile-then-command string and runs it. The list, the working directory and the
 * parsed action are instance fields that carry over from one call to the next.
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

/**
 * WMB plugin to handle Integration Node connection and supplied actions:
 * createBroker, createAndStartBroker, createAndStartBrokerAndListener, startBroker,
 * stopBroker, deleteBroker, bespokeCommand, bespokeACECommand
 */
public class DefaultIntegrationNodeManagerHandler implements IntegrationNodeManagerHandler {

    private static final Log logger = LogFactory.getLog(DefaultIntegrationNodeManagerHandler.class);

    /**
     * Replaced by the constructor's argument, and every action reads only its first Broker.
     */
    private BrokerRepository brokerRepository = new BrokerRepository();

    /**
     * Holds the argument vector being built. Each action must call clearCommands before
     * setExecutable, or it would add to the previous command's arguments.
     */
    private final LinkedList<String> commandArguments = new LinkedList<String>();

    /**
     * Starts as the temp dir. Each action except createListener resets it to the broker's bin
     * directory, so createListener runs wherever the previous action left it.
     */
    private String  startingDirectory = OsUtils.getTmpDir(); // Directory for the exec command

    /**
     * These shell-specific pieces are set once by thisIsWindows or thisIsUnix and joined into
     * every command string.
     */
    private String profileCmd;
    private String sourceContext;
    private String commandSeparator;
    private String executableShell;
    private String executableShellArg;
    private String quote;

    /**
     * Set by parseArguments and kept between calls, so a call without "-action" reuses the
     * previous action.
     */
    private String brokerAction;

    /**
     * Kept as a field, so it carries the "-action seen" state across the loop in parseArguments.
     */
    private boolean nextArgumentIsAction = false;

    /**
     * Maps the action names accepted after "-action" to constants. Both bespoke names lead to the
     * same bespokeCommand method.
     */
    public static enum BrokerAction {
        CREATE_BROKER("createBroker"),
        CREATE_AND_START_BROKER("createAndStartBroker"),
        CREATE_AND_START_BROKER_AND_LISTENER("createAndStartBrokerAndListener"),
        START_BROKER("startBroker"),
        STOP_BROKER("stopBroker"),
        DELETE_BROKER("deleteBroker"),
        BESPOKE_COMMAND("bespokeCommand"),
        BESPOKE_ACE_COMMAND("bespokeACECommand");

        private String actionType;

        private BrokerAction(final String actionType) {
            this.actionType = actionType;
        }

        public String getActionType() {
            return this.actionType;
        }

        /**
         * Matches ignoring case, so "STARTBROKER" finds START_BROKER. A null or unknown name
         * matches nothing and returns null, which manageBroker turns into an error.
         */
        public static BrokerAction getByActionType(String actionType) {
            for (BrokerAction action : BrokerAction.values()) {
                if (action.getActionType().equalsIgnoreCase(actionType)) {
                    return action;
                }
            }
            return null;
        }
    };

    /**
     * Chooses the Windows or Unix command pieces from the os.name system property.
     */
    public DefaultIntegrationNodeManagerHandler(Properties props, BrokerRepository brokerRepository) {
        this.brokerRepository = brokerRepository;

        final String os = System.getProperty("os.name");
        // Takes the first three characters in lower case, so "Windows Server" gives "win" and any
        // other name takes the Unix setup.
        final String osPref = os.substring(0,3).toLowerCase();
        logger.info("Operating System = " + System.getProperty("os.name"));
        if (osPref.equals("win"))
            this.thisIsWindows();
        else
            this.thisIsUnix(os);


    }

    /**
     * Builds connection parameters from the broker's host, port and service credentials. It
     * returns the proxy only if the proxy reports that the node has populated it, and throws
     * RapidDeployException otherwise.
     */
    @Override
    public BrokerProxy connectToBroker(Broker broker) {

        String hostName = broker.getBrokerHostName();
        int portNum = broker.getBrokerPort();
        int connectionTimeoutMillis = -1;
        int operationTimeoutMillis = -1;
        BrokerProxy bProxy;

        IntegrationNodeConnectionParameters bcp = new IntegrationNodeConnectionParameters(hostName, portNum);

        // Both timeouts are passed as -1.
        bcp.setAdvancedConnectionParameters(connectionTimeoutMillis,operationTimeoutMillis);
        bcp.setUserID(broker.getServiceUserId());
        bcp.setPassword(broker.getServicePassword());

        try {
            logger.debug("Connecting to the integration node on hostname: " + hostName + " Port: " + portNum + "...");
            bProxy = BrokerProxy.getInstance(bcp);
            boolean populated = bProxy.hasBeenPopulatedByBroker(true);
            if (!populated){
                logger.info("The integration node is not responding.");
                throw new RapidDeployException("Error while connecting to the integration node on " + hostName + ":" + portNum + "...");
            }

            return bProxy;

        }catch (ConfigManagerProxyException cmpEx) {
            // The library exception's stack trace goes to standard error, and it is rethrown as a
            // RapidDeployException that names host and port.
            cmpEx.printStackTrace();
            throw new RapidDeployException("ERROR WHILE CONNECTING TO INTEGRATION NODE ON " + hostName + ":" + portNum + "...");
        }
    }

    /**
     * Any exception from disconnect is logged as a stack trace and swallowed, so the caller never
     * sees a failure here.
     */
    @Override
    public void disconnectfromBroker(BrokerProxy brokerProxy) {
        try {
            //Disconnect from the broker
            logger.debug("Disconnecting from the Broker");
            brokerProxy.disconnect();
        }catch (Exception e){
            logger.error(ExceptionHelper.stack2string(e));

        }
    }

    /**
     * Parses the arguments, resolves the action and runs its steps in order. Any
     * RapidDeployException thrown by a step stops the remaining steps, while IOException is
     * wrapped with the action name.
     */
    @Override
    public void manageBroker(String[] manageBrokerParms) {

        parseArguments(manageBrokerParms);

        final BrokerAction action = BrokerAction.getByActionType(brokerAction);

        try {
            if (action == null){
                throw new RapidDeployException("Error while performing broker manager action. Possible actions are createBroker, " +
                        "createAndStartBroker, createAndStartBrokerAndListener, startBroker, stopBroker, deleteBroker, bespokeCommand and bespokeACECommand");
            }
            else{
                switch (action) {
                    case CREATE_BROKER:
                        createBroker();
                        break;
                    case CREATE_AND_START_BROKER:
                        createBroker();
                        startBroker();
                        break;
                    // If the node already exists, createBroker only warns, so the start and
                    // listener steps still run.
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
                    case BESPOKE_ACE_COMMAND:
                        bespokeCommand();
                        break;
                    default:
                        break;
                }
            }
        }catch (IOException e){
            // Wraps IOException. RapidDeployException from the steps passes through unchanged.
            throw new RapidDeployException("Error while performing broker manager action " + brokerAction + ". " , e);
        }

    }

    /**
     * Scans every token, so with several "-action" pairs the last one wins, e.g.
     * {"-action","stopBroker","-action","startBroker"} gives startBroker. Tokens not following
     * "-action" are ignored.
     */
    private void parseArguments(String[] createBrokerParms) {
        // the argument following "-action" is taken as the broker action
        for (final String commandLineArg : createBrokerParms) {
            if ("-action".equals(commandLineArg)) {
                nextArgumentIsAction = true;
            }
            else if (nextArgumentIsAction) {
                brokerAction = commandLineArg;
                nextArgumentIsAction = false;
            }
        }


    }

    /**
     * Windows form: "mqsiprofile.cmd & <command>" run by "cmd /c".
     */
    private void thisIsWindows() {
        profileCmd  = "mqsiprofile.cmd";
        sourceContext   = "";
        commandSeparator= " &";
        executableShell = "cmd";
        executableShellArg= "/c"; // 'c' to start the command, 'k' to leave console open
        quote = "";
    }

    /**
     * Unix form: ". ./mqsiprofile ; <command>" run by "/bin/sh -c". The profile path is relative,
     * so it depends on startingDirectory being the bin directory.
     */
    private void thisIsUnix(String OS) {
        profileCmd  = "./mqsiprofile";
        sourceContext   = ". ";
        commandSeparator= " ;";
        executableShell = "/bin/sh";
        executableShellArg= "-c";
        quote   = "";
    }

    /**
     * Skips null or empty arguments, so an empty shell argument adds nothing to the vector.
     */
    private void addCommandArgument(String argument){
        if (argument != null && argument.length() > 0 ) {
            commandArguments.add(argument);
        }
    }

    private void clearCommands()
    {
        commandArguments.clear();
    }

    /**
     * Produces a three-part vector: shell, shell flag, and the whole command string as one
     * argument. On Unix with node NODE1 this gives {"/bin/sh", "-c", ". ./mqsiprofile ; mqsistart
     * NODE1"}, so the shell, not the runner, splits and sequences the commands.
     */
    private void setExecutable(String executable) {
        commandArguments.addFirst(executableShell);
        addCommandArgument(executableShellArg);
        addCommandArgument(executable);
    }

    /**
     * Runs the current argument vector in startingDirectory with an empty map as the extra
     * environment argument. Runner failures surface as CommandExecutionException or
     * CommandInvocationException.
     */
    private String executeCommand() throws CommandExecutionException,CommandInvocationException{

        LocalScriptRunner lsr = LocalScriptRunner.getInstance(logger);

        return lsr.run(commandArguments.toArray(new String[commandArguments.size()]), true, new HashMap<String, String>(), startingDirectory);
    }

    /**
     * Same as executeCommand but forwards exitString to the runner. createBroker and startBroker
     * use this form.
     */
    private String executeCommand(final String exitString)throws CommandExecutionException,CommandInvocationException {
        LocalScriptRunner lsr = LocalScriptRunner.getInstance(logger);
        return lsr.run(commandArguments.toArray(new String[commandArguments.size()]), true, new HashMap<String, String>(), startingDirectory, exitString);
    }

    /**
     * Joins the arguments with a leading and a trailing space, for log lines only.
     */
    private String printCommand(){
        String output=" ";
        for (String arg : commandArguments) {
            output = output.concat(arg)+" ";
        }
        return output;
    }

    /**
     * A configured bespoke command replaces mqsicreatebroker and all its flags. Otherwise each
     * non-empty broker property adds its flag and value, e.g. name NODE1, user svc, password pw,
     * queue manager QM1 gives "mqsicreatebroker NODE1 -i svc -a pw -q QM1".
     */
    private void createBroker () throws IOException{
        clearCommands();
        Broker broker = brokerRepository.getFirstBroker();
        String commandString = "";
        // Sets the working directory so the relative profile command is found in the install's bin
        // directory.
        startingDirectory = broker.getBinaryInstallLocation() + "/" + "bin";
        commandString = sourceContext + profileCmd + quote + commandSeparator;

        if (broker.getManageBrokerBespokeCommand() != null) {
            commandString = commandString + " " + broker.getManageBrokerBespokeCommand();
        }
        else{
            commandString = commandString + " " + "mqsicreatebroker";
            commandString = commandString + " " + broker.getBrokerPhysicalName();
            if (!broker.getServiceUserId().isEmpty()) {
                commandString = commandString +" " + "-i";
                commandString = commandString + " " + broker.getServiceUserId();
            }
            if (!broker.getServicePassword().isEmpty()) {
                commandString = commandString +" " + "-a";
                commandString = commandString + " " + broker.getServicePassword();
            }
            if ((broker.getBrokerQmgrName() != null) && !broker.getBrokerQmgrName().isEmpty()) {
                commandString = commandString +" " + "-q";
                commandString = commandString + " " + broker.getBrokerQmgrName();
            }
            if ((broker.getConfigurationChangeTimeout() != null) && !broker.getConfigurationChangeTimeout().isEmpty()) {
                commandString = commandString +" " + "-g";
                commandString = commandString + " " + broker.getConfigurationChangeTimeout();
            }
            if ((broker.getInternalConfigurationTimeout() != null) && !broker.getInternalConfigurationTimeout().isEmpty()) {
                commandString = commandString +" " + "-k";
                commandString = commandString + " " + broker.getInternalConfigurationTimeout();
            }
            if ((broker.getWorkPath() != null) && !broker.getWorkPath().isEmpty()) {
                commandString = commandString +" " + "-w";
                commandString = commandString + " " + broker.getWorkPath();
            }
            if ((broker.getSharedWorkPath() != null) && !broker.getSharedWorkPath().isEmpty()) {
                commandString = commandString +" " + "-e";
                commandString = commandString + " " + broker.getSharedWorkPath();
            }
            if ((broker.getUserLilPath() != null) && !broker.getUserLilPath().isEmpty()) {
                commandString = commandString +" " + "-l";
                commandString = commandString + " " + broker.getUserLilPath();
            }
            // Flags -t and -m take no value and are added only when the property equals "true",
            // ignoring case. Any other text leaves them out.
            if ((broker.getMqFastPath() != null) && !broker.getMqFastPath().isEmpty() && "true".equalsIgnoreCase(broker.getMqFastPath())) {
                commandString = commandString +" " + "-t";
            }
            if ((broker.getMigratePubSub() != null) && !broker.getMigratePubSub().isEmpty() && "true".equalsIgnoreCase(broker.getMigratePubSub())) {
                commandString = commandString +" " + "-m";
            }
            if ((broker.getStatisticsMajorInterval() != null) && !broker.getStatisticsMajorInterval().isEmpty()) {
                commandString = commandString +" " + "-v";
                commandString = commandString + " " + broker.getStatisticsMajorInterval();
            }
            if ((broker.getHttpListenerPort() != null) && !broker.getHttpListenerPort().isEmpty()) {
                commandString = commandString +" " + "-P";
                commandString = commandString + " " + broker.getHttpListenerPort();
            }
            if ((broker.getIcuConverterPath() != null) && !broker.getIcuConverterPath().isEmpty()) {
                commandString = commandString +" " + "-c";
                commandString = commandString + " " + broker.getIcuConverterPath();
            }
            if ((broker.getLdapPrincipal() != null) && !broker.getLdapPrincipal().isEmpty()) {
                commandString = commandString +" " + "-y";
                commandString = commandString + " " + broker.getLdapPrincipal();
            }
            if ((broker.getLdapCredentials() != null) && !broker.getLdapCredentials().isEmpty()) {
                commandString = commandString +" " + "-z";
                commandString = commandString + " " + broker.getLdapCredentials();
            }
            if ((broker.getUserExitPath() != null) && !broker.getUserExitPath().isEmpty()) {
                commandString = commandString +" " + "-x";
                commandString = commandString + " " + broker.getUserExitPath();
            }
            if ((broker.getOperationMode() != null) && !broker.getOperationMode().isEmpty()) {
                commandString = commandString +" " + "-o";
                commandString = commandString + " " + broker.getOperationMode();
            }
            if ((broker.getAdminSecurity() != null) && !broker.getAdminSecurity().isEmpty()) {
                commandString = commandString +" " + "-s";
                commandString = commandString + " " + broker.getAdminSecurity();
            }
            if ((broker.getMQService() != null) && !broker.getMQService().isEmpty()) {
                commandString = commandString +" " + "-d";
                commandString = commandString + " " + broker.getMQService();
            }
        }
        // The password and LDAP credentials appear in plain text in the executed command. Only the
        // logged copy is altered.
        try {
            this.setExecutable(commandString);
            // mask secrets literally before logging the command line
            String loggedCommand = this.printCommand();
            if ((broker.getServicePassword() != null) && !broker.getServicePassword().isEmpty()){
                // String.replace masks every occurrence of the secret text anywhere in the logged
                // line, not just the flag value.
                loggedCommand = loggedCommand.replace(broker.getServicePassword(), "****************");
            }
            if ((broker.getLdapCredentials() != null) && !broker.getLdapCredentials().isEmpty()){
                loggedCommand = loggedCommand.replace(broker.getLdapCredentials(), "****************");
            }
            logger.info("Running Command: " + loggedCommand);
            this.executeCommand("Successful command completion");
            logger.info("Integration Node Successfully Created.");
        } catch (Exception e) {
            // A failure whose message contains BIP8087E is logged as "already exists" and does not
            // throw, so repeated creates do not fail. A null message falls through to the error
            // branch.
            if (e.getMessage()!= null && e.getMessage().contains("BIP8087E")) {
                logger.warn("Integration Node " + broker.getBrokerPhysicalName() + " Already Exists........");
            } else {
                logger.error(e.getMessage(),e);
                throw new RapidDeployException("The Create Integration Node command has failed");
            }
        }
    }

    /**
     * Runs mqsistart for the first broker and passes BIP8096I to the runner as the exit string. A
     * message containing BIP8018E is treated as "already running" and only warned.
     */
    private void startBroker() throws IOException{

        Broker broker = brokerRepository.getFirstBroker();
        clearCommands();
        String commandString = "";
        startingDirectory = broker.getBinaryInstallLocation() + "/" + "bin";
        commandString = sourceContext + profileCmd + quote + commandSeparator;
        commandString = commandString+ " " + "mqsistart";
        commandString = commandString+ " " + broker.getBrokerPhysicalName();
        try {
            this.setExecutable(commandString);
            logger.info("Running Command: " + this.printCommand());
            this.executeCommand("BIP8096I");
            logger.info("Integration Node Successfully Started.");

        }catch (Exception e) {
            if (e.getMessage().contains("BIP8018E")) {
                logger.warn("Integration Node " + broker.getBrokerPhysicalName() + " Already Running........");
            } else {
                logger.error(e.getMessage(),e);
                throw new RapidDeployException("The Integration Node has failed to start");
            }
        }
    }

    /**
     * Defines and then starts an MQ TCP listener on the broker's queue manager through runmqsc,
     * using the broker port. It runs without the mqsiprofile prefix and in whatever directory the
     * previous action set.
     */
    private void createListener() throws IOException{
        Broker broker = brokerRepository.getFirstBroker();
        clearCommands();
        String qmgrlistenerName = null;
        if ((broker.getBrokerListener() != null) && !broker.getBrokerListener().isEmpty()) {
            qmgrlistenerName = broker.getBrokerListener();
        }
        else{
            logger.debug("Broker Listener (property <brokerListener>) not specified will create default.");
            // With no listener name configured, it uses the queue manager name plus ".LISTENER",
            // e.g. QM1 gives QM1.LISTENER.
            qmgrlistenerName = broker.getBrokerQmgrName() + ".LISTENER";
        }
        String listenerDefinition ;
        String startListenerCmd ;

        // Uses OsUtils.isUnix here rather than the os.name check from the constructor. On Unix the
        // MQSC text is single-quoted so the shell's echo passes the parentheses through unchanged.
        // The Windows form has no quotes.
        if (OsUtils.isUnix()) {
            listenerDefinition = "'DEFINE LISTENER(" + qmgrlistenerName + ") TRPTYPE(TCP) CONTROL(QMGR) PORT(" + broker.getBrokerPort() + ") REPLACE'";
            startListenerCmd = "'START LISTENER(" + qmgrlistenerName +")'";
        }
        else {
            listenerDefinition = "DEFINE LISTENER(" + qmgrlistenerName + ") TRPTYPE(TCP) CONTROL(QMGR) PORT(" + broker.getBrokerPort() + ") REPLACE";
            startListenerCmd = "START LISTENER(" + qmgrlistenerName +")";
        }
        // On Unix this runs: /bin/sh -c "echo 'DEFINE LISTENER(QM1.LISTENER) TRPTYPE(TCP)
        // CONTROL(QMGR) PORT(2414) REPLACE' | runmqsc QM1". Any failure throws.
        this.setExecutable("echo " + listenerDefinition + " | runmqsc " + broker.getBrokerQmgrName());
        try {
            logger.info("Running Command: " + this.printCommand());
            this.executeCommand();
            logger.info("The listener has been successfully created.");
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            throw new RapidDeployException("Failed to create the listener.");
        }

        // Clears the define command so the start command is built on an empty vector.
        this.clearCommands();
        this.setExecutable("echo " + startListenerCmd + "| runmqsc " + broker.getBrokerQmgrName());
        try {
            logger.info("Running Command: " + this.printCommand());
            this.executeCommand();
            logger.info("The listener has been started successfully.");
        } catch (Exception e) {
            // A message containing AMQ8730 is taken as "already started" and only warned.
            if (e.getMessage().contains("AMQ8730")) {
                logger.warn("Listener " + qmgrlistenerName + " Already Started........");
            } else {
                logger.error(e.getMessage(),e);
                throw new RapidDeployException("Failed to start the listener.");
            }
        }
    }

    /**
     * Runs mqsistop for the first broker. A message containing BIP8019E counts as "already
     * stopped" and does not throw.
     */
    private void stopBroker() throws IOException{
        Broker broker = brokerRepository.getFirstBroker();
        clearCommands();
        String commandString = "";
        startingDirectory = broker.getBinaryInstallLocation() + "/" + "bin";
        commandString = sourceContext + profileCmd + quote + commandSeparator;
        commandString = commandString+ " " + "mqsistop";
        commandString = commandString+ " " + broker.getBrokerPhysicalName();
        try {
            this.setExecutable(commandString);
            logger.info("Running Command: " + this.printCommand());
            this.executeCommand();
            logger.info("Integration Node Successfully Stopped.");
        } catch (Exception e) {
            if (e.getMessage().contains("BIP8019E")) {
                logger.warn("Integration Node " + broker.getBrokerPhysicalName() + " Already Stopped........");
            } else {
                logger.error(e.getMessage(),e);
                throw new RapidDeployException("The Integration Node has failed to stop");
            }
        }
    }

    /**
     * Runs mqsideletebroker for the first broker. A message containing BIP8868W is logged as "not
     * known" rather than thrown.
     */
    private void deleteBroker() throws IOException{
        Broker broker = brokerRepository.getFirstBroker();
        clearCommands();
        String commandString = "";
        startingDirectory = broker.getBinaryInstallLocation() + "/" + "bin";
        commandString = sourceContext + profileCmd + quote + commandSeparator;
        commandString = commandString+ " " + "mqsideletebroker" ;
        commandString = commandString+ " " + broker.getBrokerPhysicalName();
        try {
            this.setExecutable(commandString);
            logger.info("Running Command: " + this.printCommand());
            this.executeCommand();
            logger.info("Integration Node Successfully Deleted.");
        } catch (Exception e) {
            // Every other failure is logged with its stack trace and turned into
            // RapidDeployException.
            if (e.getMessage().contains("BIP8868W")) {
                logger.warn("Integration Node " + broker.getBrokerPhysicalName() + " is not known........");
            } else {
                logger.error(e.getMessage(),e);
                throw new RapidDeployException("The Integration Node has failed to delete");
            }
        }
    }

    /**
     * Runs the broker's configured bespoke command after the profile, in the bin directory. Unlike
     * the other actions, no message text is tolerated, so any failure throws.
     */
    private void bespokeCommand() {
        Broker broker = brokerRepository.getFirstBroker();
        clearCommands();
        String commandString = "";
        startingDirectory = broker.getBinaryInstallLocation() + "/" + "bin";
        commandString = sourceContext + profileCmd + quote + commandSeparator;
        commandString = commandString+ " " + broker.getManageBrokerBespokeCommand();
        try {
            this.setExecutable(commandString);
            logger.info("Running Command: " + this.printCommand());
            this.executeCommand();
            logger.info("Integration Node Bespoke Command Successfully.");
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            throw new RapidDeployException("The Bespoke Integration Node command has failed");
        }
    }

}
