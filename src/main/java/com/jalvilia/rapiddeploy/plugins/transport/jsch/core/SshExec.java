package com.jalvilia.rapiddeploy.plugins.transport.jsch.core;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.helper.SshConnectionSettings;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.helper.SshConnectionSettings.SshConnectionSettingsBuilder;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SSH client over JSch. Commands run on an exec channel; single files go with the scp protocol (or
 * SFTP when the transfer mode is "SFTP"); directories, listings, stats and the creation of missing
 * target directories go over SFTP. Each call opens
 * its own session. Failing to connect or log in gives CommandInvocationException, a failure once
 * connected (remote error, non-zero exit status) CommandExecutionException.
 */
public class SshExec {

	private static final Log log = LogFactory.getLog(SshExec.class);

	private static final int DEFAULT_PORT = 22;

	private static final String SFTP_MODE = "SFTP";

	private volatile boolean keepRunning = true;

	/**
	 * False stops a running command (its session is closed) and every later one with
	 * CommandTerminationException.
	 */
	public void setKeepRunning(boolean keepRunning) {
		this.keepRunning = keepRunning;
	}

	public StringBuffer exec(String username, String password, String passphrase, String identityfile, String knownhosts,
			String host, Integer port, Integer timeout, String command)
			throws CommandInvocationException, CommandExecutionException, CommandTerminationException {
		return exec(null, settings(username, password, passphrase, identityfile, knownhosts, host, port, timeout), true, command);
	}

	public StringBuffer exec(SshConnectionSettings settings, boolean pty, String command)
			throws CommandInvocationException, CommandExecutionException, CommandTerminationException {
		return exec(null, settings, pty, command);
	}

	/**
	 * Runs the command with a pty, appending its output to the log file as it comes.
	 */
	public StringBuffer exec(File logFile, SshConnectionSettings settings, String command)
			throws CommandInvocationException, CommandExecutionException, CommandTerminationException {
		return exec(logFile, settings, true, command);
	}

	/**
	 * Copies a local file to the remote target (a file path or an existing directory), creating the
	 * target's missing parent directories as the agent does. With checkSize the remote size is compared
	 * with the local one afterwards; preserveTimes keeps the modification time (scp only).
	 */
	public boolean scp(File logFile, SshConnectionSettings settings, String source, String target, Boolean checkSize,
			boolean preserveTimes, String fileTransferMode) throws CommandInvocationException, CommandExecutionException {
		return scp(logFile, settings, Collections.singletonList(new ScpFileEntry(source, target)), checkSize, preserveTimes, fileTransferMode);
	}

	/**
	 * Copies the files over one session, in list order.
	 */
	public boolean scp(File logFile, SshConnectionSettings settings, List<ScpFileEntry> files, Boolean checkSize,
			boolean preserveTimes, String fileTransferMode) throws CommandInvocationException, CommandExecutionException {
		return withSession(settings, "Copy of " + files, session -> {
			ChannelSftp sftp = openSftp(session);
			Set<String> directories = new HashSet<String>();
			for (ScpFileEntry entry : files) {
				File source = new File(entry.source);
				if (!source.isFile()) {
					throw new CommandExecutionException("Source file [" + source + "] does not exist.");
				}
				mkdirs(sftp, parent(entry.target), directories);
				if (SFTP_MODE.equalsIgnoreCase(fileTransferMode)) {
					sftp.put(source.getAbsolutePath(), entry.target);
				} else {
					send(session, source, entry.target, preserveTimes);
				}
				if (BooleanUtils.isTrue(checkSize)) {
					SftpATTRS attrs = sftp.stat(entry.target);
					if (attrs.isDir()) {
						attrs = sftp.stat(entry.target + "/" + source.getName());
					}
					if (attrs.getSize() != source.length()) {
						throw new CommandExecutionException("Copy of [" + source + "] to [" + settings.getHost() + ":" + entry.target
								+ "] gave " + attrs.getSize() + " bytes instead of " + source.length() + ".");
					}
				}
				report(logFile, "Copied " + source + " to " + settings.getHost() + ":" + entry.target + " (" + source.length() + " bytes)");
			}
			return true;
		});
	}

	public boolean scp(File logFile, SshConnectionSettings settings, String source, String target)
			throws CommandInvocationException, CommandExecutionException {
		return scp(logFile, settings, source, target, false, false, null);
	}

