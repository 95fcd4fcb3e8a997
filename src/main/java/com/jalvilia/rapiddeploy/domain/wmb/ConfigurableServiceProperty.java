package com.jalvilia.rapiddeploy.domain.wmb;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A configurable service property to set on one integration node.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurableServiceProperty {

	private String key;
	private String value;
	private String broker;

	public ConfigurableServiceProperty() {
	}

	public ConfigurableServiceProperty(String key, String value, String broker) {
		this.key = key;
		this.value = value;
		this.broker = broker;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	String getBroker() {
		return broker;
	}
}
