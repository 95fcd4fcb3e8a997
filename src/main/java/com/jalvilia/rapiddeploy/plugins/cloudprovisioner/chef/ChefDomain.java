/*
 * Holds the Chef plug-in settings as a JAXB-annotated bean that can be written to XML through
 * ObjectToXMLFileWriter. Every field is a boxed type, so a setting that was never stored reads as
 * null. hashCode and toString work by reflection over the fields, so a new field joins both
 * without further code.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.chef;

import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlRootElement
public class ChefDomain implements Cloneable,Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Read by Chef to decide whether dependency and recipe building are enabled.
	 */
	private Boolean chefIntegration;
    private String chefWorkspacePath;
    private Integer version;
    private String dependencyCookbookName;
    /**
     * When true, Chef builds cookbooks locally. When false, it builds the recipe and uploads it to
     * the Chef server.
     */
    private Boolean workOffline;



    public String getChefWorkspacePath() {
		return chefWorkspacePath;
	}

	public void setChefWorkspacePath(String chefWorkspacePath) {
		this.chefWorkspacePath = chefWorkspacePath;
	}

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Boolean getChefIntegration() {
		return chefIntegration;
	}

	public void setChefIntegration(Boolean chefIntegration) {
		this.chefIntegration = chefIntegration;
	}

    public String getDependencyCookbookName() {
        return dependencyCookbookName;
    }

    public void setDependencyCookbookName(String dependencyCookbookName) {
        this.dependencyCookbookName = dependencyCookbookName;
    }

    public Boolean getWorkOffline() {
        return workOffline;
    }

    public void setWorkOffline(Boolean workOffline) {
        this.workOffline = workOffline;
    }

    @Override
	public int hashCode() {

	    // The hash is built from the current field values, so it changes whenever a setter changes
	    // a field.
	    return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public String toString() {

	    return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

    public String toXML() {

		return ObjectToXMLFileWriter.objectToXml(this, true);
	}

}
