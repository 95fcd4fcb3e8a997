/*
 * Runs a list of JBoss CLI commands, taken either from a file or from the cliCommands text, which
 * is first written to a temporary file. On Windows the commands run in this process and each
 * result message is logged, stopping at the first error when failOnCLIError is set. On other
 * systems they run in a child process through JBossCliTask.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class ExecuteCommandsTask extends JBossCliTask {

  /**
   * These three fields are set by runTask and read by getOperationAndOptions, so runTask must
   * assign them before the child command is built.
   */
  private Boolean batch;
  private File commandFile;
  private Boolean failOnCLIError;

  @Override
  public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

    batch = getValueFromScope("batch", Boolean.TRUE, true);

    final String commandFilePath = getValueFromScope("commandFilePath");
    if (StringUtils.isNotBlank(commandFilePath)) {
      commandFile = new File(commandFilePath);
      // The path is tried as given first, then relative to the archive root. A missing file and an
      // unreadable file fail with different messages.
      if (!(commandFile.exists() && commandFile.canRead())) {
        getLog().warn(
            "JBoss command file '" + commandFile.getAbsolutePath() + "' does not exist or can not be read. " +
                "Checking inside the package...");

        commandFile = new File(getArchiveRoot() + OsUtils.getFileSep() + commandFilePath);

        if (!commandFile.exists()) {
          getLog().debug("JBoss command file '" + commandFile.getAbsolutePath() + "' does not exist.");
          throw new RapidDeployException("No JBoss command file found!");
        }

        if (!commandFile.canRead()) {
          getLog().debug("JBoss command file '" + commandFile.getAbsolutePath() + "' is not readable.");
          throw new RapidDeployException("No JBoss command file could be read!");
        }
      }
    } else {
      getLog().info("'commandFilePath' not provided. Checking the  'cliCommands' parameter...");
      // The random UUID in the name keeps separate runs from overwriting each other's command
      // files.
      commandFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_commands.cli");
      final String cliCommands = getValueFromScope("cliCommands");
      // The check uses isEmpty rather than isBlank, so whitespace-only commands pass it and are
      // written to the file.
      if (StringUtils.isEmpty(cliCommands)) {
        throw new RapidDeployException(
            "CLI commands not provided! Please provide a file to execute or a list of commands " +
                "either by the 'commandFilePath' or the 'cliCommands' parameter."
        );
      }
      FileServices.addContents(commandFile, cliCommands);

    }

    failOnCLIError = getValueFromScope("failOnCLIError", Boolean.FALSE, true);

    // failOnCLIError is evaluated here only on Windows; on other systems it is passed to the child
    // as -failOnCliError.
    if (OsUtils.isWindows()) {
      final List<Message> result = getJBossServer(false).executeCommands(batch, commandFile, null);
      for (final Message message : result) {
        // Without failOnCLIError, error messages are logged at info level like successful ones,
        // and execution continues.
        if (message.isError() && failOnCLIError) {
          throw new RapidDeployException("Execute commands failed: " + message.getDetail());
        } else {
          getLog().info("Command: " + message.getSummary() + ", Result: " + message.getDetail());
        }
      }
    } else {
      runAsSeparateJavaProcess();
    }
  }

  @Override
  protected List<String> getOperationAndOptions() {
    final List<String> cmd = new ArrayList<>();
    cmd.add(getClass().getName());
    cmd.add("-batch");
    cmd.add(batch.toString());
    cmd.add("-commandFile");
    cmd.add(commandFile.getAbsolutePath());
    cmd.add("-failOnCliError");
    cmd.add(failOnCLIError.toString());
    return cmd;
  }

}
