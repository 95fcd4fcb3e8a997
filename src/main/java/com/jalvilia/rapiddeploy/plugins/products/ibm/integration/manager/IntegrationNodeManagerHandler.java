/*
 * Contract for running management commands from argument arrays and for obtaining, then
 * disconnecting, a BrokerProxy for a Broker.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager;

import com.ibm.broker.config.proxy.BrokerProxy;
import com.jalvilia.rapiddeploy.domain.wmb.Broker;

public interface IntegrationNodeManagerHandler {

	public void manageBroker(String[] args);
	
	public BrokerProxy connectToBroker(Broker broker);
	
	public void disconnectfromBroker(BrokerProxy brokerProxy);
	
}
