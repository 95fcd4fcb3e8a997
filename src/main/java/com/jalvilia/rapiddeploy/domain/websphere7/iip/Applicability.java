package com.jalvilia.rapiddeploy.domain.websphere7.iip;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Bound by field access, so JAXB reads and writes the field directly and never calls the
 * accessors; the one child element is always named platform.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "platform"
})
@XmlRootElement(name = "applicability")
public class Applicability
    implements Serializable
{

	private static final long serialVersionUID = -3247266618534736586L;
	@XmlElement(required = true)
    protected Platform platform;

    /**
     * Gets the value of the platform property.
     * 
     * @return
     *     possible object is
     *     {@link Platform }
     *     
     */
    public Platform getPlatform() {
        return platform;
    }

    /**
     * Sets the value of the platform property.
     * 
     * @param value
     *     allowed object is
     *     {@link Platform }
     *     
     */
    public void setPlatform(Platform value) {
        this.platform = value;
    }

	@Override
	public String toString() {
		try {
			// If BeanAuditer.toText throws, the default identity form is returned, so toString
			// itself never throws.
			return BeanAuditer.toText(this);
		} catch (Exception e) {
			return super.toString();
		}
	}
	
}
