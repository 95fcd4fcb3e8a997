/*
 * Pulls a file or directory from each listed remote server into a local target over SSH. The
 * "sourceType" parameter picks the mode: only the exact value "file" takes the single-file scp
 * path, and any other value, null included, takes the directory copy. The target can be resolved
 * against the archive root. Port and timeout fall back to defaults when their text does not parse.
 * Every server writes to the same local target path, one after another, through one SshExec.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecureGetEnvironmentSpecificTask extends AbstractSshTask {
	private static final Log log = LogFactory.getLog(SecureGetEnvironmentSpecificTask.class);
	private SshExec myexec;	

	public SecureGetEnvironmentSpecificTask() {
			this.getRequiredTaskParams().add("copyTarget");
			this.getRequiredTaskParams().add("copySource");
			this.getRequiredTaskParams().add("sourceServerNames");
			this.getRequiredTaskParams().add("sourceServerSshUser");
			this.getRequiredTaskParams().add("sourceServerSshPort");
			this.getRequiredTaskParams().add("sourceServerSshTimeout");
	}

	@Override
	protected Log getLog() {
		return log;
	}
	
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (this.hasRequiredTaskParams()) {
			String targetPath = this.getTaskParameterAsString("copyTarget");
			String sourcePath = this.getTaskParameterAsString("copySource");
			String sourceType = this.getTaskParameterAsString("sourceType");
			String sourceServerNames = this.getTaskParameterAsString("sourceServerNames");
			String sourceServerSshUser = this.getTaskParameterAsString("sourceServerSshUser");
			String sourceServerSshPassword = this.getTaskParameterAsString("sourceServerSshPassword");
			String sourceServerSshPassphrase = this.getTaskParameterAsString("sourceServerSshPassphrase");
			// Unparsable or missing text gives the defaults, port 22 and timeout 1200000.
			Integer sourceServerSshPort = NumberUtils.toInt(this.getTaskParameterAsString("sourceServerSshPort"),22);
			Integer sourceServerSshTimeout = NumberUtils.toInt(this.getTaskParameterAsString("sourceServerSshTimeout"),1200000);
			String sshIdentityFile = this.getTaskParameterAsString("sshIdentityFile");
			String sshKnownHostsFile = this.getTaskParameterAsString("sshKnownHostsFile");
			
			// Enabled only by "true" in any case. Root "/tmp/a" and target "out/f.txt" give
			// "/tmp/a/out/f.txt" on Unix.
			if (Boolean.valueOf(this.getTaskParameterAsString("targetRelativeToArchiveRoot"))) {
				targetPath = this.getArchiveRoot() + File.separatorChar + targetPath;
			}
			
			getLog().info("Running Remote Get, Source: " + sourcePath + ", Target: " + targetPath + ", On Servers: " + sourceServerNames);
			myexec = new SshExec();
			for (String sourceServerName : sourceServerNames.split(",")) {
				if (StringUtils.isNotBlank(sourceServerName)) {
					// Strings.CS compares with case sensitivity and is null-safe, so "File" or a
					// missing sourceType selects the directory branch.
					if (Strings.CS.equals(sourceType, "file")) {
						File targetFile = new File(targetPath);
						// Missing parent folders are created before the single-file get; a bare
						// file name has no parent, so nothing is created for it.
						if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists()) {
							targetFile.getParentFile().mkdirs();
						}
						getLog().info("Getting Remote File [" + sourcePath + "] from Server [" + sourceServerName + "] to Local File [" + targetPath + "]");
						myexec.scpGet(null, sourceServerSshUser, sourceServerSshPassword, sourceServerSshPassphrase, sshIdentityFile, sshKnownHostsFile, sourceServerName.trim(), sourceServerSshPort, sourceServerSshTimeout, sourcePath, targetPath, false, true);
					}
					else {
						getLog().info("Getting Remote Directory Files [" + sourcePath + "] from Server [" + sourceServerName + "] to Directory [" + targetPath + "]");
						myexec.copyRemoteDirToSourceDir(sourceServerSshUser, sourceServerSshPassword, sourceServerSshPassphrase, sshIdentityFile, sshKnownHostsFile, sourceServerName.trim(), sourceServerSshPort, sourceServerSshTimeout, sourcePath, targetPath, "**/*", null);
					}
				}
			}
		}
	}
}
