package com.jalvilia.rapiddeploy.plugins.transport.jsch.helper;

import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.JschTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec.ScpFileEntry;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.helper.SshConnectionSettings.SshConnectionSettingsBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static adapters that turn a JschTransportDomain, optional per-call credentials and call
 * arguments into calls on SshExec. The copy and exec paths wrap the values in
 * SshConnectionSettings; the get and directory paths pass them as separate arguments.
 */
public class SshHelper {
	private static final Log log = LogFactory.getLog(SshHelper.class);

	/**
	 * Copy source to target.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param sourceFile
	 *            Source file.
	 * @param targetFile
	 *            Target file.
	 * @return True if copy process finished without errors.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 */
	public static boolean secureCopy(SshExec sshObject, JschTransportDomain jschTransportDomain, String hostname,
			String sourceFile, String targetFile) throws CommandInvocationException, CommandExecutionException {
		// Defaults: no log file, no known-hosts path, size check on, no override credentials, so
		// the domain's own credentials apply.
		return secureCopy(sshObject, jschTransportDomain, hostname, sourceFile, targetFile, null, null, true, null);
	}

	/**
	 * Copy source to target.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param sourceFile
	 *            Source file.
	 * @param targetFile
	 *            Target file.
	 * @param logFile
	 *            Log file.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @param checkSize
	 *            check the target file size after transferring.
	 * @return True if copy process finished without errors.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 */
	public static boolean secureCopy(SshExec sshObject, JschTransportDomain jschTransportDomain, String hostname,
			String sourceFile, String targetFile, File logFile, String knownHosts, Boolean checkSize)
					throws CommandInvocationException, CommandExecutionException {
		// Same as the full form with no override credentials, so username, password, passphrase
		// and key path come from the domain object.
		return secureCopy(sshObject, jschTransportDomain, hostname, sourceFile, targetFile, logFile, knownHosts,
				checkSize, null);
	}

	/**
	 * Copy source to target.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param sourceFile
	 *            Source file.
	 * @param targetFile
	 *            Target file.
	 * @param logFile
	 *            Log file.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @param checkSize
	 *            check the target file size after transferring.
	 * @return True if copy process finished without errors.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 */
	public static boolean secureCopy(SshExec sshObject, JschTransportDomain jschTransportDomain, String hostname,
			String sourceFile, String targetFile, File logFile, String knownHosts, Boolean checkSize,
			TransportCredentials transportCredentials) throws CommandInvocationException, CommandExecutionException {

		// Set only from the scp result below; an exception from scp propagates instead of
		// returning false.
		boolean result = false;

		// The guard skips building the message string when debug is off.
		if (log.isDebugEnabled()) {
			log.debug("Copy source: " + sourceFile + " to target: " + targetFile);
		}

		// A non-null transportCredentials replaces all four credential fields together; the fields
		// are not mixed from two sources. Host, port, timeout and retry settings always come from
		// the domain object.
		SshConnectionSettings sshConnectionSettings = new SshConnectionSettingsBuilder()
				.username(transportCredentials != null ? transportCredentials.getUserName():jschTransportDomain.getUsername())
				.password(transportCredentials != null ? transportCredentials.getPassword():jschTransportDomain.getPassword())
				.passphrase(transportCredentials != null ? transportCredentials.getKeyFilePassPhrase():jschTransportDomain.getSshKeyFilePassphrase())
				.identityfile(transportCredentials != null ? transportCredentials.getKeyFilePath():jschTransportDomain.getSshKeyFilePath())
				.knownhosts(knownHosts)
				.host(hostname)
				.port(jschTransportDomain.getPort())
				.timeout(jschTransportDomain.getConnectionTimeout())
				.retryFailedConnection(jschTransportDomain.isRetrySshConnection())
				.numberOfRetries(jschTransportDomain.getRetriesNumber())
				.timeBetweenRetriesInSeconds(jschTransportDomain.getTimeBetweenRetries())
				.build();

		// The last two arguments are false and the domain's transfer mode. The second-to-last is
		// always false for this single-file copy.
		result = sshObject.scp(logFile, sshConnectionSettings, sourceFile, targetFile, checkSize, false,
				jschTransportDomain.getFileTransferMode());

		if (log.isDebugEnabled()) {
			log.debug("Copy source: " + sourceFile + " to target: " + targetFile + ". Done.");
		}

		// Reached only when scp returned without throwing.
		return result;
	}

