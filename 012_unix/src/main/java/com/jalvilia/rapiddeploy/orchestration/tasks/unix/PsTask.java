/*
 * Lists processes on a non-Windows host with ps, optionally filters the list through grep, and
 * runs the pipeline through the command shell. The output is stored under the job parameter named
 * by outputParameter. A "true" or "false" flag is stored under the name given by outputResult.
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

public class PsTask extends AbstractDeploymentTask {

  private static final Log log = LogFactory.getLog(PsTask.class);

  public PsTask() {
    this.getRequiredTaskParams().add("outputParameter");
  }

  @Override
  public void runTask(Map<String, Object> jobParameters) throws Throwable {
    // When the required parameters are missing, the method returns without running ps or setting
    // any job parameter.
    if (this.hasRequiredTaskParams()) {

      String user = getTaskParameterAsString("user");
      String outputParameter = getTaskParameterAsString("outputParameter");
      String outputResult = getTaskParameterAsString("outputResult");
      String grep = getTaskParameterAsString("filter");

      if (OsUtils.isWindows()) {
        log.warn("Not running the ps task on a windows platform");
        return;
      }

      ArrayList<String> argsArray = new ArrayList<String>();
      StringBuffer commandString = new StringBuffer(OsUtils.getUnixExecutablePath("ps"));

      commandString.append(" ");

      // A blank user lists every process with -ef. Otherwise -fu limits the list to that user, so
      // "web" gives "ps -fu 'web'" after the executable path.
      if (StringUtils.isBlank(user)) {
        commandString.append("-ef");
      } else {
        commandString.append("-fu");
        commandString.append(" ");
        commandString.append(shellQuote(user));
      }

      // A second grep -v drops the grep process's own line from the listing. For example, filter
      // "java" appends "| grep 'java' | grep -v "grep "".
      if (!StringUtils.isBlank(grep)) {
        StringBuffer commandGrepString = new StringBuffer(OsUtils.getUnixExecutablePath("grep"));
        commandString.append(" | ");
        commandString.append(commandGrepString);
        commandString.append(" ");
        commandString.append(shellQuote(grep));
        commandString.append(" | ");
        commandString.append(commandGrepString);
        commandString.append(" -v \"grep \"");
      }

      // Add our commands
      argsArray.add(OsUtils.getCommandShell());
      argsArray.add(OsUtils.getCommandShellSwitch());
      argsArray.add(commandString.toString());

      try {
        // Run the command and return output if any
        String commandOutput =
            LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(
                argsArray.toArray(new String[argsArray.size()]), true, null, getArchiveRoot(), null);

        // Blank output counts as no match, giving "false" and leaving the output parameter unset.
        if (StringUtils.isNotBlank(commandOutput)) {
          getJobParams().put(outputParameter, commandOutput);
          getJobParams().put(outputResult, "true");
        } else {
          getJobParams().put(outputResult, "false");
        }
      } catch (Exception e) {
        // The flag is set to "false" before the exception is rethrown, so the job still holds a
        // result for the failed run.
        getJobParams().put(outputResult, "false");
        throw e;
      }
    }
  }

  @Override
  public List<String> getParamsIgnoredInReplacement() {
    return Arrays.asList("outputParameter", "outputResult");
  }

  /**
   * Wraps the value in single quotes and replaces each embedded quote with '\'' (close, escaped
   * quote, reopen), so O'Neil becomes 'O'\''Neil'.
   */
  private static String shellQuote(String value) {
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }
}
