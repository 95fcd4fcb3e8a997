/*
 * Opens JMX connections to a WebLogic server and reads MBean metadata over them. createConnection
 * builds an RMI service URL whose JNDI path goes through IIOP to the named MBean server, using the
 * edit server when none is given. It passes the credentials and a request timeout in the connector
 * environment. The timeout comes from a property read once when the class loads, and it is shared
 * by all calls.
 */
package com.jalvilia.rapiddeploy.jmx.outbound.wls;

import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebLogicJmxHelper {
	private static final Log log = LogFactory.getLog(WebLogicJmxHelper.class);

	/**
	 * Read once at class initialisation. If it is null or blank, the first createConnection call
	 * replaces it with the default, and every later call uses that default.
	 */
	private static String CONNECTION_TIMEOUT = PropertyCache.getProperty("control.command.timeout.in.milliseconds");

	public static JMXConnector createConnection(String hostname, String portString, String username, String password, String mserver) throws IOException, MalformedURLException {
		if (log.isDebugEnabled())
			log.debug("createConnection to: " + hostname + ":" + portString + "@" + username);
		// A non-numeric port string fails here with NumberFormatException, before any network
		// call.
		Integer portInteger = Integer.valueOf(portString);
		int port = portInteger.intValue();

		String protocol = "rmi";
		String jndiroot = new String("/jndi/iiop://" + hostname + ":" + port + "/");

		if (mserver == null)
			mserver = "weblogic.management.mbeanservers.edit";

		JMXServiceURL serviceURL = new JMXServiceURL(protocol, hostname, port, jndiroot + mserver);

		if (log.isDebugEnabled())
			log.debug("Service URL: " + serviceURL.toString());

		if (CONNECTION_TIMEOUT == null || "".equals(CONNECTION_TIMEOUT.trim())) {
			CONNECTION_TIMEOUT = "900000"; // 15 minutes.
		}

		Hashtable h = new Hashtable();
		h.put("java.naming.security.principal", username);
		h.put("java.naming.security.credentials", password);
		// Long.valueOf fails with NumberFormatException if the configured property is not numeric.
		h.put("jmx.remote.x.request.waiting.timeout", Long.valueOf(CONNECTION_TIMEOUT));

		// The returned connector is already connected, and the caller owns it and must close it.
		JMXConnector connector = JMXConnectorFactory.connect(serviceURL, h);

		return connector;
	}

	/**
	 * Passing null selects the edit MBean server in the full overload.
	 */
	public static JMXConnector createConnection(String hostname, String portString, String username, String password) throws IOException, MalformedURLException {
		return createConnection(hostname, portString, username, password, null);
	}

	public void closeConnection(JMXConnector connector) throws IOException {
		connector.close();
	}

	/**
	 * Returns only the attribute descriptors. Unknown object names and connection failures
	 * propagate to the caller.
	 */
	public static MBeanAttributeInfo[] getMBeanInfo(MBeanServerConnection connection, ObjectName objectName) throws java.lang.Exception {
		MBeanInfo mbeanInfo = connection.getMBeanInfo(objectName);
		MBeanAttributeInfo[] info = mbeanInfo.getAttributes();

		return info;
	}

	@SuppressWarnings("unchecked")
	public void getKeyPropertyList(ObjectName objectName) {
		Hashtable<String, String> keyProps = objectName.getKeyPropertyList();

		// Looping over the elements of this hashtable
		for (Map.Entry<String, String> entry : keyProps.entrySet()) {

			if (log.isDebugEnabled())
				log.debug(entry.getKey() + " " + entry.getValue());
		}
	}
}
