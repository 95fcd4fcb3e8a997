/*
 * Builds the broker repository that deployment works from, using one of three sources: flat
 * properties, an XML file or an XML string. The properties path reads each node's settings under a
 * configured prefix and builds the Broker objects itself. The two XML paths unmarshal a
 * BrokerRepository, replace the held repository with it and then run loadBrokerDetails.
 * loadBrokerDetails fills in default root folders, filters execution groups and attaches BAR
 * files. Every path ends by asking a FileSystemBarFileLocation for each execution group's BAR
 * files, and getBrokerRepository returns whatever repository the last loader left in the field.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration;

import com.jalvilia.rapiddeploy.domain.wmb.Broker;
import com.jalvilia.rapiddeploy.domain.wmb.BrokerRepository;
import com.jalvilia.rapiddeploy.domain.wmb.ConfigurableServiceProperty;
import com.jalvilia.rapiddeploy.domain.wmb.ExecutionGroup;
import com.jalvilia.rapiddeploy.domain.wmb.HTTPListenerProperty;
import com.jalvilia.rapiddeploy.domain.wmb.OverrideProperty;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.location.BarFileLocation;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.location.FileSystemBarFileLocation;
import com.jalvilia.rapiddeploy.utilities.config.FactoryContext;
import com.jalvilia.rapiddeploy.utilities.config.MainFactory;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrationNodeFactoryContext extends FactoryContext {
	private static final Log logger = LogFactory.getLog(IntegrationNodeFactoryContext.class);

	/**
	 * This starts out empty. The properties path adds brokers to it, while both XML loaders
	 * replace it outright.
	 */
	private BrokerRepository brokerRepository = new BrokerRepository();
	private final String propertyPrefix;

	public IntegrationNodeFactoryContext(final Properties configuration, final MainFactory mainFactory) {
		super(configuration, mainFactory);
		// The prefix comes from the configuration and defaults to an empty string, which only
		// triggers a warning. Every per-node key is prefix plus node name plus suffix, so with an
		// empty prefix the keys start at the node name.
		propertyPrefix = PropertyUtils.getString(IntegrationProperties.INTEGRATION_PREFIX_KEY, "", configuration);
		if (StringUtils.isBlank(propertyPrefix)) {
			logger.warn("Properties prefix ('ace.broker.') not provided!");
		}
	}

	public BrokerRepository getBrokerRepository() {
		return brokerRepository;
	}

	/**
	 * The template property chooses the source. If it is absent, nodes come from the property
	 * list; if it is present, it names an XML file inside the first BAR file location.
	 */
	public BrokerRepository createBrokerRepository() {
		final String templateName = PropertyUtils.getString(IntegrationProperties.PROPERTY_TEMPLATE_FILE, null, configuration);
		// Deduplicated and kept in configured order, so with several locations the template branch
		// below picks the first configured one.
		final Set<String> barFileLocationIndicators = new LinkedHashSet<String>(PropertyUtils.getStringList(IntegrationProperties.PROPERTY_BAR_FILE_LOCATIONS, configuration));
		logger.debug("Template File Name: " + templateName);
		if (templateName == null) {
			// Duplicate node names are dropped while the first-seen order is kept, so each node is
			// built once.
			Set<String> brokerNames = new LinkedHashSet<String>(PropertyUtils.getStringList(IntegrationProperties.PROPERTY_BROKER_NAMES, configuration));
			if (brokerNames.isEmpty()) {
				throw new RapidDeployException("No integration nodes specified.");
			}
			logger.debug("Found configuration for integration nodes with the names: " + brokerNames);
			if (barFileLocationIndicators.isEmpty()) {
				throw new RapidDeployException("Unable to find BAR files. No BAR file locations specified.");
			}
			for (String brokerName : brokerNames) {
				Broker broker = createBroker(brokerName, barFileLocationIndicators);
				logger.debug("Created integration node: " + broker.getBrokerAliasName());
				for (ExecutionGroup executionGroup : broker.getExecutionGroups()) {
					// BAR files are attached per execution group only after the broker has been
					// built, because the location lookup needs both the broker and the group.
					executionGroup.setBarFiles(createBarFileLocation(broker, executionGroup).getBarFiles());
				}
				brokerRepository.addBroker(broker);
			}
		} else {
			// The file path joins the first location and the template name, e.g. "/bars" and
			// "repo.xml" give "/bars/repo.xml". If no locations are configured, the iterator has
			// no element and next() throws NoSuchElementException.
			createBrokerRepository(new File(barFileLocationIndicators.iterator().next() + File.separatorChar + templateName), templateName);
		}

		return brokerRepository;
	}

	/**
	 * Replaces the held repository with one unmarshalled from the file and copies the configured
	 * BAR locations onto the first broker only. A missing file is logged and rethrown as
	 * RapidDeployException with the file name.
	 */
	public BrokerRepository createBrokerRepository(final File brokerReposXmlFile, final String templateFile) {
		String xml;
		try {
			brokerRepository = XMLFileToObjectReader.xmlToObject(BrokerRepository.class, brokerReposXmlFile, true);
			if (templateFile != null && templateFile.indexOf("/") >= 0) {
				// Root folder becomes the text before the first "/", e.g. "node1/repo.xml" gives
				// "node1". A template name with no "/" leaves the root folder as loaded.
				brokerRepository.getFirstBroker().setRootFolder(templateFile.substring(0, templateFile.indexOf("/")));
			}
			if (brokerRepository == null) {
				throw new RapidDeployException("No integration nodes specified.");
			}
			if (logger.isTraceEnabled()) {
				xml = ObjectToXMLFileWriter.objectToXml(brokerRepository, true);
				// Masks the text of any element whose name ends in "Pass" before trace logging,
				// e.g. "<sslKeyStorePass>x</" becomes "<sslKeyStorePass>***********</". The second
				// replacement does the same for names ending in "Password".
				String debugxml = xml.replaceAll("Pass>.*?<\\/", "Pass>***********</");
				debugxml = debugxml.replaceAll("Password>.*?<\\/", "Password>***********</");
				logger.trace("Loaded broker Repository: " + debugxml);
			}

			// A HashSet keeps no order, so the first broker receives the locations in an
			// unspecified order, unlike the ordered set used by the properties path.
			Set<String> barFileLocationIndicators = new HashSet<String>(PropertyUtils.getStringList(IntegrationProperties.PROPERTY_BAR_FILE_LOCATIONS, configuration));

			if (barFileLocationIndicators != null) {
				brokerRepository.getFirstBroker().setBarFileLocationIndicators(barFileLocationIndicators);
			}
			loadBrokerDetails();
		} catch (final FileNotFoundException e) {
			logger.error(e.getMessage(), e);
			throw new RapidDeployException("Unable to load the integration node configuration from file: " + brokerReposXmlFile + ".");
		}
		return brokerRepository;
	}

	/**
	 * Does the same as the file loader but parses from a string, so there is no file error to
	 * translate and no BAR locations are copied from the configuration.
	 */
	public BrokerRepository createBrokerRepository(final String brokerReposXmlString) {

		brokerRepository = XMLFileToObjectReader.xmlToObject(BrokerRepository.class, brokerReposXmlString);
		if (brokerRepository == null) {
			throw new RapidDeployException("No integration nodes specified.");
		}
		if (logger.isTraceEnabled()) {
			String xml = ObjectToXMLFileWriter.objectToXml(brokerRepository, true);
			String debugxml = xml.replaceAll("Pass>.*?<\\/", "Pass>***********</");
			debugxml = debugxml.replaceAll("Password>.*?<\\/", "Password>***********</");
			logger.trace("Loaded broker Repository: " + debugxml);
		}
		loadBrokerDetails();

		return brokerRepository;
	}

	/**
	 * Must run after the field holds the new repository, because it walks those brokers and reads
	 * the first broker's execution group list.
	 */
	private void loadBrokerDetails() {
		for (Broker broker : brokerRepository.getBrokers()) {

			if (broker.getBarFileLocationIndicators() == null) {
				logger.debug("WARNING: No barFileLocationIndicators <barFileLocationIndicators> specified for the integration node: " + broker.getBrokerPhysicalName());
			}

			// A missing root folder falls back to the physical node name, e.g. a physical name
			// "NODE1" gives root folder "NODE1".
			if (broker.getRootFolder() == null) {
				logger.debug(
						"WARNING: Root folder <rootFolder> not set in brokerRepository assuming the same as the physical integration node name: " + broker.getBrokerPhysicalName());
				broker.setRootFolder(broker.getBrokerPhysicalName());
			}

			// The whole repository is serialized on every broker pass, and the result is logged
			// only when debug is enabled.
			String xml = ObjectToXMLFileWriter.objectToXml(brokerRepository, true);

			if (logger.isDebugEnabled()) {
				String debugxml = xml.replaceAll("Pass>.*?<\\/", "Pass>***********</");
				debugxml = debugxml.replaceAll("Password>.*?<\\/", "Password>***********</");
				logger.debug("XML>>" + debugxml + "<<XML");
			}

			if (broker.getExecutionGroups() != null) {
				List<ExecutionGroup> executionGroups = new ArrayList<ExecutionGroup>();

				for (ExecutionGroup executionGroup : broker.getExecutionGroups()) {

					// Every broker is filtered against the first broker's comma-separated list,
					// and that list must not be null because StringTokenizer rejects a null
					// string. For example, the list "EG1,EG3" and groups EG1, EG2, EG3 keep EG1
					// and EG3 in the broker's own order.
					StringTokenizer st = new StringTokenizer(brokerRepository.getFirstBroker().getExecutionGroupList(), ",");
					while (st.hasMoreTokens()) {
						String executionGroupFromList = st.nextToken();
						if (executionGroupFromList.equals(executionGroup.getName())) {
							executionGroups.add(executionGroup);
							break;
						}
					}
				}
				// Groups not named in the list are dropped before BAR files are attached, so the
				// filtered-out groups never get a BAR lookup.
				broker.setExecutionGroups(executionGroups);
				for (ExecutionGroup executionGroup : broker.getExecutionGroups()) {
					executionGroup.setBarFiles(createBarFileLocation(broker, executionGroup).getBarFiles());
				}
			}
		}
	}

	/**
	 * Every per-node key is built as prefix, node name and suffix, e.g. "ace.broker." + "node1" +
	 * ".os" gives "ace.broker.node1.os".
	 */
	private Broker createBroker(final String brokerName, final Set<String> barFileLocationIndicators) {
		final String brkrOperatingSystemPropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_OS_END;
		final String brkrPhysicalNamePropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_NAME_END;
		final String executionGroupsListPropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_EXECUTIONGROUPS_END;
		final String connectionNamePropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_CONNECTION_END;
		final String configMgrConnectionNamePropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_CONFIGMGR_CONNECTION_END;

		final String rootFolderPropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_ROOTFOLDER_END;
		final String deploymentModePropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_DEPLOYMENT_MODE_END;
		final String versionPropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_VERSION_END;

		final String sslCipherSuitePropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_SSLCIPHERSUITE_END;
		final String sslPeerNamePropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_SSLPEERNAME_END;
		final String sslKeyStorePropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_SSLKEYSTORE_END;
		final String sslTrustStorePropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_SSLTRUSTSTORE_END;
		final String sslChannelNamePropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_CHANNELNAME_END;
		final String sslRequestQueuePropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_REQUESTQUEUE_END;
		final String sslResponseQueuePropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_RESPONSEQUEUE_END;
		final String sslKeyStorePassPropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_SSLKEYSTOREPASS_END;
		final String sslTrustStorePassPropertyName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_SSLTRUSTSTOREPASS_END;
		final String stopAllFlowsInExecutionGroupsName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_STOPALLFLOWSINEXECUTIONGROUPS_END;
		final String apiTraceFilePathName = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_APITRACEFILE_END;
		
		final String serviceUserId = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_SERVICE_USER_ID;
		final String servicePassword = propertyPrefix + brokerName + IntegrationProperties.PROPERTY_SERVICE_PASSWORD;

		// The operating system is required, and an empty value stops creation with the key name in
		// the message.
		final String brkrOperatingSystem = PropertyUtils.getString(brkrOperatingSystemPropertyName, configuration);
		if (brkrOperatingSystem.isEmpty()) {
			throw new RapidDeployException("No value found for property " + brkrOperatingSystemPropertyName);
		}

		String connectionName = PropertyUtils.getString(connectionNamePropertyName, null, configuration);
		String configMgrConnectionName = PropertyUtils.getString(configMgrConnectionNamePropertyName, null, configuration);
		// At least one of the two connection properties must be set; only when both are absent
		// does creation fail.
		if (connectionName == null & configMgrConnectionName == null) {
			throw new RapidDeployException("No value found for property " + connectionNamePropertyName + " or property " + configMgrConnectionNamePropertyName);
		}

		// The physical name and root folder both default to the node name, so a node with neither
		// property uses its alias for both.
		final String brokerPhysicalName = PropertyUtils.getString(brkrPhysicalNamePropertyName, brokerName, configuration);
		if (brokerPhysicalName.isEmpty()) {
			throw new RapidDeployException("No value found for property " + brkrPhysicalNamePropertyName);
		}

		final String rootFolderName = PropertyUtils.getString(rootFolderPropertyName, brokerName, configuration);

		// At least one execution group is required, and each group is created already tied to this
		// node's name.
		List<String> executionGroupsList = PropertyUtils.getStringList(executionGroupsListPropertyName, configuration);
		List<ExecutionGroup> executionGroups = new ArrayList<ExecutionGroup>();

		if (executionGroupsList.isEmpty()) {
			throw new RapidDeployException("No value found for property " + executionGroupsListPropertyName);
		} else {
			for (String executionGroup : executionGroupsList) {
				executionGroups.add(new ExecutionGroup(executionGroup, brokerName));
			}
		}

		String deploymentMode = PropertyUtils.getString(deploymentModePropertyName, configuration);

		String versionNumber = PropertyUtils.getString(versionPropertyName, configuration);
		if (versionNumber.isEmpty()) {
			versionNumber = "default";
		}
		// The version is written back into the shared configuration under one fixed key, so with
		// several nodes the last node built decides the value left there.
		configuration.put(IntegrationProperties.PROPERTY_BROKER_VERSION, versionNumber);

		// These three entries hold lists rather than strings, which Properties allows because it
		// is a Hashtable of objects. Each is null when no list was put there, and each broker
		// shares the same list instance.
		@SuppressWarnings("unchecked")
		List<OverrideProperty> ops = (List<OverrideProperty>) configuration.get(IntegrationProperties.PROPERTY_OVERRIDES);

		@SuppressWarnings("unchecked")
		List<HTTPListenerProperty> httpProps = (List<HTTPListenerProperty>) configuration.get(IntegrationProperties.PROPERTY_HTTPLISTENER);

		@SuppressWarnings("unchecked")
		List<ConfigurableServiceProperty> configServiceProps = (List<ConfigurableServiceProperty>) configuration.get(IntegrationProperties.PROPERTY_CONFIGURABLESERVICE);
		
		// Timeout and retry keys are prefix plus suffix with no node name, so one value applies to
		// every node; the defaults are 30 seconds and 3 retries. A non-numeric value makes
		// parseInt throw NumberFormatException.
		Long timeoutSeconds = Long.valueOf(Integer.parseInt(PropertyUtils.getString(propertyPrefix + IntegrationProperties.PROPERTY_BROKER_TIMEOUT_SUFFIX, "30", configuration)));
		Integer retryCount = Integer.parseInt(PropertyUtils.getString(propertyPrefix + IntegrationProperties.PROPERTY_BROKER_RETRY_COUNT_SUFFIX, "3", configuration));

		String sslCipherSuite = PropertyUtils.getString(sslCipherSuitePropertyName, null, configuration);
		String sslPeerName = PropertyUtils.getString(sslPeerNamePropertyName, null, configuration);
		String sslKeyStore = PropertyUtils.getString(sslKeyStorePropertyName, null, configuration);
		String sslTrustStore = PropertyUtils.getString(sslTrustStorePropertyName, null, configuration);
		String sslChannelName = PropertyUtils.getString(sslChannelNamePropertyName, null, configuration);
		String sslRequestQueue = PropertyUtils.getString(sslRequestQueuePropertyName, null, configuration);
		String sslResponseQueue = PropertyUtils.getString(sslResponseQueuePropertyName, null, configuration);
		String sslKeyStorePass = PropertyUtils.getString(sslKeyStorePassPropertyName, null, configuration);
		String sslTrustStorePass = PropertyUtils.getString(sslTrustStorePassPropertyName, null, configuration);
		
		// Boolean.valueOf gives true only for "true" in any letter case; any other text, or the
		// default, gives false.
		Boolean stopAllFlowsInExecutionGroups = Boolean.valueOf(PropertyUtils.getString(stopAllFlowsInExecutionGroupsName, "false", configuration));
		String apiTraceFilePath = PropertyUtils.getString(apiTraceFilePathName, null, configuration);

		Broker broker = new Broker(brokerName, brokerPhysicalName, versionNumber, connectionName, executionGroups, ops, httpProps, configServiceProps, brkrOperatingSystem, rootFolderName,
				deploymentMode, null, barFileLocationIndicators, timeoutSeconds, retryCount, sslCipherSuite, sslPeerName, sslKeyStore, sslTrustStore, sslChannelName, sslRequestQueue, sslResponseQueue,
				sslKeyStorePass, sslTrustStorePass, configMgrConnectionName, stopAllFlowsInExecutionGroups, apiTraceFilePath);
		
		// The service credentials are set after construction and stay null when their keys are
		// absent.
		broker.setServiceUserId(PropertyUtils.getString(serviceUserId, null, configuration));
		broker.setServicePassword(PropertyUtils.getString(servicePassword, null, configuration));
		
		return broker;

	}

	/**
	 * Every BAR lookup in this class goes through this method, so it is the single point that
	 * fixes the lookup to the file system.
	 */
	private BarFileLocation createBarFileLocation(final Broker broker, final ExecutionGroup executionGroup) {
		return new FileSystemBarFileLocation(broker, executionGroup);
	}
}
