/*
 * Builds the argument list for helm uninstall: the subcommand and the release name, then each of
 * the description, dry-run, keep-history, no-hooks and timeout options whose setting is true or
 * not blank.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.domain.HelmEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class UninstallCommand extends AbstractCommand<HelmEnvironmentDomain> {
    public UninstallCommand(final HelmEnvironmentDomain configurationProvider) {
        super(configurationProvider);
    }

    @Override
    public ArgumentListBuilder getArguments() {
        HelmEnvironmentDomain config = this.getConfig();
        ArgumentListBuilder args = new ArgumentListBuilder();

        args.add("uninstall");
        // The release name is added without a blank check, unlike the options that follow it.
        args.add(config.getReleaseName());

        if(StringUtils.isNotBlank(config.getDescription())) {
            args.add("--description").add(config.getDescription());
        }

        if(BooleanUtils.isTrue(config.getDryRun())) {
            args.add("--dry-run");
        }

        // keepHistory is read only by this command.
        if(BooleanUtils.isTrue(config.getKeepHistory())){
            args.add("--keep-history");
        }

        if(BooleanUtils.isTrue(config.getNoHooks())) {
            args.add("--no-hooks");
        }

        // This is the same waitTimeout string that install sends, passed without conversion.
        if(StringUtils.isNotBlank(config.getWaitTimeout())) {
            args.add("--timeout").add(config.getWaitTimeout());
        }

        return args;
    }
}
