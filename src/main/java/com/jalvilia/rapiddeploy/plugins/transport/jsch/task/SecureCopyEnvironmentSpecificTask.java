/*
 * Copies a local file or directory to a path on each listed server over SSH. Port and timeout fall
 * back to defaults when their text does not parse. The source can optionally be resolved against
 * the archive root. For each non-blank server name, the local source is checked. A directory goes
 * through a recursive directory copy, and anything else goes through a single-file scp. One
 * SshExec serves all servers in turn.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecureCopyEnvironmentSpecificTask extends AbstractSshTask {
	private static final Log log = LogFactory.getLog(SecureCopyEnvironmentSpecificTask.class);
	private SshExec myexec;	

	/**
	 * All six parameters must be present or runTask does nothing; password, passphrase, identity
	 * and known-hosts files are optional.
	 */
	public SecureCopyEnvironmentSpecificTask() {
			this.getRequiredTaskParams().add("copySource");
			this.getRequiredTaskParams().add("copyTarget");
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
			String sourcePath = this.getTaskParameterAsString("copySource");
			String targetPath = this.getTaskParameterAsString("copyTarget");
			String targetServerNames = this.getTaskParameterAsString("targetServerNames");
			String targetServerSshUser = this.getTaskParameterAsString("targetServerSshUser");
			String targetServerSshPassword = this.getTaskParameterAsString("targetServerSshPassword");
			String targetServerSshPassphrase = this.getTaskParameterAsString("targetServerSshPassphrase");
			// NumberUtils.toInt returns the default for missing or unparsable text, so "abc" gives
			// port 22 and timeout 1200000.
			Integer targetServerSshPort = NumberUtils.toInt(this.getTaskParameterAsString("targetServerSshPort"),22);
			Integer targetServerSshTimeout = NumberUtils.toInt(this.getTaskParameterAsString("targetServerSshTimeout"),1200000);
			String sshIdentityFile = this.getTaskParameterAsString("sshIdentityFile");
			String sshKnownHostsFile = this.getTaskParameterAsString("sshKnownHostsFile");
			
			// Only "true", in any case, enables this, because Boolean.valueOf(null) is false.
			// Archive root "/tmp/a" and source "conf/x" give "/tmp/a/conf/x" on Unix.
			if (Boolean.valueOf(this.getTaskParameterAsString("sourceRelativeToArchiveRoot"))) {
				sourcePath = this.getArchiveRoot() + File.separatorChar + sourcePath;
			}
			
			getLog().info("Running Remote Copy, Source: " + sourcePath + ", Target: " + targetPath + ", On Servers: " + targetServerNames);
			myexec = new SshExec();
			for (String targetServerName : targetServerNames.split(",")) {
				if (StringUtils.isNotBlank(targetServerName)) {
					File sourceFile = new File(sourcePath);
					// The choice rests on the local path: a path that does not exist is not a
					// directory, so it goes to the single-file scp branch.
					if (sourceFile.isDirectory()) {
						getLog().info("Copying Local Directory Files [" + sourcePath + "] to Remote Directory [" + targetPath + "] on Server [" + targetServerName + "]");
						myexec.copySourceDirToRemoteDir(targetServerSshUser, targetServerSshPassword, targetServerSshPassphrase, sshIdentityFile, sshKnownHostsFile, targetServerName.trim(), targetServerSshPort, targetServerSshTimeout, sourcePath, targetPath, "**/*", null);
					}
					else {
						getLog().info("Copying Local File [" + sourcePath + "] to Remote File [" + targetPath + "] on Server [" + targetServerName + "]");
						myexec.scp(null, targetServerSshUser, targetServerSshPassword, targetServerSshPassphrase, sshIdentityFile, sshKnownHostsFile, targetServerName.trim(), targetServerSshPort, targetServerSshTimeout, sourcePath, targetPath);
					}
				}
			}
		}
	}
}
