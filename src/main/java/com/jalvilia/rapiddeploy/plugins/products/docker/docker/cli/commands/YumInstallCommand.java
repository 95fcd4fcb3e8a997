package com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands;

import com.jalvilia.rapiddeploy.plugins.products.docker.docker.domain.DockerEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

/**
 * Executes yum commands: a non-interactive install of the docker package under sudo.
 */
public class YumInstallCommand extends AbstractCommand<DockerEnvironmentDomain> {

    public YumInstallCommand(DockerEnvironmentDomain configurationProvider) {
        super(configurationProvider);
    }

    @Override
    public ArgumentListBuilder getArguments() {
        ArgumentListBuilder args = new ArgumentListBuilder();
        args.add("sudo");
        args.add(InstallerType.YUM.getValue());
        args.add("install");
        args.add("-y");
        args.add("docker");
        return args;
    }
}
