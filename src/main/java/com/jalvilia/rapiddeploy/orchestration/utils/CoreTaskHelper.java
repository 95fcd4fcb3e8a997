/*
 * Static helpers for deployment tasks: zipping a directory into a jar, extracting jar and tar
 * archives, reading trimmed properties, and building command lines that drive an HTTP server and
 * its admin server. Each extractor resolves entry names through entryFile, which rejects any path
 * that would land outside the target directory. untar reads the archive twice, making directories
 * first and writing files second. Both server control methods check the install directory, then
 * choose a Windows service command or a Unix control script. They may wrap that in su, and they
 * pass the result to LocalScriptRunner.
 */
package com.jalvilia.rapiddeploy.orchestration.utils;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentPropertyFileServices;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CoreTaskHelper extends EnvironmentPropertyFileServices {
	private static final Log log = LogFactory.getLog(CoreTaskHelper.class);

	/**
	 * Compares canonical paths, so ".." and symbolic links are judged by where they really land.
	 * With base /tmp/out, "a/b.txt" passes, while "../x" resolves to /tmp/x and throws. The
	 * trailing separator on the prefix stops a sibling such as /tmp/outside from passing as a
	 * child of /tmp/out.
	 */
	private static File entryFile(String extendedName, String name) throws IOException {
		File file = new File(extendedName + File.separatorChar + name);
		String base = new File(extendedName).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Archive entry is outside of the target directory: " + name);
		}
		return file;
	}

	/**
	 * Adds one entry per regular file returned by FileServices.listFiles. Directories get no
	 * entries of their own, so empty ones are not stored. The output stream is closed in the
	 * finally block even when a copy fails.
	 */
	public static void jar(File jarFile, File directory) throws IOException {
		log.info("Jar directory: " + directory.getAbsolutePath() + " to File:" + jarFile.getAbsolutePath());
		byte[] buf = new byte[1024];
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jarFile));
		try {
			Collection<File> newfiles = FileServices.listFiles(directory, null, true);
			int directoryPathLength = directory.getAbsolutePath().length();
			String name;

			for (File file : newfiles) {
				if (file.isFile()) {
					InputStream in = new FileInputStream(file);
					try {
						// entry name relative to the jarred directory
						name = file.getAbsolutePath().substring(directoryPathLength + 1);
						if (log.isDebugEnabled())
							log.debug("Jar: Absolute: " + file.getAbsolutePath()
								+ " to archive location: " + name);
						if (name.startsWith(File.separatorChar + "")) {
							name = name.substring(1);
						}
						ZipEntry entry = new ZipEntry(name);
						entry.setTime(file.lastModified());
						out.putNextEntry(entry);

						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						out.closeEntry();
					} finally {
						in.close();
					}
				}
			}
		} catch (IOException e) {
			throw (e);
		} finally {
			out.close();
		}
	}

	/**
	 * Unjars the jarFile in the directory
	 * 
	 * @param jarFile the archive to extract
	 * @param directory the target directory
	 * @throws IOException
	 */
	public static void unjar(File jarFile, File directory) throws IOException {
		byte[] buf = new byte[1024];

		long zipFilesTimestamp;
		// The target directory is created before reading.
		createDirectory(directory);
		String extendedName = directory.getAbsolutePath();
		log.info("Unjar: " + jarFile.getAbsolutePath());

		ZipInputStream zin = new ZipInputStream(new FileInputStream(jarFile));
		ZipEntry entry = zin.getNextEntry();
		try {
			while (entry != null) {
				String name = entry.getName();
				zipFilesTimestamp = entry.getTime();
				if (log.isDebugEnabled())
					log.debug("Unjar File: " + name);

				File file = entryFile(extendedName, name);
				// Parents are created per entry, so a file still extracts when its directory entry
				// is missing or comes later.
				if (file.getParentFile() != null && !file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.setExecutable(true, false);
				file.setReadable(true, false);
				file.setWritable(true);

				if (!entry.isDirectory()) {
					FileOutputStream out = new FileOutputStream(file);
					try {
						int len;
						while ((len = zin.read(buf)) > 0) {
							if (len > 0) {
								out.write(buf, 0, len);
							}
						}
					} finally {
						 out.close();
					}
				} else {
					if (!file.exists()) {
						file.mkdir();
					}
				}
				// Time and permissions are set after the content is written, because writing would
				// change the modification time. Read and execute go to all users, write only to
				// the owner.
				file.setLastModified(zipFilesTimestamp);
				file.setExecutable(true, false);
				file.setReadable(true, false);
				file.setWritable(true);
				entry = zin.getNextEntry();
			}

		} finally {
			zin.close();
		}

	}

	public static void unjarAnt(File tarFile, File directory) {
		log.info("Expanding: " + tarFile.getAbsolutePath() + " to: " + directory.getAbsolutePath());
		FileServices.expandFile(tarFile, directory, "jar");
	}

	public static void untarAnt(File tarFile, File directory) {
		log.info("Expanding: " + tarFile.getAbsolutePath() + " to: " + directory.getAbsolutePath());
		FileServices.expandFile(tarFile, directory, "tar");
	}

	/**
	 * Untars the tarFile in the directory: a first pass creates the
	 * directories, a second pass writes the files.
	 * 
	 * @param tarFile the archive to extract
	 * @param directory the target directory
	 * @throws IOException
	 */
	public static void untar(File tarFile, File directory) throws IOException {
		boolean isDirectory;
		byte[] buf = new byte[1024];
		Date zipFilesTimestamp;
		String extendedName = directory.getAbsolutePath();

		// The first pass only makes directories, using mkdir rather than mkdirs, so each level
		// needs its own entry in the archive.
		TarArchiveInputStream zinDir = new TarArchiveInputStream(
			new FileInputStream(tarFile));
		try {
			TarArchiveEntry entryDir = zinDir.getNextEntry();

			createDirectory(directory);

			log.info("Unzip: " + tarFile.getAbsolutePath());
			while (entryDir != null) {
				String name = entryDir.getName();
				isDirectory = entryDir.isDirectory();

				if (isDirectory) {
					if (log.isDebugEnabled())
						log.debug("Untar Dir: " + name);

					File dir = entryFile(extendedName, name);
					dir.setExecutable(true, false);
					dir.setReadable(true, false);
					dir.setWritable(true);
					dir.mkdir();
				}
				entryDir = zinDir.getNextEntry();
			}
		} finally {
			zinDir.close();
		}

		// The second pass reopens the archive from the start. No parents are created here, so a
		// file whose directory was not made in the first pass cannot be opened for writing.
		TarArchiveInputStream zin = new TarArchiveInputStream(
			new FileInputStream(tarFile));
		try {
			TarArchiveEntry entry = zin.getNextEntry();

			while (entry != null) {
				String name = entry.getName();
				zipFilesTimestamp = entry.getModTime();
				isDirectory = entry.isDirectory();

				if (!isDirectory) {
					if (log.isDebugEnabled())
						log.debug("Untar File: " + name);

					File file = entryFile(extendedName, name);
					file.setExecutable(true, false);
					file.setReadable(true, false);
					file.setWritable(true);

					FileOutputStream out = new FileOutputStream(file);
					try {
						int len;
						while ((len = zin.read(buf)) > 0) {
							if (len > 0) {
								out.write(buf, 0, len);
							}
						}
					} finally {
						out.close();
					}
					file.setExecutable(true, false);
					file.setReadable(true, false);
					file.setWritable(true);
					// The header time is applied last, so the copy above does not overwrite it.
					file.setLastModified(zipFilesTimestamp.getTime());
				}
				entry = zin.getNextEntry();
			}
		} finally {
			zin.close();
		}

	}

	/**
	 * Returns the trimmed value, or null when the key is absent.
	 */
	public static String getProperty(Properties props, String key) {
		if (log.isDebugEnabled())
			log.debug("Got property: " + props.getProperty(key)
				+ " For key: " + key);
		if (props.getProperty(key) != null) {
			return props.getProperty(key).trim();
		}
		return null;
	}

	/**
	 * Passes an empty config file, so the full method omits -f and logs the file as default.
	 */
	public static void controlIHSServer(String installedVersion, File directory,
		String osType, String action, String userID, String userName,
		Log log) throws Exception {
		controlIHSServer(installedVersion, directory, osType, "", action,
			userID, userName, log);
	}

	/**
	 * The log parameter shadows the class logger, so messages go to the caller's log. The method
	 * logs an error and throws an Exception when the install directory is missing.
	 */
	public static void controlIHSServer(String installedVersion, File directory,
		String osType, String confFile, String action, String userID,
		String userName, Log log) throws Exception {
		if (!directory.exists()) {
			log.error("directory (" + directory.getAbsolutePath()
				+ ") does not exist");
			throw new Exception("Cannot " + action
				+ " the IHS server in: "
				+ directory.getAbsolutePath());
		}
		String config;
		// A config file such as conf/site.conf adds " -f conf/site.conf" after the action.
		if (confFile == null || confFile.length() == 0) {
			config = "";
			confFile = "default";
		} else {
			config = " -f " + confFile;
		}
		String startDir = directory.getAbsolutePath();
		String runAs = "", wrapper = "";
		String command;
		if (osType.toLowerCase().contains("win")) {
			String majorVersion = installedVersion.substring(0, 3);
			log.info("   " + action + " IHS Server " + confFile
				+ " as user " + userName);
			command = "apache.exe -n \"IBM HTTP Server " + majorVersion
				+ "\" -k ";
		} else {
			command = "apachectl -k ";

			// When the user name contains root and a userID is given, the call is quoted and run
			// through su as that user. Without a userID it runs unchanged.
			if (userName.contains("root")) {
				log.info("   " + action + " IHS Server " + confFile
					+ " as user " + userID);
				if (StringUtils.getOriginalOrEmptyString(userID).length() > 0) {
					runAs = "su - " + userID + " -c ";
					wrapper = "\"";
				}
			} else {
				log.info("   " + action + " IHS Server " + confFile
					+ " as user " + userName);
			}
		}
		// With a / separator, running as root with userID svc, action start and no config file
		// gives: su - svc -c "/opt/srv/bin/apachectl -k start".
		String runCmd = runAs + wrapper + startDir + OsUtils.getFileSep()
			+ "bin" + OsUtils.getFileSep() + command + action + config
			+ wrapper;
		LocalScriptRunner.getInstance(log).run(runCmd, startDir);
	}

	/**
	 * Follows the same flow as controlIHSServer, but has no config file, uses the admin service
	 * name on Windows, and runs adminctl with the bare action on Unix (no -k).
	 */
	public static void controlIHSadminServer(String installedVersion,
		File directory, String osType, String action, String userID,
		String userName, Log log) throws Exception {
		if (!directory.exists()) {
			log.error("directory (" + directory.getAbsolutePath()
				+ ") does not exist");
			throw new Exception("Cannot " + action
				+ " the IHS Admin server in: "
				+ directory.getAbsolutePath());
		}
		String config = "";
		String startDir = directory.getAbsolutePath();
		String runAs = "", wrapper = "";
		String command;
		if (osType.toLowerCase().contains("win")) {
			String majorVersion = installedVersion.substring(0, 3);
			log.info("   " + action + " IHS Admin Server in "
				+ directory.getName() + " as user " + userName);
			command = "apache.exe -n \"IBM HTTP Administration "
				+ majorVersion + "\" -k ";
		} else {
			command = "adminctl ";

			if (userName.contains("root")) {
				log.info("   " + action + " IHS Admin Server in "
					+ directory.getName() + " as user " + userID);
				if (StringUtils.getOriginalOrEmptyString(userID).length() > 0) {
					runAs = "su - " + userID + " -c ";
					wrapper = "\"";
				}
			} else {
				log.info("   " + action + " IHS Admin Server in "
					+ directory.getName() + " as user " + userName);
			}
		}
		// As a non-root user with a / separator and action stop, this gives /opt/srv/bin/adminctl
		// stop.
		String runCmd = runAs + wrapper + startDir + OsUtils.getFileSep()
			+ "bin" + OsUtils.getFileSep() + command + action + wrapper;
		LocalScriptRunner.getInstance(log).run(runCmd, startDir);
	}
}
