package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SudoTask for Unix/Linux systems.
 * 
 */
public class SudoTask extends AbstractDeploymentTask {
  private static final Log log = LogFactory.getLog(SudoTask.class);

  @Override
  protected Log getLog() {
    return log;
  }

  /** Constructor with required task parameters. */
  public SudoTask() {
    getRequiredTaskParams().add("command");
  }

  @Override
  public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
    // Gather our needed task and output parameters
    String user = getTaskParameterAsString("user");
    String group = getTaskParameterAsString("group");
    String command = getTaskParameterAsString("command");
    String password = getValueFromScope("password", "", true);
    String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

    // A platform mismatch here fails the task with an exception rather than skipping it.
    if (isWindows()) {
      throw new Exception("Task only valid on Unix/Linux Platforms");
    }

    if (OsUtils.getUnixExecutablePath("sudo") == null) {
      throw new Exception("sudo is not installed/executable on this server.");
    }

    getLog().info(
        "Task [ " + getTaskName() + " ]...Initiating Sudo with command           : " + command
            + "...");
    getLog().info(
        "Task [ " + getTaskName() + " ]...Initiating Sudo with user           : " + user + "...");
    getLog().info(
        "Task [ " + getTaskName() + " ]...Initiating Sudo with group           : " + group
            + "...");

    ArrayList<String> argsArray = new ArrayList<String>();
    StringBuffer commandString = new StringBuffer();

    if (StringUtils.isNotBlank(password)) {
      // The builtin echo reads the password from the environment, so no process has it as an argument
      String echoPath = "echo";
      commandString.append(echoPath);
      commandString.append(" ");
      // The double quotes keep the expanded password as one word even if it contains spaces.
      commandString.append("\"$SUDO_PASSWORD\"");
      commandString.append(" | ");
    }

    String sudoPath = OsUtils.getUnixExecutablePath("sudo");
    if (StringUtils.isBlank(sudoPath)) {
      throw new Exception("Non-root user and sudo path not found.");
    } else {
      commandString.append(sudoPath);
      if (StringUtils.isNotBlank(password)) {
        // -S makes sudo read the password from standard input, which is fed by the echo piped in
        // front of it.
        commandString.append(" -S ");
      } else {
        // -n makes sudo exit with an error instead of prompting when a password would be needed,
        // so the task cannot hang.
        commandString.append(" -n ");
      }

      if (StringUtils.isNotBlank(user)) {
        // User and group are single-quoted so names with shell characters reach sudo literally,
        // for example -u 'app' -g 'staff'.
        commandString.append("-u " + shellQuote(user)).append(" ");
      }

      if (StringUtils.isNotBlank(group)) {
        commandString.append("-g " + shellQuote(group)).append(" ");
      }

    }

    // The command is appended unquoted, so pipes, redirects and variables in it are interpreted by
    // the shell.
    commandString.append(command);

    argsArray.add(OsUtils.getCommandShell());
    argsArray.add(OsUtils.getCommandShellSwitch());
    argsArray.add(commandString.toString());

    // The password reaches the shell only as the SUDO_PASSWORD variable. When it is blank, no echo
    // refers to that variable.
    String commandOutput =
        LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(
            argsArray.toArray(new String[argsArray.size()]), true, Collections.singletonMap("SUDO_PASSWORD", password),
            getArchiveRoot(), null);

    // Only output is tested here. A missing outputParameter arrives as the text null from
    // String.valueOf, and that text is the key used.
    if (StringUtils.isNotBlank(commandOutput)) {
      getJobParams().put(outputParameter, commandOutput);
    }
  }

  @Override
  public List<String> getParamsIgnoredInReplacement() {
    return Arrays.asList("outputParameter");
  }

  private static String shellQuote(String value) {
    // Single-quotes a value, turning each inner quote into '\'' so a'b becomes 'a'\''b'.
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

}
