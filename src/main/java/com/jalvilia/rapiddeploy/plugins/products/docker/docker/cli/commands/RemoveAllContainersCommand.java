/*
 * Builds a forced docker rm for every container the docker CLI reports. getArguments first runs
 * docker ps -a -q on the local machine through LocalScriptRunner. That query uses the same
 * environment that getEnvironmentVariables supplies, so the listing and the removal both target
 * the configured DOCKER_HOST. Each non-blank ID line becomes an argument after rm -f, and null is
 * returned when no ID is found. parse scans the command output for a single-digit x.y.z pattern.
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
 * Command that remove all containers
 */
public class RemoveAllContainersCommand extends AbstractCommand<DockerEnvironmentDomain> implements ParseableCommand<String> {
    /**
     * LogPrinter
     */
    private Log scriptRunnerLog;

    /**
     * RemoveAllContainersCommand
     *
     * @param configurationProvider configuration
     * @param scriptRunnerLog       logger
     */
    public RemoveAllContainersCommand(final DockerEnvironmentDomain configurationProvider, final Log scriptRunnerLog) {
        super(configurationProvider);
        // Kept so that each getArguments call can hand it to LocalScriptRunner.getInstance for the
        // container query.
        this.scriptRunnerLog = scriptRunnerLog;
    }

    /**
     * Get command arguments
     *
     * @return command line arguments, or null if there is no container to remove
     */
    @Override
    public ArgumentListBuilder getArguments() {
        // The query runs the docker executable directly, so it needs the resolved path. The rm
        // list returned below starts at the subcommand instead.
        final String dockerCmd = OsUtils.getUnixExecutablePath("docker");

        final ArgumentListBuilder loginArgs = new ArgumentListBuilder();
        loginArgs.add(dockerCmd);
        loginArgs.add("ps");
        // -a includes stopped containers and -q prints only container IDs, one per line, which is
        // the shape the split below relies on.
        loginArgs.add("-a");
        loginArgs.add("-q");

        // Stays null if the query throws, because the exception is swallowed; that path ends in a
        // null result rather than an error.
        String allContainers = null;
        try {
            allContainers = LocalScriptRunner.getInstance(scriptRunnerLog).runEscapeResponse(loginArgs.toCommandArray(), true, getEnvironmentVariables(), OsUtils.getUserHome(), null);
        } catch (Exception e) {
        }

        boolean found = false;

        final ArgumentListBuilder args = new ArgumentListBuilder();
        args.add("rm");
        // -f lets docker remove containers that are still running.
        args.add("-f");
        if (allContainers != null) {
            // The alternation tries \r before \r\n, so a Windows line end splits twice and leaves
            // an empty piece that the blank check discards. Example: "a1\r\nb2" gives "a1", "" and
            // "b2", and the arguments become rm -f a1 b2.
            for (String container : allContainers.split("\r|\n|\r\n")) {
                if (StringUtils.isNotBlank(container)) {
                    args.add(container);
                    found = true;
                }
            }
        }

        // Callers must handle null, which covers both an empty listing and a failed query.
        if (!found) {
            return null;
        } else {
            return args;
        }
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
        // Greedy .* makes the last qualifying x.y.z win, and the version must be followed by a
        // dot. Example: "1.2.3.4.5" yields "2.3.4". A line like "17.09.0-ce" has no match, and
        // with no matching line the method returns null.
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
        // DOCKER_HOST is added only for a non-blank host; otherwise the inherited variables are
        // returned unchanged. getArguments also calls this method, so the ps query sees the same
        // host.
        if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
            environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
        }

        return environmentVariables;
    }
}
