/*
 * Base for Helm tasks: it turns the task's parameters into one HelmEnvironmentDomain, which
 * subclasses hand to command objects, and runs those commands through HelmUtils. The shown
 * subclasses log the domain, build a Command from getDomain, pass it to run and read the returned
 * text. The domain is built on first use and cached in a field, so every call within one task
 * instance sees the same object.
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

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractHelmTask extends AbstractSnapshotTask {

	/**
	 * Null until getDomain first builds it or setDomain supplies one; a null here makes the next
	 * getDomain rebuild it from the task parameters.
	 */
	private HelmEnvironmentDomain domain = null;

	/**
	 * Method to get main helm domain
	 * @return HelmEnvironmentDomain
	 */
	public HelmEnvironmentDomain getDomain() {
		// Built only once: parameter values that change after the first call are not picked up
		// unless setDomain(null) clears the cache first.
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
			// toBooleanObject maps "true", "yes" or "on" to TRUE and "false", "no" or "off" to
			// FALSE, ignoring case; a missing or other value gives null, so each such flag is left
			// unset rather than false.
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
			// resultMax is set only for a non-empty string of digits; for example "20" gives 20,
			// while "-5", "1.5" or "" leave it unset. A digit string above Integer.MAX_VALUE, such
			// as "3000000000", makes Integer.valueOf throw NumberFormatException.
			if (StringUtils.isNotEmpty(getTaskParameter("resultMax")) && StringUtils.isNumeric(getTaskParameter("resultMax"))) {
				domain.setResultMax(Integer.valueOf(getTaskParameter("resultMax")));
			}
			// resultOffset follows the same rule as resultMax: only a non-empty all-digit value is
			// parsed and stored.
			if (StringUtils.isNotEmpty(getTaskParameter("resultOffset")) && StringUtils.isNumeric(getTaskParameter("resultOffset"))) {
				domain.setResultOffset(Integer.valueOf(getTaskParameter("resultOffset")));
			}
		}
		return domain;
	}

	/**
	 * Method to set main helm domain
	 * @param domain HelmEnvironmentDomain
	 */
	public void setDomain(HelmEnvironmentDomain domain) {
		// Replaces the cached domain, so later getDomain calls return this object without reading
		// any task parameters.
		this.domain = domain;
	}

	/**
	 * Method to initialze helm utils and call run the script
	 * @param command Command
	 * @return String
	 * @throws CommandExecutionException
	 * @throws CommandInvocationException 
	 * @throws Exception
	 */
	public String run(Command command) throws CommandExecutionException, CommandInvocationException, Exception {
		// A new HelmUtils per call is enough because it holds no instance state. The log from
		// getMaskedPasswordLog becomes the script runner's log, and the result is the helm output
		// text, or "Nothing run" when the command has no arguments.
		HelmUtils helmUtils = new HelmUtils();
		return helmUtils.run(command, getMaskedPasswordLog());
	}

	/**
	 * Overwrite of the excluded params that are not included in replace params.
	 * 
	 * @return List<String> list of params to ignore
	 */
	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// Only outputParameter is listed; Arrays.asList gives a fixed-size list, so callers cannot
		// add entries to it.
		return Arrays.asList("outputParameter");
	}

	/**
	 * Fixed label shared by every Helm task subclass that does not override it.
	 */
	@Override
	public String getEnvironmentProductType() {
		return "Helm domain";
	}

}
