/*
 * Builds a docker images invocation whose quiet and all switches are fixed at construction,
 * optionally aimed at another daemon through DOCKER_HOST. Its parser returns the first
 * version-like token in the output.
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

public class ListImagesCommand extends AbstractCommand<DockerEnvironmentDomain> implements ParseableCommand<String> {

    /**
     * Adds '-a' to the listing when true.
     */
    private boolean all;
    /**
     * Adds '-q' to the listing when true.
     */
    private boolean quiet;

    /**
     * This is the only constructor you should call to make the domain available to the commands
     *
     * @param configurationProvider : used to provide configuration data for the commands
     */
    public ListImagesCommand(DockerEnvironmentDomain configurationProvider, boolean quiet, boolean all) {
        super(configurationProvider);
        this.all = all;
        this.quiet = quiet;
    }

    @Override
    public ArgumentListBuilder getArguments() {
        ArgumentListBuilder args = new ArgumentListBuilder();
        args.add("images");
        // With both flags set the result is 'images -q -a'; with neither, just 'images'.
        if (quiet) {
            args.add("-q");
        }
        if (all) {
            args.add("-a");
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

        // A blank host leaves the inherited map unchanged; otherwise DOCKER_HOST carries the host
        // to the client process.
        if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
            environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
        }
        return environmentVariables;
    }

}
