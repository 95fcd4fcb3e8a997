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
 * ListPartitionsWithPartedTask for Unix/Linux systems.
 * 
 */
public class ListPartitionsWithPartedTask extends AbstractDeploymentTask {
  private static final Log log = LogFactory.getLog(ListPartitionsWithPartedTask.class);

  @Override
  protected Log getLog() {
    return log;
  }

  /** Constructor with required task parameters. */
  public ListPartitionsWithPartedTask() {
    // outputParameter must be supplied because its value is used as the key for the stored output.
    getRequiredTaskParams().add("outputParameter");
  }

  @Override
  public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
    if (!hasRequiredTaskParams()) {
    }

    // Returning here ends the task normally, with no output key written.
    if (!OsUtils.isLinux()) {
      log.warn("Not running the parted task on a non-linux platform");
      return;
    }

    // Gather our needed task and output parameters
    String sudoPassword = getTaskParameterAsString("sudoPassword");
    // A null parameter becomes the literal text null through String.valueOf.
    String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

    ArrayList<String> argsArray = new ArrayList<String>();
    StringBuffer commandString = new StringBuffer();

    // The helper's return value replaces the local buffer, so later appends go to what it
    // returned.
    commandString = setSudoForNonRootUser(commandString, sudoPassword);
    commandString.append(OsUtils.getUnixExistsPath("parted"));
    commandString.append(" -l ");
    if (StringUtils.isBlank(commandString.toString())) {
      log.warn("Not running the parted on unsupported platform");
      return;
    }

    // Shell, switch and the full command string form a three-element argument array for the
    // runner.
    argsArray.add(OsUtils.getCommandShell());
    argsArray.add(OsUtils.getCommandShellSwitch());
    argsArray.add(commandString.toString());

    String commandOutput =
        LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(
            argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), getArchiveRoot(), null);

    // Both tests must hold, so a blank listing leaves the job parameters unchanged.
    if (StringUtils.isNotBlank(outputParameter) && StringUtils.isNotBlank(commandOutput)) {
      getJobParams().put(outputParameter, commandOutput);
      getLog().info("outputParameter is " + commandOutput);
    }
  }

  /**
   * The value of outputParameter names a job parameter key, so it is listed among the parameters
   * left out of replacement.
   */
  @Override
  public List<String> getParamsIgnoredInReplacement() {
    return Arrays.asList("outputParameter");
  }

}
