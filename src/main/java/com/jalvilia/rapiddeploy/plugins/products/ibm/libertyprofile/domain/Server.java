/*
 * Root binding for a Liberty server.xml document: it marshals to a server element whose children
 * follow propOrder, featureManager first, then every httpEndpoint, then every application, with
 * description as an attribute. Callers set the FeatureManager and add to the live lists returned
 * by the two list getters. CreateOrUpdateServerTask builds such a tree and writes it to disk.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.domain;

import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"featureManager", "httpEndpoint", "application"})
@XmlRootElement(name = "server")
public class Server {

    @XmlElement(required = true)
    protected FeatureManager featureManager;
    // Both lists start as null and are created the first time their getters are called; a list
    // never touched writes no elements.
    protected List<HttpEndpoint> httpEndpoint;
    protected List<Application> application;
    @XmlAttribute
    protected String description;

    /** 
     * @return 
     *     possible object is
     *     {@link FeatureManager}
     *     
     */
    public FeatureManager getFeatureManager() {
        return featureManager;
    }

    public void setFeatureManager(FeatureManager value) {
        this.featureManager = value;
    }

    /**
     * Gets the value of the httpEndpoint property.
     * 
     */
    public List<HttpEndpoint> getHttpEndpoint() {
        if (httpEndpoint == null) {
            httpEndpoint = new ArrayList<HttpEndpoint>();
        }
        return this.httpEndpoint;
    }

    /**
     * Gets the value of the application property.
     * 
     */
    public List<Application> getApplication() {
        if (application == null) {
            application = new ArrayList<Application>();
        }
        return this.application;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    // Marshals the whole tree, including the nested features, endpoints and applications; the
    // create task logs this text before it writes the file.
    public String toString() {
        try {
            return ObjectToXMLFileWriter.objectToXml(this, true, null);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return super.toString();
        }
    }
}
