package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.ClientCallbackHandler;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.ConnectionInfo;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.Files;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.Domain;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.security.auth.callback.CallbackHandler;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains all the properties of the JBOSS AS server. It also
 * implements the JBoss {@link ConnectionInfo} interface to get the connection
 * information.
 */
public class ServerInfo implements ConnectionInfo {
	private static final Log log = LogFactory.getLog(ServerInfo.class);
 
	/**
	 * The jboss home directory.
	 */
	private final File jbossHome;

	/**
	 * The server base directory.
	 */
	private final File serverBaseDir;

	/**
	 * The modules directory.
	 */
	private final File modulesDir;

	/**
	 * The bundles directory.
	 */
	private final File bundlesDir;

	/**
	 * The JVM arguments.
	 */
	private final String[] jvmArgs;

	/**
	 * The java home.
	 */
	private final String javaHome;
	
	/**
	 * The server config.
	 */
	private final String serverConfig;

	/**
	 * The port offset.
	 */
	private Integer portOffset;

	/**
	 * The port.
	 */
	private Integer port;

	/**
	 * The host.
	 */
	private InetAddress host;

	/**
	 * The hostname.
	 */
	private final String hostname;

	/**
	 * The username.
	 */
	private final String username;

	/**
	 * The password.
	 */
	private final String password;

	/**
	 * The client callback handler.
	 */
	private final CallbackHandler handler;

	/**
	 * The domain.
	 */
	private Domain domain;

	/**
	 * The product name.
	 */
	private final String productName;

	/**
	 * The product version.
	 */
	private final String productVersion;

	/**
	 * The release version.
	 */
	private final String releaseVersion;

	/**
	 * The default management bind address.
	 */
	private final String managementBindAddress;

	private final String bindAddress;

	private final String bindAddressUnsecured;

	private final String defaultMulticastAddress;

	private final String messagingGroupAddress;

	private Integer messagingGroupPort;
	
	private final String serverLogDir;

