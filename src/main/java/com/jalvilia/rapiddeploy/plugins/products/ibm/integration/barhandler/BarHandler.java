package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.barhandler;

import com.jalvilia.rapiddeploy.domain.wmb.Broker;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.IntegrationNodeManagerHandler;

/**
 * The BarHandler implements methods to manage the deployment of Bar files
 */
public interface BarHandler {

	/**
	 * This method implements the logic to deploy Bar files for the broker configuration passed in parameter
	 * 
	 * @param broker the broker configuration on which the operation needs to be performed
	 * @param brokerManager the broker manager to use for Bar file management
	 */
	public void updateBrokerCodeAndConfig(Broker broker, IntegrationNodeManagerHandler brokerManager);

	/**
	 * This method implements the logic to deploy Bar files for the broker configuration passed in parameter
	 * (configuration only)
	 * 
	 * @param broker the broker configuration on which the operation needs to be performed
	 * @param brokerManager the broker manager to use for Bar file management
	 */	
	public void updateBrokerConfiguration(Broker broker, IntegrationNodeManagerHandler brokerManager);
	
	/**
	 * This method implements the logic to deploy Bar files for the broker configuration passed in parameter
	 * (code only)
	 * 
	 * @param broker the broker configuration on which the operation needs to be performed
	 * @param brokerManager the broker manager to use for Bar file management
	 */	
	public void updateBrokerCode(Broker broker, IntegrationNodeManagerHandler brokerManager);

}
