/*
 * JAXB binding for the feature list of a Liberty server.xml; each string is written as a repeated
 * feature child element, in list order.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.domain;

import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"feature"})
public class FeatureManager {

    protected List<String> feature;

    /**
     * Gets the value of the feature property.
     * 
     */
    public List<String> getFeature() {
        // The list is created lazily and returned live, so callers add features through
        // getFeature().add; there is no setter.
        if (feature == null) {
            feature = new ArrayList<String>();
        }
        return this.feature;
    }

    public String toString() {
        try {
            return ObjectToXMLFileWriter.objectToXml(this, true, null);
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return super.toString();
        }
    }
}
