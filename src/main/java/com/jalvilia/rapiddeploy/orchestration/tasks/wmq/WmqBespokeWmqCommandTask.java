/*
 * Runs one user-supplied IBM MQ command against a given MQ install location by handing an XML
 * description to DefaultQmManagerHandler with the action bespokeWmqCommand. The constructor
 * registers both parameters as required. runTask loads them, builds a single-entry queue manager
 * repository, serialises it to XML and passes both the XML and the repository to the handler.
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

/**
 * Task to run a bespoke IBM MQ command using the given binary install
 * location.
 * 
 *
 */

public class WmqBespokeWmqCommandTask extends AbstractDeploymentTask {

	/** The Log instance */
	private static final Log log = LogFactory	.getLog(WmqBespokeWmqCommandTask.class);

	//Bespoke Parm List
	private String lwmqmaintainBespokeWmqCommand = null;
	private String lwmqmaintainWmqBinaryInstallLocation = null;
	
	/**
	 * setMqInformation replaces this repository, and runTask builds the handler only after that
	 * call, so the handler receives the same repository that was serialised.
	 */
	private QmgrRepository qmgrRepository = new QmgrRepository();


	
	@Override
	protected Log getLog() {
		return log;
	}
	
	// Required task parms
	public WmqBespokeWmqCommandTask() {
		//Task specific parms required
		getRequiredTaskParams().add("wmqmaintainBespokeWmqCommand");
		getRequiredTaskParams().add("wmqmaintainWmqBinaryInstallLocation");
	}

	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		// This call must come first: it fills the two fields that setMqInformation copies into the
		// queue manager, and it throws if a required parameter is missing.
		loadResource();

		String queueManagerXmlObject = setMqInformation();
		getLog().info("Performing an IBM MQ Manage Bespoke Operation...");
		
		Properties configuration = new Properties();
		configuration.put("PROPERTY_XML_CONFIG_STRING", queueManagerXmlObject);
		DefaultQmManagerHandler manager = new DefaultQmManagerHandler(configuration,qmgrRepository);
		String[] manageQmgrParms = { "-action", "bespokeWmqCommand" };
		manager.manageQmgr(manageQmgrParms);
	}

	private void loadResource() throws Exception {
		if (hasRequiredTaskParams()) {
			lwmqmaintainBespokeWmqCommand = getTaskParameterAsString("wmqmaintainBespokeWmqCommand");
			lwmqmaintainWmqBinaryInstallLocation = getTaskParameterAsString("wmqmaintainWmqBinaryInstallLocation");
		} else {
			getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}
	}
	
	private String  setMqInformation() throws Exception{
		qmgrRepository = new QmgrRepository();
		QueueManager qmgr = new QueueManager();
		qmgr.setManageQmgrBespokeCommand(lwmqmaintainBespokeWmqCommand);
		qmgr.setBinaryInstallLocation(lwmqmaintainWmqBinaryInstallLocation);
		qmgrRepository.addQmgr(qmgr);
		// Line breaks, tabs, carriage returns and double spaces are removed so the XML fits in one
		// property value.
		String xml = ObjectToXMLFileWriter.objectToXml(qmgrRepository, true).replaceAll("\n", "").replaceAll("\t", "").replaceAll("\r","").replaceAll("  ","");
		// Keeps the text from the first '<' found after position 0: for example, from "<?xml
		// ...?><repo>..." it returns "<repo>...", dropping the declaration.
		return xml.substring(xml.indexOf("<", 1));
	}
}
