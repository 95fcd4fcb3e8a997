package com.jalvilia.rapiddeploy.domain.websphere7.product;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Binds the build-info root element; with field access, JAXB reads and writes the two protected
 * fields directly, so the accessors are not consulted during marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "build-info")
public class BuildInfo {

    /**
     * Required attribute, so a schema-validating unmarshaller rejects a build-info element without
     * a date.
     */
    @XmlAttribute(required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String date;
    /**
     * Required NCName attribute; the collapsing adapter trims and folds whitespace, so " 7 . 0 "
     * style padding never reaches the field.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String level;

    /**
     * Gets the value of the date property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDate() {
        return date;
    }

    /**
     * Sets the value of the date property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDate(String value) {
        this.date = value;
    }

    /**
     * Gets the value of the level property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLevel() {
        return level;
    }

    /**
     * Sets the value of the level property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLevel(String value) {
        this.level = value;
    }

    @Override
    public String toString() {
        try {
            // If the auditing text conversion throws, fall back to the default identity string
            // rather than let toString fail.
            return BeanAuditer.toText(this);
        } catch (Exception e) {
            return super.toString();
        }
    }
    
}