	public boolean scp(File logFile, String username, String password, String passphrase, String identityfile,
			String knownhosts, String host, Integer port, Integer timeout, String source, String target)
			throws CommandInvocationException, CommandExecutionException {
		return scp(logFile, settings(username, password, passphrase, identityfile, knownhosts, host, port, timeout), source, target);
	}

	/**
	 * Copies a remote file to the local target (a file path or an existing directory) with the scp
	 * protocol. waitForDownload waits for the remote end to confirm the transfer before closing;
	 * checkSize compares the local size with the size the remote end announced.
	 */
	public void scpGet(File logFile, SshConnectionSettings settings, String source, String target, boolean checkSize,
			boolean waitForDownload) throws CommandInvocationException, CommandExecutionException {
		withSession(settings, "Copy of [" + source + "]", session -> {
			File file = receive(session, source, new File(target), checkSize, waitForDownload);
			report(logFile, "Copied " + settings.getHost() + ":" + source + " to " + file + " (" + file.length() + " bytes)");
			return null;
		});
	}

	public void scpGet(File logFile, String username, String password, String passphrase, String identityfile,
			String knownhosts, String host, Integer port, Integer timeout, String source, String target, boolean checkSize,
			boolean waitForDownload) throws CommandInvocationException, CommandExecutionException {
		scpGet(logFile, settings(username, password, passphrase, identityfile, knownhosts, host, port, timeout), source, target,
				checkSize, waitForDownload);
	}

	/**
	 * Copies the files of the local directory that the Ant patterns select to the remote directory,
	 * keeping their relative paths and creating the remote directories they need.
	 */
	public void copySourceDirToRemoteDir(String username, String password, String passphrase, String identityfile,
			String knownhosts, String host, Integer port, Integer timeout, String sourceDir, String targetDir,
			String filesetIncludes, String filesetExcludes) throws CommandInvocationException, CommandExecutionException {
		File directory = new File(sourceDir);
		if (!directory.isDirectory()) {
			throw new CommandInvocationException("Source directory [" + sourceDir + "] does not exist.");
		}
		File[] files = FileServices.listFiles(directory, filesetIncludes, filesetExcludes);
		withSession(settings(username, password, passphrase, identityfile, knownhosts, host, port, timeout), "Copy of [" + sourceDir + "]", session -> {
			ChannelSftp sftp = openSftp(session);
			Set<String> directories = new HashSet<String>();
			for (File file : files) {
				String remote = targetDir + "/" + FilenameUtils.separatorsToUnix(directory.toPath().relativize(file.toPath()).toString());
				mkdirs(sftp, parent(remote), directories);
				sftp.put(file.getAbsolutePath(), remote);
			}
			log.info("Copied " + files.length + " files of " + sourceDir + " to " + host + ":" + targetDir);
			return null;
		});
	}

	/**
	 * Copies the files under the remote directory that the Ant patterns select into the local
	 * directory, keeping their relative paths.
	 */
	public void copyRemoteDirToSourceDir(String username, String password, String passphrase, String identityfile,
			String knownhosts, String host, Integer port, Integer timeout, String sourceDir, String targetDir,
			String filesetIncludes, String filesetExcludes) throws CommandInvocationException, CommandExecutionException {
		withSession(settings(username, password, passphrase, identityfile, knownhosts, host, port, timeout), "Copy of [" + sourceDir + "]", session -> {
			ChannelSftp sftp = openSftp(session);
			List<String> files = new ArrayList<String>();
			list(sftp, sourceDir, "", true, files);
			List<String> selected = FileServices.matchFiles(files, filesetIncludes, filesetExcludes);
			for (String path : selected) {
				File local = new File(targetDir, path);
				local.getParentFile().mkdirs();
				sftp.get(sourceDir + "/" + path, local.getAbsolutePath());
			}
			log.info("Copied " + selected.size() + " files of " + host + ":" + sourceDir + " to " + targetDir);
			return null;
		});
	}

	/**
	 * The paths, relative to the directory and separated by '/', of the files in it (and, if
	 * recursive, below it).
	 */
	public List<String> listFiles(SshConnectionSettings settings, String directory, boolean recursive)
			throws CommandInvocationException, CommandExecutionException {
		return withSession(settings, "Listing of [" + directory + "]", session -> {
			List<String> files = new ArrayList<String>();
			list(openSftp(session), directory, "", recursive, files);
			return files;
		});
	}

