package com.jalvilia.rapiddeploy.domain.weblogic10;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, with no getters involved. The root "bea-installer" element
 * carries one required "input-fields" child.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "inputFields" })
@XmlRootElement(name = "bea-installer")
public class BeaInstaller implements Serializable {

	private static final long serialVersionUID = -1454620382826879122L;
	
	@XmlElement(name = "input-fields", required = true)
	protected InputFields inputFields;

	/**
	 * Gets the value of the inputFields property.
	 * 
	 * @return possible object is {@link InputFields }
	 * 
	 */
	public InputFields getInputFields() {
		return inputFields;
	}

	/**
	 * Sets the value of the inputFields property.
	 * 
	 * @param value
	 *            allowed object is {@link InputFields }
	 * 
	 */
	public void setInputFields(InputFields value) {
		this.inputFields = value;
	}
	
	@Override
	public String toString() {
		// If BeanAuditer throws an exception, the default Object form is returned, so toString
		// does not fail on it.
		try{
			return BeanAuditer.toText(this);
		}
		catch(Exception ex){
			return super.toString();
		}
	}

}
