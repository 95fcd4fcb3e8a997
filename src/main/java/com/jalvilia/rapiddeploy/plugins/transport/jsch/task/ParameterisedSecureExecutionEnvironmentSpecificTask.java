/*
 * Runs one command line over SSH on each listed server, after inserting values into that command.
 * The command text first has each task variable's key replaced by its value. Placeholder words
 * such as "SERVER" or "ARCHIVE_NAME" are then filled in from the task's context. The final string
 * is run once per non-blank, trimmed server name, using a single SshExec. No password is passed,
 * only the user, passphrase, identity file and known-hosts file. Nothing runs unless every
 * required parameter is present.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParameterisedSecureExecutionEnvironmentSpecificTask extends AbstractSshTask {
	private static final Log log = LogFactory.getLog(ParameterisedSecureExecutionEnvironmentSpecificTask.class);
	private SshExec myexec;	

	/**
	 * These five parameters must all be set before runTask does any work; the passphrase, identity
	 * file and known-hosts file are optional.
	 */
	public ParameterisedSecureExecutionEnvironmentSpecificTask() {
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
			String targetServerSshPassphrase = this.getTaskParameterAsString("targetServerSshPassphrase");
			String targetServerSshPort = this.getTaskParameterAsString("targetServerSshPort");
			String targetServerSshTimeout = this.getTaskParameterAsString("targetServerSshTimeout");
			String sshIdentityFile = this.getTaskParameterAsString("sshIdentityFile");
			Map<String, String> envVariables = this.getTaskEntries(TYPE_VARIABLE);
			String sshKnownHostsFile = this.getTaskParameterAsString("sshKnownHostsFile");
			
			getLog().info("Running Remote Executable: " + executableToRunPathAndArgs + " On Servers: " + targetServerNames);
			
			// Each key is replaced as plain text wherever it appears. For example, the variable
			// "VER" with value "2.1" turns "deploy.sh VER" into "deploy.sh 2.1". This happens
			// before placeholder replacement, so inserted values can themselves contain
			// placeholder words that get filled in.
			if (envVariables!=null && !envVariables.isEmpty()) {
				for (String envKey : envVariables.keySet()) {
					executableToRunPathAndArgs = executableToRunPathAndArgs.replace(envKey, envVariables.get(envKey));
				}
			}
			executableToRunPathAndArgs = replacePlaceHolders(executableToRunPathAndArgs);
			getLog().debug("ARCHIVE_NAME = " + this.getDeploymentArchiveName());
			getLog().info("Running Remote Executable (after variable replacement): " + executableToRunPathAndArgs + " On Servers: " + targetServerNames);
			
			// Port and timeout are parsed from text on each server pass, so a non-numeric value
			// fails at the first server.
			String[] servers = targetServerNames.split(",");
			myexec = new SshExec();
			for (String server : servers) {
				server = server.trim();
				if (server.length() == 0) {
					continue;
				}
				// The password argument is null here; the same command is sent unchanged to every
				// server.
				myexec.exec(targetServerSshUser, null, targetServerSshPassphrase, sshIdentityFile, sshKnownHostsFile, server, Integer.valueOf(targetServerSshPort), Integer.valueOf(targetServerSshTimeout), executableToRunPathAndArgs);
			}
		}
	}
	
	public String replacePlaceHolders(String string) {
		// Replacement is plain substring matching in this order, so "SERVER" is also replaced
		// inside longer words. "INSTALLATION" takes the environment value and "CONFIGURATION"
		// takes the application value.
		string = string.replace("SERVER",getServer());
		string = string.replace("ENVIRONMENT",getEnvironment());
		string = string.replace("INSTALLATION",getEnvironment());
		string = string.replace("APPLICATION",getApplication());
		string = string.replace("CONFIGURATION",getApplication());
		// The archive name and file are inserted as plain text; with no deployment file they are
		// left as they are.
		string = StringUtils.replace(string, "ARCHIVE_NAME", this.getDeploymentArchiveName());
		string = StringUtils.replace(string, "ARCHIVE_FILE", this.getDeploymentArchiveFile());
		return string;
	}
}
