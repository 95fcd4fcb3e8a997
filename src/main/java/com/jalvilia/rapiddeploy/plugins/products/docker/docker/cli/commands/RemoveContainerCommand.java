/*
 * Builds docker rm arguments for the single container named in the configuration. getArguments
 * reads the container name from DockerEnvironmentDomain at call time. getEnvironmentVariables
 * points the CLI at DOCKER_HOST when one is configured. parse returns the first line's x.y.z match
 * from the output, or null.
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
 * Command that removes one container
 */
public class RemoveContainerCommand extends AbstractCommand<DockerEnvironmentDomain> implements ParseableCommand<String> {

    /**
     * RemoveContainerCommand
     *
     * @param configurationProvider configuration
     */
    public RemoveContainerCommand(final DockerEnvironmentDomain configurationProvider) {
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

        // No -f is added, unlike the remove-all command, so docker refuses to remove a running
        // container.
        args.add("rm");

        // A blank name leaves only rm with no target; the list is still returned, never null.
        if (StringUtils.isNotBlank(getConfig().getContainerName())) {
            args.add(getConfig().getContainerName());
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
        // The last single-digit x.y.z followed by a dot in a line is captured. Example: "v1.2.3.x"
        // gives "1.2.3". Reading stops at the first matching line, and the method returns null
        // when no line matches.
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
        // The host is set only when it is non-blank, so an unset host keeps the inherited
        // variables as they are.
        if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
            environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
        }

        return environmentVariables;
    }
}
