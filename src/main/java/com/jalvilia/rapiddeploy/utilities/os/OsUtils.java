package com.jalvilia.rapiddeploy.utilities.os;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Answers questions about the running JVM, its user and the machine it runs on.
 */
public class OsUtils {

	private static final Log log = LogFactory.getLog(OsUtils.class);

	/** Searched after the PATH entries, since daemons often run with a short PATH. */
	private static final String[] UNIX_DIRS = { "/bin", "/usr/bin", "/sbin", "/usr/sbin", "/usr/local/bin",
			"/usr/local/sbin", "/opt/local/bin" };

	private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final Pattern ENV_VARIABLE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}|%([A-Za-z_][A-Za-z0-9_]*)%");

	private static String osName() {
		return System.getProperty("os.name", "");
	}

	public static String getOsName() {
		return osName();
	}

	public static String getOsVersion() {
		return System.getProperty("os.version");
	}

	public static boolean isWindows() {
		return osName().toLowerCase().startsWith("windows");
	}

	public static boolean isUnix() {
		return !isWindows();
	}

	public static boolean isLinux() {
		return osName().toLowerCase().startsWith("linux");
	}

	public static boolean isAix() {
		return osName().toLowerCase().startsWith("aix");
	}

	public static boolean isMac() {
		return osName().toLowerCase().startsWith("mac");
	}

	public static boolean isHP() {
		return osName().toLowerCase().startsWith("hp-ux");
	}

	public static boolean isSolaris() {
		String name = osName().toLowerCase();
		return name.startsWith("sunos") || name.startsWith("solaris");
	}

	public static boolean isOsWindowsServer2003() {
		return osName().equalsIgnoreCase("Windows 2003");
	}

	public static boolean isIbmJre() {
		return System.getProperty("java.vendor", "").toUpperCase().contains("IBM");
	}

	public static boolean isYumInstaller() {
		return isLinux() && StringUtils.isNotBlank(getUnixExistsPath("yum"));
	}

	public static boolean isAptGetInstaller() {
		return isLinux() && StringUtils.isNotBlank(getUnixExistsPath("apt-get"));
	}

	public static String getFileSep() {
		return File.separator;
	}

	public static String getPathSeparator() {
		return File.pathSeparator;
	}

	public static String getLineSep() {
		return System.lineSeparator();
	}

	public static String getCommandShell() {
		return isWindows() ? "cmd.exe" : "/bin/sh";
	}

	public static String getCommandShellSwitch() {
		return isWindows() ? "/c" : "-c";
	}

	public static String getCommandExtension() {
		return isWindows() ? "bat" : "sh";
	}

	public static String getScriptExtension() {
		return getCommandExtension();
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	/** The temporary folder, ending with a separator: callers append names to it. */
	public static String getTmpDir() {
		String tmp = System.getProperty("java.io.tmpdir");
		return tmp.endsWith(File.separator) ? tmp : tmp + File.separator;
	}

	public static String getJavaHome() {
		return System.getProperty("java.home");
	}

	public static String getJavaExecutable() {
		return getJavaHome() + File.separator + "bin" + File.separator + (isWindows() ? "java.exe" : "java");
	}

	/**
	 * The installation directory of this program: the system property MV_HOME, else the environment
	 * variable of that name; null when neither is set.
	 */
	public static String getMvHome() {
		return System.getProperty("MV_HOME", System.getenv("MV_HOME"));
	}

	public static String getHostname() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}

	public static String getHostAddress() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * The name of this machine when the given host names it through a loopback name or address,
	 * otherwise the given host.
	 */
	public static String getLocalHostName(String hostname) throws UnknownHostException {
		if (StringUtils.isBlank(hostname) || InetAddress.getByName(hostname).isLoopbackAddress()) {
			return getHostname();
		}
		return hostname;
	}

	/**
	 * True when the port cannot be bound on the given host, i.e. another process listens on it.
	 */
	public static boolean isPortInUse(String host, Integer port) {
		try (ServerSocket socket = new ServerSocket()) {
			socket.setReuseAddress(false);
			socket.bind(StringUtils.isBlank(host) ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * The absolute path of an executable file of that name on the PATH or in the usual system
	 * directories; empty when there is none.
	 */
	public static String getUnixExecutablePath(String executable) {
		for (File candidate : candidates(executable)) {
			if (candidate.isFile() && candidate.canExecute()) {
				return candidate.getAbsolutePath();
			}
		}
		return "";
	}

	/**
	 * The absolute path of a file of that name on the PATH or in the usual system directories, executable
	 * or not; empty when there is none.
	 */
	public static String getUnixExistsPath(String executable) {
		for (File candidate : candidates(executable)) {
			if (candidate.exists()) {
				return candidate.getAbsolutePath();
			}
		}
		return "";
	}

	private static List<File> candidates(String executable) {
		List<File> files = new ArrayList<File>();
		if (executable.contains(File.separator)) {
			files.add(new File(executable));
			return files;
		}
		String path = StringUtils.defaultString(System.getenv("PATH"));
		for (String dir : StringUtils.split(path, File.pathSeparator)) {
			files.add(new File(dir, executable));
		}
		for (String dir : UNIX_DIRS) {
			files.add(new File(dir, executable));
		}
		return files;
	}

	/**
	 * The path of file under directory under the root, e.g. (/opt/wlp, "bin", "server") gives
	 * /opt/wlp/bin/server.
	 */
	public static String deriveFilePathFromPath(File root, String directory, String fileName) {
		return new File(new File(root, directory), fileName).getAbsolutePath();
	}

	public static String createSymbolicLink(File link, File target) {
		try {
			return Files.createSymbolicLink(link.toPath(), target.toPath()).toAbsolutePath().toString();
		} catch (IOException e) {
			throw new RapidDeployException("Cannot create the symbolic link " + link + " to " + target + ": " + e.getMessage(), e);
		}
	}

	public static String createHardLink(File link, File target) {
		try {
			return Files.createLink(link.toPath(), target.toPath()).toAbsolutePath().toString();
		} catch (IOException e) {
			throw new RapidDeployException("Cannot create the hard link " + link + " to " + target + ": " + e.getMessage(), e);
		}
	}

	public static Boolean isSymbolicLink(File file) {
		return Files.isSymbolicLink(file.toPath());
	}

	public static String getSymbolicLinkTarget(File link) {
		try {
			return Files.readSymbolicLink(link.toPath()).toString();
		} catch (IOException e) {
			throw new RapidDeployException("Cannot read the symbolic link " + link + ": " + e.getMessage(), e);
		}
	}

	public static FileTime getFileCreationTime(File file) {
		return attributes(file).creationTime();
	}

	public static FileTime getFileModifiedTime(File file) {
		return attributes(file).lastModifiedTime();
	}

	public static FileTime getFileAccessTime(File file) {
		return attributes(file).lastAccessTime();
	}

	private static BasicFileAttributes attributes(File file) {
		try {
			return Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		} catch (IOException e) {
			throw new RapidDeployException("Cannot read the attributes of " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The MIME type of the file, or null when the platform cannot tell.
	 */
	public static String getFileContentType(File file) {
		try {
			return Files.probeContentType(file.toPath());
		} catch (IOException e) {
			throw new RapidDeployException("Cannot probe the content type of " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The type of the file system holding each file (e.g. "ext4", "nfs"), comma separated.
	 */
	public static String getFsInfo(File[] files) {
		List<String> types = new ArrayList<String>();
		for (File file : files) {
			try {
				Path path = file.toPath().toAbsolutePath();
				while (!Files.exists(path) && path.getParent() != null) {
					path = path.getParent();
				}
				types.add(Files.getFileStore(path).type());
			} catch (IOException e) {
				throw new RapidDeployException("Cannot read the file system of " + file + ": " + e.getMessage(), e);
			}
		}
		return StringUtils.join(types, ",");
	}

	public static boolean mightUseNFS(File[] files) {
		return getFsInfo(files).toLowerCase().contains("nfs");
	}

	public static void gc() {
		Runtime runtime = Runtime.getRuntime();
		long before = runtime.totalMemory() - runtime.freeMemory();
		System.gc();
		log.info("Garbage collection freed " + (before - (runtime.totalMemory() - runtime.freeMemory())) / 1024 + " KB");
	}

	/**
	 * Puts the values of environment variables written ${NAME} or %NAME% into the text; unknown
	 * variables stay as written.
	 */
	public static String replaceEnvironmentVariables(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = ENV_VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String value = System.getenv(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Puts the parameter values into the ${name} placeholders of the text. Placeholders without a
	 * parameter are removed when removeUnknown is true, else kept as written.
	 */
	public static String replaceParameters(String text, Map<String, ?> parameters, boolean removeUnknown) {
		if (text == null) {
			return null;
		}
		Matcher matcher = PARAMETER.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			Object value = parameters == null ? null : parameters.get(matcher.group(1));
			String replacement = value != null ? value.toString() : (removeUnknown ? "" : matcher.group());
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