	/**
	 * The attributes of the remote path, or null if there is no such file.
	 */
	public SftpATTRS doStat(SshConnectionSettings settings, String path) throws CommandInvocationException, CommandExecutionException {
		return withSession(settings, "Stat of [" + path + "]", session -> stat(openSftp(session), path));
	}

	/**
	 * Runs ls on the remote directory; a non-blank file name pattern is a shell glob of the names to list.
	 */
	public StringBuffer doLsViaSshExec(String username, String password, String passphrase, String identityfile,
			String knownhosts, String host, Integer port, Integer timeout, String directoryPath, String fileNamePattern)
			throws CommandInvocationException, CommandExecutionException, CommandTerminationException {
		return exec(null, settings(username, password, passphrase, identityfile, knownhosts, host, port, timeout), false,
				"ls -1 " + quote(directoryPath + "/") + StringUtils.defaultString(fileNamePattern));
	}

	/**
	 * The md5 checksum of the remote file (md5sum on the target).
	 */
	public String doMd5ChecksumViaSshExec(SshConnectionSettings settings, String path)
			throws CommandInvocationException, CommandExecutionException, CommandTerminationException {
		return StringUtils.substringBefore(exec(null, settings, false, "md5sum " + quote(path)).toString().trim(), " ");
	}

	/**
	 * The md5 checksums (md5sum on the target) of the files under the remote directory that the Ant
	 * patterns select, by their path relative to the directory.
	 */
	public Map<String, String> doMd5DirChecksumViaSshExec(SshConnectionSettings settings, String directory,
			String filesetIncludes, String filesetExcludes)
			throws CommandInvocationException, CommandExecutionException, CommandTerminationException {
		StringBuffer output = exec(null, settings, false, "cd " + quote(directory) + " && find . -type f -exec md5sum {} +");
		Map<String, String> checksums = new TreeMap<String, String>();
		for (String line : StringUtils.split(output.toString(), "\r\n")) {
			String[] fields = line.trim().split("\\s+", 2);
			if (fields.length == 2) {
				checksums.put(StringUtils.removeStart(StringUtils.removeStart(fields[1], "*"), "./"), fields[0]);
			}
		}
		checksums.keySet().retainAll(FileServices.matchFiles(checksums.keySet(), filesetIncludes, filesetExcludes));
		return checksums;
	}

