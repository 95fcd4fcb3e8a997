/*
 * Runs the same command line over SSH on each server named in a comma-separated list. All settings
 * come from task parameters as text. Port and timeout are converted to integers at the call. One
 * SshExec is reused for every server, and servers are processed one after another. Nothing happens
 * unless the required parameters are present.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecureExecutionEnvironmentSpecificTask extends AbstractSshTask {
	private static final Log log = LogFactory.getLog(SecureExecutionEnvironmentSpecificTask.class);
	private SshExec myexec;	

	/**
	 * These five parameters gate runTask; credentials other than the user are optional.
	 */
	public SecureExecutionEnvironmentSpecificTask() {
			this.getRequiredTaskParams().add("executableToRunPathAndArgs");
			this.getRequiredTaskParams().add("targetServerNames");
			this.getRequiredTaskParams().add("targetServerSshUser");
			this.getRequiredTaskParams().add("targetServerSshPort");
			this.getRequiredTaskParams().add("targetServerSshTimeout");
	}

	@Override
	protected Log getLog() {
		return log;
	}
	
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (this.hasRequiredTaskParams()) {
			String executableToRunPathAndArgs = this.getTaskParameterAsString("executableToRunPathAndArgs");
			String targetServerNames = this.getTaskParameterAsString("targetServerNames");
			String targetServerSshUser = this.getTaskParameterAsString("targetServerSshUser");
			String targetServerSshPassword = this.getTaskParameterAsString("targetServerSshPassword");
			String targetServerSshPassphrase = this.getTaskParameterAsString("targetServerSshPassphrase");
			// Port and timeout stay as text here; Integer.valueOf in the loop throws
			// NumberFormatException for non-numeric values, before any command runs.
			String targetServerSshPort = this.getTaskParameterAsString("targetServerSshPort");
			String targetServerSshTimeout = this.getTaskParameterAsString("targetServerSshTimeout");
			String sshIdentityFile = this.getTaskParameterAsString("sshIdentityFile");
			String sshKnownHostsFile = this.getTaskParameterAsString("sshKnownHostsFile");
			
			getLog().info("Running Remote Executable: " + executableToRunPathAndArgs + " On Servers: " + targetServerNames);
			String[] servers = targetServerNames.split(",");
			myexec = new SshExec();
			// Names are trimmed and blank entries are skipped, so "a, b," connects to "a" and "b".
			for (String server : servers) {
				server = server.trim();
				if (server.length() == 0) {
					continue;
				}
				// The command is sent exactly as configured, with no variable or placeholder
				// replacement.
				myexec.exec(targetServerSshUser, targetServerSshPassword, targetServerSshPassphrase, sshIdentityFile, sshKnownHostsFile, server, Integer.valueOf(targetServerSshPort), Integer.valueOf(targetServerSshTimeout), executableToRunPathAndArgs);
			}
		}
	}
}