	/**
	 * Copy source to target.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param files
	 *            Source and targer file list.
	 * @return True if copy process finished without errors.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 */
	public static boolean secureCopy(SshExec sshObject, JschTransportDomain jschTransportDomain, String hostname,
			List<ScpFileEntry> files) throws CommandInvocationException, CommandExecutionException {
		// List variant with defaults: no log file, no known-hosts path, size check on, no override
		// credentials.
		return secureCopy(sshObject, jschTransportDomain, hostname, files, null, null, true, null);
	}

	/**
	 * Copy sources to targets.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param files
	 *            Source and targer file list.
	 * @param logFile
	 *            Log file.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @param checkSize
	 *            check the target file size after transferring.
	 * @return True if copy process finished without errors.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 */
	public static boolean secureCopy(SshExec sshObject, JschTransportDomain jschTransportDomain, String hostname,
			List<ScpFileEntry> files, File logFile, String knownHosts, Boolean checkSize)
					throws CommandInvocationException, CommandExecutionException {
		// Same as the full list form with credentials taken from the domain object.
		return secureCopy(sshObject, jschTransportDomain, hostname, files, logFile, knownHosts, checkSize, null);
	}

	/**
	 * Copy sources to targets.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param files
	 *            Source and targer file list.
	 * @param logFile
	 *            Log file.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @param checkSize
	 *            check the target file size after transferring.
	 * @return True if copy process finished without errors.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 */
	public static boolean secureCopy(SshExec sshObject, JschTransportDomain jschTransportDomain, String hostname,
			List<ScpFileEntry> files, File logFile, String knownHosts, Boolean checkSize, TransportCredentials transportCredentials)
					throws CommandInvocationException, CommandExecutionException {
		// Set only from the scp result; exceptions from scp are not caught here.
		boolean result = false;
		if (log.isDebugEnabled()) {
			// The list is turned into an array so Arrays.toString prints every entry. A null list
			// would fail here with NullPointerException before any connection is attempted.
			log.debug("Copy sources/targets: " + Arrays.toString(files.toArray()));
		}

		// The credential choice is the same as in the single-file copy: a non-null
		// transportCredentials supplies all four credential values, otherwise the domain does.
		SshConnectionSettings sshConnectionSettings = new SshConnectionSettingsBuilder()
				.username(transportCredentials != null ? transportCredentials.getUserName():jschTransportDomain.getUsername())
				.password(transportCredentials != null ? transportCredentials.getPassword():jschTransportDomain.getPassword())
				.passphrase(transportCredentials != null ? transportCredentials.getKeyFilePassPhrase():jschTransportDomain.getSshKeyFilePassphrase())
				.identityfile(transportCredentials != null ? transportCredentials.getKeyFilePath():jschTransportDomain.getSshKeyFilePath())
				.knownhosts(knownHosts)
				.host(hostname)
				.port(jschTransportDomain.getPort())
				.timeout(jschTransportDomain.getConnectionTimeout())
				.retryFailedConnection(jschTransportDomain.isRetrySshConnection())
				.numberOfRetries(jschTransportDomain.getRetriesNumber())
				.timeBetweenRetriesInSeconds(jschTransportDomain.getTimeBetweenRetries())
				.build();

		// Passes the whole list in one call rather than looping here, with the same fixed false
		// flag and transfer mode as the single-file copy.
		result = sshObject.scp(logFile, sshConnectionSettings, files, checkSize, false, jschTransportDomain.getFileTransferMode());

		if (log.isDebugEnabled()) {
			// Logged only after scp returns, so this line appears only on success.
			log.debug("Copy sources/targets: " + Arrays.toString(files.toArray()) + ". Done.");
		}

		return result;
	}

	/**
	 * Get remote source and copy to target.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param sourceFile
	 *            Source file.
	 * @param targetFile
	 *            Target file.
	 * @param logFile
	 *            Log file.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @param checkSize
	 *            check the target file size after transferring.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 * @throws CommandTerminationException
	 *             thrown when unknown error occurs at JSch.
	 * @throws CommandTimeoutException
	 *             thrown when command timeout occurs.
	 */
	public static void secureGet(SshExec sshObject, JschTransportDomain jschTransportDomain, String hostname,
			String sourceFile, String targetFile, File logFile, String knownHosts, Boolean checkSize)
					throws CommandInvocationException, CommandExecutionException, CommandTerminationException,
					CommandTimeoutException {
		// Passes null for both fileset filters.
		secureGet(sshObject, jschTransportDomain, hostname, sourceFile, targetFile, logFile, knownHosts, checkSize, null, null);
	}

