/*
 * Runs an MQSC file against a remote queue manager by putting the server connection channel and
 * host(port) straight on the client executable's command line. It first makes that executable
 * runnable on hosts that are not Windows. Results are checked, or only shown in preview mode, by
 * executeDeployment.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.impl;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientMqscDeployer extends AbstractMqscDeployer {
    
    private static final Log logger = LogFactory.getLog(ClientMqscDeployer.class);
    
	public ClientMqscDeployer(Integer deploymentMethod) {
		super(deploymentMethod);
		logger.info("Deploying MQ using MO72 Client");
		
	}

	@Override
    public void deploy() throws RapidDeployException {

		String clientMqscExec = getClientMqscExec();
		String qmgr = getQmgr();
		String svrConn = getSvrConn();
		String hostname = getHostname();
		String port = getPort();
		String inputFile = getInputFile();
		String outputFile = getOutputFile();
		
		logger.info("Client Mqsc executable set to: " + clientMqscExec);
		
		if (!OsUtils.isWindows()) {
			logger.info("Adding executable file permissions for " + clientMqscExec);
			try {
				// If the permission change fails, deploy throws before any command is built.
				FileServices.changeModeUnix(clientMqscExec, 777, false);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new RapidDeployException("Unable to change permissions on file: " + clientMqscExec);
			}
		}
			
		// Resets the shared argument list, which executeCommand changes by adding the executable
		// at its head.
		clearCommands();
	    setExecutable(clientMqscExec);
        addCommandArgument("-c"); addCommandArgument(svrConn);
        addCommandArgument("-l");
        // Host and port form one argument; for example, host mq1 and port 1414 give mq1(1414).
        addCommandArgument("-h"); addCommandArgument(hostname + "(" + port + ")");
        addCommandArgument("-m"); addCommandArgument(qmgr);
        addCommandArgument("-i"); addCommandArgument(inputFile);
        addCommandArgument("-o"); addCommandArgument(outputFile);

        if (getIsZos()) {
            addCommandArgument("-z");
        }
            

        logger.info("MQSC File " + inputFile + " to be deployed against " + qmgr + ":\n");
	        	
       // Runs with success code 0 and no extra environment variables.
       executeDeployment(inputFile, outputFile);
	}
}
