package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;

/**
 * DeleteObject server to receive invocation commands from a
 * client and setup remote callback to client for messages.
 */
public class DeleteObjectServer extends AbstractAgentService {

	/*****************************************************************************/

	private static final Log log = LogFactory.getLog(DeleteObjectServer.class);

	/*****************************************************************************/

	//
	// Instance Methods
	//

	/*****************************************************************************/

	public void setupServer(String locatorURI, String sslLocationURI) throws Exception {
		// Base setup runs before the handler is added, so the handler is registered on the server
		// that setup creates.
		super.setupServer(locatorURI, sslLocationURI);
		ServerInvocationHandler invocationHandler = new RapidDeployDeleteObjectHandler();
		addInvocationHandler(RapidDeployDeleteObjectHandler.SUBSYSTEM_ID, invocationHandler);
	}

	/*****************************************************************************/
	//
	// Nested Class
	//
	/*****************************************************************************/

	/**
	 * Invokation handler for this server.  This handler takes incoming commands and hands them
	 * off to a handler that will process those commands
	 */
	static public class RapidDeployDeleteObjectHandler extends SecureServerInvocationHandler {
		public final static String SUBSYSTEM_ID = "RapidDeployDeleteHandler";

		/*****************************************************************************/

		/*
		 * Handle file delete messages from the server
		 */
		public Object secureInvoke(InvocationRequest invocation) throws Throwable {
			try {
			    // The parameter must be a HashMap holding "filePath" and "agentComponent". Any
			    // other type throws ClassCastException, which the outer catch returns as the
			    // result.
			    HashMap<String, Object> sendPayload = ((HashMap<String, Object>) invocation.getParameter());

			    String filePath = (String) sendPayload.get("filePath");
				Boolean agentComponent = (Boolean)sendPayload.get("agentComponent");

		        File outputFile = new File(filePath);
		        
		        // A missing "agentComponent" unboxes to a NullPointerException, which is also
		        // returned rather than thrown.
		        if (agentComponent) {
			    	// Deleting an agent plugin.  Note the agent plugin is always encoded with the file name in the target folder
		        	if (new File(AbstractAgentService.getAgentExtLibPath()).exists() && 
		    			(!RapidDeployFileServices.isPluginJarFile(outputFile) && !RapidDeployFileServices.isTaskJarFile(outputFile))) {
		        		// Only the file name of filePath is kept. The ext lib folder is used when
		        		// it exists and the file is neither a plugin jar nor a task jar. Otherwise
		        		// the lib folder is used.
		        		outputFile = new File(AbstractAgentService.getAgentExtLibPath() + File.separator + outputFile.getName());
		        	} else {
		        		outputFile = new File(AbstractAgentService.getAgentLibPath() + File.separator + outputFile.getName());
		        	}
			    	log.debug("Agent component: " + outputFile.getAbsolutePath());
			    }

				try {
					log.debug("Deleting Object File [" + outputFile.getAbsolutePath() + "].");
					FileServices.delete(outputFile);
				} catch (Exception e) {
					log.error(e.getMessage());
					// Failures are returned as the result instead of thrown. Callers must check
					// for an Exception; 0 means the delete succeeded.
					return e;
				}
				return 0;
			}
			catch(Exception ex)
			{
			    log.error("Exception thrown in copy.", ex);
				return ex;
			}
		}
	}

	/*****************************************************************************/

}