	/**
	 * Get remote source and copy to target.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param sourceFile
	 *            Source file.
	 * @param targetFile
	 *            Target file.
	 * @param logFile
	 *            Log file.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @param checkSize
	 *            check the target file size after transferring.
	 * @param filesetIncludes
	 *            Fileset includes.
	 * @param filesetExcludes
	 *            Fileset excludes.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 * @throws CommandTerminationException
	 *             thrown when unknown error occurs at JSch.
	 * @throws CommandTimeoutException
	 *             thrown when command timeout occurs.
	 */
	public static void secureGet(SshExec sshObject, JschTransportDomain jschTransportDomain, String hostname,
			String sourceFile, String targetFile, File logFile, String knownHosts, Boolean checkSize,
			String filesetIncludes, String filesetExcludes) throws CommandInvocationException, CommandExecutionException,
					CommandTerminationException, CommandTimeoutException {
		// Credentials here always come from the domain object; this path has no override
		// credentials.
		if (log.isDebugEnabled()) {
			log.debug("Copy remote source: " + sourceFile + " to local target: " + targetFile);
		}

		// Execute scpGet.
		sshObject.scpGet(logFile, jschTransportDomain.getUsername(), jschTransportDomain.getPassword(),
				jschTransportDomain.getSshKeyFilePassphrase(), jschTransportDomain.getSshKeyFilePath(), knownHosts,
				hostname, jschTransportDomain.getPort(), jschTransportDomain.getConnectionTimeout(), sourceFile,
				targetFile, checkSize, true);

		// Logged only when scpGet returns without throwing.
		if (log.isDebugEnabled()) {
			log.debug("Copy remote source: " + sourceFile + " to local target: " + targetFile + ". Done.");
		}
	}

	/**
	 * Recursively download a remote directory.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param sourceFile
	 *            Source file.
	 * @param targetFile
	 *            Target file.
	 * @param logFile
	 *            Log file.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @param checkSize
	 *            check the target file size after transferring.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 * @throws CommandTerminationException
	 *             thrown when unknown error occurs at JSch.
	 * @throws CommandTimeoutException
	 *             thrown when command timeout occurs.
	 */
	public static void secureDirDownload(SshExec sshObject, JschTransportDomain jschTransportDomain, String hostname,
			String sourceFile, String targetFile, File logFile, String knownHosts, Boolean checkSize)
					throws CommandInvocationException, CommandExecutionException, CommandTerminationException,
					CommandTimeoutException {
		// Passes null for both fileset filters.
		secureDirDownload(sshObject, jschTransportDomain, hostname, sourceFile, targetFile, logFile, knownHosts, checkSize, null, null);
	}

	/**
	 * Recursively download a remote directory.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param sourceFile
	 *            Source file.
	 * @param targetFile
	 *            Target file.
	 * @param logFile
	 *            Log file.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @param checkSize
	 *            check the target file size after transferring.
	 * @param filesetIncludes
	 *            Fileset includes.
	 * @param filesetExcludes
	 *            Fileset excludes.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 * @throws CommandTerminationException
	 *             thrown when unknown error occurs at JSch.
	 * @throws CommandTimeoutException
	 *             thrown when command timeout occurs.
	 */
	public static void secureDirDownload(SshExec sshObject, JschTransportDomain jschTransportDomain, String hostname,
			String sourceFile, String targetFile, File logFile, String knownHosts, Boolean checkSize,
			String filesetIncludes, String filesetExcludes) throws CommandInvocationException,
					CommandExecutionException, CommandTerminationException, CommandTimeoutException {
		// This path uses only the domain's credentials, port and timeout. The retry settings, the
		// log file and checkSize are not passed on.
		if (log.isDebugEnabled()) {
			log.debug("Copy remote source: " + sourceFile + " to local target: " + targetFile);
		}

		// Execute copyRemoteDirToSourceDir.
		sshObject.copyRemoteDirToSourceDir(jschTransportDomain.getUsername(), jschTransportDomain.getPassword(),
				jschTransportDomain.getSshKeyFilePassphrase(), jschTransportDomain.getSshKeyFilePath(), knownHosts,
				hostname, jschTransportDomain.getPort(), jschTransportDomain.getConnectionTimeout(), sourceFile,
				targetFile, filesetIncludes, filesetExcludes);

		// Reached only when the directory download completed without an exception.
		if (log.isDebugEnabled()) {
			log.debug("Copy remote source: " + sourceFile + " to local target: " + targetFile + ". Done.");
		}
	}

