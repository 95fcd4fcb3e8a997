/*
 * Prepares an integration node management task by reading its operation parameter and either a
 * template file or a comma-separated broker list from the task's property entries. For a given
 * broker name, it builds a Broker from the properties prefixed "ace.broker.<name>.", wraps it in a
 * BrokerRepository and returns it as compact XML. The inherited DefaultManageBrokerTask drives
 * execution. This subclass only overrides how its inputs are loaded and how each broker's XML is
 * built.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.ace;

import com.jalvilia.rapiddeploy.domain.wmb.Broker;
import com.jalvilia.rapiddeploy.domain.wmb.BrokerRepository;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.tasks.DefaultManageBrokerTask;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the creation of an integration node.
 * 
 * 
 */

public class ACEDefaultManageBrokerTask extends
		DefaultManageBrokerTask {

	private static final Log log = LogFactory
	.getLog(ACEDefaultManageBrokerTask.class);

	public ACEDefaultManageBrokerTask() {
		super();
		// Adding the key here makes hasRequiredTaskParams in loadResource fail when the task has
		// no aceMaintainOperation parameter.
		getRequiredTaskParams().add("aceMaintainOperation");
	}

	@Override
	protected void loadResource() throws Exception {
		if (hasRequiredTaskParams()) {
			setMaintainOperation(getTaskParameterAsString("aceMaintainOperation"));
			setMaintainDataRootRelativePath("");
			// A template file takes precedence, so ace.broker.names is read only when
			// ace.template.file is absent, and is then mandatory.
			Map<String, String> props = getTaskEntries(TYPE_PROPERTY);
			final String templateFile = props.get("ace.template.file");
			if (templateFile == null) {
				final String brokersCommaSeparated = props.get("ace.broker.names");
				if (StringUtils.isNotBlank(brokersCommaSeparated)) {
					// Entries are split on commas without trimming, so "b1, b2" yields "b1" and "
					// b2", and each is used verbatim in property keys.
					setBrokersList(brokersCommaSeparated.split(","));
				} else {
					throw new Exception(
					"Brokers key [ace.broker.names] not found!");
				}
			} else {
				log.debug("Template File: " + templateFile);
				setTemplateFile(templateFile);
			}
		} else {
			log.error("Task [ " + getTaskName()
					+ " ] ...FAILED... with the following exception.");
			throw new Exception(
			"Not all required parameters have been provided to this task.");
		}
	}

	@Override
	public void runTask(Map<java.lang.String, java.lang.Object> jobParameterMap)
	throws Throwable {
		// Delegates unchanged to the inherited run flow.
		super.runTask(jobParameterMap);
	}

	/**
	 * Set broker information.
	 * 
	 * @return XML String
	 * @throws Exception
	 */
	@Override
	protected String setBrokerInformation(final String brokerName) throws Exception {

		final Map<String, String> props = getTaskEntries(TYPE_PROPERTY);
		final String connection = props.get("ace.broker." + brokerName + ".connection");
		final String brokerVersion = props.get("ace.broker." + brokerName + ".version");
		// Only the first character of the version is kept, so "6.1" gives "6", which is the value
		// the version 6 check below rejects.
		final String brokerMajorVersion = brokerVersion.substring(0, 1);
		log.info("Integration node Major Version = " + brokerMajorVersion);
		log.info("Connection : " + connection);

		if (connection == null) {
			throw new Exception("Processing Manager Broker aborted - no connection string defined.");
		}

		// The connection must have the form queue manager, host and port separated by colons, e.g.
		// "QM1:host1:1414" gives queueManager "QM1", server "host1" and port "1414". Fewer than
		// three parts makes the index access throw.
		final String queueManager = connection.split(":")[0];
		final String server = connection.split(":")[1];
		final String port = connection.split(":")[2];

		String brokerPhysicalName = props.get("ace.broker." + brokerName + ".name");
		// A missing or empty physical name falls back to the logical broker name used in the
		// property keys.
		if (brokerPhysicalName == null || brokerPhysicalName.isEmpty()) {
			brokerPhysicalName = brokerName;
		}

		if (server != null && port != null && queueManager != null
				&& brokerPhysicalName != null) {

			final Broker broker = new Broker();

			if ("6".equalsIgnoreCase(brokerMajorVersion)) {
				throw new Exception("Create Broker not supported for Version 6 of message broker.");
			} else {
				// The port must be numeric, otherwise Integer.valueOf throws
				// NumberFormatException.
				broker.setBrokerPort(Integer.valueOf(port));
				broker.setBrokerQmgrName(queueManager);
				broker.setBrokerHostName(server);
				broker.setBrokerPhysicalName(brokerPhysicalName);
				broker.setBrokerQmgrName(queueManager);
				// Each optional property left undefined is passed as null, and the setter receives
				// it as is.
				broker.setServiceUserId(props.get("ace.broker." + brokerName + ".serviceUserId"));
				broker.setServicePassword(props.get("ace.broker." + brokerName + ".servicePassword"));
				broker.setConfigurationChangeTimeout(props.get("ace.broker." + brokerName + ".configurationChangeTimeout"));
				broker.setInternalConfigurationTimeout(props.get("ace.broker." + brokerName + ".internalConfigurationTimeout"));
				broker.setWorkPath(props.get("ace.broker." + brokerName + ".workPath"));
				broker.setSharedWorkPath(props.get("ace.broker." + brokerName + ".sharedWorkPath"));
				broker.setUserLilPath(props.get("ace.broker." + brokerName + ".userLilPath"));
				broker.setMqFastPath(props.get("ace.broker." + brokerName + ".mqFastPath"));
				broker.setMigratePubSub(props.get("ace.broker." + brokerName + ".migratePubSub"));
				broker.setStatisticsMajorInterval(props.get("ace.broker." + brokerName + ".statisticsMajorInterval"));
				broker.setHttpListenerPort(props.get("ace.broker." + brokerName + ".httpListenerPort"));
				broker.setIcuConverterPath(props.get("ace.broker." + brokerName + ".icuConverterPath"));
				broker.setLdapCredentials(props.get("ace.broker." + brokerName + ".ldapCredentials"));
				broker.setLdapPrincipal(props.get("ace.broker." + brokerName + ".ldapPrincipal"));
				broker.setUserExitPath(props.get("ace.broker." + brokerName + ".userExitPath"));
				broker.setOperationMode(props.get("ace.broker." + brokerName + ".operationMode"));
				broker.setAdminSecurity(props.get("ace.broker." + brokerName + ".adminSecurity"));
				broker.setMQService(props.get("ace.broker." + brokerName + ".MQService"));
				broker.setBinaryInstallLocation(props.get("ace.broker." + brokerName + ".binaryinstalllocation"));
				broker.setBrokerListener(props.get("ace.broker." + brokerName + ".listener"));
				broker.setVersion(brokerVersion);
			}

			final BrokerRepository brokerRepository = new BrokerRepository();
			brokerRepository.addBroker(broker);

			// Newlines, tabs, carriage returns and double spaces are stripped so the XML comes
			// back as a single compact line.
			final String xml = ObjectToXMLFileWriter.objectToXml(brokerRepository, true).replaceAll("\n", "").replaceAll("\t", "").replaceAll("\r", "").replaceAll("  ", "");
			// This check runs after serialization but before the XML is returned, so a broker
			// without an install location yields no XML.
			if (StringUtils.isBlank(broker.getBinaryInstallLocation())) {
				throw new Exception("Property binaryInstallLocation must be set for manage operations.");
			}

			// Searching from index 1 finds the second "<", so the result drops everything up to
			// it, which is the first tag the writer emitted.
			return xml.substring(xml.indexOf("<", 1));
		} else {
			throw new Exception("Processing Message Broker aborted - no server, port or Queue Manager defined.");
		}

	}
}
