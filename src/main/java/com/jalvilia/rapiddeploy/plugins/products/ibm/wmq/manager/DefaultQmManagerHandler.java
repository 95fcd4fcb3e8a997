/*
 * Drives an IBM MQ queue manager from command-line style arguments. manageQmgr reads the value
 * after -action, maps it to a QmgrAction and runs one or more steps. Each step clears the shared
 * commandArguments list, builds a command into it and hands it to LocalScriptRunner. Queue manager
 * settings come from the first queue manager in the QmgrRepository passed to the constructor,
 * which also picks Windows or Unix shell settings from the os.name property. crtmqm, strmqm and
 * endmqm run directly, while the listener and bespoke steps run through the platform shell so that
 * the echo-into-runmqsc pipe works.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.manager;

import com.jalvilia.rapiddeploy.domain.wmq.QmgrRepository;
import com.jalvilia.rapiddeploy.domain.wmq.QueueManager;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultQmManagerHandler
{
    private static final Log logger = LogFactory.getLog(DefaultQmManagerHandler.class);
    /**
     * Replaced by the constructor argument, so the instance created here is never used for
     * lookups.
     */
    private QmgrRepository qmgrRepository = new QmgrRepository();

    /**
     * Mutable command line shared by every step. Each step clears it before building, and its
     * contents are converted to an array only at execution time.
     */
    private final LinkedList<String> commandArguments = new LinkedList<>();
    /**
     * Working directory for every run. bespokeWmqCommand overwrites it and it keeps that value for
     * later steps on the same instance.
     */
    private String startingDirectory = OsUtils.getTmpDir();

    /**
     * Set by the constructor to "./" on Unix and "" on Windows, and prefixed to the bespoke
     * command.
     */
    private String sourceContext;
    private String runtime;
    private String executableShell;
    private String executableShellArg;
    /**
     * The fields qmgr, qmgrPort and qmgrlistenerName are read only by defineListener. The other
     * listener and queue manager steps take their values from the repository instead.
     */
    private String qmgr;
    private String qmgrAction;
    private String qmgrPort;
    private String qmgrlistenerName;
    /**
     * Kept as a field, so a trailing "-action" with nothing after it leaves this flag set for the
     * next parseArguments call.
     */
    private boolean nextArgumentIsAction = false;

    /**
     * The string value is what the -action argument must match. The two snapshot values have no
     * case in manageQmgr and so run nothing.
     */
    public enum QmgrAction
    {
        CREATE_QMGR           ("createQmgr"),
        START_QMGR            ("startQmgr"),
        CREATE_AND_START_QMGR ("createAndStartQmgr"),
        CREATE_AND_START_QMGR_AND_LISTENER ("createAndStartQmgrAndListener"),
        STOP_QMGR             ("stopQmgr"),
        BESPOKE_WMQ_COMMAND   ("bespokeWmqCommand"),
        SNAPSHOT_QMGR         ("snapshotQmgr"),
        SNAPSHOT_QMGR_PACKAGE ("snapshotQmgrPackage");

        private String actionType;

        QmgrAction (final String actionType)
        {
            this.actionType = actionType;
        }

        public String getActionType()
        {
            return actionType;
        }

        /**
         * Matches case-insensitively, so "STARTQMGR" finds START_QMGR. An unknown or null string
         * returns null.
         */
        public static QmgrAction getByActionType(final String actionType)
        {
            for (final QmgrAction action : QmgrAction.values()) {
                if (action.getActionType().equalsIgnoreCase(actionType)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * The first three letters of os.name, lowercased, choose the platform: "Windows 10" gives
     * "win" and takes the Windows settings, while "Linux" or "Mac OS X" take the Unix ones.
     */
    public DefaultQmManagerHandler(final Properties props, final QmgrRepository qmgrRepository)
    {
        this.qmgrRepository = qmgrRepository;
        final String os = System.getProperty("os.name");
        final String osPref = os.substring(0, 3).toLowerCase();

        logger.info("Operating System = " + System.getProperty("os.name"));

        if (osPref.equals("win"))
        {
            thisIsWindows();
        }
        else
        {
            thisIsUnix(os);
        }
    }

    /**
     * If the action string matches nothing, action is null and the switch throws
     * NullPointerException before any command runs. Combined actions run their steps in order, and
     * a step that throws RapidDeployException stops the later ones because only IOException is
     * caught here.
     */
    public void manageQmgr(final String[] manageQmgrParms)
    {
        parseArguments(manageQmgrParms);

        final QmgrAction action = QmgrAction.getByActionType(qmgrAction);

        try
        {
            // CREATE_AND_START_QMGR_AND_LISTENER runs create, then start, then listener creation,
            // since runmqsc needs a running queue manager to define and start the listener.
            switch (action) {
                case CREATE_QMGR:
                    createQmgr();
                    break;
                case START_QMGR:
                    startQmgr();
                    break;
                case STOP_QMGR:
                    stopQmgr();
                    break;
                case CREATE_AND_START_QMGR:
                    createQmgr();
                    startQmgr();
                    break;
                case CREATE_AND_START_QMGR_AND_LISTENER:
                    createQmgr();
                    startQmgr();
                    createListener();
                    break;
                case BESPOKE_WMQ_COMMAND:
                    bespokeWmqCommand();
                    break;
                default:

            }
        }
        catch (final IOException e)
        {
            throw new RapidDeployException("Error while performing qmgr action " + qmgrAction + ". ", e);
        }
    }

    /**
     * Runs the configured bespoke command through the shell from the install location's bin
     * directory. On Unix the "./" prefix makes the shell resolve it relative to that directory.
     * Any failure is logged with its cause and rethrown as a RapidDeployException without the
     * original exception attached.
     */
    private void bespokeWmqCommand()
    {
        clearCommands();
        final QueueManager qmgr = qmgrRepository.getFirstQmgr();
        startingDirectory = qmgr.getBinaryInstallLocation() + "/bin";

        final String commandString = sourceContext + qmgr.getManageQmgrBespokeCommand();

        try
        {
            setExecutable(commandString);

            logger.info("Running Command: " + printCommand());

            executeCommand();   // if we get an exception we have failed

            logger.info("IBM MQ Bespoke Command Successfully.");

        }
        catch (final Exception e)
        {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("The Bespoke WMQ command has failed");
        }
    }

    /**
     * Builds a crtmqm argument list with one flag for each configured setting; addCommandArgument
     * drops null or empty values. With install location /opt/mqm, description "Test QM", circular
     * logging and physical name QM1, the list is /opt/mqm/bin/crtmqm, -c, Test QM, -lc, QM1. It
     * runs without a shell, so a description containing spaces stays one argument.
     */
    private void createQmgr() throws IOException
    {
        clearCommands();
        final QueueManager qmgr = qmgrRepository.getFirstQmgr();

        // With no install location the bare command name crtmqm is passed to the runner.
        String mqBinDir = "";
        if (qmgr.getBinaryInstallLocation() != null)
        {
            mqBinDir = qmgr.getBinaryInstallLocation() + "/bin/";
        }

        commandArguments.add(mqBinDir + "crtmqm");

        if (qmgr.getQmgrAdditionalSecurityAccessGroup() != null &&
            !qmgr.getQmgrAdditionalSecurityAccessGroup().isEmpty())
        {
            if (OsUtils.isWindows())
            {
                addCommandArgument("-a");
                addCommandArgument(qmgr.getQmgrAdditionalSecurityAccessGroup());
            }
            else
            {
                logger.warn("You have specified the additional security group flag -a but this os is not windows - IGNORING");
            }
        }

        if (qmgr.getQmgrDescription() != null &&
            !qmgr.getQmgrDescription().isEmpty())
        {
            addCommandArgument("-c");
            addCommandArgument(qmgr.getQmgrDescription());
        }

        if (qmgr.getQmgrDefaultXmitQueue() != null &&
            !qmgr.getQmgrDefaultXmitQueue().isEmpty())
        {
            addCommandArgument("-d");
            addCommandArgument(qmgr.getQmgrDefaultXmitQueue());
        }

        // Circular and linear logging are checked independently, so if both flags are true both
        // -lc and -ll are added.
        if (qmgr.isQmgrLoggingCircular())
        {
            addCommandArgument("-lc");
        }

        if (qmgr.isQmgrLoggingLinear())
        {
            addCommandArgument("-ll");
        }

        if (qmgr.getQmgrMaxHandles() != null &&
            !qmgr.getQmgrMaxHandles().isEmpty())
        {
            addCommandArgument("-h");
            addCommandArgument(qmgr.getQmgrMaxHandles());
        }

        if (qmgr.getQmgrLogPath() != null &&
            !qmgr.getQmgrLogPath().isEmpty())
        {
            addCommandArgument("-ld");
            addCommandArgument(qmgr.getQmgrLogPath());
        }

        if (qmgr.getQmgrLogFileSize() != null &&
            !qmgr.getQmgrLogFileSize().isEmpty())
        {
            addCommandArgument("-lf");
            addCommandArgument(qmgr.getQmgrLogFileSize());
        }

        if (qmgr.getQmgrPrimaryLogs() != null &&
            !qmgr.getQmgrPrimaryLogs().isEmpty())
        {
            addCommandArgument("-lp");
            addCommandArgument(qmgr.getQmgrPrimaryLogs());
        }

        if (qmgr.getQmgrSecondaryLogs() != null &&
            !qmgr.getQmgrSecondaryLogs().isEmpty())
        {
            addCommandArgument("-ls");
            addCommandArgument(qmgr.getQmgrSecondaryLogs());
        }

        if (qmgr.isQmgrDefaultSet())
        {
            addCommandArgument("-q");
        }

        if (qmgr.getQmgrStartUpType() != null &&
            !qmgr.getQmgrStartUpType().isEmpty())
        {
            // sa and sax are added only on Windows and produce a warning elsewhere. ss and si are
            // accepted on any platform, and any other value is logged and skipped rather than
            // failing the create.
            if (("sa".equalsIgnoreCase(qmgr.getQmgrStartUpType()) || "sax".equalsIgnoreCase(qmgr.getQmgrStartUpType())) && OsUtils.isWindows())
            {
                if ("sa".equalsIgnoreCase(qmgr.getQmgrStartUpType()))
                {
                    addCommandArgument("-sa");
                }
                else
                {
                    addCommandArgument("-sax");
                }
            }
            else if (("sa".equalsIgnoreCase(qmgr.getQmgrStartUpType()) || "sax".equalsIgnoreCase(qmgr.getQmgrStartUpType())) && !OsUtils.isWindows())
            {
                logger.warn("You have specified a startup type of " + qmgr.getQmgrStartUpType() + " but this os is not windows - IGNORING");
            }
            else if ("ss".equalsIgnoreCase(qmgr.getQmgrStartUpType()))
            {
                addCommandArgument("-ss");
            }
            else if ("si".equalsIgnoreCase(qmgr.getQmgrStartUpType()))
            {
                addCommandArgument("-si");
            }
            else
            {
                logger.warn("You have specified a startup type of " + qmgr.getQmgrStartUpType() + ". This is not a valid startup type options are sa, sax, ss, si - IGNORING");
            }
        }

        if (qmgr.getQmgrDataPath() != null &&
            !qmgr.getQmgrDataPath().isEmpty())
        {
            addCommandArgument("-md");
            addCommandArgument(qmgr.getQmgrDataPath());
        }

        if (qmgr.getQmgrApplicationGroup() != null &&
            !qmgr.getQmgrApplicationGroup().isEmpty())
        {
            addCommandArgument("-g");
            addCommandArgument(qmgr.getQmgrApplicationGroup());
        }

        if (qmgr.getQmgrTrigInt() != null &&
            !qmgr.getQmgrTrigInt().isEmpty())
        {
            addCommandArgument("-t");
            addCommandArgument(qmgr.getQmgrTrigInt());
        }

        if (qmgr.getQmgrDeadLetterQueue() != null &&
            !qmgr.getQmgrDeadLetterQueue().isEmpty())
        {
            addCommandArgument("-u");
            addCommandArgument(qmgr.getQmgrDeadLetterQueue());
        }

        if (qmgr.getQmgrMaxUMsgs() != null &&
            !qmgr.getQmgrMaxUMsgs().isEmpty())
        {
            addCommandArgument("-x");
            addCommandArgument(qmgr.getQmgrMaxUMsgs());
        }

        // The physical name must come last, after all option flags.
        addCommandArgument(qmgr.getQmgrPhysicalName());

        try
        {
            logger.info("Running Command: " + printCommand());

            executeCommand();   // if we get an exception we have failed

            logger.info("Queue Manager Successfully Created.");

        }
        catch (final Exception e)
        {
            // An error message containing AMQ8110 is treated as the queue manager already
            // existing: it is logged as a warning and creation counts as done, which lets
            // create-and-start actions be rerun. Any other failure becomes a RapidDeployException.
            if (!e.getMessage().contains("AMQ8110"))
            {
                logger.error(e.getMessage(), e);
                throw new RapidDeployException("The Create Queue Manager command has failed");
            }
            else
            {
                logger.warn("Queue Manager " + qmgr.getQmgrPhysicalName() + " Already Exists........");
            }

            // Queue Manager may already be there so we just need to exit.
        }
    }

    /**
     * Runs strmqm with the physical name. A failure whose message contains "IBM MQ queue manager
     * running" is downgraded to a warning, so starting an already running manager does not abort a
     * combined action.
     */
    private void startQmgr() throws IOException
    {
        clearCommands();
        final QueueManager qmgr = qmgrRepository.getFirstQmgr();

        String mqBinDir = "";
        if (qmgr.getBinaryInstallLocation() != null)
        {
            mqBinDir = qmgr.getBinaryInstallLocation() + "/bin/";
        }
        commandArguments.add(mqBinDir + "strmqm");
        addCommandArgument(qmgr.getQmgrPhysicalName());

        try
        {

            logger.info("Running Command: " + printCommand());

            executeCommand();   // if we get an exception we have failed

            logger.info("QMGR Successfully Started.");

        }
        catch (final Exception e)
        {
            if (!e.getMessage().contains("IBM MQ queue manager running")) {
                logger.error(e.getMessage(), e);
                throw new RapidDeployException("The Queue Manager has failed to start");
            }
            else
            {
                logger.warn("IBM Queue Manager " + qmgr.getQmgrPhysicalName() + " Already Running........");
            }
        }
    }

    /**
     * Runs endmqm with the physical name. An error message containing AMQ8146 is logged as the
     * manager possibly being already stopped, not as a failure.
     */
    private void stopQmgr() throws IOException
    {
        clearCommands();
        final QueueManager qmgr = qmgrRepository.getFirstQmgr();

        String mqBinDir = "";
        if (qmgr.getBinaryInstallLocation() != null)
        {
            mqBinDir = qmgr.getBinaryInstallLocation() + "/bin/";
        }

        commandArguments.add(mqBinDir + "endmqm");
        addCommandArgument(qmgr.getQmgrPhysicalName());

        try
        {

            logger.info("Running Command: " + printCommand());

            executeCommand();   // if we get an exception we have failed

            logger.info("IBM Queue Manager Successfully Stopped.");

        }
        catch (final Exception e)
        {
            if (!e.getMessage().contains("AMQ8146"))
            {
                logger.error(e.getMessage(), e);
                throw new RapidDeployException("The Queue Manager " + qmgr.getQmgrPhysicalName() + " has failed to stop");
            }
            else
            {
                logger.warn("IBM Queue Manager " + qmgr.getQmgrPhysicalName() + " is not available, it maybe already stopped........");
            }
        }
    }

    /**
     * Defines and then starts a TCP listener by piping MQSC text into runmqsc through the shell.
     * The local qmgrlistenerName shadows the field, which stays unchanged. With physical name QM1,
     * port 1414 and install location /opt/mqm on Unix, the first shell string is: echo 'DEFINE
     * LISTENER(QM1.LISTENER) TRPTYPE(TCP) CONTROL(QMGR) PORT(1414) REPLACE' |
     * '/opt/mqm/bin/runmqsc' 'QM1'.
     */
    private void createListener() throws IOException
    {
        clearCommands();
        final QueueManager qmgr = qmgrRepository.getFirstQmgr();

        String mqBinDir = "";
        // Only this step uses backslash separators on Windows. The other steps append "/bin/" on
        // every platform.
        if (qmgr.getBinaryInstallLocation() != null) {
            if (OsUtils.isWindows())
            {
                mqBinDir = qmgr.getBinaryInstallLocation() + "\\bin\\";
            }
            else
            {
                mqBinDir = qmgr.getBinaryInstallLocation() + "/bin/";
            }
        }

        String qmgrlistenerName = null;
        if (qmgr.getQmgrListener() != null && !qmgr.getQmgrListener().isEmpty())
        {
            qmgrlistenerName = qmgr.getQmgrListener();
        }
        else
        {
            qmgrlistenerName = qmgr.getQmgrPhysicalName() + ".LISTENER";
        }

        String listenerDefinition;
        String startListenerCmd;

        // On Unix the MQSC text is single-quoted so the shell does not treat its parentheses as
        // syntax. On Windows it is echoed unquoted into cmd.
        if (OsUtils.isUnix())
        {
            listenerDefinition = quoteForShell("DEFINE LISTENER(" + qmgrlistenerName + ") TRPTYPE(TCP) CONTROL(QMGR) PORT(" + qmgr.getQmgrPort() + ") REPLACE");
            startListenerCmd = quoteForShell("START LISTENER(" + qmgrlistenerName + ")");
        }
        else
        {
            listenerDefinition = "DEFINE LISTENER(" + qmgrlistenerName + ") TRPTYPE(TCP) CONTROL(QMGR) PORT(" + qmgr.getQmgrPort() + ") REPLACE";
            startListenerCmd = "START LISTENER(" + qmgrlistenerName + ")";
        }

        // REPLACE in the definition makes a rerun redefine an existing listener, so any failure of
        // this first command is fatal.
        setExecutable("echo " + listenerDefinition + " | " + quoteForShell(mqBinDir + "runmqsc") + " " + quoteForShell(qmgr.getQmgrPhysicalName()));

        try
        {
            logger.info("Running Command: " + printCommand());
            executeCommand();
            logger.info("The listener has been successfully created.");
        }
        catch (final Exception e)
        {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("Failed to create the listener.");
        }

        // The list must be cleared again, because setExecutable adds to whatever the list already
        // holds.
        clearCommands();

        setExecutable("echo " + startListenerCmd + "| " + quoteForShell(mqBinDir + "runmqsc") + " " + quoteForShell(qmgr.getQmgrPhysicalName()));

        try
        {
            logger.info("Running Command: " + printCommand());
            executeCommand();
            logger.info("The listener has been started successfully.");
        }
        catch (final Exception e)
        {
            // AMQ8730 in the start error is treated as the listener already running.
            if (!e.getMessage().contains("AMQ8730"))
            {
                logger.error(e.getMessage(), e);
                throw new RapidDeployException("Failed to start the listener.");
            }
            else
            {
                logger.warn("Listener " + qmgrlistenerName + " Already Started........");
            }
        }
    }

    /**
     * Performs the same define-and-start sequence as createListener, but takes the queue manager
     * name, port and runtime from instance fields. It defaults the port to 1414 and the listener
     * name to the qmgr field plus ".LISTENER", and assigns both defaults back to the fields.
     */
    private void defineListener() throws IOException
    {
        if (qmgrlistenerName == null)
        {
            qmgrlistenerName = qmgr + ".LISTENER";
        }

        if (qmgrPort == null)
        {
            qmgrPort = "1414";
        }

        String listenerDefinition;
        String startListenerCmd;

        // runtime is "UNIX" or "WIN" from the constructor, and the comparison ignores case, so
        // only the Unix branch single-quotes the MQSC text.
        if ("unix".equalsIgnoreCase(runtime))
        {
            listenerDefinition = "'DEFINE LISTENER(" + qmgrlistenerName + ") TRPTYPE(TCP) CONTROL(QMGR) PORT(" + qmgrPort + ") REPLACE'";
            startListenerCmd = "'START LISTENER(" + qmgrlistenerName + ")'";
        }
        else
        {
            listenerDefinition = "DEFINE LISTENER(" + qmgrlistenerName + ") TRPTYPE(TCP) CONTROL(QMGR) PORT(" + qmgrPort + ") REPLACE";
            startListenerCmd = "START LISTENER(" + qmgrlistenerName + ")";
        }

        clearCommands();
        setExecutable(executableShell);
        addCommandArgument(executableShellArg);

        addCommandArgument("echo " + listenerDefinition + " | runmqsc " + qmgr);

        try
        {
            logger.info("Running Command: " + printCommand());
            executeCommand();
            logger.info("The listener has been successfully created.");
        }
        catch (final Exception e)
        {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("Failed to create the listener.");
        }

        clearCommands();
        setExecutable(executableShell);
        addCommandArgument(executableShellArg);
        addCommandArgument("echo " + startListenerCmd + "| runmqsc " + qmgr);

        try
        {
            logger.info("Running Command: " + printCommand());
            executeCommand();
            logger.info("The listener has been started successfully.");
        }
        catch (final Exception e)
        {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("Failed to start the listener.");
        }
    }

    /**
     * Only the argument immediately after "-action" is kept, and everything else is ignored. For
     * {"-qm", "QM1", "-action", "startQmgr"} the action becomes "startQmgr", and a later "-action"
     * pair would overwrite it.
     */
    private void parseArguments(final String[] manageQmgrParms)
    {
        for (final String commandLineArg : manageQmgrParms)
        {
            if ("-action".equals(commandLineArg))
            {
                nextArgumentIsAction = true;
            }
            else
            {
                if (nextArgumentIsAction)
                {
                    nextArgumentIsAction = false;
                    qmgrAction = commandLineArg;
                }
            }
        }
    }

    private void thisIsWindows()
    {
        sourceContext     = "";
        runtime           = "WIN";
        executableShell   = "cmd";
        executableShellArg= "/c";
    }

    private void thisIsUnix(final String os)
    {
        sourceContext = "./";
        runtime = "UNIX";
        executableShell   = "/bin/sh";
        executableShellArg= "-c";
    }

    /**
     * Null and empty values are silently dropped, so optional settings and missing names never
     * produce empty arguments.
     */
    private void addCommandArgument(final String argument)
    {
        if (argument != null && argument.length() > 0)
        {
            commandArguments.add(argument);
        }
    }

    private void clearCommands()
    {
        commandArguments.clear();
    }

    /**
     * On Unix the value is wrapped in single quotes, and each embedded quote becomes '\'' (close,
     * escaped quote, reopen), so O'Brien becomes 'O'\''Brien' and the shell passes it through
     * literally. On other systems the text is wrapped in double quotes so that cmd keeps spaces
     * intact. A null value becomes the text "null" through String.valueOf.
     */
    private String quoteForShell(final String value)
    {
        final String text = String.valueOf(value);
        if (!OsUtils.isUnix())
        {
            return "\"" + text + "\"";
        }
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /**
     * The shell goes to the front of the list, while its flag and the command string go to the
     * end. On a cleared list the result is [shell, flag, command], for example /bin/sh, -c, "echo
     * ... | runmqsc QM1", so the whole string is parsed by the shell.
     */
    private void setExecutable(final String executable)
    {
        commandArguments.addFirst(executableShell);
        addCommandArgument(executableShellArg);
        addCommandArgument(executable);
    }

    /**
     * The runner's returned output is passed back, but every caller here ignores it and relies
     * only on whether an exception is thrown.
     */
    private String executeCommand()
        throws CommandExecutionException, CommandInvocationException
    {
        return LocalScriptRunner.getInstance(logger).run(commandArguments.toArray(new String[commandArguments.size()]), true, new HashMap(), startingDirectory);
    }

    /**
     * For logging only: arguments are joined without quoting, so [crtmqm, -c, Test QM, QM1] prints
     * as " crtmqm -c Test QM QM1 " and hides where arguments containing spaces begin and end.
     */
    private String printCommand()
    {
        String output = " ";
        for (final String arg : commandArguments)
        {
            output = output.concat(arg) + " ";
        }

        return output;
    }
}
