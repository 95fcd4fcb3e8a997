/*
 * Runs one of three BAR deployment operations (code and configuration together, configuration
 * only, or code only) over every broker the repository returns, in the order it returns them. Each
 * step hands the broker and the one shared manager handler to the BarHandler. A
 * RapidDeployException from any broker is rethrown wrapped with that broker's physical name, which
 * ends the loop, so brokers after the failing one are left untouched.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.action;

import com.jalvilia.rapiddeploy.domain.wmb.Broker;
import com.jalvilia.rapiddeploy.domain.wmb.BrokerRepository;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.barhandler.BarHandler;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.IntegrationNodeManagerHandler;

public class DefaultIntegrationNodeAction {
	
	private final BrokerRepository brokerRepository;
	private final BarHandler barHandler;
	private final IntegrationNodeManagerHandler brokerManager;
	
	public DefaultIntegrationNodeAction(BrokerRepository brokerRepository, BarHandler barHandler, IntegrationNodeManagerHandler brokerManager) {
		super();
		this.brokerRepository = brokerRepository;
		this.barHandler = barHandler;
		this.brokerManager = brokerManager;
	}
	
	/**
	 * An empty repository makes this a no-op; the wrapped exception keeps the cause's message in
	 * its text and chains the cause itself.
	 */
	public void updateBroker() {
		for (Broker broker : this.brokerRepository.getBrokers()) {
			try {
				this.barHandler.updateBrokerCodeAndConfig(broker, this.brokerManager);
			} catch (RapidDeployException e) {
				throw new RapidDeployException("Error updating broker "+broker.getBrokerPhysicalName()+": "+e.getMessage(), e);
			}
		}
	}
	
	public void updateBrokerConfiguration() {
		for (Broker broker : this.brokerRepository.getBrokers()) {
			try {
				this.barHandler.updateBrokerConfiguration(broker, this.brokerManager);
			} catch (RapidDeployException e) {
				throw new RapidDeployException("Error updating broker configuration"+broker.getBrokerPhysicalName()+": "+e.getMessage(), e);
			}
		}
	}
	
	public void updateBrokerCode() {
		for (Broker broker : this.brokerRepository.getBrokers()) {
			try {
				this.barHandler.updateBrokerCode(broker, this.brokerManager);
			} catch (RapidDeployException e) {
				throw new RapidDeployException("Error updating broker code on "+broker.getBrokerPhysicalName()+": "+e.getMessage(), e);
			}
		}
	}

}
