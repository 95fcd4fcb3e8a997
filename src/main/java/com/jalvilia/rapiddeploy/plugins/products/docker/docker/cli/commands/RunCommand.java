/*
 * Turns a free-text docker command line into an argument list. The text passed to the constructor
 * loses one leading "docker" word and is then handed whole to ArgumentListBuilder.addTokenized.
 * Environment and output parsing match the other commands: DOCKER_HOST is added when configured,
 * and parse extracts an x.y.z version or null.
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
 * Run custom command
 */
public class RunCommand extends AbstractCommand<DockerEnvironmentDomain> implements ParseableCommand<String> {

    /**
     * Custom command
     */
    private String command;

    /**
     * RunCommand
     *
     * @param configurationProvider configuration
     * @param command               custom command
     */
    public RunCommand(final DockerEnvironmentDomain configurationProvider, final String command) {
        super(configurationProvider);
        // Must be non-null, because getArguments calls startsWith on it. getArguments also
        // reassigns it, so the field no longer holds the constructor value after the first call.
        this.command = command;
    }

    /**
     * Get command arguments
     *
     * @return command line arguments
     */
    @Override
    public ArgumentListBuilder getArguments() {
        // Strips only the first occurrence, at the start, so the list holds the text after it.
        // Example: "docker ps -a" becomes " ps -a". Because the field is overwritten, a second
        // call works on the already stripped text.
        if (command.startsWith("docker")) {
            command = command.replaceFirst("docker", "");
        }

        final ArgumentListBuilder args = new ArgumentListBuilder();

        // A command that was only "docker", or only whitespace, is skipped here, and an empty list
        // is returned.
        if (StringUtils.isNotBlank(command)) {
            args.addTokenized(command);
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
        // Adds DOCKER_HOST only for a non-blank host; otherwise the inherited variables are
        // returned unchanged.
        if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
            environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
        }

        return environmentVariables;
    }
}
