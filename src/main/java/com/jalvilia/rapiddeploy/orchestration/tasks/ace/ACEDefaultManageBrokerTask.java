/*
 * Configures the generic manage-broker task from ACE properties. loadResource reads the operation
 * parameter, then either a template file or a comma-separated list of broker names from the task's
 * property entries. setBrokerInformation builds a Broker for one name from keys of the form
 * ace.broker.<name>.<field>, wraps it in a BrokerRepository and returns the repository serialised
 * as compact XML without its declaration. runTask only delegates to the parent.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.ace;

import com.jalvilia.rapiddeploy.domain.wmb.Broker;
import com.jalvilia.rapiddeploy.domain.wmb.BrokerRepository;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.tasks.DefaultManageBrokerTask;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ACEDefaultManageBrokerTask extends DefaultManageBrokerTask {

	private static final Log log = LogFactory.getLog(ACEDefaultManageBrokerTask.class);
	
	public ACEDefaultManageBrokerTask() {
		super();
		// Only the operation is required here; broker details come from property entries, not task
		// parameters.
		this.getRequiredTaskParams().add("aceMaintainOperation");
	}
	@Override
	protected void loadResource() throws Exception {
		if (hasRequiredTaskParams()) {
            Map<String, String> props = null;
            setMaintainOperation(getTaskParameterAsString("aceMaintainOperation"));
            setMaintainDataRootRelativePath("");
			props = getTaskEntries(TYPE_PROPERTY);
			
			String templateFile = props.get("ace.template.file");
			
			// A template file takes precedence: broker names are read only when ace.template.file
			// is absent, and then they must be non-blank. The split does not trim, so "N1, N2"
			// yields "N1" and " N2".
			if(templateFile == null){
	    		String brokersCommaSeparated = props.get("ace.broker.names");
	    		
	    		if(StringUtils.isNotBlank(brokersCommaSeparated))
	    			setBrokersList(brokersCommaSeparated.split(","));
	    		else
	    			throw new Exception("Brokers key [ace.broker.names] not found!");
	    		
			}else{
				
				log.debug("Template File: " + templateFile);
	    		setTemplateFile(templateFile);
	    		
			}

		} else {
			log.error("Task [ " + this.getTaskName() + " ] ...FAILED... with the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}
	}
	@Override
	public void runTask(Map<String,Object> jobParameterMap) throws Throwable
	{
		super.runTask(jobParameterMap);
	}
	@Override
	protected String setBrokerInformation(String brokerName)
			throws Exception {
		
		// Every lookup below uses the logical name, so NODE1 reads ace.broker.NODE1.connection; an
		// absent key passes null to the matching Broker setter.
		Map<String, String> props = getTaskEntries(TYPE_PROPERTY);
		String connection = props.get("ace.broker." + brokerName + ".connection");
		String brokerVersion = props.get("ace.broker." + brokerName + ".version");
		String brokerMajorVersion = brokerVersion.substring(0, 1);

		log.info("Integration node Major Version = " + brokerMajorVersion);  
		log.info("Connection : " + connection);
		
		if (connection == null) {
			throw new Exception("Processing Manager Broker aborted - no connection string defined.");
		}

		// Connection string format: queueManager:server:port
		String queueManager = connection.split(":")[0];

		// Splitting "QM1:host1:1414" gives queue manager QM1, server host1 and port 1414. A string
		// with fewer than three colon-separated parts makes the indexing throw
		// ArrayIndexOutOfBoundsException, and any parts beyond the third are ignored.
		String server = connection.split(":")[1];

		String port = connection.split(":")[2];
		
		String brokerPhysicalName = props.get("ace.broker." + brokerName + ".name");
		
		// A missing or empty physical name falls back to the logical name used in the property
		// keys.
		if(brokerPhysicalName == null || brokerPhysicalName.isEmpty()){
			brokerPhysicalName = brokerName;
		}
		
		if (server != null && port != null && queueManager != null && brokerPhysicalName != null) {
			
			Broker broker = new Broker();
			
			if ("6".equalsIgnoreCase(brokerMajorVersion)) {
				throw new Exception("Create Broker not supported for Version 6 of message broker."); 
			} 
			
			// Integer.valueOf throws NumberFormatException if the third part is not a decimal
			// integer.
			broker.setBrokerPort(Integer.valueOf(port));
			broker.setBrokerQmgrName(queueManager);
			broker.setBrokerHostName(server);
			broker.setBrokerPhysicalName(brokerPhysicalName);
			broker.setBrokerQmgrName(queueManager);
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
			
			BrokerRepository brokerRepository = new BrokerRepository();
			brokerRepository.addBroker(broker);

			// Serialises with the repository as root, then removes newlines, tabs, carriage
			// returns and each pair of spaces, so a run of three spaces leaves one. The return
			// searches for '<' from index 1, landing on the first tag after the one at position 0.
			String xml = ObjectToXMLFileWriter.objectToXml(brokerRepository, true).replaceAll("\n", "").replaceAll("\t", "").replaceAll("\r","").replaceAll("  ","");

			// This check runs after serialisation, so a missing binaryinstalllocation key still
			// fails the call and no XML is returned.
			if (StringUtils.isBlank(broker.getBinaryInstallLocation())) {
				throw new Exception("Property binaryInstallLocation must be set for manage operations.");
			} 
			
			// Skip the XML declaration
			return xml.substring(xml.indexOf("<",1));	
			
		} else {
			throw new Exception("Processing Message Broker aborted - no server, port or Queue Manager defined.");
		}
	}
	
}
