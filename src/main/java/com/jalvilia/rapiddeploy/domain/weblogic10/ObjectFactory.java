package com.jalvilia.rapiddeploy.domain.weblogic10;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry for this package. Each create method returns a new instance with no fields set.
 */
@XmlRegistry
public class ObjectFactory implements Serializable {

	private static final long serialVersionUID = -6022795780393503963L;

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * the classes in this package.
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link DataValue }
	 * 
	 */
	public DataValue createDataValue() {
		return new DataValue();
	}
	
	/**
	 * Create an instance of {@link BeaInstaller }
	 * 
	 */
	public BeaInstaller createBeaInstaller() {
		return new BeaInstaller();
	}
	
	/**
	 * Create an instance of {@link InputFields }
	 * 
	 */
	public InputFields createInputFields() {
		return new InputFields();
	}
	
	@Override
	public String toString() {
		try{
			return BeanAuditer.toText(this);
		}
		catch(Exception ex){
			return super.toString();
		}
	}

}
