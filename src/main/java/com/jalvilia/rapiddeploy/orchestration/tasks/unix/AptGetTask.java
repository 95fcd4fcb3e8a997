/*
 * Runs apt-get on a Linux host as a deployment task. runTask prefixes sudo when needed, adds -y
 * and optionally -V, and appends the command parameter as given. It logs the line and runs it
 * through the platform shell with LocalScriptRunner. Non-Linux hosts cause an exception rather
 * than a silent skip. Non-blank output goes into the job parameters under the outputParameter
 * name.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AptGetTask extends AbstractDeploymentTask{
    
    private final static Log log = LogFactory.getLog(AptGetTask.class);
    
    @Override
    protected Log getLog() {
        return log;
    }
    
    public AptGetTask(){
        
        // Only command is required; verbose, sudoPassword and outputParameter are optional.
        getRequiredTaskParams().add("command");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // Process the apt-get-task task
        
        String command = this.getTaskParameterAsString("command");
        // The flag is true only for the text true in any case, so a missing value leaves out -V.
        Boolean verbose = Boolean.valueOf(this.getTaskParameterAsString("verbose"));
        String sudoPassword = this.getTaskParameterAsString("sudoPassword");
        // A missing outputParameter becomes the key "null" through String.valueOf.
        String outputParameter = String.valueOf(this.getTaskParameterAsString("outputParameter"));
        if(!OsUtils.isLinux()){
            
            throw new Exception("Task only valid on Linux Platforms");
        }
        
        ArrayList argsArray = new ArrayList();

        StringBuffer commandString = new StringBuffer();
                
        // Prefix the command with sudo for non-root users
        
        commandString = setSudoForNonRootUser(commandString, sudoPassword);
        
        commandString.append(OsUtils.getUnixExistsPath("apt-get"));
        commandString.append(" -y ");
        if(verbose){
            commandString.append(" -V ");
        }
        // The command is appended unquoted, so it can hold several words; with verbose true and
        // command install curl the line reads <apt-get path> -y  -V install curl.
        commandString.append(command);

        // The logged line includes any sudo prefix built above.
        getLog().info("Task [ " + this.getTaskName() + " ]...Initiating apt-get            : " + commandString.toString() + "...");
        
        argsArray.add(OsUtils.getCommandShell());
        argsArray.add(OsUtils.getCommandShellSwitch());
        argsArray.add(commandString.toString());
        
        String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse((String[])argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), this.getArchiveRoot(), null);
        
        // Output that is empty or whitespace only is not stored, so the key is left unchanged in
        // that case.
        if(StringUtils.isNotBlank(commandOutput)){
            
            this.getJobParams().put(outputParameter, commandOutput);
        }
    }

        
	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// Returns the single name outputParameter, whose value is used as the output key in
		// runTask.
		return Arrays.asList("outputParameter");
	}    
}
