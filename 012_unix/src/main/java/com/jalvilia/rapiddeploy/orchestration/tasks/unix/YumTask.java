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

/**
 * YumTask for Unix/Linux systems.
 */
public class YumTask extends AbstractDeploymentTask {
  private static final Log log = LogFactory.getLog(YumTask.class);

  @Override
  protected Log getLog() {
    return log;
  }

  /** Constructor with required task parameters. */
  public YumTask() {
    getRequiredTaskParams().add("command");
  }

  @Override
  public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
    // Gather our needed task and output parameters
    String command = getTaskParameterAsString("command");
    // Boolean.valueOf yields true only for "true" in any letter case; a null or any other text
    // means false.
    Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));
    String sudoPassword = getTaskParameterAsString("sudoPassword");
    // A null outputParameter becomes the text null, which then serves as the key.
    String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

    // This check comes after reading parameters but before building anything, so nothing runs off
    // Linux.
    if (!OsUtils.isLinux()) {
      throw new Exception("Task only valid on Linux Platforms");
    }

    ArrayList<String> argsArray = new ArrayList<String>();
    StringBuffer commandString = new StringBuffer();

    // prefix with sudo when not running as root
    commandString = setSudoForNonRootUser(commandString, sudoPassword);

    // guarantee a confirmation to not hang the task
    commandString.append(OsUtils.getUnixExistsPath("yum"));
    commandString.append(" -y ");

    // optional verbose output
    if (verbose) {
      commandString.append(" -v ");
    }

    // The command is appended as given and unquoted, so with verbose on, "install httpd" yields
    // "<yum path> -y  -v install httpd".
    commandString.append(command);

    // The full line is logged, including anything the sudo helper put in front of yum.
    getLog().info(
        "Task [ " + getTaskName() + " ]...Initiating Yum            : " + commandString.toString()
            + "...");

    argsArray.add(OsUtils.getCommandShell());
    argsArray.add(OsUtils.getCommandShellSwitch());
    argsArray.add(commandString.toString());

    String commandOutput =
        LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(
            argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), getArchiveRoot(), null);

    // Output is stored only when non-blank, so a silent run leaves the job parameters unchanged.
    if (StringUtils.isNotBlank(commandOutput)) {
      getJobParams().put(outputParameter, commandOutput);
    }
  }

  @Override
  public List<String> getParamsIgnoredInReplacement() {
    return Arrays.asList("outputParameter");
  }

}
