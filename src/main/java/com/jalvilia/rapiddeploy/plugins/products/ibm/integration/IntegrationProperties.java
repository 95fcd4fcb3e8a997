/*
 * Holds the configuration key names and key suffixes that the integration node loader reads. Whole
 * keys such as the template file, node names and BAR locations are looked up directly. Suffix
 * constants are appended to the configured prefix and a node name to form per-node keys, while the
 * retry and timeout suffixes are appended to the prefix alone. Three list keys hold object lists
 * instead of strings.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration;

public class IntegrationProperties {


	/**
	 * The value stored under this key is the prefix itself, not a property name, and an empty
	 * value leaves every per-node key starting at the node name.
	 */
	public static final String INTEGRATION_PREFIX_KEY = "INTEGRATION_PREFIX_KEY";
	public static final String ACE_PROPERTY_TEMPLATE_FILE = "ace.template.file";
	public static final String ACE_PROPERTY_BROKER_NAMES = "ace.broker.names";
	public static final String ACE_PROPERTY_BROKER_PREFIX = "ace.broker.";
	public static final String PROPERTY_XML_CONFIG_FILE = "PROPERTY_XML_CONFIG_FILE";
	public static final String PROPERTY_XML_CONFIG_STRING = "PROPERTY_XML_CONFIG_STRING";

	/**
	 * This is read as a list of locations. With an XML template, the first listed location is the
	 * folder holding the template file.
	 */
	public static final String PROPERTY_BAR_FILE_LOCATIONS = "bar.file.locations";
	public static final String PROPERTY_OVERRIDE_FILE_LOCATION = "overrides.file.location";
	public static final String PROPERTY_BROKER_VERSION = "PROPERTY_BROKER_VERSION";

	/**
	 * When this key is present, the loader reads nodes from the named XML file; when it is absent,
	 * it reads them from the node-name list instead.
	 */
	public static final String PROPERTY_TEMPLATE_FILE = "integration.template.file";
	public static final String PROPERTY_BROKER_NAMES = "integration.broker.names";

	/**
	 * Each suffix here carries its own leading dot, so "ace.broker." + "node1" + ".name" gives
	 * "ace.broker.node1.name".
	 */
	public static final String PROPERTY_OS_END = ".os";
	public static final String PROPERTY_NAME_END = ".name";
	public static final String PROPERTY_VERSION_END = ".version";
	
	public static final String PROPERTY_CONFIGMGR_CONNECTION_END = ".configmgrconn";
	public static final String PROPERTY_CONNECTION_END = ".connection";
	public static final String PROPERTY_EXECUTIONGROUPS_END = ".exectiongroups";
	public static final String PROPERTY_SSLCIPHERSUITE_END = ".sslciphersuite";
	public static final String PROPERTY_SSLPEERNAME_END = ".sslpeername";
	public static final String PROPERTY_SSLKEYSTORE_END = ".sslkeystore";
	public static final String PROPERTY_SSLTRUSTSTORE_END = ".ssltruststore";
	public static final String PROPERTY_CHANNELNAME_END = ".channelname";
	public static final String PROPERTY_REQUESTQUEUE_END = ".requestqueuename";
	public static final String PROPERTY_RESPONSEQUEUE_END = ".responsequeuename";
	public static final String PROPERTY_SSLKEYSTOREPASS_END = ".setsslkeystorepassword";
	public static final String PROPERTY_SSLTRUSTSTOREPASS_END = ".setssltruststorepassword";
	public static final String PROPERTY_STOPALLFLOWSINEXECUTIONGROUPS_END = ".stopallflows";
	public static final String PROPERTY_APITRACEFILE_END = ".apitracefile";

	/**
	 * These two have no "_END" in their names but are used the same way, as per-node suffixes.
	 */
	public static final String PROPERTY_SERVICE_USER_ID = ".serviceUserId";
	public static final String PROPERTY_SERVICE_PASSWORD = ".servicePassword";
	
	
	
	public static final String PROPERTY_ROOTFOLDER_END = ".rootfolder";
	public static final String PROPERTY_DEPLOYMENT_MODE_END = ".deploymentmode";

	/**
	 * The values under these keys are lists of override, HTTP listener and configurable-service
	 * objects, cast straight from the configuration rather than parsed from text.
	 */
	public static final String PROPERTY_OVERRIDES = "override.properties";
	public static final String PROPERTY_HTTPLISTENER = "httplistener.properties";
	public static final String PROPERTY_CONFIGURABLESERVICE = "configurableservice.properties";

	/**
	 * These have no leading dot and no node name, so the prefix must end in a dot, e.g.
	 * "ace.broker." + "retrycount" gives "ace.broker.retrycount", and the value is shared by all
	 * nodes.
	 */
	public static final String PROPERTY_BROKER_RETRY_COUNT_SUFFIX = "retrycount";
	public static final String PROPERTY_BROKER_TIMEOUT_SUFFIX = "timeoutsecs";


}
