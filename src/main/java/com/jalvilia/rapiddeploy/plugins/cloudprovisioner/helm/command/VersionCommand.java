package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.domain.HelmEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

/**
 * Builds the argument list for helm version.
 */
public class VersionCommand extends AbstractCommand<HelmEnvironmentDomain> {
    public VersionCommand(final HelmEnvironmentDomain configurationProvider) {
        super(configurationProvider);
    }

    @Override
    public ArgumentListBuilder getArguments() {
        ArgumentListBuilder args = new ArgumentListBuilder();
        args.add("version");
        return args;
    }
}
