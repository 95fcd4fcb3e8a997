package com.jalvilia.rapiddeploy.domain.wmb;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * An HTTP listener property to set on one integration node.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HTTPListenerProperty {

	private String key;
	private String value;
	private String broker;

	public HTTPListenerProperty() {
	}

	public HTTPListenerProperty(String key, String value, String broker) {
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
