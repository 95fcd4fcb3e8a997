/*
 * Builds a docker inspect invocation for the repository image set in the environment domain,
 * optionally aimed at another daemon through DOCKER_HOST. It also offers a parser that extracts a
 * version-like token from the output.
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
 * Executes a docker inspect command for the configured repository image.
 * <p>
 */
public class InspectImageCommand extends AbstractCommand<DockerEnvironmentDomain> implements ParseableCommand<String> {

    /**
     * This is the only constructor you should call to make the domain available to the commands
     *
     * @param configurationProvider : used to provide configuration data for the commands
     */
    public InspectImageCommand(DockerEnvironmentDomain configurationProvider) {
        super(configurationProvider);
    }

    @Override
    public ArgumentListBuilder getArguments() {
        ArgumentListBuilder args = new ArgumentListBuilder();
        args.add("inspect");
        // When no repository image is configured, the argument list is just 'inspect' with no
        // target.
        if (StringUtils.isNotBlank(getConfig().getRepositoryImage())) {
            args.add(getConfig().getRepositoryImage());
        }
        return args;
    }

    @Override
    public String parse(BufferedReader reader) throws ParseException, IOException {
        String line;
        String version = null;
        Pattern pattern = Pattern.compile(".*(\\d\\.\\d\\.\\d)\\..*");
        while ((line = reader.readLine()) != null) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                version = matcher.group(1);
                break;
            }
        }
        return version;
    }

    @Override
    public Map<String, String> getEnvironmentVariables() {
        Map<String, String> environmentVariables = super.getEnvironmentVariables();

        // DOCKER_HOST is set only for a non-blank configured host; otherwise the inherited map is
        // returned untouched.
        if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
            environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
        }
        return environmentVariables;
    }

}
