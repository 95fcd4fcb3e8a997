/*
 * Builds the argument list for helm install from one HelmEnvironmentDomain. The list starts with
 * the subcommand, then the release name or nothing, then the chart, followed by each option whose
 * setting is true or not blank. It runs no process itself; it only returns the ArgumentListBuilder
 * that AbstractCommand's caller uses.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.domain.HelmEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class InstallCommand extends AbstractCommand<HelmEnvironmentDomain> {
    public InstallCommand(final HelmEnvironmentDomain configurationProvider) {
        super(configurationProvider);
    }

    @Override
    public ArgumentListBuilder getArguments() {
        HelmEnvironmentDomain config = this.getConfig();
        ArgumentListBuilder args = new ArgumentListBuilder();

        args.add("install");

        // The release name and --generate-name exclude each other. A null generateName counts as
        // not true, so the release name is added.
        if(!BooleanUtils.isTrue(config.getGenerateName())) {
            args.add(config.getReleaseName());
        }

        // The chart is always added as the positional argument after the optional release name,
        // whether or not it is blank.
        args.add(config.getChartName());

        if(StringUtils.isNotBlank(config.getChartVersion())) {
            args.add("--version").add(config.getChartVersion());
        }

        if(StringUtils.isNotBlank(config.getDescription())) {
            args.add("--description").add(config.getDescription());
        }

        if(BooleanUtils.isTrue(config.getAtomic())) {
            args.add("--atomic");
        }

        if(BooleanUtils.isTrue(config.getCreateNamespace())) {
            args.add("--create-namespace");
        }

        if(BooleanUtils.isTrue(config.getDependencyUpdate())) {
            args.add("--dependency-update");
        }

        if(BooleanUtils.isTrue(config.getDryRun())) {
            args.add("--dry-run");
        }

        if(BooleanUtils.isTrue(config.getGenerateName())) {
            args.add("--generate-name");
        }

        if(BooleanUtils.isTrue(config.getNoHooks())) {
            args.add("--no-hooks");
        }

        if(BooleanUtils.isTrue(config.getReplace())) {
            args.add("--replace");
        }

        if(BooleanUtils.isTrue(config.getVerify())) {
            args.add("--verify");
        }

        if(BooleanUtils.isTrue(config.getWait())) {
            args.add("--wait");
        }

        if(StringUtils.isNotBlank(config.getWaitTimeout())) {
            args.add("--timeout").add(config.getWaitTimeout());
        }

        if(StringUtils.isNotBlank(config.getTemplateName())) {
            args.add("--name-template").add(config.getTemplateName());
        }

        if(StringUtils.isNotBlank(config.getValues())) {
            // The values string goes as one token, so "a=1,b=2" reaches helm as a single --set
            // argument.
            args.add("--set").add(config.getValues());
        }

        if(StringUtils.isNotBlank(config.getValuesFile())) {
            // Converts the file's separators to the running system's, so for example a/b.yaml
            // becomes a\b.yaml on Windows.
            args.add("--values").add(FilenameUtils.separatorsToSystem(config.getValuesFile()));
        }

        // The username, password, key, certificate and CA options are nested under repoUrl, so
        // they are dropped whenever repoUrl is blank, even if they are set.
        if(StringUtils.isNotBlank(config.getRepoUrl())) {
            args.add("--repo").add(config.getRepoUrl());

            if(StringUtils.isNotBlank(config.getRepoUsername())) {
                args.add("--username").add(config.getRepoUsername());
            }

            if(StringUtils.isNotBlank(config.getRepoPassword())) {
                args.add("--password").add(config.getRepoPassword());
            }

            if(StringUtils.isNotBlank(config.getRepoKeyFile())) {
                args.add("--key-file").add(FilenameUtils.separatorsToSystem(config.getRepoKeyFile()));
            }

            if(StringUtils.isNotBlank(config.getRepoCertFile())) {
                args.add("--cert-file").add(FilenameUtils.separatorsToSystem(config.getRepoCertFile()));
            }

            if(StringUtils.isNotBlank(config.getRepoCAFile())) {
                args.add("--ca-file").add(FilenameUtils.separatorsToSystem(config.getRepoCAFile()));
            }
        }

        return args;
    }
}
