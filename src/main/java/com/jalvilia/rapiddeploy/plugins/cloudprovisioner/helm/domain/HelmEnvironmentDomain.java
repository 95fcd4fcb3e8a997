/*
 * Holds one set of Helm settings as a mutable bean: repository access details, an output format,
 * chart install options and release listing options, each a nullable field tagged with a
 * PluginFieldValidation type. Callers fill it through the getter and setter pairs, which JAXB can
 * also bind because the class is an XmlRootElement with no public fields. hashCode and toString
 * both walk the fields by reflection, so they follow whatever fields exist without edits here, and
 * toXML hands the whole object to ObjectToXMLFileWriter. No method checks fields or links them to
 * one another, so any required combination is left to the caller.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.domain;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * With JAXB's default access type, the public getter and setter pairs are what get mapped, so a
 * new field needs both methods to appear in the XML; the root element name is derived from the
 * class name.
 */
@XmlRootElement
public class HelmEnvironmentDomain implements Cloneable, Serializable {
    /**
     * Fixed at 1 so the serialized form keeps the same identity when fields are added or removed;
     * fields absent from an older stream come back as null on deserialization.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Each field carries a PluginFieldValidation type constant; the annotation is only metadata in
     * this class, since nothing here reads it.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
    private String repoName;
    /**
     * Tagged URL rather than STRING, but still stored as plain text with no parsing in its setter.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.URL)
    private String repoUrl;
    @PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
    private String repoUsername;
    /**
     * Tagged PASSWORD yet held as an ordinary String, so the reflective toString below prints it
     * along with every other field.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
    private String repoPassword;
    /**
     * The three FILE fields store text as String rather than java.io.File; nothing in this class
     * opens them or checks that they exist.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.FILE)
    private String repoKeyFile;
    @PluginFieldValidation(type = PluginFieldValidation.Type.FILE)
    private String repoCertFile;
    @PluginFieldValidation(type = PluginFieldValidation.Type.FILE)
    private String repoCAFile;
    // Display options
    @PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
    private String outputFormat;
    // Install options
    @PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
    private String chartName;
    @PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
    private String chartVersion;
    @PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
    private String releaseName;
    /**
     * Kept as a String rather than a number, so any format passes through unchanged; resultMax and
     * resultOffset are the only Integer fields.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
    private String waitTimeout;
    @PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
    private String description;
    @PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
    private String templateName;
    /**
     * values and valuesFile are separate fields; if both are set, both are stored and this class
     * does not choose between them.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
    private String values;
    @PluginFieldValidation(type = PluginFieldValidation.Type.FILE)
    private String valuesFile;
    @PluginFieldValidation(type = PluginFieldValidation.Type.STRING)
    private String resultFilter;

    /**
     * Option flags use boxed Boolean, so each has three states: null when never set, TRUE or
     * FALSE; unboxing a null flag into a boolean throws NullPointerException.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
    private Boolean atomic;
    @PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
    private Boolean createNamespace;
    @PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
    private Boolean dependencyUpdate;
    @PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
    private Boolean dryRun;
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



    // Ls options
    @PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
    private Boolean keepHistory;
    /**
     * The listing flags are independent Booleans like the install flags; nothing here stops
     * showAll and a single show flag from being set together.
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
     * Boxed Integer with no range check, so null, zero and negative values are all stored as
     * given.
     */
    @PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
    private Integer resultMax;
    @PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
    private Integer resultOffset;
    @PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
    private Boolean reverseOrder;
    @PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
    private Boolean quietOutput;



    /**
     * Every getter and setter just reads or writes its field, with no copying, trimming or
     * validation; passing null to a setter clears that option.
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

    /*****************************************Hash and string*****************************************/
    @Override
    public int hashCode() {
        // Hashes every non-static, non-transient field by reflection, so serialVersionUID is
        // skipped and two instances with equal field values hash the same. Any setter call changes
        // the hash, so an instance should not be changed while it is stored in a hash-based
        // collection.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        // Lists every field name and value by reflection, one per line, with unset fields printed
        // as <null>; a new field shows up here with no change to this method.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /*****************************************XML methods*****************************************/
    public String toXML() {
        // Passes this object and the flag true to ObjectToXMLFileWriter.objectToXml and returns
        // its String result unchanged.
        return ObjectToXMLFileWriter.objectToXml(this, true);
    }
}
