/*
 * Builds docker rmi arguments for the repository image named in the configuration. getArguments
 * reads the image from DockerEnvironmentDomain each time it runs. getEnvironmentVariables adds
 * DOCKER_HOST when it is configured. parse picks an x.y.z version out of the output, or returns
 * null.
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
 * Command to remove one image
 */
public class RemoveImageCommand extends AbstractCommand<DockerEnvironmentDomain> implements ParseableCommand<String> {
    /**
     * RemoveImageCommand
     * @param configurationProvider configuration
     */
    public RemoveImageCommand(final DockerEnvironmentDomain configurationProvider) {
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

        // rmi is the image-removal subcommand; no force flag is added.
        args.add("rmi");

        // A blank image name leaves rmi with no target, and the list is still returned rather than
        // null.
        if (StringUtils.isNotBlank(getConfig().getRepositoryImage())) {
            args.add(getConfig().getRepositoryImage());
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
        // DOCKER_HOST is only added for a non-blank configured host; otherwise the parent's
        // variables are returned as they are.
        if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
            environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
        }

        return environmentVariables;
    }
}
