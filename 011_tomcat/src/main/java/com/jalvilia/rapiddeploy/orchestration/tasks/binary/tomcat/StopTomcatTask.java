/*
 * Runs the tomcat stop command through the local shell on Linux and keeps any non-blank output as
 * a job parameter. runTask first asks the base class for a sudo prefix and then appends the tomcat
 * path and "stop". It runs the result as a single shell command string, using a password-masking
 * log and a sudo environment built from the same password.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.tomcat;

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

public class StopTomcatTask extends AbstractDeploymentTask{

    private static final Log log = LogFactory.getLog(StopTomcatTask.class);


    protected Log getLog() {
        return log;
    }

    /**
     * outputParameter is required because its value names the job parameter that receives the
     * command output.
     */
    public StopTomcatTask(){
        super();
        getRequiredTaskParams().add("outputParameter");
    }

    public void runTask( final Map<String, Object> jobParameterMap) throws Throwable {

        if(!hasRequiredTaskParams()){
        }

        // Windows is rejected first, before the sudo password is even read.
        if (OsUtils.isWindows()) {
            log.warn("Not running the add user task on a windows platform");
            return;
        }
        final String sudoPassword = getTaskParameterAsString("sudoPassword");

        final String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

        ArrayList<String> argsArray = new ArrayList<String>();
        StringBuffer commandString = new StringBuffer();


        // The sudo prefix has to come first so that the tomcat path and "stop" follow it in the
        // same command string.
        commandString = setSudoForNonRootUser(commandString, sudoPassword);

        if (OsUtils.isLinux()) {

            commandString.append(OsUtils.getUnixExistsPath("tomcat"));
            commandString.append(" ");
            commandString.append("stop");
        }

        // A non-Linux, non-Windows platform with an empty sudo prefix leaves the command blank,
        // and the task ends without running anything.
        if(StringUtils.isBlank(commandString.toString())){
            log.warn("Not running the add user task on unsupported platform");
            return;
        }

        // Example: with no sudo prefix, the runner receives [shell, switch, "<tomcat path> stop"].
        argsArray.add(OsUtils.getCommandShell());
        argsArray.add(OsUtils.getCommandShellSwitch());
        argsArray.add(commandString.toString());

        // A masked log is used so that no password shows in what the runner logs.
        String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), this.getArchiveRoot(), null );

        // Output is stored only when it is non-blank, so empty output never overwrites an existing
        // value.
        if(StringUtils.isNotBlank(commandOutput)) {
            getJobParams().put(outputParameter, commandOutput);
        }
    }

    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList(new String[]{"outputParameter"});
    }
}
