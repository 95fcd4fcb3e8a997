/*
 * JAXB binding for one application entry of a Liberty server.xml. Field access binds the fields
 * directly, so value becomes the element text while location and context-root become attributes.
 * Instances are filled through the setters and marshalled as part of a Server.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.domain;

import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"value"})
public class Application {

    // With XmlValue on this field the class can carry attributes but no child elements.
    @XmlValue
    protected String value;
    @XmlAttribute
    protected String location;
    @XmlAttribute(name = "context-root")
    protected String contextRoot;

    /**	
     * Gets the value of the value property.
     * 
     * 	
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** 
     * @return 
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocation() {
        return location;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    /** 
     * @return 
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(String value) {
        this.contextRoot = value;
    }

    // If marshalling fails, only the exception message goes to standard error and the default
    // Object form (class name and hash) is returned.
    public String toString() {
        try {
            return ObjectToXMLFileWriter.objectToXml(this, true, null);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return super.toString();
        }
    }
}
