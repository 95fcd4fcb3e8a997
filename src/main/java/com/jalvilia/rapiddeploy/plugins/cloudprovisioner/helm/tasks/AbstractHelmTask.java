/*
 * Base class for the Helm tasks. It turns the task's string parameters into a single
 * HelmEnvironmentDomain and runs each built Command through HelmUtils. Each concrete task calls
 * getDomain to build its command and then run to execute it, so the domain is read from parameters
 * once per task instance and reused. Subclasses supply only runTask and their own logger.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractSnapshotTask;
import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.domain.HelmEnvironmentDomain;
import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.utils.HelmUtils;
import com.jalvilia.rapiddeploy.utilities.command.Command;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractHelmTask extends AbstractSnapshotTask {
    /**
     * Cache for getDomain, where null means not yet built; passing null to setDomain makes the
     * next getDomain rebuild it from the current task parameters.
     */
    private HelmEnvironmentDomain domain = null;

    /**
     * Builds the domain on the first call and returns that same instance afterwards, so parameter
     * values changed later are not seen. String parameters are copied as given. Flags go through
     * BooleanUtils.toBooleanObject, which maps words such as true, yes, on, y or t (any case) to
     * TRUE and their opposites to FALSE. Anything else, including null, becomes null, so an unset
     * flag stays null rather than false.
     */
    public HelmEnvironmentDomain getDomain() {
        if (domain == null) {
            domain = new HelmEnvironmentDomain();
            domain.setRepoName(getTaskParameter("repoName"));
            domain.setRepoUrl(getTaskParameter("repoURL"));
            domain.setRepoUsername(getTaskParameter("repoUsername"));
            domain.setRepoPassword(getTaskParameter("repoPassword"));
            domain.setRepoKeyFile(getTaskParameter("repoKeyFile"));
            domain.setRepoCertFile(getTaskParameter("repoCertFile"));
            domain.setRepoCAFile(getTaskParameter("repoCAFile"));
            domain.setOutputFormat(getTaskParameter("outputFormat"));
            domain.setReleaseName(getTaskParameter("releaseName"));
            domain.setChartName(getTaskParameter("chartName"));
            domain.setChartVersion(getTaskParameter("chartVersion"));
            domain.setAtomic(BooleanUtils.toBooleanObject(getTaskParameter("atomic")));
            domain.setCreateNamespace(BooleanUtils.toBooleanObject(getTaskParameter("createNamespace")));
            domain.setDependencyUpdate(BooleanUtils.toBooleanObject(getTaskParameter("dependencyUpdate")));
            domain.setDryRun(BooleanUtils.toBooleanObject(getTaskParameter("dryRun")));
            domain.setGenerateName(BooleanUtils.toBooleanObject(getTaskParameter("generateName")));
            domain.setNoHooks(BooleanUtils.toBooleanObject(getTaskParameter("noHooks")));
            domain.setReplace(BooleanUtils.toBooleanObject(getTaskParameter("replace")));
            domain.setVerify(BooleanUtils.toBooleanObject(getTaskParameter("verify")));
            domain.setWait(BooleanUtils.toBooleanObject(getTaskParameter("wait")));
            domain.setWaitTimeout(getTaskParameter("waitTimeout"));
            domain.setDescription(getTaskParameter("description"));
            domain.setTemplateName(getTaskParameter("templateName"));
            domain.setValues(getTaskParameter("values"));
            domain.setValuesFile(getTaskParameter("valuesFile"));
            domain.setKeepHistory(BooleanUtils.toBooleanObject(getTaskParameter("keepHistory")));
            domain.setShowAll(BooleanUtils.toBooleanObject(getTaskParameter("showAll")));
            domain.setShowDeployed(BooleanUtils.toBooleanObject(getTaskParameter("showDeployed")));
            domain.setShowFailed(BooleanUtils.toBooleanObject(getTaskParameter("showFailed")));
            domain.setShowPending(BooleanUtils.toBooleanObject(getTaskParameter("showPending")));
            domain.setShowSuperseded(BooleanUtils.toBooleanObject(getTaskParameter("showSuperseded")));
            domain.setShowUninstalled(BooleanUtils.toBooleanObject(getTaskParameter("showUninstalled")));
            domain.setShowUninstalling(BooleanUtils.toBooleanObject(getTaskParameter("showUninstalling")));
            domain.setShowAllNamespaces(BooleanUtils.toBooleanObject(getTaskParameter("showAllNamespace")));
            domain.setSortByDate(BooleanUtils.toBooleanObject(getTaskParameter("sortByDate")));
            domain.setReverseOrder(BooleanUtils.toBooleanObject(getTaskParameter("reverseOrder")));
            domain.setQuietOutput(BooleanUtils.toBooleanObject(getTaskParameter("quietOutput")));
            domain.setResultFilter(getTaskParameter("resultFilter"));
            // isNumeric is false for null, empty, signed or decimal text, so -1 or 2.5 leave
            // resultMax unset. A digit run past Integer.MAX_VALUE, such as 3000000000, passes the
            // check and makes Integer.valueOf throw NumberFormatException.
            if (StringUtils.isNumeric(getTaskParameter("resultMax"))) {
                domain.setResultMax(Integer.valueOf(getTaskParameter("resultMax")));
            }
            // Same digits-only rule as resultMax: 10 sets offset 10, while an absent or
            // non-numeric value leaves it unset.
            if (StringUtils.isNumeric(getTaskParameter("resultOffset"))) {
                domain.setResultOffset(Integer.valueOf(getTaskParameter("resultOffset")));
            }
        }
        return domain;
    }

    /**
     * Replaces the cached domain, letting a caller supply a prebuilt one and skip parameter
     * parsing.
     */
    public void setDomain(HelmEnvironmentDomain domain) {
        this.domain = domain;
    }

    /**
     * Creates a fresh HelmUtils on every call, passes it the command and getMaskedPasswordLog, and
     * returns its result; its exceptions propagate unchanged.
     */
    public String run(Command command) throws CommandExecutionException, CommandInvocationException, Exception {
        HelmUtils helmUtils = new HelmUtils();
        return helmUtils.run(command, this.getMaskedPasswordLog());
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList(new String[]{"outputParameter"});
    }

    @Override
    public String getEnvironmentProductType() {
        return "Helm domain";
    }
}
