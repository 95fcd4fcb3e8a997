package com.jalvilia.rapiddeploy.domain.websphere7.iip;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * The fields are plain Strings, not the Os* classes, so the isRegEx attributes of the os elements
 * are not captured here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "osVendor",
    "osName",
    "osVersion",
    "osPatchLevel",
    "osArch"
})
@XmlRootElement(name = "platform")
public class Platform
    implements Serializable
{

	private static final long serialVersionUID = -6456363316100255769L;
	// The element text is read with no whitespace adapter.
	@XmlElement(required = true)
    protected String osVendor;
    @XmlElement(required = true)
    protected String osName;
    @XmlElement(required = true)
    protected String osVersion;
    @XmlElement(required = true)
    protected String osPatchLevel;
    // Required in the schema only; a null field is left out of the output.
    @XmlElement(required = true)
    protected String osArch;

    /**
     * Gets the value of the osVendor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOsVendor() {
        return osVendor;
    }

    /**
     * Sets the value of the osVendor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOsVendor(String value) {
        this.osVendor = value;
    }

    /**
     * Gets the value of the osName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOsName() {
        return osName;
    }

    /**
     * Sets the value of the osName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOsName(String value) {
        this.osName = value;
    }

    /**
     * Gets the value of the osVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Sets the value of the osVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOsVersion(String value) {
        this.osVersion = value;
    }

    /**
     * Gets the value of the osPatchLevel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOsPatchLevel() {
        return osPatchLevel;
    }

    /**
     * Sets the value of the osPatchLevel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOsPatchLevel(String value) {
        this.osPatchLevel = value;
    }

    /**
     * Gets the value of the osArch property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOsArch() {
        return osArch;
    }

    /**
     * Sets the value of the osArch property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOsArch(String value) {
        this.osArch = value;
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
