package com.jalvilia.rapiddeploy.domain.weblogic10;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root "input-fields" element holding a repeated "data-value" list. JAXB fills that list through
 * the field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dataValue" })
@XmlRootElement(name = "input-fields")
public class InputFields implements Serializable {

	private static final long serialVersionUID = -4908704026687477908L;
	
	@XmlElement(name = "data-value",required=true)
	protected List<DataValue> dataValue;

	/**
	 * Gets the value of the dataValue property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the dataValue property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getDataValue().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link DataValue }
	 * 
	 * 
	 */
	public List<DataValue> getDataValue() {
		// The list is created on first access, so callers get an empty list rather than null when
		// no data-value element was read. Additions to the returned list go straight into this
		// object.
		if (dataValue == null) {
			dataValue = new ArrayList<DataValue>();
		}
		return this.dataValue;
	}
	
	@Override
	public String toString() {
		// If BeanAuditer throws an exception, the default Object form is returned.
		try{
			return BeanAuditer.toText(this);
		}
		catch(Exception ex){
			return super.toString();
		}
	}

}
