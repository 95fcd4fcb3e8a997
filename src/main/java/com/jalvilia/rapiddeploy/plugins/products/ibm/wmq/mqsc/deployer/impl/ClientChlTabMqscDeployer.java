/*
 * Runs an MQSC file against a queue manager through a client channel definition table. deploy
 * first makes the client executable runnable on hosts that are not Windows. If no table named
 * after the queue manager exists beside the executable, it writes a one-line DEFINE CHANNEL
 * CLNTCONN script and runs the executable on it with -n to build the table. It then runs the real
 * input file with MQCHLLIB and MQCHLTAB set so the table is used, and checks the results through
 * executeDeployment.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.impl;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientChlTabMqscDeployer extends AbstractMqscDeployer {
	
	private static final Log logger = LogFactory.getLog(ClientChlTabMqscDeployer.class);

	private static final String ENV_VAR_SSLPEER = "SSLPEER";
	private static final String ENV_VAR_SSLCIPH = "SSLCIPH";
	private static final String ENV_VAR_MQSSLKEYR = "MQSSLKEYR";

	public ClientChlTabMqscDeployer(Integer deploymentMethod) {
		super(deploymentMethod);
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
				// Any failure here stops the deployment before any command is built.
				FileServices.changeModeUnix(clientMqscExec, 777, false);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new RapidDeployException("Unable to change permissions on file: " + clientMqscExec);
			}
		}

		// create the channel table file (example: QMA1.TAB)
		String rootDir = new File(clientMqscExec).getParent();
		
		// MQCHLLIB and MQCHLTAB must be set as environment variables for the
		// channel table to be used
		final Map<String, String> environmentVariables = new HashMap<String, String>();
		// For example, executable /opt/mq/client with queue manager QMA1 gives MQCHLLIB=/opt/mq
		// and MQCHLTAB=QMA1.TAB, which is the same file that chltab below points to.
		environmentVariables.put("MQCHLLIB", rootDir);
		environmentVariables.put("MQCHLTAB", qmgr + ".TAB");
		
		String chltab = rootDir + File.separator + qmgr + ".TAB";
		// The table is built only when the file is absent, so an existing table is reused as is
		// even if host, port or channel have changed since it was made.
		if (!new File(chltab).exists()) {

			String sslpeer = System.getenv(ENV_VAR_SSLPEER);
			if (sslpeer == null) {
				// A missing variable becomes two double-quote characters, so the definition gets
				// an empty value such as SSLPEER("").
				sslpeer = "\"\"";
			}
			
			String sslciph = System.getenv(ENV_VAR_SSLCIPH);
			if (sslciph == null) {
				sslciph = "\"\"";
			}
			
			// MQSSLKEYR is only logged here, and it prints as null when unset.
			String mqsslkeyr = System.getenv(ENV_VAR_MQSSLKEYR);
			
			logger.info("SSL PARAMETERS (taken from environment variables):");
			logger.info("--------------------------------------------------");
			logger.info(ENV_VAR_SSLPEER + "\t=\t" + sslpeer);
			logger.info(ENV_VAR_SSLCIPH + "\t=\t" + sslciph);
			logger.info(ENV_VAR_MQSSLKEYR + "\t=\t" + mqsslkeyr + "\n");
			logger.info("CHANNEL TABLE PARAMETERS (auto-created and used as environment variables):");
			logger.info("--------------------------------------------------");
			logger.info("MQCHLLIB\t=\t" + rootDir);
			logger.info("MQCHLTAB\t=\t" + qmgr + ".TAB\n");
			
			// The helper script sits beside the table as <qmgr>.mqsc, and FileWriter overwrites it
			// each time a table is built.
			String chltabScript = rootDir + File.separator + qmgr + ".mqsc";

			BufferedWriter out = null;
			
			try {
				// create the client channel definition table with a DEFINE CHANNEL CLNTCONN definition
				String clntChlDef = "DEFINE CHANNEL(" + svrConn + ") CHLTYPE(CLNTCONN) CONNAME('" + hostname + "(" + port + ")') QMNAME(" + qmgr + ") SSLCIPH(" + sslciph + ") SSLPEER(" + sslpeer + ") REPLACE";
				// The definition is written without a trailing newline; the writer is closed
				// before the command runs.
				out = new BufferedWriter(new FileWriter(chltabScript));
				out.write(clntChlDef);
				// On the path where the write fails, closeQuietly in the finally block closes the
				// writer; a second close of a closed BufferedWriter has no effect.
				out.close();
				
				logger.info("Creating Client Channel Definition Table " + chltab +" with the following client connection channel:");
				logger.info(clntChlDef + "\n");
				// executeCommand puts the executable at the head of the shared argument list, so
				// this reset keeps arguments from any earlier command from carrying over.
				clearCommands();
				setExecutable(clientMqscExec);
				addCommandArgument("-n");
				addCommandArgument("-i"); addCommandArgument(chltabScript); // the DEFINE CHANNEL CLNTCONN definition is used to create the channel table file
				addCommandArgument("-o"); addCommandArgument(outputFile);
				
				// The output of this table-building run is not scanned with checkOutputError; only
				// executeDeployment below does that.
				executeCommand(environmentVariables);
				
			} catch (CommandExecutionException e) {
				logger.error(e.getMessage(), e);
				throw new RapidDeployException("Unable to execute command: " + printCommand());
			} catch (CommandInvocationException e) {
				logger.error(e.getMessage(), e);
				throw new RapidDeployException("Unable to execute command: " + printCommand());
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				throw new RapidDeployException("Unable to create or write to file: " + chltabScript);
			} finally {
				IOUtils.closeQuietly(out);
			}
		} else {
			logger.info("Client Channel Definition Table already exists: " + chltab);
		}

		// A second reset is needed because the table-building call above left its arguments and
		// the executable it added in the list.
		clearCommands();
		setExecutable(clientMqscExec);
		addCommandArgument("-l");
		addCommandArgument("-m"); addCommandArgument(qmgr);
		addCommandArgument("-i"); addCommandArgument(inputFile);
		addCommandArgument("-o"); addCommandArgument(outputFile);

		// The factory sets this flag from the queue manager's operating system.
		if (getIsZos()) {
			addCommandArgument("-z");
		}
		
		logger.info("MQSC File " + inputFile + " to be deployed against " + qmgr + ":\n");
		
		// The same environment map is passed so that this run uses the channel table; the success
		// code stays 0.
		executeDeployment(inputFile, outputFile, environmentVariables);
	}
}