	/**
	 * The constructor of this class.
	 * 
	 * @param checkDirs
	 *            Indicates if we should check the directories or not.
	 * @param javaHome
	 *            The java home.
	 * @param strJbossHome
	 *            The string holding the jboss home directory.
	 * @param isStandalone
	 *            Indicates whether the configuration is standalone or not.
	 * @param hostname
	 *            The string holding the hostname.
	 * @param port
	 *            The string holding the port.
	 * @param username
	 *            The string holding the username.
	 * @param password
	 *            The string holding the password.
	 * @param serverBaseDir
	 *            The string holding the server base directory.
	 * @param modulesDir
	 *            The string holding the modules directory.
	 * @param bundlesDir
	 *            The string holding the bundles directory.
	 * @param strJvmArgs
	 *            The string holding the JVM arguments.
	 * @param serverConfig
	 *            The string holding the serve config.
	 * @param portOffset
	 *            The string holding the port offset.
	 * @param jbossDomain
	 *            The Domain object.
	 * @param productName
	 *            The string holding the product name.
	 * @param productVersion
	 *            The string holding the product version.
	 * @param releaseVersion
	 *            The string holding the release version.
	 * @param managementBindAddress
	 *            The string holding the default management bind address.
	 * @param bindAddress
	 *            The string holding the default bind address.
	 * @param bindAddressUnsecured
	 *            The string holding the unsecured bind address.
	 * @param defaultMulticastAddress
	 *            The string holding the default multicast address.
	 * @param messagingGroupAddress
	 *            The string holding the messaging group address.
	 * @param messagingGroupPort
	 * 		The string holding the messaging group port.
	 * @param serverLogDir
	 * 		The string holding the server log directory.
	 */
	public ServerInfo(final boolean checkDirs, final String javaHome, final String strJbossHome, Boolean isStandalone,
			final String hostname, final String port, final String username, final String password,
			final String serverBaseDir, final String modulesDir, final String bundlesDir, final String strJvmArgs,
			final String serverConfig, final String portOffset, final Domain jbossDomain, final String productName,
			final String productVersion, final String releaseVersion, final String managementBindAddress,
			final String bindAddress, final String bindAddressUnsecured, final String defaultMulticastAddress,
			final String messagingGroupAddress, final String messagingGroupPort, final String serverLogDir) {
		this.hostname = hostname;
		// The offset is parsed first because port and messagingGroupPort below both add it. A null
		// or unparsable offset becomes 0, so the additions below never see a null.
		if (portOffset == null) {
			log.warn("The port offset is blank, defaulting value to: 0");
			this.portOffset = 0;
		} else {
			try {
				this.portOffset = Integer.parseInt(portOffset);
			} catch (NumberFormatException e) {
				log.error("Error parsing port offset: " + portOffset + ", defaulting to 0");
				this.portOffset = 0;
			}
		}
		if (port == null) {
			// A null port falls back to 9999, and the offset is still added. With offset 100 the
			// result is 10099.
			this.port = 9999 + this.portOffset;
			log.warn("The port is blank, defaulting value to: 9999 plus the offset [" + this.portOffset.toString()
					+ "] = " + this.port.toString());
		} else {
			try {
				// An explicit port is shifted by the offset too. Port 9990 with offset 100 gives
				// 10090. A caller that passes an already-offset port gets it shifted twice.
				this.port = Integer.parseInt(port) + this.portOffset;
			} catch (NumberFormatException e) {
				log.error("Error parsing port : " + port + ", defaulting to 9999");
				// An unparsable port falls back to 9999 plus the offset, even though the log
				// message names only 9999.
				this.port = 9999 + this.portOffset;
			}
		}
		// The handler is built once from the username and password given here. Later connections
		// reuse these same credentials.
		this.handler = new ClientCallbackHandler(username, password);
		this.username = username;
		this.password = password;
		// A blank javaHome falls back to OsUtils.getJavaHome(). The log line at the end still
		// prints the constructor argument, not this resolved value.
		this.javaHome = StringUtils.isBlank(javaHome) ? OsUtils.getJavaHome() : javaHome;
		// strJbossHome must not be null, since new File(null) throws a NullPointerException. This
		// happens even when checkDirs is false.
		this.jbossHome = new File(strJbossHome);
		// Each directory is checked only when checkDirs is true. Otherwise nonexistent paths are
		// accepted as they are.
		if (checkDirs && !this.jbossHome.isDirectory()) {
			throw new RapidDeployException(String.format("JBOSS_HOME '%s' is not a valid directory.", this.jbossHome));
		}

		// Missing standalone/domain information is treated as standalone.
		if (isStandalone == null) {
			isStandalone = Boolean.TRUE;
		}

		// A blank base directory resolves under jbossHome to "standalone", or to "domain" when
		// isStandalone is false. isStandalone has already been forced to true when it was null, so
		// unboxing it here cannot throw.
		this.serverBaseDir = StringUtils.isBlank(serverBaseDir) ? (isStandalone ? Files.createFile(this.jbossHome,
				"standalone") : Files.createFile(this.jbossHome, "domain")) : new File(serverBaseDir);
		if (checkDirs && !this.serverBaseDir.isDirectory()) {
			throw new RapidDeployException(String.format("Server base path '%s' is not a valid directory.",
					this.serverBaseDir));
		}

		// A blank modules directory defaults to "modules" under jbossHome.
		this.modulesDir = StringUtils.isBlank(modulesDir) ? Files.createFile(this.jbossHome, "modules") : new File(
				modulesDir);
		if (checkDirs && !this.modulesDir.isDirectory()) {
			throw new RapidDeployException(String.format("Modules path '%s' is not a valid directory.", this.modulesDir));
		}

		// A blank bundles directory defaults to "bundles" under jbossHome.
		this.bundlesDir = StringUtils.isBlank(bundlesDir) ? Files.createFile(this.jbossHome, "bundles") : new File(
				bundlesDir);

		if (checkDirs && !this.getBundlesDir().isDirectory()) {
			throw new RapidDeployException(String.format("Bundles path '%s' is not a valid directory.", this.bundlesDir));
		}

		this.serverConfig = serverConfig;

		// Default JVM args
		this.jvmArgs = StringUtils.isNotBlank(strJvmArgs) ? strJvmArgs.split("\\s+")
				: new String(
						"-Xms64m -Xmx512m -XX:MaxPermSize=256m -Djava.net.preferIPv4Stack=true -Dorg.jboss.resolver.warning=true -Dsun.rmi.dgc.client.gcInterval=3600000 -Dsun.rmi.dgc.server.gcInterval=3600000")
						.split("\\s+");
		// A null domain means standalone handling, because isManagement() tests only whether
		// domain is null.
		this.setDomain(jbossDomain);
		// The product name, product version and release version default to the same EAP 6.0.0.GA /
		// AS 7.1.2 values that getExitString falls back to.
		this.productName = StringUtils.isBlank(productName) ? "EAP" : productName;
		this.productVersion = StringUtils.isBlank(productVersion) ? "6.0.0.GA" : productVersion;
		this.releaseVersion = StringUtils.isBlank(releaseVersion) ? "7.1.2.Final-redhat-1" : releaseVersion;
		this.managementBindAddress = managementBindAddress;
		this.bindAddress = bindAddress;
		this.bindAddressUnsecured = bindAddressUnsecured;
		this.defaultMulticastAddress = defaultMulticastAddress;
		this.messagingGroupAddress = messagingGroupAddress;
		if (StringUtils.isNotBlank(messagingGroupPort)) {
			try {
				// The messaging group port also gets the offset added. A blank or unparsable value
				// leaves it null rather than defaulted, so callers must handle null.
				this.messagingGroupPort = Integer.parseInt(messagingGroupPort) + this.portOffset;
			}catch (NumberFormatException e) {
				this.messagingGroupPort = null;
			}
		} else {
			this.messagingGroupPort = null;
		}
		this.serverLogDir = serverLogDir;
		
		log.info(String.format("JAVA_HOME=%s", javaHome));
		log.info(String.format("JBOSS_HOME=%s", this.jbossHome));
	}

