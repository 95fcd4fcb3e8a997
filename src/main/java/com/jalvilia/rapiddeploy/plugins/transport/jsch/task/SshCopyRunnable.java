/*
 * Uploads one local file or directory to one remote host and is meant to run on a pool thread. A
 * directory is sent with copySourceDirToRemoteDir and anything else with scp. Any failure is
 * stored in a field that the launching code checks once the pool has ended, and is then rethrown
 * wrapped in RapidDeployException.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SshCopyRunnable implements Runnable {

	private final String targetServerName;
    private final String targetServerSshUser;
    private final String targetServerSshPassword;
    private final String targetServerSshPassphrase;
    private final Integer targetServerSshPort;
	private final Integer targetServerSshTimeout;
	private final String sshIdentityFile;
    private final String sshKnownHostsFile;
	private final String sourcePath;
	private final String targetPath;
	private final SshExec sshExec;
	
	/**
	 * Set only in run's catch block and stays null after a successful copy.
	 */
	private Exception exception;
	
	/**
	 * SshCopyRunnable constructor
	 * 
	 * @param targetServerName
	 * @param targetServerSshUser
	 * @param targetServerSshPassword
	 * @param targetServerSshPassphrase
	 * @param targetServerSshPort
	 * @param targetServerSshTimeout
	 * @param sshIdentityFile
	 * @param sshKnownHostsFile
	 * @param sourcePath
	 * @param targetPath
	 */
	public SshCopyRunnable(String targetServerName, String targetServerSshUser, String targetServerSshPassword,
            String targetServerSshPassphrase, Integer targetServerSshPort, Integer targetServerSshTimeout,
            String sshIdentityFile, String sshKnownHostsFile, String sourcePath, String targetPath) {
		this.targetServerName = targetServerName;
        this.targetServerSshUser = targetServerSshUser;
        this.targetServerSshPassword = targetServerSshPassword;
        this.targetServerSshPassphrase = targetServerSshPassphrase;
        this.targetServerSshPort = targetServerSshPort;
        this.targetServerSshTimeout = targetServerSshTimeout;
        this.sshIdentityFile = sshIdentityFile;
        // A blank known-hosts path is stored as null, so SshExec receives null rather than an
        // empty string.
        this.sshKnownHostsFile = StringUtils.isBlank(sshKnownHostsFile) ? null : sshKnownHostsFile;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.sshExec = new SshExec();
	}

	@Override
	public void run() {
		try {
			File sourceFile = new File(sourcePath);
			// isDirectory is false for a path that does not exist, so a missing source goes down
			// the scp branch and fails there.
			if (sourceFile.isDirectory()) {
				sshExec.copySourceDirToRemoteDir(targetServerSshUser, targetServerSshPassword, targetServerSshPassphrase,
						sshIdentityFile, sshKnownHostsFile, targetServerName, targetServerSshPort, targetServerSshTimeout,
						sourcePath, targetPath, "**/*", null);
			} else {
				sshExec.scp(null, targetServerSshUser, targetServerSshPassword, targetServerSshPassphrase, sshIdentityFile,
						sshKnownHostsFile, targetServerName, targetServerSshPort, targetServerSshTimeout, sourcePath,
						targetPath);
			}
        } catch (Exception e) {
        	// The exception is stored before the rethrow, because the wrapper thrown from a task
        	// started with execute does not reach the caller. The caller learns of the failure
        	// only through hasException and getException.
        	this.exception = e;
            throw new RapidDeployException("Unable to SSH copy.", e);
        }
	}
	
	/**
	 * True only after run has failed. Callers read it once the pool has terminated.
	 */
	public boolean hasException() {
		return this.exception != null;
	}
	
	/**
	 * Returns the original exception from SshExec, not the RapidDeployException wrapper that run
	 * rethrows, or null if the copy succeeded.
	 */
	public Exception getException() {
		return this.exception;
	}
	
}