	/**
	 * Recursively upload a directory.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param sourceFile
	 *            Source file.
	 * @param targetFile
	 *            Target file.
	 * @param logFile
	 *            Log file.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @param checkSize
	 *            check the target file size after transferring.
	 * @param filesetIncludes
	 *            Fileset includes.
	 * @param filesetExcludes
	 *            Fileset excludes.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 */
	public static void secureDirUpload(SshExec sshObject, JschTransportDomain jschTransportDomain, String hostname,
			String sourceFile, String targetFile, File logFile, String knownHosts, Boolean checkSize,
			String filesetIncludes, String filesetExcludes) throws CommandInvocationException,
					CommandExecutionException {
		// Like the download, this uses the domain's credentials, port and timeout. The retry
		// settings, the log file and checkSize are not passed on.
		if (log.isDebugEnabled()) {
			log.debug("Copy local source: " + sourceFile + " to remote target: " + targetFile);
		}

		sshObject.copySourceDirToRemoteDir(jschTransportDomain.getUsername(), jschTransportDomain.getPassword(),
				jschTransportDomain.getSshKeyFilePassphrase(), jschTransportDomain.getSshKeyFilePath(), knownHosts,
				hostname, jschTransportDomain.getPort(), jschTransportDomain.getConnectionTimeout(), sourceFile,
				targetFile, filesetIncludes, filesetExcludes);

		// Logged only when the upload returned without throwing.
		if (log.isDebugEnabled()) {
			log.debug("Copy local source: " + sourceFile + " to remote target: " + targetFile + ". Done.");
		}
	}

	/**
	 * Execute ssh command.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 * @throws CommandTerminationException
	 *             thrown when unknown error occurs at JSch.
	 * @throws CommandTimeoutException
	 *             thrown when command timeout occurs.
	 */
	public static StringBuffer secureExecute(SshExec sshObject, JschTransportDomain jschTransportDomain,
			String hostname, String sshCommand, String knownHosts) throws CommandInvocationException,
					CommandExecutionException, CommandTerminationException, CommandTimeoutException {

		// Known hosts is taken from the knownHosts argument. The retry
		// settings come from the domain object, so the command connection follows the domain's
		// retry policy.
		SshConnectionSettings sshConnectionSettings = new SshConnectionSettingsBuilder()
				.username(jschTransportDomain.getUsername())
				.password(jschTransportDomain.getPassword())
				.passphrase(jschTransportDomain.getSshKeyFilePassphrase())
				.identityfile(jschTransportDomain.getSshKeyFilePath())
				.knownhosts(knownHosts)
				.host(hostname)
				.port(jschTransportDomain.getPort())
				.retryFailedConnection(jschTransportDomain.isRetrySshConnection())
				.numberOfRetries(jschTransportDomain.getRetriesNumber())
				.timeBetweenRetriesInSeconds(jschTransportDomain.getTimeBetweenRetries())
				.timeout(jschTransportDomain.getConnectionTimeout())
				.build();
				
		// Requests a pty (true) and returns SshExec's collected output buffer.
		return sshObject.exec(sshConnectionSettings, true, sshCommand);
	}

	/**
	 * Execute ssh command.
	 * 
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 * @throws CommandTerminationException
	 *             thrown when unknown error occurs at JSch.
	 * @throws CommandTimeoutException
	 *             thrown when command timeout occurs.
	 */
	public static StringBuffer secureExecute(SshExec sshObject, JschTransportDomain jschTransportDomain,
			String hostname, String sshCommand, String knownHosts, boolean jschChannelPty)
					throws CommandInvocationException, CommandExecutionException, CommandTerminationException,
					CommandTimeoutException {

		// Settings are built as in the other overload, with known hosts from the argument. Only the pty
		// flag differs.
		SshConnectionSettings sshConnectionSettings = new SshConnectionSettingsBuilder()
				.username(jschTransportDomain.getUsername())
				.password(jschTransportDomain.getPassword())
				.passphrase(jschTransportDomain.getSshKeyFilePassphrase())
				.identityfile(jschTransportDomain.getSshKeyFilePath())
				.knownhosts(knownHosts)
				.host(hostname)
				.port(jschTransportDomain.getPort())
				.retryFailedConnection(jschTransportDomain.isRetrySshConnection())
				.numberOfRetries(jschTransportDomain.getRetriesNumber())
				.timeBetweenRetriesInSeconds(jschTransportDomain.getTimeBetweenRetries())
				.timeout(jschTransportDomain.getConnectionTimeout())
				.build();
				
		// The caller chooses whether a pty is allocated for the command channel.
		return sshObject.exec(sshConnectionSettings, jschChannelPty, sshCommand);
	}

