/*
 * Builds helm repo arguments for one of four subcommands, chosen by the Type passed to the
 * constructor, reading repository settings from the shared HelmEnvironmentDomain. Each branch adds
 * only the arguments its subcommand uses; update adds nothing past the subcommand word.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.domain.HelmEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class RepoCommand extends AbstractCommand<HelmEnvironmentDomain> {
    /**
     * The constants are lowercase because their toString output is sent as the helm subcommand
     * word, so renaming one changes the command that runs.
     */
    public enum Type {
        add,
        list,
        remove,
        update
    }

    /**
     * Fixed at construction. A null type would throw NullPointerException in getArguments when
     * toString is called on it.
     */
    private final Type type;

    public RepoCommand(final Type type, final HelmEnvironmentDomain configurationProvider) {
        super(configurationProvider);
        this.type = type;
    }

    @Override
    public ArgumentListBuilder getArguments() {
        HelmEnvironmentDomain config = this.getConfig();
        ArgumentListBuilder args = new ArgumentListBuilder();

        args.add("repo");
        args.add(this.type.toString());

        if(this.type.equals(Type.add)) {
            args.add(config.getRepoName());
            args.add(config.getRepoUrl());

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
        else if(this.type.equals(Type.list)) {
            // For list, only the output format is read, and --output is omitted when it is blank.
            if(StringUtils.isNotBlank(config.getOutputFormat())) {
                args.add("--output").add(config.getOutputFormat());
            }
        }
        else if(this.type.equals(Type.remove)) {
            // For remove, only the repository name is sent, with no options.
            args.add(config.getRepoName());
        }
        else if(this.type.equals(Type.update)) {
            // update takes no extra arguments
        }

        return args;
    }
}
