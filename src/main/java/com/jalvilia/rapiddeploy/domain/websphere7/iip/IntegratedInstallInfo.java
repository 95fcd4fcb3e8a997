package com.jalvilia.rapiddeploy.domain.websphere7.iip;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * Root element integratedInstallInfo; the child order in propOrder is kept on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "installFactoryVersion",
    "buildDate",
    "buildTime",
    "contributionLocationsWithinIIP"
})
@XmlRootElement(name = "integratedInstallInfo")
public class IntegratedInstallInfo
    implements Serializable
{

	private static final long serialVersionUID = 6149516122062922982L;
	@XmlElement(required = true)
    protected InstallFactoryVersion installFactoryVersion;
    // The date and time are kept as collapsed strings and never parsed, so any format in the XML
    // survives unchanged.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String buildDate;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String buildTime;
    // Holds the single wrapper object, not a list.
    @XmlElement(required = true)
    protected ContributionLocationsWithinIIP contributionLocationsWithinIIP;

    /**
     * Gets the value of the installFactoryVersion property.
     * 
     * @return
     *     possible object is
     *     {@link InstallFactoryVersion }
     *     
     */
    public InstallFactoryVersion getInstallFactoryVersion() {
        return installFactoryVersion;
    }

    /**
     * Sets the value of the installFactoryVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link InstallFactoryVersion }
     *     
     */
    public void setInstallFactoryVersion(InstallFactoryVersion value) {
        this.installFactoryVersion = value;
    }

    /**
     * Gets the value of the buildDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBuildDate() {
        return buildDate;
    }

    /**
     * Sets the value of the buildDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBuildDate(String value) {
        this.buildDate = value;
    }

    /**
     * Gets the value of the buildTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBuildTime() {
        return buildTime;
    }

    /**
     * Sets the value of the buildTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBuildTime(String value) {
        this.buildTime = value;
    }

    /**
     * Gets the value of the contributionLocationsWithinIIP property.
     * 
     * @return
     *     possible object is
     *     {@link ContributionLocationsWithinIIP }
     *     
     */
    public ContributionLocationsWithinIIP getContributionLocationsWithinIIP() {
        return contributionLocationsWithinIIP;
    }

    /**
     * Sets the value of the contributionLocationsWithinIIP property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContributionLocationsWithinIIP }
     *     
     */
    public void setContributionLocationsWithinIIP(ContributionLocationsWithinIIP value) {
        this.contributionLocationsWithinIIP = value;
    }

	@Override
	public String toString() {
		try {
			return BeanAuditer.toText(this);
		} catch (Exception e) {
			return super.toString();
		}
	}
	
}