	/**
	 * Execute ssh command.
	 * 
	 * @param logFile
	 *            Log file.
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 * @throws CommandTerminationException
	 *             thrown when unknown error occurs at JSch.
	 * @throws CommandTimeoutException
	 *             thrown when command timeout occurs.
	 */
	public static void secureExecute(File logFile, SshExec sshObject, JschTransportDomain jschTransportDomain,
			String hostname, String sshCommand, String knownHosts) throws CommandInvocationException,
					CommandExecutionException, CommandTerminationException, CommandTimeoutException {
		
		// Known hosts comes from the argument, and credentials come only from the
		// domain. Output goes to the log file instead of being returned.
		SshConnectionSettings sshConnectionSettings = new SshConnectionSettingsBuilder()
				.username(jschTransportDomain.getUsername())
				.password(jschTransportDomain.getPassword())
				.passphrase(jschTransportDomain.getSshKeyFilePassphrase())
				.identityfile(jschTransportDomain.getSshKeyFilePath())
				.knownhosts(knownHosts)
				.host(hostname)
				.port(jschTransportDomain.getPort())
				.timeout(jschTransportDomain.getConnectionTimeout())
				.retryFailedConnection(jschTransportDomain.isRetrySshConnection())
				.numberOfRetries(jschTransportDomain.getRetriesNumber())
				.timeBetweenRetriesInSeconds(jschTransportDomain.getTimeBetweenRetries())
				.build();
				
		// Returns nothing. Failures reach the caller only through the declared exceptions.
		sshObject.exec(logFile, sshConnectionSettings, sshCommand);
	}
	
	/**
	 * Execute ssh command.
	 * 
	 * @param logFile
	 *            Log file.
	 * @param sshObject
	 *            SshExec object.
	 * @param jschTransportDomain
	 *            Jsch domain object.
	 * @param hostname
	 *            Target address.
	 * @param knownHosts
	 *            knownHosts filename absolute path.
	 * @param transportCredentials
	 * 			  custom credentials to connect to ssh server
	 * @throws CommandInvocationException
	 *             thrown when error is found on command syntax.
	 * @throws CommandExecutionException
	 *             thrown when error is found on command execution.
	 * @throws CommandTerminationException
	 *             thrown when unknown error occurs at JSch.
	 * @throws CommandTimeoutException
	 *             thrown when command timeout occurs.
	 */
	public static void secureExecute(File logFile, SshExec sshObject, JschTransportDomain jschTransportDomain,
			String hostname, String sshCommand, String knownHosts, TransportCredentials transportCredentials) throws CommandInvocationException,
					CommandExecutionException, CommandTerminationException, CommandTimeoutException {
		
		// A non-null transportCredentials replaces all four credential values together; otherwise
		// the domain's are used. Known hosts comes from the knownHosts argument.
		SshConnectionSettings sshConnectionSettings = new SshConnectionSettingsBuilder()
				.username(transportCredentials != null ? transportCredentials.getUserName():jschTransportDomain.getUsername())
				.password(transportCredentials != null ? transportCredentials.getPassword():jschTransportDomain.getPassword())
				.passphrase(transportCredentials != null ? transportCredentials.getKeyFilePassPhrase():jschTransportDomain.getSshKeyFilePassphrase())
				.identityfile(transportCredentials != null ? transportCredentials.getKeyFilePath():jschTransportDomain.getSshKeyFilePath())
				.knownhosts(knownHosts)
				.host(hostname)
				.port(jschTransportDomain.getPort())
				.retryFailedConnection(jschTransportDomain.isRetrySshConnection())
				.numberOfRetries(jschTransportDomain.getRetriesNumber())
				.timeBetweenRetriesInSeconds(jschTransportDomain.getTimeBetweenRetries())
				.timeout(jschTransportDomain.getConnectionTimeout())
				.build();
				
		// Same log-file exec as the overload without credentials; only the source of the login
		// values differs.
		sshObject.exec(logFile, sshConnectionSettings, sshCommand);
	}
}
