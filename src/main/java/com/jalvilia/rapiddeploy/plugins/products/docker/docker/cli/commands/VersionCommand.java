/*
 * Asks the docker CLI for its version and pulls a single-digit x.y.z out of the reply.
 * getArguments supplies only the version subcommand. getEnvironmentVariables adds DOCKER_HOST when
 * configured. parse reads lines until the first match and returns the captured version, or null.
 */
package com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands;

import com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain.DockerEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.command.ParseableCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Version Command
 */
public class VersionCommand extends AbstractCommand<DockerEnvironmentDomain> implements ParseableCommand<String> {

    /**
     * VersionCommand
     *
     * @param configurationProvider configuration
     */
    public VersionCommand(final DockerEnvironmentDomain configurationProvider) {
        super(configurationProvider);
    }

    /**
     * Get command arguments
     *
     * @return command line arguments
     */
    @Override
    public ArgumentListBuilder getArguments() {
        final ArgumentListBuilder args = new ArgumentListBuilder();
        // Only the subcommand is added; no configuration value affects this list.
        args.add("version");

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
        // Each part must be one digit, and a dot must follow the third. Example: "Version 1.6.2.x"
        // gives "1.6.2". "17.09.0-ce" has no match, so parse can return null.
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
        // Adds DOCKER_HOST only for a non-blank host, so the version query targets the same daemon
        // as the other commands.
        if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
            environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
        }

        return environmentVariables;
    }
}
