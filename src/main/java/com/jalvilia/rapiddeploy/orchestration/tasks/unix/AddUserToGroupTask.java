/*
 * Adds an existing user to a group on the local host as a deployment task. runTask reads the
 * username, the group, a primaryGroup flag and a sudo password, then builds one usermod (Linux) or
 * chgrpmem (AIX) command line. On Linux the flag picks between setting the primary group and
 * appending a secondary group. The line runs through the platform shell via LocalScriptRunner.
 * Windows and unsupported platforms return early with a warning, and any non-blank output is put
 * into the job parameters under the outputParameter name.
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

public class AddUserToGroupTask extends AbstractDeploymentTask{

    private final static Log log = LogFactory.getLog(AddUserToGroupTask.class);

    @Override
    protected Log getLog() {
        return log;
    }
    
    /**
     * Registers all three of username, group and outputParameter as required for
     * hasRequiredTaskParams; sudoPassword and primaryGroup are optional.
     */
    public AddUserToGroupTask(){
        getRequiredTaskParams().add("username");
        getRequiredTaskParams().add("group");
        getRequiredTaskParams().add("outputParameter");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
            
        if(!this.hasRequiredTaskParams()){
        }
        
        // Before proceeding exit the task if the platform is Windows
        
        if(OsUtils.isWindows()){
        
            log.warn("Not running the add user to group task on a windows platform");
            
            return;
        }
        
        // Copy the task parameters locally.
        
        String username = this.getTaskParameterAsString("username");
        String group = this.getTaskParameterAsString("group");
        String sudoPassword = this.getTaskParameterAsString("sudoPassword");
        // Boolean.valueOf is true only for the text true in any letter case; a missing or other
        // value gives false, so the secondary-group form is the default.
        Boolean primaryGroup = Boolean.valueOf(this.getTaskParameterAsString("primaryGroup"));
        // String.valueOf maps a missing value to the text "null", which then becomes the output
        // key.
        String outputParameter = String.valueOf(this.getTaskParameterAsString("outputParameter"));
        // Both names are checked only on non-Windows hosts, since the Windows branch has already
        // returned.
        if(StringUtils.isEmpty(username)){
            
            throw new Exception("The username parameter may not be empty.");
        }
        
        if(StringUtils.isEmpty(group)){
            
            throw new Exception("The group parameter may not be empty.");
        }
        
        ArrayList argsArray = new ArrayList();
        
        StringBuffer commandString = new StringBuffer();
        
        commandString = setSudoForNonRootUser(commandString, sudoPassword);
        
        if(OsUtils.isLinux()) {
            
            // Only supported for linux platforms
            
            commandString.append(OsUtils.getUnixExistsPath("usermod"));

            // Unboxing is safe here because Boolean.valueOf never returns null.
            if(primaryGroup){
                
                // If there is a primary group, always enter with -g
                commandString.append( " -g ");
            }else{
                
                // Otherwise, it's the list of secondary groups
                commandString.append( " -a -G ");
            }
            
            commandString.append(shellQuote(group));
            commandString.append(" ");
            // With user app and group web this gives <usermod path> -a -G 'web' 'app', or -g 'web'
            // when primaryGroup is true.
            commandString.append(shellQuote(username));
        }
        
        // On AIX the primaryGroup flag is not consulted; the user is always placed after -m and
        // before the group.
        if(OsUtils.isAix()) {
                        
            commandString.append(OsUtils.getUnixExistsPath("chgrpmem"));
            
            commandString.append( " -m ");
            commandString.append(shellQuote(username));
            commandString.append(" ");
            commandString.append(shellQuote(group));
        }
        
        // This is blank only if neither platform branch appended anything and no sudo prefix was
        // written.
        if(StringUtils.isBlank(commandString.toString())){
            
            // As usual, we may reach a point where the specified platform is not supported
            // In this case just return out of the task, ignore.
            
            log.warn("Not running the add user task on unsupported platform");
            
            return;
        }

        argsArray.add(OsUtils.getCommandShell());
        argsArray.add(OsUtils.getCommandShellSwitch());
        // The command line travels as one argument after the shell switch, so the shell interprets
        // the single quotes.
        argsArray.add(commandString.toString());
        
        String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse((String[])argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), this.getArchiveRoot(), null);
        
        // Store the command output (if any) in the output job parameter.
        
        if(StringUtils.isNotBlank(commandOutput)){
            
            this.getJobParams().put(outputParameter, commandOutput);
        }
    }

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// Lists outputParameter alone, the parameter whose value names the job-parameter key
		// written in runTask.
		return Arrays.asList("outputParameter");
	}    

    /**
     * Quotes the value in single quotes, rewriting each embedded quote as '\''; p'q becomes
     * 'p'\''q'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
