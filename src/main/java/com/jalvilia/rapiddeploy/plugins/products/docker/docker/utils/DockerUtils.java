/*
 * Runs a docker CLI command on the local machine, first logging in when the environment's login
 * command produces arguments. The run method finds the docker executable, runs the optional login
 * with the password passed through a temporary file, then runs the given command's arguments
 * behind the docker path and returns the runner's response. Both runs use the command's
 * environment variables and the same script runner log.
 */
package com.jalvilia.rapiddeploy.plugins.products.docker.docker.utils;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands.LoginCommand;
import com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain.DockerEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.Command;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DockerUtils {
    private static final Log log = LogFactory.getLog(DockerUtils.class);
    /**
     * Supplies the login details and the optional build root path; it is set only in the
     * constructor.
     */
    private DockerEnvironmentDomain dockerEnvironmentDomain;

    public DockerUtils(DockerEnvironmentDomain dockerEnvironment) {
        dockerEnvironmentDomain = dockerEnvironment;
    }

    public String run(Command command, Log scriptRunnerLog) throws CommandExecutionException, CommandInvocationException, Exception {

        // Is docker installed locally?
        final String dockerCmd = OsUtils.getUnixExecutablePath("docker");
        // A blank path means docker was not found, so the method fails before any login or command
        // runs.
        if (StringUtils.isBlank(dockerCmd)) {
            throw new RapidDeployException("Could not find the docker executable on this server. Is Docker installed?");
        }

        ArgumentListBuilder loginArgs = null;
        LoginCommand loginCmd = new LoginCommand(dockerEnvironmentDomain);
        if (loginCmd.getArguments() != null) {
            // The arguments are cloned before the docker path is prepended, so the login command's
            // own list is left unchanged.
            loginArgs = loginCmd.getArguments().clone().prepend(dockerCmd);
        }
        if (loginArgs != null) {
            // Login always runs from the user's home directory and reuses the main command's
            // environment variables. It reads the password from a temporary file that only this
            // user can read, deleted after the login.
            Path passwordFile = Files.write(Files.createTempFile("docker", ".input"), loginCmd.getPassword().getBytes());
            try {
                LocalScriptRunner.getInstance(scriptRunnerLog).run(loginArgs.toCommandArray(), true, command.getEnvironmentVariables(), OsUtils.getUserHome(), null, passwordFile.toString());
            } finally {
                // The delete is in a finally block, so the password file is removed even when the
                // login throws.
                Files.delete(passwordFile);
            }
        }

        // Run the command
        if (command.getArguments() == null) {
            // The login above has already run, so a command with no arguments still logs in and
            // returns this fixed text.
            return "Nothing run";
        }

        String startingDir = OsUtils.getUserHome();
        // The main command starts in the build root path when one is set, otherwise in the user's
        // home directory.
        if (StringUtils.isNotBlank(dockerEnvironmentDomain.getDockerBuildRootPath())) {
            startingDir = dockerEnvironmentDomain.getDockerBuildRootPath();
        }
        ArgumentListBuilder cmd = command.getArguments().clone().prepend(dockerCmd);
        String result = LocalScriptRunner.getInstance(scriptRunnerLog).runEscapeResponse(cmd.toCommandArray(), true, command.getEnvironmentVariables(), startingDir, null);

        // The guard skips building the message string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Command Result: " + result);
        }

        return result;
    }
}
