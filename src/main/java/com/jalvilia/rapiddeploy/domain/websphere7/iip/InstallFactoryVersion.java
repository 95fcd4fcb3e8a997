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
 * Output order is version, release, refreshPack, fixPack, buildID, and must match the names of the
 * fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "version",
    "release",
    "refreshPack",
    "fixPack",
    "buildID"
})
@XmlRootElement(name = "installFactoryVersion")
public class InstallFactoryVersion
    implements Serializable
{

	private static final long serialVersionUID = 3728435227210165564L;
	@XmlElement(required = true)
    protected Version version;
    // These pack numbers are BigInteger here, while Version holds the same names as String, so
    // values do not pass between the two types without conversion.
    @XmlElement(required = true)
    protected BigInteger release;
    @XmlElement(required = true)
    protected BigInteger refreshPack;
    @XmlElement(required = true)
    protected BigInteger fixPack;
    // Whitespace is collapsed on read, so a buildID such as " x1 " comes back as "x1".
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String buildID;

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
     * Gets the value of the release property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getRelease() {
        return release;
    }

    /**
     * Sets the value of the release property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setRelease(BigInteger value) {
        this.release = value;
    }

    /**
     * Gets the value of the refreshPack property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getRefreshPack() {
        return refreshPack;
    }

    /**
     * Sets the value of the refreshPack property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setRefreshPack(BigInteger value) {
        this.refreshPack = value;
    }

    /**
     * Gets the value of the fixPack property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getFixPack() {
        return fixPack;
    }

    /**
     * Sets the value of the fixPack property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setFixPack(BigInteger value) {
        this.fixPack = value;
    }

    /**
     * Gets the value of the buildID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBuildID() {
        return buildID;
    }

    /**
     * Sets the value of the buildID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBuildID(String value) {
        this.buildID = value;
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
