package com.jalvilia.rapiddeploy.plugins.transport.remoting.task;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.CommandInvocationClient;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is more than just an Execution Environment Specific Task, it can be 
 * used for running 1 or n number of tasks from the Master Node against any 
 * number of Agent nodes.  The task utilizes JBoss Remoting to trigger the 
 * commands on the specified machine, and is only compatible with nodes 
 * running a SecureAgent service.
 *
 */
public class SecureAgentExecutionEnvironmentSpecificTask extends AbstractRemotingTask {
	private final static Log log = LogFactory.getLog (SecureAgentExecutionEnvironmentSpecificTask.class);
	@Override
	protected Log getLog() {return log;}
	
	private CommandInvocationClient invocationExecutor;
	
	public SecureAgentExecutionEnvironmentSpecificTask() {
		getRequiredTaskParams().add ("executableToRunPathAndArgs");
		getRequiredTaskParams().add ("targetServerNames");
		getRequiredTaskParams().add ("targetServerPort");
		getRequiredTaskParams().add ("targetServerTimeout");	
		getRequiredTaskParams().add ("socketImplementation");
	}
	
	public void runTask (Map<String, Object> jobParameters) throws Throwable {

		// Without all required parameters the task returns having run nothing.
		if (this.hasRequiredTaskParams()) {
			String executableToRunPathAndArgs = getTaskParameterAsString ("executableToRunPathAndArgs");
			String targetServerNames = getTaskParameterAsString ("targetServerNames");
			String targetServerPort = getTaskParameterAsString ("targetServerPort");
			String targetServerSecurePort = getTaskParameterAsString ("targetServerSecurePort");
			String targetServerTimeout = getTaskParameterAsString ("targetServerTimeout");
			
			String socketImpl = getTaskParameterAsString("socketImplementation");
			
			getLog().info("Running Remote Executable: " +executableToRunPathAndArgs + " On Servers: "+targetServerNames);
			// Names are not trimmed, so "a, b" yields " b".
			String[] servers = targetServerNames.split(",");

			JBossRemotingTransportDomain domain = new JBossRemotingTransportDomain();
			domain.setSocketImplementation(socketImpl);
			// A non-numeric port or timeout throws NumberFormatException before any server is
			// contacted.
			domain.setPort(Integer.valueOf(targetServerPort));
			domain.setConnectionTimeout(Integer.valueOf(targetServerTimeout));
			// A secure port is optional; when given, the connection is marked secure.
			if (! StringUtils.isEmptyString(targetServerSecurePort)) {
				domain.setSecurePort(Integer.valueOf(targetServerSecurePort));
				domain.setSecureConnection(true);
			} else {
				domain.setSecureConnection(false);
			}
			
			// This loop is built into the Task so that we can push items to more than 
			// one server in one shot.
			for (String server:servers) {
				// One client per server, all sharing the same domain; the field keeps only the
				// last.
				invocationExecutor = new CommandInvocationClient(server, domain, null, null);
				// An exception on one server ends the loop, so the later servers never run the
				// command.
				invocationExecutor.runRemoteCommand(executableToRunPathAndArgs, getUuid());
			}
		}
 	}
	
}
