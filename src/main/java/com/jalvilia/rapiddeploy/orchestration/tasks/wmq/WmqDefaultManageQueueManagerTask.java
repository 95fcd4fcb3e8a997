/*
 * Applies one queue manager operation, named by the wmqmaintainOperation parameter, to each queue
 * manager listed in the task's property entries. loadResource reads the operation and the
 * properties and splits the name list. runTask then, for each name, builds an XML description with
 * setQmgrInformation and runs DefaultQmManagerHandler with that operation. loadResource fills the
 * props and queueMgrsList fields that the other two methods read, so it must run first.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wmq;

import com.jalvilia.rapiddeploy.domain.wmq.QmgrRepository;
import com.jalvilia.rapiddeploy.domain.wmq.QueueManager;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.manager.DefaultQmManagerHandler;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WmqDefaultManageQueueManagerTask extends AbstractDeploymentTask {

	/** The Log instance */
	private static final Log log = LogFactory.getLog(WmqDefaultManageQueueManagerTask.class);
	
	/**
	 * Properties follow the pattern wmq.qmgr.<name>.<setting>, for example
	 * wmq.qmgr.QM1.connection, and the list of names is stored under wmq.qmgr.names.
	 */
	private static String QUEUE_MANAGERS_KEY = "wmq.qmgr.names";
	private static String QUEUE_MANAGERS_KEY_PREFIX = "wmq.qmgr.";
	private String lwmqmaintainOperation = null;
	private String[] queueMgrsList = null;
	
	private Map<String,String> props = null;
	
	private QmgrRepository qmgrRepository = new QmgrRepository();
	
	@Override
	protected Log getLog() {
		return log;
	}

	public WmqDefaultManageQueueManagerTask() {
		getRequiredTaskParams().add("wmqmaintainOperation");
	}
	
	private void loadResource() throws Exception {
		if (hasRequiredTaskParams()) {
			lwmqmaintainOperation = getTaskParameterAsString("wmqmaintainOperation");
			props = getTaskEntries(TYPE_PROPERTY);
			String queueMgrsCommaSeparated = props.get(QUEUE_MANAGERS_KEY);
			// The names entry must be present; its value is split on commas without trimming, so
			// "QM1,QM2" yields two queue managers.
			queueMgrsList = queueMgrsCommaSeparated.split(",");
			
		} else {
			getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}
	}
	
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		loadResource();
		
		for( String qmgr : queueMgrsList){
			getLog().debug("Processing Queue Manager: " + qmgr);
			String create = props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgr +".createqmgr");
			// create operations are only processed if the queue manager is set to be created in the properties
			if ((create != null && create.trim().equals("true")) || 
					(!"createAndStartQmgr".equalsIgnoreCase(lwmqmaintainOperation) &&
							!"createQmgr".equalsIgnoreCase(lwmqmaintainOperation))){
				String qmgrXmlObject = setQmgrInformation(qmgr);
				getLog().info("Performing an IBM MQ Manage Operation...");
				
				Properties configuration = new Properties();
				configuration.put("PROPERTY_XML_CONFIG_STRING", qmgrXmlObject);
				// Each iteration gets a new handler and the repository rebuilt in
				// setQmgrInformation, so the handler sees only the current queue manager.
				DefaultQmManagerHandler manager = new DefaultQmManagerHandler(configuration,qmgrRepository);
				String[] manageQmgrParms = { "-action", lwmqmaintainOperation };
				manager.manageQmgr(manageQmgrParms);
			}else{
				getLog().debug("Processing Queue Manager aborted - no create directive");
			}
		}
	}

	/**
	 * Builds a single-entry repository for one queue manager and returns it as flattened XML;
	 * throws when the version or the connection property is missing.
	 */
	private String setQmgrInformation(String qmgrName) throws Exception {
		String connection = props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".connection");
		String qmgrVersion = props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".version");
		if (qmgrVersion ==null) throw new Exception("Processing Manage Queue Manager aborted - no version string defined.");
		// The major version is the first character of the version string: for example, "9.3.0"
		// gives "9", and an empty string throws StringIndexOutOfBoundsException.
		String qmgrMajorVersion = qmgrVersion.substring(0,1);
		getLog().info("Queue Manager Major Version = " + qmgrMajorVersion);
		
		
		getLog().info("Connection : " + connection);
		if (connection == null ) throw new Exception("Processing Manage Queue Manager aborted - no connection string defined.");
		// The connection has the form name:host:port, for example "QM1:mqhost:1414"; fewer than
		// three colon-separated parts throws ArrayIndexOutOfBoundsException.
		String queueManager = connection.split(":")[0];
		String server = connection.split(":")[1];
		String port = connection.split(":")[2];
		String qmgrPhysicalName = props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".name");
		// A missing or empty .name property falls back to the entry from the name list.
		qmgrPhysicalName= qmgrPhysicalName==null || qmgrPhysicalName.isEmpty() ? qmgrName : qmgrPhysicalName;

		if (server == null ||port == null ||queueManager== null ||qmgrPhysicalName==null) throw new Exception("Processing Manager Queue Manager aborted - no server, port or Queue Manager defined.");
		qmgrRepository = new QmgrRepository();
		QueueManager qmgr = new QueueManager();
		// The port must parse as an integer; otherwise Integer.valueOf throws
		// NumberFormatException.
		qmgr.setQmgrPort(Integer.valueOf(port));
		// The physical name set here is the queue manager name taken from the connection string.
		qmgr.setQmgrPhysicalName(queueManager);
		qmgr.setQmgrHostName(server);
		qmgr.setQmgrDescription(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".description"));

		qmgr.setQmgrLogging(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".logging"));
		qmgr.setQmgrLogFileSize(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".logfilesize"));
		qmgr.setQmgrPrimaryLogs(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".primarylogs"));
		qmgr.setQmgrSecondaryLogs(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".secondarylogs"));
		qmgr.setQmgrDefaultQmgr(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".default"));
		qmgr.setQmgrDeadLetterQueue(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".deadletterqueue"));
		qmgr.setQmgrDefaultXmitQueue(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".defaultxmitqueue"));
		qmgr.setQmgrListener(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".listener"));
		qmgr.setQmgrMaxHandles(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".maxhandles"));
		qmgr.setQmgrDataPath(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".datapath"));
		qmgr.setQmgrAdditionalSecurityAccessGroup(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".additionalSecurityAccessGroup"));
		qmgr.setQmgrApplicationGroup(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".applicationgroup"));

		qmgr.setQmgrStartUpType(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".startuptype"));
		qmgr.setQmgrTrigInt(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".triggerinterval"));
		qmgr.setQmgrMaxUMsgs(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".maxumsgs"));
		qmgr.setQmgrLogPath(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".logpath"));
		qmgr.setBinaryInstallLocation(props.get(QUEUE_MANAGERS_KEY_PREFIX + qmgrName + ".binaryinstalllocation"));
		qmgr.setVersion(qmgrVersion);
		qmgrRepository.addQmgr(qmgr);
		// The XML is flattened as in the bespoke command task: whitespace characters and double
		// spaces are stripped, and everything before the first '<' after position 0 is dropped.
		String xml = ObjectToXMLFileWriter.objectToXml(qmgrRepository, true).replaceAll("\n", "").replaceAll("\t", "").replaceAll("\r","").replaceAll("  ","");
		return xml.substring(xml.indexOf("<", 1));
	}
}
