package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.jalvilia.rapiddeploy.utilities.xml.XmlFormatter;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;

/**
 * Inventory server to receive invocation commands from a
 * client and setup remote callback to client for messages.
 */
public class InventoryServer extends AbstractAgentService {
	
	/*****************************************************************************/

	private static final Log log = LogFactory.getLog(InventoryServer.class);

	//
	// Instance Methods
	//

	/*****************************************************************************/

	public void setupServer(String locatorURI, String sslLocationURI) throws Exception {
		super.setupServer(locatorURI, sslLocationURI);
        ServerInvocationHandler invocationHandler = new RapidDeployInventoryHandler();
		addInvocationHandler(RapidDeployInventoryHandler.SUBSYSTEM_ID, invocationHandler);
	}

	/*****************************************************************************/
	//
	// Nested Class
	//
	/*****************************************************************************/

	/**
	 * Invocation handler for this server.  This handler takes incoming commands and hands them
	 * off to a handler that will process those commands
	 */
	static public class RapidDeployInventoryHandler extends SecureServerInvocationHandler implements Runnable {
		public final static String SUBSYSTEM_ID = "RapidDeployInventoryHandler";

		/*****************************************************************************/

		/*
		 * Handle invocation messages from the server
		 */
		public Object secureInvoke(InvocationRequest invocation) {
			log.debug("Received invocation");

			// Get the incoming payload and command line parameters, put them in proper variables
			// because they differ from the command and command payload
			HashMap<String, Object> sendParam = ((HashMap<String, Object>) invocation.getParameter());
			HashMap<String, Object> sendPayload = ((HashMap<String, Object>) invocation.getRequestPayload());

			String[] args = ((String) sendParam.get("command")).split("\\s+");
			String uuid = (String) sendParam.get("uuid");
			String serverXml = (String) sendPayload.get("tserver");
			
			log.debug("Invocation request is: " + (String) sendParam.get("command"));
			log.debug("XML request is: " + com.jalvilia.rapiddeploy.utilities.xml.XmlFormatter.format(serverXml));

			Server server = XMLFileToObjectReader.
					xmlToObject(Server.class, serverXml);
			
			log.debug("Processing Server: " + server.getDisplayname());

			try {
				for (String arg : args) {
					log.debug("Arg: " + arg);
				}
				log.debug("Args: " + args.length);
				int retCode = 0;

			    JobRunner batch = new JobRunner();
				batch.setParameters(new HashMap<String, Object>());
				batch.getParameters().put("dmserver", (Object) server);
			    log.debug("Run the batch command.");

				try {
				    retCode = batch.main(args, server);
					
				    // Give the thread enough time to process a few log messages
					Thread.sleep(200);
				} catch (Exception e) {
					retCode = 200;
					log.error(e.getMessage(), e);
				}
				
				server = (Server) batch.getParameters().get("server");
				
				log.debug("Return Code = " + retCode);
				log.debug("Batch command completed.");

				// Pass the logging messages and error code back to client
				RemoteInvocationHandler remoteInvocationHandler = new RemoteInvocationHandler(this.getListeners().get(this.getListeners().size() - 1), args);
				remoteInvocationHandler.start();

				// Give the InvocationHandler enough time to start listening
				Thread.sleep(200);
				if (retCode != 0) {
					return new RapidDeployException("Failed RapidDeploy Inventory Request Code: " + retCode);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				removeDeployment(uuid);
			}

			// Get the XML version of the server
			serverXml = ObjectToXMLFileWriter.objectToXml(server);
			log.debug("XML return is: " + com.jalvilia.rapiddeploy.utilities.xml.XmlFormatter.format(serverXml));
			return serverXml;
		}

		/*****************************************************************************/

		public void run() {
		}
	}

	/*****************************************************************************/

}
