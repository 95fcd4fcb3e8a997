/*
 * JAXB binding for the osVersion element, which carries only the required isRegEx attribute. With
 * no value field, the element's text content is not bound.
 */
package com.jalvilia.rapiddeploy.domain.websphere7.iip;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "osVersion")
public class OsVersion
    implements Serializable
{

	private static final long serialVersionUID = 4442348879561489174L;
	/**
	 * Being primitive, this reads false on any instance whose attribute was never set.
	 */
	@XmlAttribute(required = true)
    protected boolean isRegEx;

    /**
     * Gets the value of the isRegEx property.
     * 
     */
    public boolean isIsRegEx() {
        return isRegEx;
    }

    /**
     * Sets the value of the isRegEx property.
     * 
     */
    public void setIsRegEx(boolean value) {
        this.isRegEx = value;
    }

	@Override
	public String toString() {
		// Any exception from BeanAuditer.toText falls back to Object's default toString.
		try {
			return BeanAuditer.toText(this);
		} catch (Exception e) {
			return super.toString();
		}
	}

}
