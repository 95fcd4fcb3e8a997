/*
 * Builds docker stop for every container ID that docker ps -a -q lists. getArguments runs that
 * query locally through LocalScriptRunner with the environment from getEnvironmentVariables, so
 * the same DOCKER_HOST serves both the listing and the stop. Each non-blank ID is appended after
 * stop. null is returned when no ID is found or the query fails. parse matches an x.y.z version in
 * the output.
 */
package com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands;

import com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain.DockerEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.command.ParseableCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Command that stops all containers
 */
public class StopAllContainersCommand extends AbstractCommand<DockerEnvironmentDomain> implements ParseableCommand<String> {

    /**
     * LogPrinter
     */
    private Log scriptRunnerLog;

    /**
     * StopAllContainersCommand
     *
     * @param configurationProvider configuration
     * @param scriptRunnerLog       logger
     */
    public StopAllContainersCommand(final DockerEnvironmentDomain configurationProvider, final Log scriptRunnerLog) {
        super(configurationProvider);
        // Kept so that each getArguments call can pass it to LocalScriptRunner.getInstance for the
        // container query.
        this.scriptRunnerLog = scriptRunnerLog;
    }

    /**
     * Get command arguments
     *
     * @return command line arguments, or null if there is no container to stop
     */
    @Override
    public ArgumentListBuilder getArguments() {
        // The query runs the resolved docker executable itself, while the returned list starts at
        // stop.
        final String dockerCmd = OsUtils.getUnixExecutablePath("docker");

        final ArgumentListBuilder loginArgs = new ArgumentListBuilder();
        loginArgs.add(dockerCmd);
        loginArgs.add("ps");
        // -a lists stopped containers as well as running ones, and -q limits output to IDs, one
        // per line.
        loginArgs.add("-a");
        loginArgs.add("-q");

        // Remains null if the query throws, because the exception is swallowed; the method then
        // returns null.
        String allRunningContainers = null;
        try {
            allRunningContainers = LocalScriptRunner.getInstance(scriptRunnerLog).runEscapeResponse(loginArgs.toCommandArray(), true, getEnvironmentVariables(), OsUtils.getUserHome(), null);
        } catch (Exception e) {
        }

        final ArgumentListBuilder args = new ArgumentListBuilder();
        boolean found = false;

        args.add("stop");
        if (allRunningContainers != null) {
            // Splitting on \r before \r\n leaves an empty piece between them, and isNotBlank drops
            // it. Example: "c1\r\nc2" gives stop c1 c2.
            for (String container : allRunningContainers.split("\r|\n|\r\n")) {
                if (StringUtils.isNotBlank(container)) {
                    args.add(container);
                    found = true;
                }
            }
        }

        // Callers must handle null, which stands for both no IDs and a failed listing.
        if (!found) {
            return null;
        }

        return args;
    }

    /**
     * Parse command output
     *
     * @param reader output of the command
     * @return Parsed as String
     * @throws ParseException
     * @throws IOException
     */
    @Override
    public String parse(BufferedReader reader) throws ParseException, IOException {
        String version = null;
        final Pattern pattern = Pattern.compile(".*(\\d\\.\\d\\.\\d)\\..*");
        String line;
        while ((line = reader.readLine()) != null) {
            final Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                version = matcher.group(1);
                break;
            }
        }
        return version;
    }

    @Override
    public Map<String, String> getEnvironmentVariables() {
        final Map<String, String> environmentVariables = super.getEnvironmentVariables();
        // The host is added only when non-blank. Because getArguments calls this method, the ps
        // query uses it too.
        if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
            environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
        }

        return environmentVariables;
    }
}