	private StringBuffer exec(File logFile, SshConnectionSettings settings, boolean pty, String command)
			throws CommandInvocationException, CommandExecutionException, CommandTerminationException {
		if (log.isDebugEnabled()) {
			log.debug("Running [" + command + "] on [" + settings.getHost() + "]");
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		Session session = connect(settings);
		try (OutputStream logStream = logFile != null ? new FileOutputStream(logFile, true) : null) {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			channel.setPty(pty);
			InputStream out = channel.getInputStream();
			InputStream err = channel.getErrStream();
			if (!keepRunning) {
				throw new CommandTerminationException("Command [" + command + "] on [" + settings.getHost() + "] was stopped.");
			}
			channel.connect();
			byte[] buffer = new byte[8192];
			while (!channel.isClosed() || out.available() > 0 || err.available() > 0) {
				if (!keepRunning) {
					throw new CommandTerminationException("Command [" + command + "] on [" + settings.getHost() + "] was stopped.");
				}
				if (copyAvailable(out, buffer, output, logStream) + copyAvailable(err, buffer, output, logStream) == 0) {
					TimeUnit.MILLISECONDS.sleep(100);
				}
			}
			String text = output.toString(Charset.defaultCharset());
			if (logFile == null && StringUtils.isNotBlank(text)) {
				log.info("[" + settings.getHost() + "] " + text);
			}
			if (channel.getExitStatus() != 0) {
				throw new CommandExecutionException("Command [" + command + "] on [" + settings.getHost() + "] ended with exit status "
						+ channel.getExitStatus() + (logFile == null ? ":\n" + text : "."));
			}
			return new StringBuffer(text);
		} catch (JSchException | IOException e) {
			throw new CommandExecutionException("Command [" + command + "] on [" + settings.getHost() + "] failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CommandTerminationException("Command [" + command + "] on [" + settings.getHost() + "] was interrupted.");
		} finally {
			session.disconnect();
		}
	}

	private static int copyAvailable(InputStream in, byte[] buffer, OutputStream output, OutputStream logStream) throws IOException {
		int count = in.available() > 0 ? in.read(buffer) : 0;
		if (count > 0) {
			output.write(buffer, 0, count);
			if (logStream != null) {
				logStream.write(buffer, 0, count);
			}
		}
		return Math.max(count, 0);
	}

	/**
	 * Sink side of the scp protocol is the remote "scp -t"; each record it accepts is acknowledged
	 * with a zero byte.
	 */
	private static void send(Session session, File source, String target, boolean preserveTimes)
			throws JSchException, IOException, CommandExecutionException {
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setCommand("scp " + (preserveTimes ? "-p " : "") + "-t " + quote(target));
		try (OutputStream out = channel.getOutputStream(); InputStream in = channel.getInputStream()) {
			channel.connect();
			checkAck(in);
			if (preserveTimes) {
				long seconds = source.lastModified() / 1000;
				write(out, "T" + seconds + " 0 " + seconds + " 0\n");
				checkAck(in);
			}
			write(out, "C0644 " + source.length() + " " + source.getName() + "\n");
			checkAck(in);
			Files.copy(source.toPath(), out);
			out.write(0);
			out.flush();
			checkAck(in);
		} finally {
			channel.disconnect();
		}
	}

	/**
	 * Source side of the scp protocol is the remote "scp -f": it answers our zero byte with the file
	 * record "C<mode> <size> <name>", then the data and a status byte.
	 */
	private static File receive(Session session, String source, File target, boolean checkSize, boolean waitForDownload)
			throws JSchException, IOException, CommandExecutionException {
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setCommand("scp -f " + quote(source));
		try (OutputStream out = channel.getOutputStream(); InputStream in = channel.getInputStream()) {
			channel.connect();
			out.write(0);
			out.flush();
			String[] record = readRecord(in).split(" ", 3);
			if (record.length != 3 || !record[0].startsWith("C")) {
				throw new CommandExecutionException("scp: unexpected record for [" + source + "]: " + StringUtils.join(record, " "));
			}
			long size = Long.parseLong(record[1]);
			File file = target.isDirectory() ? new File(target, record[2]) : target;
			if (file.getAbsoluteFile().getParentFile() != null) {
				file.getAbsoluteFile().getParentFile().mkdirs();
			}
			out.write(0);
			out.flush();
			try (OutputStream fileOut = new FileOutputStream(file)) {
				IOUtils.copyLarge(in, fileOut, 0, size);
			}
			if (waitForDownload) {
				checkAck(in);
			}
			out.write(0);
			out.flush();
			if (checkSize && file.length() != size) {
				throw new CommandExecutionException("Copy of [" + source + "] gave " + file.length() + " bytes instead of " + size + ".");
			}
			return file;
		} finally {
			channel.disconnect();
		}
	}

	private static void write(OutputStream out, String record) throws IOException {
		out.write(record.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static void checkAck(InputStream in) throws IOException, CommandExecutionException {
		int status = in.read();
		if (status != 0) {
			throw new CommandExecutionException("scp: " + (status == -1 ? "the remote end closed the connection" : readLine(in)));
		}
	}

	/**
	 * A record line of the remote scp; status 1 or 2 instead of a record is an error message.
	 */
	private static String readRecord(InputStream in) throws IOException, CommandExecutionException {
		int first = in.read();
		if (first == -1) {
			throw new CommandExecutionException("scp: the remote end closed the connection");
		}
		if (first == 1 || first == 2) {
			throw new CommandExecutionException("scp: " + readLine(in));
		}
		return (char) first + readLine(in);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			line.write(c);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private static ChannelSftp openSftp(Session session) throws JSchException {
		ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
		sftp.connect();
		return sftp;
	}

	private static SftpATTRS stat(ChannelSftp sftp, String path) throws SftpException {
		try {
			return sftp.stat(path);
		} catch (SftpException e) {
			if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
				return null;
			}
			throw e;
		}
	}

	private static void mkdirs(ChannelSftp sftp, String directory, Set<String> known) throws SftpException {
		directory = StringUtils.stripEnd(directory, "/");
		if (directory.isEmpty() || !known.add(directory)) {
			return;
		}
		if (stat(sftp, directory) == null) {
			mkdirs(sftp, parent(directory), known);
			sftp.mkdir(directory);
		}
	}

	private static String parent(String path) {
		return path.contains("/") ? StringUtils.substringBeforeLast(path, "/") : "";
	}

	private static void list(ChannelSftp sftp, String directory, String prefix, boolean recursive, List<String> files) throws SftpException {
		for (ChannelSftp.LsEntry entry : sftp.ls(directory)) {
			String name = entry.getFilename();
			SftpATTRS attrs = entry.getAttrs().isLink() ? stat(sftp, directory + "/" + name) : entry.getAttrs();
			if (attrs != null && attrs.isDir()) {
				if (recursive && !".".equals(name) && !"..".equals(name)) {
					list(sftp, directory + "/" + name, prefix + name + "/", true, files);
				}
			} else {
				files.add(prefix + name);
			}
		}
	}

	private static void report(File logFile, String line) throws IOException {
		if (logFile != null) {
			FileServices.addContents(logFile, line + "\n");
		} else {
			log.info(line);
		}
	}

	/**
	 * Double quotes keep a path with spaces one argument for both Unix shells and cmd.exe.
	 */
	private static String quote(String path) {
		return "\"" + path + "\"";
	}

	private interface SessionWork<T> {
		T run(Session session) throws Exception;
	}

	private <T> T withSession(SshConnectionSettings settings, String work, SessionWork<T> sessionWork)
			throws CommandInvocationException, CommandExecutionException {
		Session session = connect(settings);
		try {
			return sessionWork.run(session);
		} catch (CommandExecutionException e) {
			throw e;
		} catch (Exception e) {
			throw new CommandExecutionException(work + " on [" + settings.getHost() + "] failed: " + e.getMessage(), e);
		} finally {
			session.disconnect();
		}
	}

	/**
	 * Opens a session; with retryFailedConnection a failed attempt is repeated numberOfRetries times,
	 * timeBetweenRetriesInSeconds apart. Without known hosts the host key is not checked.
	 */
	private Session connect(SshConnectionSettings settings) throws CommandInvocationException {
		int port = ObjectUtils.defaultIfNull(settings.getPort(), DEFAULT_PORT);
		int attempts = 1 + (BooleanUtils.isTrue(settings.getRetryFailedConnection()) ? Math.max(0, ObjectUtils.defaultIfNull(settings.getNumberOfRetries(), 0)) : 0);
		for (int attempt = 1; ; attempt++) {
			try {
				JSch jsch = new JSch();
				if (StringUtils.isNotBlank(settings.getIdentityfile())) {
					jsch.addIdentity(settings.getIdentityfile(), StringUtils.defaultIfEmpty(settings.getPassphrase(), null));
				}
				if (StringUtils.isNotBlank(settings.getKnownhosts())) {
					jsch.setKnownHosts(settings.getKnownhosts());
				}
				Session session = jsch.getSession(settings.getUsername(), settings.getHost(), port);
				if (StringUtils.isNotEmpty(settings.getPassword())) {
					session.setPassword(settings.getPassword());
				}
				session.setConfig("StrictHostKeyChecking", StringUtils.isNotBlank(settings.getKnownhosts()) ? "yes" : "no");
				session.connect(ObjectUtils.defaultIfNull(settings.getTimeout(), 0));
				return session;
			} catch (JSchException e) {
				String message = "Cannot connect to [" + settings.getUsername() + "@" + settings.getHost() + ":" + port + "]: " + e.getMessage();
				if (attempt >= attempts) {
					throw new CommandInvocationException(message, e);
				}
				log.warn(message + " Retrying (" + attempt + " of " + (attempts - 1) + ").");
				try {
					TimeUnit.SECONDS.sleep(ObjectUtils.defaultIfNull(settings.getTimeBetweenRetriesInSeconds(), 0));
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new CommandInvocationException(message, e);
				}
			}
		}
	}

	private static SshConnectionSettings settings(String username, String password, String passphrase, String identityfile,
			String knownhosts, String host, Integer port, Integer timeout) {
		return new SshConnectionSettingsBuilder().username(username).password(password).passphrase(passphrase)
				.identityfile(identityfile).knownhosts(knownhosts).host(host).port(port).timeout(timeout).build();
	}

	/**
	 * A local source file and its remote target.
	 */
	public static class ScpFileEntry {

		private final String source;
		private final String target;

		public ScpFileEntry(String source, String target) {
			this.source = source;
			this.target = target;
		}

		@Override
		public String toString() {
			return source + " -> " + target;
		}
	}
}
