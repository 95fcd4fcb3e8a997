/*
 * Picks a system package manager by looking up its executable, builds the matching docker install
 * command and runs it locally with the user's home as working directory. When neither tool is
 * found, the install is skipped without any error or message.
 */
package com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain.DockerEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.Command;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public class DockerInstaller {

    /**
     * yum is checked first, so a host that has both tools installs through yum.
     */
    private InstallerType getInstaller() {
        if (StringUtils.isNotBlank(OsUtils.getUnixExecutablePath(InstallerType.YUM.getValue()))) {
            return InstallerType.YUM;
        }
        if (StringUtils.isNotBlank(OsUtils.getUnixExecutablePath(InstallerType.APT_GET.getValue()))) {
            return InstallerType.APT_GET;
        }
        return InstallerType.UNKNOWN;

    }

    /**
     * Arguments and environment both come from the chosen command; the boolean flag is passed to
     * the runner unchanged.
     */
    private void run(ArgumentListBuilder args, Map<String, String> env, Log scriptRunnerLog) throws CommandExecutionException, CommandInvocationException {
        LocalScriptRunner.getInstance(scriptRunnerLog).run(args.toCommandArray(), true, env, OsUtils.getUserHome());
    }

    /**
     * For apt-get the command run is 'sudo apt-get install -y docker.io'; any runner exception
     * propagates to the caller.
     */
    public void runInstaller(DockerEnvironmentDomain configurationProvider, Log scriptRunnerLog) throws CommandExecutionException, CommandInvocationException, Exception {
        InstallerType type = getInstaller();
        Command cmd;
        switch (type) {
            case APT_GET:
                cmd = new AptGetInstallCommand(configurationProvider);
                break;
            case YUM:
                cmd = new YumInstallCommand(configurationProvider);
                break;
            // No installer found: returns before any command is built or run.
            case UNKNOWN:
                return;
            default:
                return;
        }

        this.run(cmd.getArguments(), cmd.getEnvironmentVariables(), scriptRunnerLog);
    }

}
