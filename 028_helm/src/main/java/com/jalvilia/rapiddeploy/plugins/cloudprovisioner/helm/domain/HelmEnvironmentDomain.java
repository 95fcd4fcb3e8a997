/*
 * Holds every setting a Helm environment can carry, so that one instance can feed the install,
 * list, repo and uninstall command builders. Each field is a nullable String, Boolean or Integer
 * with no default, and each carries a PluginFieldValidation type naming the kind of value it
 * holds. The command classes read these values through the getters and turn them into helm
 * arguments. They treat a null Boolean as false through BooleanUtils.isTrue, and a null or blank
 * String as absent. The class can also be rendered as XML through toXML and as multi-line text
 * through toString, and it supports Java serialization.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.domain;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Makes the class a JAXB root element, which toXML depends on. JAXB's default access maps public
 * getter and setter pairs rather than private fields, so a new field needs both accessors to
 * appear in the XML.
 */
@XmlRootElement
public class HelmEnvironmentDomain implements Cloneable, Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The repository name is used only by repo add and repo remove, where it is the first
	 * positional argument after the subcommand.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
	private String repoName;

	/**
	 * Serves two roles: for repo add it is the positional URL, and for install a non-blank value
	 * switches on the --repo option along with all of the credential and TLS options below.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.URL)
	private String repoUrl;

	@PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
	private String repoUsername;

	/**
	 * Tagged as a password, but the commands place it on the command line verbatim after
	 * --password.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String repoPassword;

	/**
	 * The key, certificate and CA paths are stored as typed, and each command converts them with
	 * FilenameUtils.separatorsToSystem just before use.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.FILE)
	private String repoKeyFile;

	@PluginFieldValidation(type = PluginFieldValidation.Type.FILE)
	private String repoCertFile;

	@PluginFieldValidation(type = PluginFieldValidation.Type.FILE)
	private String repoCAFile;

	/**
	 * Shared by list and repo list, and passed as-is to --output, so no value is checked here.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
	private String outputFormat;

	@PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
	private String chartName;

	@PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
	private String chartVersion;

	/**
	 * Install sends this as the first positional argument unless generateName is true, and
	 * uninstall always sends it.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
	private String releaseName;

	/**
	 * Kept as text and passed verbatim to --timeout by both install and uninstall, so its format
	 * is left for helm to parse.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
	private String waitTimeout;

	/**
	 * Sent with --description by both install and uninstall when not blank.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
	private String description;

	@PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
	private String templateName;

	/**
	 * The whole string becomes one argument after a single --set, so several assignments must
	 * already be joined inside it.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
	private String values;

	@PluginFieldValidation(type = PluginFieldValidation.Type.FILE)
	private String valuesFile;

	/**
	 * The list command drops this filter whenever showAll is true.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
	private String resultFilter;

	/**
	 * The Boolean flags use wrapper types so that null means unset. Every command tests them with
	 * BooleanUtils.isTrue, so both null and false leave the flag out.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean atomic;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean createNamespace;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean dependencyUpdate;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean dryRun;

	/**
	 * When true, install replaces the positional release name with --generate-name, and any
	 * releaseName value is ignored.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean generateName;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean noHooks;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean replace;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean verify;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean wait;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean keepHistory;

	/**
	 * When true, the list command sends only --all and skips the six status flags below as well as
	 * resultFilter.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean showAll;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean showDeployed;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean showFailed;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean showPending;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean showSuperseded;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean showUninstalled;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean showUninstalling;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean showAllNamespaces;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean sortByDate;

	/**
	 * A null value omits --max, while any other value, including 0 or a negative number, is sent
	 * as its decimal text with no range check.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer resultMax;

	/**
	 * This follows the same rule as resultMax: null omits --offset, and any other value is sent
	 * unchecked.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer resultOffset;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean reverseOrder;

	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private Boolean quietOutput;

	/**
	 * The accessors only store and return values and perform no validation or trimming. Blank and
	 * null checks happen in the command classes.
	 */
	public String getRepoName() {
		return repoName;
	}

	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}

	public String getRepoUrl() {
		return repoUrl;
	}

	public void setRepoUrl(String repoUrl) {
		this.repoUrl = repoUrl;
	}

	public String getRepoUsername() {
		return repoUsername;
	}

	public void setRepoUsername(String repoUsername) {
		this.repoUsername = repoUsername;
	}

	public String getRepoPassword() {
		return repoPassword;
	}

	public void setRepoPassword(String repoPassword) {
		this.repoPassword = repoPassword;
	}

	public String getRepoKeyFile() {
		return repoKeyFile;
	}

	public void setRepoKeyFile(String repoKeyFile) {
		this.repoKeyFile = repoKeyFile;
	}

	public String getRepoCertFile() {
		return repoCertFile;
	}

	public void setRepoCertFile(String repoCertFile) {
		this.repoCertFile = repoCertFile;
	}

	public String getRepoCAFile() {
		return repoCAFile;
	}

	public void setRepoCAFile(String repoCAFile) {
		this.repoCAFile = repoCAFile;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public String getChartName() {
        return chartName;
    }

    public void setChartName(String chartName) {
        this.chartName = chartName;
    }

    public String getChartVersion() {
        return chartVersion;
    }

    public void setChartVersion(String chartVersion) {
        this.chartVersion = chartVersion;
    }

    public String getReleaseName() {
        return releaseName;
    }

    public void setReleaseName(String releaseName) {
        this.releaseName = releaseName;
    }

    public String getWaitTimeout() {
        return waitTimeout;
    }

    public void setWaitTimeout(String waitTimeout) {
        this.waitTimeout = waitTimeout;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }

    public String getValuesFile() {
        return valuesFile;
    }

    public void setValuesFile(String valuesFile) {
        this.valuesFile = valuesFile;
    }

    public String getResultFilter() {
        return resultFilter;
    }

    public void setResultFilter(String resultFilter) {
        this.resultFilter = resultFilter;
    }

    public Boolean getAtomic() {
        return atomic;
    }

    public void setAtomic(Boolean atomic) {
        this.atomic = atomic;
    }

    public Boolean getCreateNamespace() {
        return createNamespace;
    }

    public void setCreateNamespace(Boolean createNamespace) {
        this.createNamespace = createNamespace;
    }

    public Boolean getDependencyUpdate() {
        return dependencyUpdate;
    }

    public void setDependencyUpdate(Boolean dependencyUpdate) {
        this.dependencyUpdate = dependencyUpdate;
    }

    public Boolean getDryRun() {
        return dryRun;
    }

    public void setDryRun(Boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Boolean getGenerateName() {
        return generateName;
    }

    public void setGenerateName(Boolean generateName) {
        this.generateName = generateName;
    }

    public Boolean getNoHooks() {
        return noHooks;
    }

    public void setNoHooks(Boolean noHooks) {
        this.noHooks = noHooks;
    }

    public Boolean getReplace() {
        return replace;
    }

    public void setReplace(Boolean replace) {
        this.replace = replace;
    }

    public Boolean getVerify() {
        return verify;
    }

    public void setVerify(Boolean verify) {
        this.verify = verify;
    }

    public Boolean getWait() {
        return wait;
    }

    public void setWait(Boolean wait) {
        this.wait = wait;
    }

    public Boolean getKeepHistory() {
        return keepHistory;
    }

    public void setKeepHistory(Boolean keepHistory) {
        this.keepHistory = keepHistory;
    }

    public Boolean getShowAll() {
        return showAll;
    }

    public void setShowAll(Boolean showAll) {
        this.showAll = showAll;
    }

    public Boolean getShowDeployed() {
        return showDeployed;
    }

    public void setShowDeployed(Boolean showDeployed) {
        this.showDeployed = showDeployed;
    }

    public Boolean getShowFailed() {
        return showFailed;
    }

    public void setShowFailed(Boolean showFailed) {
        this.showFailed = showFailed;
    }

    public Boolean getShowPending() {
        return showPending;
    }

    public void setShowPending(Boolean showPending) {
        this.showPending = showPending;
    }

    public Boolean getShowSuperseded() {
        return showSuperseded;
    }

    public void setShowSuperseded(Boolean showSuperseded) {
        this.showSuperseded = showSuperseded;
    }

    public Boolean getShowUninstalled() {
        return showUninstalled;
    }

    public void setShowUninstalled(Boolean showUninstalled) {
        this.showUninstalled = showUninstalled;
    }

    public Boolean getShowUninstalling() {
        return showUninstalling;
    }

    public void setShowUninstalling(Boolean showUninstalling) {
        this.showUninstalling = showUninstalling;
    }

    public Boolean getShowAllNamespaces() {
        return showAllNamespaces;
    }

    public void setShowAllNamespaces(Boolean showAllNamespaces) {
        this.showAllNamespaces = showAllNamespaces;
    }

    public Boolean getSortByDate() {
        return sortByDate;
    }

    public void setSortByDate(Boolean sortByDate) {
        this.sortByDate = sortByDate;
    }

    public Integer getResultMax() {
        return resultMax;
    }

    public void setResultMax(Integer resultMax) {
        this.resultMax = resultMax;
    }

    public Integer getResultOffset() {
        return resultOffset;
    }

    public void setResultOffset(Integer resultOffset) {
        this.resultOffset = resultOffset;
    }

    public Boolean getReverseOrder() {
        return reverseOrder;
    }

    public void setReverseOrder(Boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
    }

    public Boolean getQuietOutput() {
        return quietOutput;
    }

    public void setQuietOutput(Boolean quietOutput) {
        this.quietOutput = quietOutput;
    }

    @Override
	public int hashCode() {
    	return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	public String toXML() {
		// Delegates to ObjectToXMLFileWriter, which relies on the XmlRootElement annotation on
		// this class.
		return ObjectToXMLFileWriter.objectToXml(this, true);
	}
}
