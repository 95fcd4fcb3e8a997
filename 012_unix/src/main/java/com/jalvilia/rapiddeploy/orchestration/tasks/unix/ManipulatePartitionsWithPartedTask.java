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
 * ManipulatePartitionsWithPartedTask for Unix/Linux systems.
 * 
 */
public class ManipulatePartitionsWithPartedTask extends AbstractDeploymentTask {
  private static final Log log = LogFactory.getLog(ManipulatePartitionsWithPartedTask.class);

  @Override
  protected Log getLog() {
    return log;
  }

  /** Constructor with required task parameters. */
  public ManipulatePartitionsWithPartedTask() {
    getRequiredTaskParams().add("outputParameter");
  }

  @Override
  public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
    if (!hasRequiredTaskParams()) {
    }

    if (!OsUtils.isLinux()) {
      log.warn("Not running the parted task on a non-linux platform");
      return;
    }

    // Gather our needed task and output parameters
    String sudoPassword = getTaskParameterAsString("sudoPassword");
    // A null parameter becomes the text null here, which counts as non-blank later.
    String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
    // Get user provided parted commands
    String partedCommands = getTaskParameterAsString("partedCommands");
    // Get user Provide Partition Device
    String device = getTaskParameterAsString("device");
    // eliminate platform specific newline chars.
    partedCommands = partedCommands.replaceAll("\r|\n|\r\n", " ");

    ArrayList<String> argsArray = new ArrayList<String>();
    StringBuffer commandString = new StringBuffer();

    commandString = setSudoForNonRootUser(commandString, sudoPassword);
    commandString.append(OsUtils.getUnixExistsPath("parted"));
    // add silent mode
    commandString.append(" -s ");
    // Quoting keeps a device path containing spaces or shell characters as one literal argument.
    commandString.append(shellQuote(device));
    // add interactive workaround
    commandString.append(" \\ ");
    // Each command word becomes its own quoted argument, for example "mkpart primary 1MiB" gives
    // 'mkpart' 'primary' '1MiB'.
    commandString.append(shellQuoteWords(partedCommands));
    if (StringUtils.isBlank(commandString.toString())) {
      log.warn("Not running the parted on unsupported platform");
      return;
    }

    argsArray.add(OsUtils.getCommandShell());
    argsArray.add(OsUtils.getCommandShellSwitch());
    argsArray.add(commandString.toString());

    String commandOutput =
        LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(
            argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), getArchiveRoot(), null);

    if (StringUtils.isNotBlank(outputParameter) && StringUtils.isNotBlank(commandOutput)) {
      getJobParams().put(outputParameter, commandOutput);
      getLog().info("outputParameter is " + commandOutput);
    }
  }

  @Override
  public List<String> getParamsIgnoredInReplacement() {
    return Arrays.asList("outputParameter");
  }

  private static String shellQuote(String value) {
    // Wraps the text in single quotes and rewrites each inner quote as close-quote, escaped quote,
    // reopen. For example, a'b becomes 'a'\''b'. Inside single quotes the shell expands nothing,
    // and a null value becomes 'null'.
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

  private static String shellQuoteWords(String value) {
    StringBuilder quoted = new StringBuilder();
    // StringUtils.split breaks on runs of whitespace and drops empty pieces; text made only of
    // whitespace yields no words and an empty result.
    for (String word : StringUtils.split(value)) {
      // Separates quoted words with one space, never adding a leading or trailing space.
      if (quoted.length() > 0) {
        quoted.append(' ');
      }
      quoted.append(shellQuote(word));
    }
    return quoted.toString();
  }

}