	/**
	 * Get the jboss home directory.
	 * 
	 * @return The jboss home directory.
	 */
	public File getJbossHome() {
		return jbossHome;
	}

	/**
	 * Get the base server directory.
	 * 
	 * @return The base server directory.
	 */
	public File getServerBaseDir() {
		return serverBaseDir;
	}

	/**
	 * Get the modules directory.
	 * 
	 * @return The modules directory.
	 */
	public File getModulesDir() {
		return modulesDir;
	}

	/**
	 * Get the bundles directory.
	 * 
	 * @return The bundles directory.
	 */
	public File getBundlesDir() {
		return bundlesDir;
	}

	/**
	 * Get the JVM arguments.
	 * 
	 * @return The JVM arguments.
	 */
	public String[] getJvmArgs() {
		return jvmArgs;
	}

	/**
	 * Get the java home.
	 * 
	 * @return The java home.
	 */
	public String getJavaHome() {
		return javaHome;
	}
	
	public String getServerConfig(){
		return serverConfig;
	}

	/**
	 * Get the offset port.
	 * 
	 * @return The offset port.
	 */
	@Override
	public Integer getPortOffset() {
		return portOffset;
	}

	/**
	 * Get the port.
	 * 
	 * @return The port.
	 */
	@Override
	public Integer getPort() {
		return port;
	}

	/**
	 * Get the host.
	 * 
	 * @return The host.
	 */
	@Override
	public InetAddress getHostAddress() {
		// The host is resolved lazily on the first call and then cached. A blank hostname resolves
		// to localhost. A lookup failure is rethrown unchecked and is retried on the next call,
		// because host stays null.
		if (host == null) {
			try {
				host = InetAddress.getByName(StringUtils.isBlank(hostname) ? "localhost" : hostname);
			} catch (final UnknownHostException e) {
				throw new IllegalArgumentException(String.format("Host name '%s' is invalid.", hostname), e);
			}
		}
		return host;
	}

	/**
	 * Get the callback handler.
	 * 
	 * @return The callback handler.
	 */
	@Override
	public CallbackHandler getCallbackHandler() {
		return handler;
	}

	/**
	 * Get the domain.
	 * 
	 * @return The domain.
	 */
	public Domain getDomain() {
		return domain;
	}

	/**
	 * Set the domain.
	 * 
	 * @param domain
	 *            The domain.
	 */
	public void setDomain(final Domain domain) {
		this.domain = domain;
	}

	/**
	 * Get the username.
	 * 
	 * @return The username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Get the password.
	 * 
	 * @return The password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Indicates if we are in a domain or standalone mode.
	 * 
	 * @return true if we are in a domain, false otherwise.
	 */
	public boolean isManagement() {
		return domain != null;
	}

	/**
	 * Get the product Name.
	 * 
	 * @return The product Name.
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * Get the product version.
	 * 
	 * @return The product version.
	 */
	public String getProductVersion() {
		return productVersion;
	}

	/**
	 * Get the release version.
	 * 
	 * @return The release version.
	 */
	public String getReleaseVersion() {
		return releaseVersion;
	}

