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
import java.math.BigInteger;

/**
 * The propOrder fixes the child order on output; renaming a field without updating this list makes
 * the JAXB context fail to build.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "contributionId",
    "subId",
    "relativeLocation",
    "version",
    "applicability"
})
@XmlRootElement(name = "contributionLocation")
public class ContributionLocation
    implements Serializable
{

	private static final long serialVersionUID = 8692417444755850514L;
	@XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected String contributionId;
    // BigInteger keeps any integer the XML holds without overflow.
    @XmlElement(required = true)
    protected BigInteger subId;
    // Unlike contributionId, no adapter is applied here, so surrounding whitespace in the XML is
    // kept.
    @XmlElement(required = true)
    protected String relativeLocation;
    @XmlElement(required = true)
    protected Version version;
    // Marking an element required affects schema generation only; a null value is simply left out
    // when marshalling.
    @XmlElement(required = true)
    protected Applicability applicability;

    /**
     * Gets the value of the contributionId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContributionId() {
        return contributionId;
    }

    /**
     * Sets the value of the contributionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContributionId(String value) {
        this.contributionId = value;
    }

    /**
     * Gets the value of the subId property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getSubId() {
        return subId;
    }

    /**
     * Sets the value of the subId property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setSubId(BigInteger value) {
        this.subId = value;
    }

    /**
     * Gets the value of the relativeLocation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelativeLocation() {
        return relativeLocation;
    }

    /**
     * Sets the value of the relativeLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelativeLocation(String value) {
        this.relativeLocation = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link Version }
     *     
     */
    public Version getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link Version }
     *     
     */
    public void setVersion(Version value) {
        this.version = value;
    }

    /**
     * Gets the value of the applicability property.
     * 
     * @return
     *     possible object is
     *     {@link Applicability }
     *     
     */
    public Applicability getApplicability() {
        return applicability;
    }

    /**
     * Sets the value of the applicability property.
     * 
     * @param value
     *     allowed object is
     *     {@link Applicability }
     *     
     */
    public void setApplicability(Applicability value) {
        this.applicability = value;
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
