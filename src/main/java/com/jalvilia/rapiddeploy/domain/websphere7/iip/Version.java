/*
 * JAXB binding for the version element, holding version, release, refreshPack and fixPack as
 * strings in that order. With no setters, JAXB fills the fields directly through field access when
 * unmarshalling. An instance made with new or ObjectFactory.createVersion keeps all four null.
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
    "version",
    "release",
    "refreshPack",
    "fixPack"
})
@XmlRootElement(name = "version")
public class Version
    implements Serializable
{

	private static final long serialVersionUID = -942497105725864683L;
	// Stored as a String with no numeric parsing, so each value is kept as read.
	@XmlElement(required = true)
    protected String version;
    @XmlElement(required = true)
    protected String release;
    @XmlElement(required = true)
    protected String refreshPack;
    @XmlElement(required = true)
    protected String fixPack;

    public String getVersion() {
        return version;
    }

    public String getRelease() {
        return release;
    }

    public String getRefreshPack() {
        return refreshPack;
    }

    public String getFixPack() {
        return fixPack;
    }

	@Override
	public String toString() {
		// An exception from BeanAuditer.toText yields Object's default text instead.
		try {
			return BeanAuditer.toText(this);
		} catch (Exception e) {
			return super.toString();
		}
	}
	
}