	/**
	 * Get the default management bind address.
	 * 
	 * @return The default management bind address.
	 */
	public String getManagementBindAddress() {
		return managementBindAddress;
	}

	/**
	 * Get the default bind address.
	 * 
	 * @return The default bind address.
	 */
	public String getBindAddress() {
		return bindAddress;
	}

	/**
	 * Get the unsecured bind address.
	 * 
	 * @return The unsecured bind address.
	 */
	public String getBindAddressUnsecured() {
		return bindAddressUnsecured;
	}

	/**
	 * Get the default Multicast address.
	 * 
	 * @return The default Multicast address.
	 */
	public String getDefaultMulticastAddress() {
		return defaultMulticastAddress;
	}

	/**
	 * Get the messaging group address.
	 * 
	 * @return The messaging group address.
	 */
	public String getMessagingGroupAddress() {
		return messagingGroupAddress;
	}

	/**
	 * Get the messaging group port.
	 * 
	 * @return The messaging group port.
	 */
	public Integer getMessagingGroupPort() {
		return messagingGroupPort;
	}
	
	/**
	 * Get the server log directory.
	 * 
	 * @return The server log directory.
	 */
	public String getServerLogDir() {
		return serverLogDir;
	}

	/**
	 * Get the exit string.
	 * 
	 * @return The exit string.
	 */
	public String getExitString() {
		// This builds the startup line expected in the server output. Domain mode adds "(Host
		// Controller)". For product "AS" the release is quoted, as in: JBoss AS 7.1.1.Final
		// "Brontes" started. Otherwise the release goes in "(AS ...)". The trailing space is part
		// of the string.
		if (this.isManagement()) {
			// The constructor already replaces blank product values with defaults, so this check
			// only matters if those fields are changed to allow blanks.
			if (StringUtils.isNotBlank(this.getProductName()) && StringUtils.isNotBlank(this.getProductVersion())
					&& StringUtils.isNotBlank(this.getReleaseVersion())) {
				if (this.getProductName().equals("AS")) {
					return "JBoss " + this.getProductName() + " " + this.getProductVersion() + " \""
							+ this.getReleaseVersion() + "\" (Host Controller) started ";
				} else {
					return "JBoss " + this.getProductName() + " " + this.getProductVersion() + " (AS "
							+ this.getReleaseVersion() + ") (Host Controller) started ";
				}
			}
			return "JBoss EAP 6.0.0.GA (AS 7.1.2.Final-redhat-1) (Host Controller) started ";
		}
		if (StringUtils.isNotBlank(this.getProductName()) && StringUtils.isNotBlank(this.getProductVersion())
				&& StringUtils.isNotBlank(this.getReleaseVersion())) {
			if (this.getProductName().equals("AS")) {
				return "JBoss " + this.getProductName() + " " + this.getProductVersion() + " \""
						+ this.getReleaseVersion() + "\" started ";
			} else {
				return "JBoss " + this.getProductName() + " " + this.getProductVersion() + " (AS "
						+ this.getReleaseVersion() + ") started ";
			}
		}
		return "JBoss EAP 6.0.0.GA (AS 7.1.2.Final-redhat-1) started ";
	}

	/**
	 * Implementation of the toString() Method - override.
	 */
	@Override
	public String toString() {
		// The password is masked here so that logging this object never shows it.
		return "ServerInfo [jbossHome=" + jbossHome + ", serverBaseDir=" + serverBaseDir + ", modulesDir="
				+ modulesDir + ", bundlesDir=" + bundlesDir + ", jvmArgs=" + Arrays.toString(jvmArgs) + ", javaHome="
				+ javaHome + ", serverConfig=" + serverConfig + ", portOffset=" + portOffset + ", port=" + port + ", hostname=" + hostname
				+ ", username=" + username + ", password=********" + ", productName=" + productName
				+ ", productVersion=" + productVersion + ", releaseVersion=" + releaseVersion
				+ ", managementBindAddress=" + managementBindAddress + ", bindAddress=" + bindAddress
				+ ", bindAddressUnsecured=" + bindAddressUnsecured + ", defaultMulticastAddress="
				+ defaultMulticastAddress + ", messagingGroupAddress=" + messagingGroupAddress + ", messagingGroupPort="
				+ messagingGroupPort + ", serverLogDir=" + serverLogDir + "]";
	}
}
