package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.core.AbstractRemoting;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.helper.RemotingHelper;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;
import org.jboss.remoting.ServerInvocationHandler;
import org.jboss.remoting.detection.multicast.MulticastDetector;
import org.jboss.remoting.transport.Connector;

public class AbstractAgentService extends AbstractRemoting {

	private final static Log log = LogFactory.getLog(AbstractAgentService.class);

	private String locatorURI;

	private String sslLocatorURI;

	private static MulticastDetector detector = null;

	private static Connector connector = null;

	private static Connector sslConnector = null;

	private static List<String> deployments  = new ArrayList<String>();
	
	private static final String LIB_DIR = "lib";
	
	private static final String LIB_DIR_PROP = RapidDeployFileServices.LIB_DIR_PROP;
	
	private static final String EXT_LIB_DIR= "ext-lib";
	
	private static final String EXT_LIB_DIR_PROP = RapidDeployFileServices.EXT_LIB_DIR_PROP;
	
	public void setupServer(String locatorURI, String sslLocatorURI) throws Exception {

		this.locatorURI = locatorURI;
		InvokerLocator locator = new InvokerLocator(locatorURI);

		if (connector == null) {
			log.debug("Starting remoting server with locator URI of: "
					+ locatorURI);
			connector = RemotingHelper.createServerConnector(locator);
		}

		this.sslLocatorURI = sslLocatorURI;

		if (!StringUtils.isEmptyString(sslLocatorURI)) {

			InvokerLocator sslLocator = new InvokerLocator(sslLocatorURI);

			if (sslConnector == null) {
				log.debug("Starting remoting server with locator URI of: "
						+ sslLocatorURI);
				sslConnector = RemotingHelper.createServerConnector(sslLocator);
			}
		}

	}

	public void addInvocationHandler(String subsystem,
			ServerInvocationHandler handler) throws Exception {

		connector.addInvocationHandler(subsystem, handler);

		if (sslConnector != null) {
			sslConnector.addInvocationHandler(subsystem, handler);
		}

		log.debug("Added invocation handler: " + subsystem
				+ "; which is now ready to begin accepting messages from clients");

	}

	protected static MulticastDetector createMulticastDetector()
			throws Exception {
		stopDetector();

		detector = new MulticastDetector();
		return detector;

	}

	public static void startDetector() throws Exception {

		if (detector != null) {
			log.debug("Starting multicast detector ...");
			detector.start();
		}

	}

	public static void stopDetector() throws Exception {

		if (detector != null) {
			log.debug("Stopping multicast detector ...");
			detector.stop();
		}

	}

	public static void startConnector() throws Exception {

		if (!connector.isStarted()) {
			log.debug("Starting connector ...");
			connector.start(true);
		}

		if (sslConnector != null) {
			if (!sslConnector.isStarted()) {
				log.debug("Starting SSL connector ...");
				sslConnector.start(true);
			}
		}

	}

	public static void stopConnector() throws Exception {

		if (connector.isStarted()) {
			log.debug("Stopping connector ...");
			connector.stop();
		}

		if (sslConnector != null) {
			if (sslConnector.isStarted()) {
				log.debug("Stopping SSL connector ...");
				sslConnector.stop();
			}
		}

	}

	public static void destroyConnector() throws Exception {

		if (connector.isStarted()) {
			log.debug("Destroying connector ...");
			connector.destroy();
		}

		if (sslConnector != null) {
			if (sslConnector.isStarted()) {
				log.debug("Destroying SSL connector ...");
				sslConnector.destroy();
			}
		}

	}

	public String getLocatorURI() {
		return locatorURI;
	}

	public void setLocatorURI(String locatorURI) {
		this.locatorURI = locatorURI;
	}

	public String getSslLocatorURI() {
		return sslLocatorURI;
	}

	public void setSslLocatorURI(String sslLocatorURI) {
		this.sslLocatorURI = sslLocatorURI;
	}

	/**
	 * @return the deployments
	 */
	public static List<String> getDeployments() {
		return deployments;
	}

	/**
	 * @param deployments the deployments to set
	 */
	public static void setDeployments(List<String> deployments) {
		AbstractAgentService.deployments = deployments;
	}

	public static void addDeployment(String deployment) {
		if (!deployments.contains(deployment)) {
			log.info("Adding deployment request: " + deployment + " to current running: " + deployments.size());
			deployments.add(deployment);
		}
	}

	public static void removeDeployment(String deployment) {
		log.info("Removing deployment request: " + deployment + " from current running: " + deployments.size());
		deployments.remove(deployment);
	}
	
	protected static String getAgentLibPath() {
		return getDirPath(LIB_DIR, LIB_DIR_PROP, true);
	}

	protected static String getAgentExtLibPath() {
		return getDirPath(EXT_LIB_DIR, EXT_LIB_DIR_PROP, false);
	}

	

	private static String getDirPath(String dirName, String dirProperty, boolean mkDirs) {
		File dirFile = null;
		if (org.apache.commons.lang3.StringUtils.isNotBlank(dirProperty)) {
			dirFile = new File(FilenameUtils.separatorsToSystem(dirProperty));
		} else if (!StringUtils.isEmptyString(System.getProperty("MV_AGENT_HOME"))) {
			dirFile = new File(System.getProperty("MV_AGENT_HOME") + File.separator + dirName);
		} else if (!StringUtils.isEmptyString(System.getProperty("MV_HOME"))) {
			dirFile = new File(System.getProperty("MV_HOME") + File.separator + dirName);
		}
		if (dirFile != null) {
			if (mkDirs) {
				dirFile.mkdirs();
			}
			return dirFile.getPath();
		} else {
			return System.getProperty("user.dir");
		}
	}

}
