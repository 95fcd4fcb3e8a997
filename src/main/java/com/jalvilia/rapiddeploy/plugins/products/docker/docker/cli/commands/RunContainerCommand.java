/*
 * Assembles a docker run argument list from the container settings in DockerEnvironmentDomain.
 * Boolean flags come first, then the options. Comma-separated lists expand into repeated options,
 * and the memory size is joined with a unit suffix looked up in a fixed table. The image goes
 * last. getEnvironmentVariables and parse follow the same pattern as the other docker commands.
 */
package com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands;

import com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain.DockerEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.command.ParseableCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs one docker container
 */
public class RunContainerCommand extends AbstractCommand<DockerEnvironmentDomain> implements ParseableCommand<String> {

    /**
     * RunContainerCommand
     *
     * @param configurationProvider configuration
     */
    public RunContainerCommand(final DockerEnvironmentDomain configurationProvider) {
        super(configurationProvider);
    }

    /**
     * Maps the configured memory unit label to docker's size suffix. Only these four keys have a
     * suffix.
     */
    private final Map<String, String> map = new HashMap<String, String>() {{
        put("Byte", "b");
        put("KByte", "k");
        put("MByte", "m");
        put("GByte", "g");
    }};

    /**
     * Get command arguments
     *
     * @return command line arguments
     */
    @Override
    public ArgumentListBuilder getArguments() {

        // Every setting is read from getConfig() at call time, so changes to the configuration
        // show up in the next call.
        final ArgumentListBuilder args = new ArgumentListBuilder();

        //Run
        args.add("run");

        //tty mode
        if (getConfig().isTtyMode()) {
            // Each boolean flag is added only when set, in a fixed order: -t, then -d, then -P.
            args.add("-t");
        }

        //Detached mode
        if (getConfig().isDetachedMode()) {
            args.add("-d");
        }

        //Publish all host defined ports
        if (getConfig().isPublishAllHostPorts()) {
            args.add("-P");
        }

        //Publish host container ports
        if (StringUtils.isNotBlank(getConfig().getPublishContainerPort())) {
            // Entries are split on commas and trimmed, and each one gets its own -p. Example:
            // "8080:80, 443:443" gives -p 8080:80 -p 443:443.
            for (String port : getConfig().getPublishContainerPort().split(",")) {
                args.add("-p");
                args.add(port.trim());
            }
        }

        //Volumes
        if (StringUtils.isNotBlank(getConfig().getBindVolume())) {
            // Same expansion as ports: "/a:/b, /c:/d" gives -v /a:/b -v /c:/d.
            for (String volume : getConfig().getBindVolume().split(",")) {
                args.add("-v");
                args.add(volume.trim());
            }
        }

        //Envs
        if (StringUtils.isNotBlank(getConfig().getEnvironmentVariable())) {
            // Each comma-separated NAME=value becomes an -e pair. Example: "A=1, B=2" gives -e A=1
            // -e B=2.
            for (String variable : getConfig().getEnvironmentVariable().split(",")) {
                args.add("-e");
                args.add(variable.trim());
            }
        }

        //Memory size
        if (StringUtils.isNotBlank(getConfig().getContainerMemorySize())) {
            args.add("-m");
            // Size and suffix are joined with no space. Example: size 512 with unit MByte gives -m
            // 512m. A unit outside the four map keys has no suffix entry.
            args.add(getConfig().getContainerMemorySize() + map.get(getConfig().getContainerMemoryUnit()));
        }

        //Container name
        if (StringUtils.isNotBlank(getConfig().getContainerName())) {
            // --name is added only for a non-blank name.
            args.add("--name");
            args.add(getConfig().getContainerName());
        }

        //Linked container
        if (StringUtils.isNotBlank(getConfig().getLinkedContainers())) {
            // Unlike ports, volumes and envs, link entries are not trimmed. Example: "db,cache"
            // gives --link db --link cache.
            if (getConfig().getLinkedContainers().contains(",")) {
                for (String linkedContainer : getConfig().getLinkedContainers().split(",")) {
                    args.add("--link");
                    args.add(linkedContainer);
                }
            } else {
                // A value without a comma is passed as a single --link, untouched.
                args.add("--link");
                args.add(getConfig().getLinkedContainers());
            }
        }

        // The image is appended after every option, so option flags come before it on the docker
        // run line.
        if (StringUtils.isNotBlank(getConfig().getRepositoryImage())) {
            args.add(getConfig().getRepositoryImage());
        }

        // Unset or false settings are left out, and the list always begins with run.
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
        // DOCKER_HOST is set only for a non-blank host; otherwise the inherited map is returned as
        // is.
        if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
            environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
        }

        return environmentVariables;
    }
}
