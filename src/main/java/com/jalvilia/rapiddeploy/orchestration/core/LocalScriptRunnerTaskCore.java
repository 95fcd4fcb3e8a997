package com.jalvilia.rapiddeploy.orchestration.core;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.log.LogMasker;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalScriptRunnerTaskCore {

	private static final Log log = LogFactory.getLog(LocalScriptRunnerTaskCore.class);
	
	/**
	 * Runs a script locally with arguments and optionally can load the environment variables from prop files.
	 * 
	 * @param scriptToRunPath Absolute path to run  
	 * @param envFileSuffix file suffix to read for env variables
	 * @param scriptRelativeToArchiveRoot true if scriptToRunPath is relative to the archive root 
	 * @param archiveRoot Archive root path
	 * @param environment environment of the running task to fill the values of the env. variables dynamically
	 * @param scriptArguments arguments to paas to the script
	 * @param failOnError whether or not the process will fail if there is an error
	 * @param deployFiles the deployFiles files to be used to find properties files
	 * @param startingDir initial directory (or home). The script's directory if null
	 * @throws Exception
	 */
	public static void run(String scriptToRunPath, String envFileSuffix, boolean scriptRelativeToArchiveRoot,
			String archiveRoot, String environment,	String scriptArguments, boolean failOnError, 
			File deployFiles[], String startingDir, Log log) throws Exception
	{
		run(scriptToRunPath, envFileSuffix, scriptRelativeToArchiveRoot, archiveRoot, environment,
			scriptArguments, failOnError, deployFiles, startingDir, 0, log);
	}

	public static void run(String scriptToRunPath, Map<String, String> environmentVariables, 
			String archiveRoot,	String environment,	String scriptArguments, boolean failOnError, 
			File deployFiles[], String startingDir, Integer successCode, Log log) throws Exception
	{
		runWithOutput(scriptToRunPath, environmentVariables, 
				archiveRoot, environment,	scriptArguments, failOnError, 
				deployFiles, startingDir, successCode, log);
	}
	
	
	/**
	 * Returns the script's output, or an empty string when it fails and failOnError is false.
	 */
	public static String runWithOutput(String scriptToRunPath, Map<String, String> environmentVariables, String archiveRoot,
        String environment, String scriptArguments, boolean failOnError, File deployFiles[], String startingDir,
        Integer successCode, Log log) throws Exception
    {
	    
	    // Falls back to this class's logger when the caller passes none.
	    if (log == null) { log = LocalScriptRunnerTaskCore.log; }
		try
		{

            // Arguments are masked before logging so secrets passed on the command line stay out
            // of logs.
            log.info("Running Local Script: " + scriptToRunPath + " Args: " +
                    LogMasker.maskCommandLine(scriptArguments));
		    
		    // A null startingDir runs the script in its own directory, as that helper logs.
		    String commandString = prepareCommandArgsFromScriptFileAndArguments(scriptToRunPath, scriptArguments, startingDir);

			return LocalScriptRunner.getInstance(log).run(commandString,
					true, environmentVariables, startingDir != null ? startingDir : new File(scriptToRunPath).getAbsoluteFile().getParent(), successCode);
		}
		catch (Exception e)
		{
		    if (failOnError)
		    {
		       throw e;
		    }
		    else
		    {
		       log.error("Core Task [ LocalScriptRunnerTaskCore ]...FAILED...With the following exception.");
		       log.error(e.getMessage(), e);
		       log.info("Continuing as failOnError: " + failOnError);
		    }
		}
		// Reached only after a swallowed failure.
		return "";
    }
	
	/**
	 * 
	 * @param scriptPath
	 * @param scriptArgs
	 * @param startingDir
	 * @param env
	 * @param successCode
	 * @param log
	 * @return
	 * @throws CommandExecutionException
	 * @throws CommandInvocationException 
	 */
	public static String runScriptWithResponse(String scriptPath, String scriptArgs, String startingDir, 
	        Map<String,String> env, Integer successCode, Log log)
	        throws CommandExecutionException, CommandInvocationException
	{
	     // No failOnError handling here; execution errors always reach the caller.
	     String commandString = prepareCommandArgsFromScriptFileAndArguments(scriptPath, scriptArgs, startingDir);
	     String[] commandArgs = LocalScriptRunner.getInstance(log).prepareCommandArgs(commandString);
	     return LocalScriptRunner.getInstance(log).runEscapeResponse(commandArgs, true, env,
	             startingDir != null ? startingDir : new File(scriptPath).getAbsoluteFile().getParent(), null, successCode);
	}

    /**
     * 
     * @param scriptToRunPath
     * @param scriptArguments
     * @param startingDir
     * @return
     */
    public static String prepareCommandArgsFromScriptFileAndArguments(String scriptToRunPath, String scriptArguments,
            String startingDir)
    {
        log.info("Running Local Script: " + scriptToRunPath + " Args: " + 
                LogMasker.maskCommandLine(scriptArguments));
        
        File scriptFile = new File(scriptToRunPath);
        // If no starting directory is provided, set it as the script file location
        if (startingDir == null && scriptFile.getParentFile() != null)
        {
            startingDir = scriptFile.getParentFile().getAbsolutePath();
            log.info("Starting Directory: " + startingDir);
        }
        
        // Sets the script executable and readable before running; the boolean results are ignored.
        scriptFile.setExecutable(true);
        scriptFile.setReadable(true);

        StringBuffer commandString = new StringBuffer();
        commandString.append(scriptToRunPath);
        // A space and the arguments are appended only when scriptArguments is not null.
        if (scriptArguments != null)
        {
            commandString.append(" " + scriptArguments);
        }
        return commandString.toString();
    }
	
	/**
     * 
     * Core Method for Compatibility and Consistency of Operations.
     * 
     * @param scriptToRunPath
     * @param envFileSuffix
     * @param scriptRelativeToArchiveRoot
     * @param archiveRoot
     * @param environment
     * @param scriptArguments
     * @param failOnError
     * @param startingDir
     * @param successCode
     * @param log
     * @throws Exception
     */
    public static void run(String scriptToRunPath, String envFileSuffix, boolean scriptRelativeToArchiveRoot,
            String archiveRoot, String environment, String scriptArguments, boolean failOnError, File deployFiles[],
            String startingDir, Integer successCode, Log log) throws Exception
    {

        Map<String, String> environmentVariables = null;

        // Only a non-blank suffix loads variables; otherwise the map stays null and the runner
        // gets no extra variables.
        if (envFileSuffix != null && !"".equals(envFileSuffix.trim()))
        {
            // Printing warning
            log.error("Environment file suffix is deprecated");

            Properties properties = CoreTaskHelper.loadPropertiesBySuffix(envFileSuffix, deployFiles, failOnError);

            environmentVariables = new HashMap<String, String>();
            Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<?, ?> entry = it.next();
                // Properties keys and values are cast to String; a non-String entry would throw
                // ClassCastException.
                environmentVariables.put((String) entry.getKey(), (String) entry.getValue());
            }
        }

        if (scriptRelativeToArchiveRoot)
        {
            // A relative script path is resolved against the absolute archive root, e.g.
            // "bin/run.sh" under "/a" gives "/a/bin/run.sh".
            scriptToRunPath = new File(archiveRoot).getAbsolutePath() + File.separatorChar + scriptToRunPath;
        }

        run(scriptToRunPath, environmentVariables, archiveRoot, environment, scriptArguments, 
                failOnError, deployFiles, startingDir, successCode, log);
    }
}
