package com.jalvilia.rapiddeploy.domain.websphere7.profile;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The "profile" root element of a profile's version file (properties/version/profile.version).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "profile")
public class Profile {

	protected String version;

	@XmlElement(name = "build-info")
	protected BuildInfo buildInfo;

	public String getVersion() {
		return version;
	}
}
