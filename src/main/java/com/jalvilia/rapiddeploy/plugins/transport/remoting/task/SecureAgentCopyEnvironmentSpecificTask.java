package com.jalvilia.rapiddeploy.plugins.transport.remoting.task;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.CopyObjectClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RemoteSendable;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.StreamingClient;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task can be used for running 1 or n number of copy operations from the 
 * Master Node to any number of Agent nodes. The task utilizes JBoss Remoting 
 * to send the copy commands to the Agent, and is only compatible with nodes 
 * running a SecureAgent service.
 * 
 */
public class SecureAgentCopyEnvironmentSpecificTask extends AbstractRemotingTask {

	private final static Log log = LogFactory.getLog (SecureAgentCopyEnvironmentSpecificTask.class);
	@Override
	protected Log getLog() {return log;}
	
	private RemoteSendable copyClient;
	
	public SecureAgentCopyEnvironmentSpecificTask() {
		getRequiredTaskParams().add ("copySource");
		getRequiredTaskParams().add ("copyTarget");
		getRequiredTaskParams().add ("targetServerNames");
		getRequiredTaskParams().add ("targetServerPort");
		getRequiredTaskParams().add ("targetServerTimeout");	
		getRequiredTaskParams().add ("streamPreferred");	
		getRequiredTaskParams().add ("socketImplementation");	
	}
	
	public void runTask (Map<String, Object> jobParameterMap) throws Throwable {

		// Without all required parameters the task returns having copied nothing.
		if (this.hasRequiredTaskParams()) {
			String copySource = getTaskParameterAsString ("copySource");
			String copyTarget = getTaskParameterAsString ("copyTarget");
			
			// Only "true" in any letter case gives true; null or any other value gives false.
			Boolean isStreamPreferred = Boolean.valueOf(getTaskParameterAsString ("streamPreferred"));
			// Optional parameter that is not in the required list; when absent it is false.
			Boolean isSourceRelativeToArchiveRoot = Boolean.valueOf(getTaskParameterAsString ("sourceRelativeToArchiveRoot"));
			
			
			String targetServerNames = getTaskParameterAsString ("targetServerNames");
			String targetServerPort = getTaskParameterAsString ("targetServerPort");
			String targetServerSecurePort = getTaskParameterAsString ("targetServerSecurePort");
			String targetServerTimeout = getTaskParameterAsString ("targetServerTimeout");
			
			String socketImpl = getTaskParameterAsString("socketImplementation");

			if (isSourceRelativeToArchiveRoot) {
				// For example, archive root "/data/archive" and source "lib/app.jar" give
				// "/data/archive/lib/app.jar".
				copySource = getArchiveRoot() + File.separatorChar + copySource;
			}
			getLog().info("Running Remote Copy Source: " +copySource + " Target: " + copyTarget + " On Servers: "+targetServerNames);
			// Names are not trimmed: "a, b" yields " b", and "a,,b" yields an empty name.
			String[] servers = targetServerNames.split(",");
			
			// One domain is shared by every target server.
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
				// A new client is built for each server, so the field holds only the last one.
				if (isStreamPreferred) {
					copyClient = new StreamingClient(server, domain, copySource, copyTarget, null);
				} else {
					copyClient = new CopyObjectClient(server, domain, copySource, copyTarget, null);
				}
				// An exception from one send ends the loop, so the remaining servers are skipped.
				copyClient.sendStream(false, getUuid());
			}
		}
 	}
	
}
