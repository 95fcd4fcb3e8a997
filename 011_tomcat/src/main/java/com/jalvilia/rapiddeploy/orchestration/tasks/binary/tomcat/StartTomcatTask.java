/*
 * Runs the tomcat start command through the local shell on Linux and stores non-blank output in
 * the job parameters under the name held in outputParameter. runTask builds the command text from
 * a sudo prefix and the tomcat path. It wraps that text as shell, shell switch and command, then
 * runs it with a password-masking log and a sudo environment, also passing the archive root to the
 * runner.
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

public class StartTomcatTask extends AbstractDeploymentTask{

    private static final Log log = LogFactory.getLog(StartTomcatTask.class);


    protected Log getLog() {
        return log;
    }

    /**
     * Marks outputParameter as required, since the result is stored under its value.
     */
    public StartTomcatTask(){
        super();
        getRequiredTaskParams().add("outputParameter");
    }

    public void runTask( final Map<String, Object> jobParameterMap) throws Throwable {

        if(!hasRequiredTaskParams()){
        }

        // On Windows the task returns before any command is built, so nothing runs there.
        if (OsUtils.isWindows()) {
            log.warn("Not running the add user task on a windows platform");
            return;
        }
        final String sudoPassword = getTaskParameterAsString("sudoPassword");

        final String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

        ArrayList<String> argsArray = new ArrayList<String>();
        StringBuffer commandString = new StringBuffer();


        commandString = setSudoForNonRootUser(commandString, sudoPassword);

        if (OsUtils.isLinux()) {

            commandString.append(OsUtils.getUnixExistsPath("tomcat"));
            commandString.append(" ");
            commandString.append("start");
        }

        // The command is blank only when the platform is not Linux and the sudo prefix added
        // nothing; in that case no shell is started.
        if(StringUtils.isBlank(commandString.toString())){
            log.warn("Not running the add user task on unsupported platform");
            return;
        }

        // The whole command goes in as one string after the shell switch, e.g. [shell, switch,
        // "<tomcat path> start"] when the sudo prefix is empty.
        argsArray.add(OsUtils.getCommandShell());
        argsArray.add(OsUtils.getCommandShellSwitch());
        argsArray.add(commandString.toString());

        // The masked log is used so that no password shows in what the runner logs.
        String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), this.getArchiveRoot(), null );

        if(StringUtils.isNotBlank(commandOutput)) {
            getJobParams().put(outputParameter, commandOutput);
        }
    }

    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList(new String[]{"outputParameter"});
    }
}
