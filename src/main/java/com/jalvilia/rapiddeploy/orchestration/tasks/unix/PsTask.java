/*
 * Runs ps through the command shell and captures its listing into job parameters, optionally
 * limited to one user and filtered by a grep pattern. The command is built as a single shell
 * string, with the user and the pattern wrapped by quoteForShell, and is then run by
 * LocalScriptRunner. The listing is stored under the name held in outputParameter. A "true" or
 * "false" flag is stored under the name held in outputResult.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PsTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(PsTask.class);    

    public PsTask() {
        this.getRequiredTaskParams().add("outputParameter");
    }

    @Override
    public void runTask(final Map<String, Object> jobParameters) throws Throwable {
        // If a required parameter is missing, the task returns without running anything or setting
        // either result parameter.
        if (hasRequiredTaskParams()) {
            String user = getTaskParameterAsString("user");
            
            String outputParameter = this.getTaskParameterAsString("outputParameter");
            String outputResult = this.getTaskParameterAsString("outputResult");
            
            String grep = this.getTaskParameterAsString("filter");
          
            // Only Windows is excluded; every other platform goes on to call ps.
            if (OsUtils.isWindows()) {
                log.warn("Not running the ps task on a windows platform");
                return;
            }

        	ArrayList<String> argsArray = new ArrayList<String>();
			StringBuffer commandString = new StringBuffer(OsUtils.getUnixExecutablePath("ps"));				
			commandString.append(" ");
			// A blank user gives "ps -ef", which lists every process in full format; otherwise "ps
			// -fu 'name'" lists only that user's processes.
			if (StringUtils.isBlank(user)) {
				commandString.append("-ef");
			} else {
				commandString.append("-fu");
				commandString.append(" ");
				commandString.append(quoteForShell(user));
			}
			// The listing is piped through grep with the pattern, and then a second grep -v drops
			// lines containing "grep ". This removes the filtering grep process itself from the
			// result.
			if(!StringUtils.isBlank(grep)){
				StringBuffer commandGrepString = new StringBuffer(OsUtils.getUnixExecutablePath("grep"));	
				commandString.append(" | ");
				commandString.append(commandGrepString);
				commandString.append(" ");
				commandString.append(quoteForShell(grep));
				commandString.append(" | ");
				commandString.append(commandGrepString);
				commandString.append(" -v \"grep \""	);
			}
			argsArray.add(OsUtils.getCommandShell());
			argsArray.add(OsUtils.getCommandShellSwitch());
			argsArray.add(commandString.toString());
			
			try{
				// No sudo environment is passed, so ps runs as the current user.
				String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog())
				.runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), true, null, this.getArchiveRoot(), null);
			
				// Blank output, for example when the filter matches nothing, sets the flag to
				// false and leaves outputParameter unset.
				if(StringUtils.isNotBlank(commandOutput)){			
					this.getJobParams().put(outputParameter, commandOutput);
					this.getJobParams().put(outputResult, "true");			
				}else{		
					this.getJobParams().put(outputResult, "false");
				}
			}catch(Exception e){
				// The false flag is written before the rethrow, so later steps see a result even
				// when the command fails.
				this.getJobParams().put(outputResult, "false");
				throw e;	
			}
	    }        
    }	
	
	/**
	 * so the output can be stored in a job parameter with the name provided.
	 * 
	 * @return a list of parameters to be used in the replacement of
	 *         variables. Parameters placed in the ignored parameters will
	 *         be excluded from the replacement of variables.
	 */
	public List<String> getParamsIgnoredInReplacement() {		
		// Both names stay literal so they can serve as the keys of the two result parameters.
		return Arrays.asList(new String[] {"outputParameter", "outputResult"});
	}

	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as '\''. For it's this
	 * yields 'it'\''s', which the shell reads back as it's.
	 */
	private static String quoteForShell(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
}
