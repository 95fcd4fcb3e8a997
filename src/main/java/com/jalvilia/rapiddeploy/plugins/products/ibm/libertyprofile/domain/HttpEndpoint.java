/*
 * JAXB binding for an HTTP endpoint element of a Liberty server.xml, with id, host and the two
 * ports as attributes and optional text content. Fields are bound directly, and toString marshals
 * the object on its own for logging.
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
public class HttpEndpoint {

    @XmlValue
    protected String value;
    @XmlAttribute
    protected String id;
    @XmlAttribute
    protected String host;
    // Ports are Short wrappers: a null leaves the attribute out of the XML, and any value set must
    // fit the short range of -32768 to 32767.
    @XmlAttribute
    protected Short httpPort;
    @XmlAttribute
    protected Short httpsPort;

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

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    /** 
     * @return 
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHost() {
        return host;
    }

    public void setHost(String value) {
        this.host = value;
    }

    public Short getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(Short value) {
        this.httpPort = value;
    }

    public Short getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(Short value) {
        this.httpsPort = value;
    }

    // On a marshalling failure only the message is printed to standard error, and the
    // class-name-and-hash form is returned.
    public String toString() {
        try {
            return ObjectToXMLFileWriter.objectToXml(this, true, null);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return super.toString();
        }
    }
}
