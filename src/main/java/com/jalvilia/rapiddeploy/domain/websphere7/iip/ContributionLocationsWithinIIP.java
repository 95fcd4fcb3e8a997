/*
 * JAXB binding for the contributionLocationsWithinIIP element, which wraps one
 * ContributionLocation child. IntegratedInstallInfo holds it as its last element. Field access
 * lets JAXB read and write the field directly.
 */
package com.jalvilia.rapiddeploy.domain.websphere7.iip;

import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "contributionLocation"
})
@XmlRootElement(name = "contributionLocationsWithinIIP")
public class ContributionLocationsWithinIIP
    implements Serializable
{

	private static final long serialVersionUID = 7396499936175365853L;
	// required = true marks the child as mandatory in the schema JAXB derives, but the setter does
	// no check and accepts null.
	@XmlElement(required = true)
    protected ContributionLocation contributionLocation;

    /**
     * Gets the value of the contributionLocation property.
     * 
     * @return
     *     possible object is
     *     {@link ContributionLocation }
     *     
     */
    public ContributionLocation getContributionLocation() {
        return contributionLocation;
    }

    /**
     * Sets the value of the contributionLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContributionLocation }
     *     
     */
    public void setContributionLocation(ContributionLocation value) {
        this.contributionLocation = value;
    }

	@Override
	public String toString() {
		// An exception from BeanAuditer.toText is caught here, so Object's class-name-and-hash
		// text is returned instead.
		try {
			return BeanAuditer.toText(this);
		} catch (Exception e) {
			return super.toString();
		}
	}
	
}
