package com.jalvilia.rapiddeploy.domain.wmb;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The integration nodes (brokers) of an IBM App Connect / Integration Bus configuration (XML root element
 * brokerRepository).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BrokerRepository {

	@XmlElement(name = "broker")
	private List<Broker> brokers = new ArrayList<Broker>();

	public void addBroker(Broker broker) {
		brokers.add(broker);
	}

	public List<Broker> getBrokers() {
		return brokers;
	}

	public Broker getFirstBroker() {
		return brokers.get(0);
	}
}
