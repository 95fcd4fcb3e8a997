/*
 * Chooses the integration node manager handler from a broker version and hands it the
 * configuration plus any broker repository parsed from XML. The version comes, in order, from the
 * XML file named by PROPERTY_XML_CONFIG_FILE, the XML text in PROPERTY_XML_CONFIG_STRING, or the
 * context repository's first broker. PROPERTY_BROKER_VERSION is read only when neither XML
 * property is set and that first broker has no version.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager;

import com.jalvilia.rapiddeploy.domain.wmb.BrokerRepository;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.IntegrationNodeFactoryContext;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.impl.ACE11IntegrationNodeManagerHandler;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.impl.DefaultIntegrationNodeManagerHandler;
import com.jalvilia.rapiddeploy.utilities.config.RDFactory;

import java.io.File;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrationNodeManagerHandlerFactory extends RDFactory<IntegrationNodeManagerHandler> {
	
	private static final Log logger = LogFactory.getLog(IntegrationNodeManagerHandlerFactory.class);
	
	public IntegrationNodeManagerHandlerFactory() {
		super();
	}
	
	@Override
	public IntegrationNodeManagerHandler createInstance() {
		Properties props = this.getConfiguration();
		String xmlConfigFilePath = props.getProperty("PROPERTY_XML_CONFIG_FILE");
		String xmlConfigString = props.getProperty("PROPERTY_XML_CONFIG_STRING");
		String version = props.getProperty("PROPERTY_BROKER_VERSION");
		
		// Stays null unless an XML property is set, and the handler then receives null.
		BrokerRepository brokerRepository = null;
		if (xmlConfigFilePath == null && xmlConfigString == null && ((IntegrationNodeFactoryContext)this.factoryContext).getBrokerRepository().getFirstBroker().getVersion() == null) {
			// With no XML and no context version, the configured version is the only source left.
			if (version == null) throw new RapidDeployException("No XML Config File specified and no version set, this is needed to determine which version of the handler to use.");
		} else if (xmlConfigFilePath != null) {
			File xmlConfigFile = new File(xmlConfigFilePath);
			
			brokerRepository = ((IntegrationNodeFactoryContext)this.factoryContext).createBrokerRepository(xmlConfigFile, null);
			// The file's version replaces any configured PROPERTY_BROKER_VERSION; a file takes
			// precedence over an XML string.
			version = brokerRepository.getFirstBroker().getVersion(); 
		} else if (xmlConfigString != null) {
			brokerRepository = ((IntegrationNodeFactoryContext)this.factoryContext).createBrokerRepository(xmlConfigString);
			version = brokerRepository.getFirstBroker().getVersion(); 
		} else {
			version = ((IntegrationNodeFactoryContext)this.factoryContext).getBrokerRepository().getFirstBroker().getVersion();
		}
		
		// Same rule as the BAR handler factory: a trimmed 11.0, 11 or 110 gives the ACE 11
		// handler, while any other value or null gives the default.
		if (version != null && ("11.0".equals(version.trim()) || "11".equals(version.trim()) || "110".equals(version.trim()))) {
			logger.debug("Returning a version 11 Integration Node Handler");
			return new ACE11IntegrationNodeManagerHandler(this.getConfiguration(), brokerRepository);
		}
		
		logger.debug("Returning a Default Integration Node Handler");
		return new DefaultIntegrationNodeManagerHandler(this.getConfiguration(), brokerRepository);
	}

}
