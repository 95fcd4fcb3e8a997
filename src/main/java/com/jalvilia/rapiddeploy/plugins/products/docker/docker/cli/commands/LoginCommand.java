/*
 * Builds a docker login invocation from the stored credentials and keeps the password off the
 * command line. With --password-stdin, the caller must feed getPassword into the process's
 * standard input. A missing username or password makes getArguments return null instead of a list,
 * so callers must check for null before running it. The optional email and registry URL are
 * appended only under the conditions checked below, and parse yields no result.
 */
package com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands;

import com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain.DockerEnvironmentDomain;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.command.ParseableCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes a docker login command with the configured credentials.
 * <p>
 */
public class LoginCommand extends AbstractCommand<DockerEnvironmentDomain> implements ParseableCommand<String> {

    /**
     * This is the only constructor you should call to make the domain available to the commands
     *
     * @param configurationProvider : used to provide configuration data for the commands
     */
    public LoginCommand(DockerEnvironmentDomain configurationProvider) {
        super(configurationProvider);
    }

    private static final Log log = LogFactory.getLog(LoginCommand.class);

    @Override
    public ArgumentListBuilder getArguments() throws Exception {
        ArgumentListBuilder arguments = null;

        // Both values must be non-blank; the password is tested here in its stored form and is
        // decrypted only by getPassword.
        if (StringUtils.isNotBlank(getConfig().getDockerUsername())
                && StringUtils.isNotBlank(getConfig().getDockerPassword())) {
            arguments = new ArgumentListBuilder();
            arguments.add("login");
            arguments.add("-u");
            arguments.add(getConfig().getDockerUsername());
            // The password is no argument; the login reads it from its standard input (getPassword).
            arguments.add("--password-stdin");

            // The email flag comes after the password flag; order among flags does not change
            // which values are sent.
            if (StringUtils.isNotBlank(getConfig().getDockerEmail())) {
                arguments.add("-e");
                arguments.add(getConfig().getDockerEmail());
            }
            // A URL paired with any other non-blank repository choice only triggers a warning; the
            // build does not fail, and the URL is left out of the arguments.
            if (StringUtils.isNotBlank(getConfig().getDockerRepository())
                    && !getConfig().getDockerRepository().equals("Own Repository")
                    && StringUtils.isNotBlank(getConfig().getRepositoryUrl())) {
                log.warn("A repository URL has been entered but the Docker Repository field is not set to \"Own Repository\"."
                        + "This may result in unexpected behaviour");
            }

            // Only the exact, case-sensitive choice 'Own Repository' together with a URL appends
            // the URL as the last positional argument, giving 'login -u user --password-stdin'
            // followed by the URL; otherwise no registry is named.
            if (StringUtils.isNotBlank(getConfig().getDockerRepository())
                    && getConfig().getDockerRepository().equals("Own Repository")
                    && StringUtils.isNotBlank(getConfig().getRepositoryUrl())) {
                arguments.add(getConfig().getRepositoryUrl());
            }
        } else {
            // In this case the method returns null rather than an empty list.
            log.warn("Some credentials information is missing. A login action to the docker repository will not be performed. Please check the Username and Password entries");
        }

        return arguments;
    }

    /**
     * The stored password, decrypted at the last moment, for the standard input of the login.
     */
    public String getPassword() {
        // Decryption happens on every call, so the plain value is produced only when the caller
        // asks for it.
        return PluginServiceHelper.decryptValue("dockerPassword", getConfig().getDockerPassword());
    }

    /**
     * Login output is not interpreted; this always returns null.
     */
    @Override
    public String parse(BufferedReader reader) throws ParseException, IOException {
        return null;
    }

    @Override
    public Map<String, String> getEnvironmentVariables() {
        Map<String, String> environmentVariables = super.getEnvironmentVariables();

        // DOCKER_HOST is exported only when a host is configured, so the login targets the same
        // daemon as the other commands built from this domain.
        if (StringUtils.isNotBlank(getConfig().getDockerHost())) {
            environmentVariables.put("DOCKER_HOST", getConfig().getDockerHost());
        }
        return environmentVariables;
    }

}
