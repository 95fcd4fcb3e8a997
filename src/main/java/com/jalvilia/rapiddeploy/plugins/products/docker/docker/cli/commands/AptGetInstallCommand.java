package com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands;

import com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain.DockerEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

/**
 * Executes apt-get commands.
 * <p>
 */
public class AptGetInstallCommand extends AbstractCommand<DockerEnvironmentDomain> {

    /**
     * This is the only constructor you should call to make the domain available to the commands
     *
     * @param configurationProvider : used to provide configuration data for the commands
     */
    public AptGetInstallCommand(DockerEnvironmentDomain configurationProvider) {
        super(configurationProvider);
    }

    /**
     * Builds a fixed, non-interactive install of the docker.io package through apt-get under sudo.
     * Nothing here reads the domain, so every configuration yields the same argument list.
     */
    @Override
    public ArgumentListBuilder getArguments() {
        ArgumentListBuilder args = new ArgumentListBuilder();
        args.add("sudo");
        args.add(InstallerType.APT_GET.getValue());
        args.add("install");
        // Without -y apt-get waits for a confirmation on standard input, which a scripted run
        // cannot give.
        args.add("-y");
        args.add("docker.io");
        return args;
    }

}
