package com.jalvilia.rapiddeploy.domain.websphere7.product;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The "product" root element of an installed product's version file (properties/version/*.product).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "product")
public class Product {

	protected String version;

	@XmlElement(name = "build-info")
	protected BuildInfo buildInfo;

	public String getVersion() {
		return version;
	}
}
