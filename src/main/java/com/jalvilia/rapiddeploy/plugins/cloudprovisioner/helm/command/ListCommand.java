/*
 * Builds the argument list for helm list from the shared HelmEnvironmentDomain. Setting showAll
 * replaces every per-status flag and the filter with a single --all. The namespace, sort, output
 * and paging options are added afterwards, regardless of showAll.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.domain.HelmEnvironmentDomain;
import com.jalvilia.rapiddeploy.utilities.command.AbstractCommand;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class ListCommand extends AbstractCommand<HelmEnvironmentDomain> {
    public ListCommand(final HelmEnvironmentDomain configurationProvider) {
        super(configurationProvider);
    }

    @Override
    public ArgumentListBuilder getArguments() {
        HelmEnvironmentDomain config = this.getConfig();
        ArgumentListBuilder args = new ArgumentListBuilder();

        args.add("list");

        // For example, showAll true together with showFailed true and resultFilter "^web" yields
        // only list --all, because the else branch that reads those two values never runs.
        if(BooleanUtils.isTrue(config.getShowAll())) {
            args.add("--all");
        }
        else {
            if(BooleanUtils.isTrue(config.getShowDeployed())) {
                args.add("--deployed");
            }

            if(BooleanUtils.isTrue(config.getShowFailed())) {
                args.add("--failed");
            }

            if(BooleanUtils.isTrue(config.getShowPending())) {
                args.add("--pending");
            }

            if(BooleanUtils.isTrue(config.getShowSuperseded())) {
                args.add("--superseded");
            }

            if(BooleanUtils.isTrue(config.getShowUninstalled())) {
                args.add("--uninstalled");
            }

            if(BooleanUtils.isTrue(config.getShowUninstalling())) {
                args.add("--uninstalling");
            }

            // The filter sits inside the else branch, so it is applied only when showAll is not
            // true.
            if(StringUtils.isNotBlank(config.getResultFilter())) {
                args.add("--filter").add(config.getResultFilter());
            }
        }

        // From here on, the options are independent of showAll and are appended in a fixed order.
        if(BooleanUtils.isTrue(config.getShowAllNamespaces())) {
            args.add("--all-namespaces");
        }

        if(BooleanUtils.isTrue(config.getSortByDate())) {
            args.add("--date");
        }

        if(BooleanUtils.isTrue(config.getReverseOrder())) {
            args.add("--reverse");
        }

        if(StringUtils.isNotBlank(config.getOutputFormat())) {
            args.add("--output").add(config.getOutputFormat());
        }

        if(BooleanUtils.isTrue(config.getQuietOutput())) {
            args.add("--short");
        }

        // The check is against null rather than blankness, so a resultMax of 0 sends --max 0 and a
        // resultMax of 25 sends --max 25.
        if(config.getResultMax() != null) {
            args.add("--max").add(String.valueOf(config.getResultMax()));
        }

        if(config.getResultOffset() != null) {
            args.add("--offset").add(String.valueOf(config.getResultOffset()));
        }

        return args;
    }
}
