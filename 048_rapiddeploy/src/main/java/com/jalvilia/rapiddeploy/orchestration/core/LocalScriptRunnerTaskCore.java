/*
 * Runs a local script as an external process and either returns its output or drops it. The
 * suffix-based run overloads build an environment map from a properties file and can prefix the
 * script path with the archive root. They then pass down to the map-based run, which calls
 * runWithOutput. runScriptWithResponse is a separate path that splits the command into arguments
 * itself. Every path builds its command text with prepareCommandArgsFromScriptFileAndArguments and
 * hands it to a LocalScriptRunner instance; with no starting directory given, the script's own
 * directory is the working directory. A failure is logged instead of thrown only inside
 * runWithOutput, and only when failOnError is false.
 */
package com.jalvilia.rapiddeploy.orchestration.core;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalScriptRunnerTaskCore {
    /**
     * Fallback logger for runWithOutput when its caller passes a null Log, and the only logger
     * prepareCommandArgsFromScriptFileAndArguments writes to, whatever Log the caller holds.
     */
    private static final Log log = LogFactory.getLog(LocalScriptRunnerTaskCore.class);

    /**
     * Uses a success code of 0, boxed into the Integer successCode parameter of the suffix-based
     * overload further down.
     */
    public static void run(String scriptToRunPath, String envFileSuffix, boolean scriptRelativeToArchiveRoot, String archiveRoot,
                           String itemName, String scriptArguments, boolean failOnError, File files[], String startingDir, Log log) throws Exception {
        run(scriptToRunPath, envFileSuffix, scriptRelativeToArchiveRoot, archiveRoot,
                itemName, scriptArguments, failOnError, files, startingDir, 0, log);
    }


    /**
     * Simply invoke a local script with the given environment variables.
     */
    public static void run(String scriptToRunPath, Map<String, String> environmentVariables,
                           String temporaryDir, String packageName, String scriptArguments,
                           boolean failOnError, File commonPropertyCollection[],
                           String startingDir,
                           Integer successCode,
                           Log log) throws Exception {
        // The output string that runWithOutput returns is discarded here.
        runWithOutput(scriptToRunPath,
                environmentVariables,
                temporaryDir,
                packageName, scriptArguments,
                failOnError,
                commonPropertyCollection,
                startingDir, successCode, log);
    }

    public static String runWithOutput(String scriptToRunPath, Map<String, String> environmentVariables, String tmpDir, String file,
                                       String scriptArguments, boolean failOnError, File commonPropertyCollection[], String startingDir, Integer successCode, Log log) throws Exception {
        // The parameter shadows the static field, so a null argument is replaced by the class
        // logger for everything below, including the LocalScriptRunner instance.
        if (log == null) {
            log = LocalScriptRunnerTaskCore.log;
        }
        try {
            log.info("Running Local Script: " + scriptToRunPath + " Args: " + scriptArguments);
            String commandString = prepareCommandArgsFromScriptFileAndArguments(scriptToRunPath, scriptArguments, startingDir);
            // The working directory is startingDir when given, else the parent of the script's
            // absolute path; for example, "bin/run.sh" resolved from /home/app gives
            // /home/app/bin.
            return LocalScriptRunner.getInstance(log).run(commandString, true, environmentVariables,
                    startingDir != null ? startingDir : new File(scriptToRunPath).getAbsoluteFile().getParent(), successCode);
        } catch (Exception e) {

            // Both command building and the runner throw into this block; with failOnError false
            // the caller gets an empty string, so an empty result can mean either a failure or a
            // script that printed nothing.
            if (failOnError) {
                throw e;
            } else {
                log.error("Core Task [ LocalScriptRunnerTaskCore ]...FAILED...With the following exception.");
                log.error(e.getMessage(), e);
                log.info("Continuing as failOnError: " + failOnError);
                return "";
            }
        }
    }

    /**
     * This is a convenience method to run a local script and return its output.
     *
     * @throws CommandExecutionException
     * @throws CommandInvocationException
     */
    public static String runScriptWithResponse(final String scriptPath, final String scriptArgs, final String startingDir,
                                               final Map<String, String> env, final Integer successCode, Log log) throws CommandExecutionException, CommandInvocationException {

        // Nothing is caught here, so any failure from building or running the command reaches the
        // caller whatever failOnError would have been.
        String commandString = prepareCommandArgsFromScriptFileAndArguments(scriptPath, scriptArgs, startingDir);
        // The command text is split into an argument array before the run, whereas runWithOutput
        // hands the unsplit string to the runner.
        final String[] commandArgs = LocalScriptRunner.getInstance(log).prepareCommandArgs(commandString);
        //following command sends no input to process so send it null
        final String commandOutput = LocalScriptRunner.getInstance(log).runEscapeResponse(commandArgs, true, env,
                startingDir != null ? startingDir : new File(scriptPath).getAbsoluteFile().getParent(), null, successCode);
        return commandOutput;
    }

    public static String prepareCommandArgsFromScriptFileAndArguments(String scriptToRunPath,
                                                                      String scriptArguments,
                                                                      String startingDir) {
        log.info("Running Local Script: " + scriptToRunPath + " Args: " + scriptArguments);
        final File scriptFile = new File(scriptToRunPath);

        // The starting directory is worked out here for the log; the callers run the script in the
        // same directory. For example, given "/opt/x/run.sh" with a null startingDir, "/opt/x".
        if ((startingDir == null) && (scriptFile.getParentFile() != null)) {
            startingDir = scriptFile.getParentFile().getAbsolutePath();
            log.info("Starting Directory: " + startingDir);
        }
        // Marks the script readable and executable for this process before it is launched.
        scriptFile.setExecutable(true);
        scriptFile.setReadable(true);
        // Command text is the path, one space, then the arguments unchanged: "/opt/x/run.sh" with
        // "-v a" gives "/opt/x/run.sh -v a", an empty argument string leaves a trailing space, and
        // a null one is appended as the word null.
        final StringBuffer commandString = new StringBuffer();
        commandString.append(scriptToRunPath);
        commandString.append(" " + scriptArguments);
        return commandString.toString();
    }

    /**
     * Simply invoke a local script, optionally loading environment variables from
     * the deploy file matching the given (deprecated) suffix.
     *
     * @throws Exception
     */
    public static void run(String scriptToRunPath, String envFileSuffix, boolean scriptRelativeToArchiveRoot, String archiveRoot,
                           String itemName, String scriptArguments, boolean failOnError,
                           File files[], String startingDir, Integer successCode, Log log) throws Exception {
        Map<String, String> environmentVariables = null;
        // A null or blank suffix skips loading, so environmentVariables stays null and is passed
        // down as null.
        if ((envFileSuffix != null) && (!"".equals(envFileSuffix.trim()))) {
            log.error("Environment file suffix is deprecated");
            Properties properties = CoreTaskHelper.loadPropertiesBySuffix(envFileSuffix, files, failOnError);

            environmentVariables = new HashMap<String, String>();
            Set<Map.Entry<Object, Object>> myObjSet = properties.entrySet();

            for (Iterator<Map.Entry<Object, Object>> it = myObjSet.iterator(); it.hasNext(); ) {
                Map.Entry<?, ?> entry = it.next();
                // Keys and values are cast to String; a Properties entry holding any other type
                // fails here with a ClassCastException.
                environmentVariables.put((String) entry.getKey(), (String) entry.getValue());

            }
        }
        if (scriptRelativeToArchiveRoot) {
            // Example: archiveRoot "build" resolved from /home/app with script "bin/run.sh" gives
            // "/home/app/build/bin/run.sh"; a script path that is already absolute is still
            // prefixed.
            scriptToRunPath = new File(archiveRoot).getAbsolutePath() + File.separatorChar + scriptToRunPath;
        }

        // archiveRoot, itemName and files fill the temporaryDir, packageName and
        // commonPropertyCollection slots of the map-based overload.
        run(scriptToRunPath, environmentVariables, archiveRoot, itemName, scriptArguments, failOnError, files, startingDir, successCode, log);
    }
}
