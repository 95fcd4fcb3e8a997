/*
 * Picks the BarHandler implementation from the broker version, passing the factory configuration
 * to whichever handler it builds.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.barhandler;

import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.IntegrationNodeFactoryContext;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.barhandler.impl.ACE11BarHandler;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.barhandler.impl.DefaultBarHandler;
import com.jalvilia.rapiddeploy.utilities.config.RDFactory;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BarHandlerFactory extends RDFactory<BarHandler> {

	private static final Log logger = LogFactory.getLog(BarHandlerFactory.class);
	
	public BarHandlerFactory() {
		super();
	}
	
	@Override
	public BarHandler createInstance() {
		Properties props = this.getConfiguration();
		String version = props.getProperty("PROPERTY_BROKER_VERSION");
		
		// PROPERTY_BROKER_VERSION wins; only without it is the context repository's first broker
		// asked, which needs the context to be an IntegrationNodeFactoryContext.
		if (version == null) version = ((IntegrationNodeFactoryContext)this.factoryContext).getBrokerRepository().getFirstBroker().getVersion();
		
		// The value is trimmed, so " 11 " matches just like "11.0", "11" and "110"; any other
		// value, or no version at all, gives the default handler.
		if (version != null && ("11.0".equals(version.trim()) || "11".equals(version.trim()) || "110".equals(version.trim()))) {
			logger.debug("Returning a version 11 BAR Handler");
			return new ACE11BarHandler(this.getConfiguration());
		}
		
		logger.debug("Returning a Default BAR Handler");
		return new DefaultBarHandler(this.getConfiguration());
	}

}
