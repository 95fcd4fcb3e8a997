/*
 * Connects to a WebSphere deployment manager and converts configuration attributes between JMX
 * AttributeList objects and a bracketed text form. getAdminClient builds a secured SOAP
 * AdminClient from host, port, credentials and SSL store settings, and every overload that takes
 * connection details opens a fresh client through it instead of reusing one. createConnection
 * offers a separate IIOP JMX route whose connector the caller must later close.
 * attributeListToJythonString and jythonStringToAttributeList turn attributes into text and back,
 * and isDifferenceInValues compares a desired list against the server's list to decide whether
 * anything changed.
 */
package com.jalvilia.rapiddeploy.jmx.outbound.was;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppManagementProxy;
import com.ibm.websphere.management.configservice.ConfigDataId;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.ConfigServiceProxy;
import com.ibm.websphere.management.exception.ConnectorException;
import com.jalvilia.rapiddeploy.domain.control.WasJmxAttribute;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebSphereJmxHelper {

	private final static Log log = LogFactory.getLog(WebSphereJmxHelper.class);

	/**
	 * Opens a new AdminClient from the connection details and wraps it in a config-service proxy,
	 * so any connection failure surfaces as the RapidDeployException thrown by getAdminClient.
	 */
	public static ConfigService getConfigService(String dmgrHost, Integer dmgrPort, String username,
			String password, String keystore, String truststore, String keystorePassword, String truststorePassword)
			throws InstanceNotFoundException, ConnectorException, Exception {
		return new ConfigServiceProxy(getAdminClient(dmgrHost, dmgrPort, username, password, keystore, truststore,
				keystorePassword, truststorePassword));
	}

	/**
	 * Wraps a client the caller already holds, so several services can share one connection
	 * without reconnecting.
	 */
	public static ConfigService getConfigService(AdminClient adminClient)
			throws InstanceNotFoundException, ConnectorException, Exception {
		return new ConfigServiceProxy(adminClient);
	}

	/**
	 * Builds a new AdminClient on each call and obtains an application-management JMX proxy over
	 * it.
	 */
	public static AppManagement getAppManagementService(String dmgrHost, Integer dmgrPort, String username,
			String password, String keystore, String truststore, String keystorePassword, String truststorePassword)
			throws InstanceNotFoundException, ConnectorException, Exception {
		return AppManagementProxy.getJMXProxyForClient(getAdminClient(dmgrHost, dmgrPort, username, password, keystore,
				truststore, keystorePassword, truststorePassword));
	}

	/**
	 * The preferences table passed to the application-management calls, carrying the default JVM
	 * locale under the "app.client.locale" key.
	 */
	public static Hashtable<String, Locale> getPrefs() {
		Hashtable<String, Locale> prefs = new Hashtable<String, Locale>();
		prefs.put("app.client.locale", Locale.getDefault());
		return prefs;
	}

	public static Vector<?> getAllDeployedApplications(String dmgrHost, Integer dmgrPort, String username, String password,
			String keystore, String truststore,	String keystorePassword, String truststorePassword)
					throws InstanceNotFoundException, ConnectorException, Exception {
		// The session is built from the username alone; only its id is passed to listApplications.
		Session session = new Session(username, false);
		AppManagement appManagement = getAppManagementService(dmgrHost, dmgrPort, username, password,
				keystore, truststore, keystorePassword, truststorePassword);
		return appManagement.listApplications(getPrefs(), session.getSessionId());
	}

	/**
	 * Fetches the install-task details for the named application; unlike
	 * getAllDeployedApplications it passes a null session id.
	 */
	public static Vector<?> getAllApplicationManagementTasks(String appl, String dmgrHost, Integer dmgrPort,
			String username, String password, String keystore, String truststore,
			String keystorePassword, String truststorePassword) throws InstanceNotFoundException, ConnectorException, Exception {
		AppManagement appManagement = getAppManagementService(dmgrHost, dmgrPort, username, password,
				keystore, truststore, keystorePassword, truststorePassword);
		return appManagement.getApplicationInfo(appl, getPrefs(), null);
	}

	/**
	 * Returns true when a client is created; a failed connection raises RapidDeployException from
	 * getAdminClient rather than returning false.
	 */
	public static boolean testConnection(String dmgrHost, Integer dmgrPort, String username, String password,
			String keystore, String truststore, String keystorePassword, String truststorePassword) throws Exception {
		boolean ret = false;

		ret = getAdminClient(dmgrHost, dmgrPort, username, password, keystore, truststore,
				keystorePassword, truststorePassword) != null;

		return ret;
	}

	/**
	 * Host and port are checked for null here, but username, password, keystore, truststore and
	 * both store passwords must also be non-null, because Properties.setProperty rejects null
	 * values with a NullPointerException.
	 */
	public static AdminClient getAdminClient(String dmgrHost, Integer dmgrPort, String username, String password,
			String keystore, String truststore, String keystorePassword, String truststorePassword)
					throws Exception {
		AdminClient adminClient = null;

		if (null == dmgrHost) {
			log.error("The host cannot be empty...");
			throw new RapidDeployException("The host cannot be empty.");
		}

		if (null == dmgrPort) {
			log.error("The port cannot be empty...");
			throw new RapidDeployException("The port cannot be empty.");
		}

		Properties props = new Properties();
		// The connector is always SOAP with security on, so the keystore and truststore settings
		// below are needed for every connection.
		props.setProperty("type", AdminClient.CONNECTOR_TYPE_SOAP);
		props.setProperty(AdminClient.CONNECTOR_HOST, dmgrHost);
		props.setProperty(AdminClient.CONNECTOR_PORT, dmgrPort.toString());
		props.setProperty(AdminClient.USERNAME, username);
		props.setProperty(AdminClient.PASSWORD, password);
		props.setProperty("securityEnabled", Boolean.toString(true));
		props.setProperty("javax.net.ssl.trustStore", truststore);
		props.setProperty("javax.net.ssl.keyStore", keystore);
		props.setProperty("javax.net.ssl.trustStorePassword", truststorePassword);
		props.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);

		// Disables the client cache and sets the SOAP request timeout property for long-running
		// admin calls.
		props.setProperty("cacheDisabled", "true");
		props.setProperty("com.ibm.SOAP.requestTimeout", "2400");

		try {
			// Logs host, port and user only; the passwords are kept out of the log.
			if (WebSphereJmxHelper.log.isInfoEnabled()) {
				String s = "WebSphere JMX via SOAP Connection Data";
				WebSphereJmxHelper.log.info("===========================================" + s + "===========================================");
				WebSphereJmxHelper.log.info("Host:    " + dmgrHost);
				WebSphereJmxHelper.log.info("Port:    " + dmgrPort.toString());
				WebSphereJmxHelper.log.info("User:    " + username);

				// The footer starts from a fixed run of '=' and gains one more per title
				// character, so its width follows the title length.
				StringBuffer buff = new StringBuffer("======================================================================================");
				for (int i = 0; i < s.length(); i++)
					buff.append("=");
				WebSphereJmxHelper.log.info(buff.toString());
			}

			adminClient = AdminClientFactory.createAdminClient(props);
		} catch (Exception e) {
			// Any failure from createAdminClient is wrapped with a checklist of likely causes
			// naming the host and port, logged, and rethrown with the original as cause.
			String msg = new StringBuilder("Unable to establish an AdminClient connection for: \"").append(dmgrHost).append(":").append(dmgrPort).append("\".\n\n").append("Please check the following:\n\n")
					.append("ExampleCorp is being run using an IBM 1.6+ JRE or JDK.\n")
					.append("The correct version of the websphere client libraries are in the ExampleCorp container lib directory (e.g. tomcat lib).\n")
					.append("The deployment manager is up and running on the host [")
					.append(dmgrHost).append("] and port [").append(dmgrPort).append("].\n")
					.append("The correct username and password has been set in the environment definition"
							+ " and the same credentials can be used to log into the WebSphere admin console.\n\n")
							.toString();

			log.error(msg);
			log.error(e.getMessage(),e);

			throw new RapidDeployException(msg,e);
		}
		return adminClient;
	}

	/**
	 * Connects over IIOP with the username and password passed as the "jmx.remote.credentials"
	 * string array; portString is put into both URLs unchecked.
	 */
	public static JMXConnector createConnection(String hostname, String portString, String username,
			String password) throws java.io.IOException, MalformedURLException {

		if (WebSphereJmxHelper.log.isDebugEnabled()) {
			WebSphereJmxHelper.log.debug("createConnection to: " + hostname + ":" + portString + "@" + username);
		}

		// The IIOP JMX URL and the corbaloc provider URL both use the same host and port. The
		// connector is returned, so the caller reads its connection and closes it with closeConnection.
		JMXServiceURL url = new JMXServiceURL("service:jmx:iiop://" + hostname + ":" + portString + "/jndi/JMXConnector");
		Hashtable h = new Hashtable();
		h.put(javax.naming.Context.PROVIDER_URL, "corbaloc:iiop:" + hostname + ":" + portString + "/WsnAdminNameService");
		String[] credentials = new String[] { username, password };
		h.put("jmx.remote.credentials", credentials);
		JMXConnector connector = javax.management.remote.JMXConnectorFactory.connect(url, h);
		// The returned connection is discarded, but any IOException it raises reaches the caller
		// before success is logged.
		connector.getMBeanServerConnection();

		if (WebSphereJmxHelper.log.isDebugEnabled()) {
			WebSphereJmxHelper.log.debug("Connected to DeploymentManager");
		}

		return connector;
	}

	/**
	 * Closes a connector returned by createConnection; it is an instance method, unlike the static
	 * createConnection.
	 */
	public void closeConnection(JMXConnector connector) throws java.io.IOException {
		connector.close();
	}

	/**
	 * Returns only the attribute descriptors of the MBean, not its operations or notifications.
	 */
	public static MBeanAttributeInfo[] getMBeanInfo(MBeanServerConnection connection, ObjectName objectName)
			throws Exception {
		MBeanInfo mbeanInfo = connection.getMBeanInfo(objectName);
		MBeanAttributeInfo[] info = mbeanInfo.getAttributes();
		return info;
	}

	/**
	 * Writes each key property of the name at debug level and returns nothing.
	 */
	public void getKeyPropertyList(ObjectName objectName) {
		Hashtable<String, String> keyProps = objectName.getKeyPropertyList();

		for (Map.Entry<String, String> entry : keyProps.entrySet()) {
			if (WebSphereJmxHelper.log.isDebugEnabled()) {
				WebSphereJmxHelper.log.debug(entry.getKey() + " " + entry.getValue());
			}
		}
	}

	/**
	 * Emits each attribute as "[name value]" with entries separated by spaces; for example name a
	 * with String x and enabled with Boolean true give [a "x"] [enabled true]. Nested lists
	 * recurse, and any value type not handled here raises RapidDeployException.
	 */
	public static String attributeListToJythonString(AttributeList attributeList) {
		
		String result = new String();
		ListIterator<?> iter = attributeList.listIterator();

		// An empty list yields "[]" and skips the trimming at the end, which would otherwise fail
		// on an empty result.
		if (attributeList.isEmpty()) {
			return "[]";
		}
		while (iter.hasNext()) {
			String attrsAsString = new String();

			Attribute attribute = (javax.management.Attribute) iter.next();

			String name = attribute.getName();

			// Deal with nested attribute lists
			if (attribute.getValue() instanceof javax.management.AttributeList) {
				// A nested list becomes "[name [inner]] " with its own trailing space, so the
				// separator added below leaves two spaces after it.
				attrsAsString = "[" + name + " [" + attributeListToJythonString((javax.management.AttributeList) attribute.getValue()) + "]] ";
			} else if (attribute.getValue() instanceof String || attribute.getValue() instanceof Boolean ||
					attribute.getValue() instanceof Integer || attribute.getValue() instanceof Long) {
				String val = attribute.getValue().toString();
				if (attribute.getValue() instanceof String) {
					// Only String scalars are quoted; Boolean, Integer and Long are written bare.
					val = "\"" + val + "\"";
				}
				attrsAsString = "[" + name + " " + val + "]";
			} else if (attribute.getValue() instanceof java.util.List) {
				// List items are joined with "||" and nested AttributeLists inside a list are
				// written as "[inner] ".
				String arrayAttrs = "[" + name + " [";

				// Set whenever a scalar item is appended; it decides how many trailing separator
				// characters get cut below.
				boolean isString = false;

				@SuppressWarnings("unchecked")
				List<Object> objList = (ArrayList<Object>)attribute.getValue();

				if (!objList.isEmpty()) {
					for (Object obj : objList) {
						if (obj instanceof AttributeList) {
							arrayAttrs += "[" + attributeListToJythonString((AttributeList)obj) + "] ";
						} else if (obj instanceof String) {
							arrayAttrs += (String)obj + "||";
							if (!isString) {
								isString = true;
							}
						} else if (obj instanceof Integer) {
							arrayAttrs += ((Integer)obj).toString() + "||";
							if (!isString) {
								isString = true;
							}
						} else if (obj instanceof Long) {
							arrayAttrs += ((Long)obj).toString() + "||";
							if (!isString) {
								isString = true;
							}
						} else if (obj instanceof Boolean) {
							arrayAttrs += ((Boolean)obj).toString() + "||";
							if (!isString) {
								isString = true;
							}
						} else {
							throw new RapidDeployException("Unhandled Class Error: " + obj.getClass().getName());
						}
					}
	
					if (isString) {
						// Cuts the trailing "||": a String list of p and q named hosts builds
						// "[hosts [p||q||", trimmed to "[hosts [p||q" and closed to "[hosts
						// [p||q]]".
						arrayAttrs = arrayAttrs.substring(0, arrayAttrs.length() - 2);
					} else {
						// With only nested AttributeList items the tail is a single space, so one
						// character is cut.
						arrayAttrs = arrayAttrs.substring(0, arrayAttrs.length() - 1);
					}
				}

				// An empty list skips trimming and gives "[name []]".
				attrsAsString = arrayAttrs + "]]";
			} else {
				// Account for none configs
				if (attribute.getValue() instanceof ConfigDataId || attribute.getValue() == null || attribute.getValue() instanceof ObjectName) {
					// No-op as we do not store sub-config parameters
				} else {
					// ConfigDataId, null and ObjectName values leave attrsAsString empty, so only
					// a lone space is added for them; any other type stops the whole conversion.
					throw new RapidDeployException("Unhandled Class Error: " + attribute.getValue().getClass().getName());
				}
			}
			// Every entry, including an empty one, gets one trailing space, and the final
			// substring removes the last.
			result = result + attrsAsString + " ";
		}

		return result.substring(0, result.length()-1);
	}

	/**
	 * Reverses attributeListToJythonString for flat entries: "[a \"x\"] [enabled true]" loses its
	 * first "[" and last "]", splits on "] [" into a "x" and enabled true, and each piece splits
	 * at its first space.
	 */
	public static AttributeList jythonStringToAttributeList(String input, Map<String, WasJmxAttribute> attrMap) {
		AttributeList list = new AttributeList();

		// Remove the leading and trailing brackets then split on "]Space["
		String[] attrs = input.replaceFirst("\\[", "").replaceAll("\\]\\s*$", "").split("\\]\\s+\\[");

		// Iterate over each potential list entry
		for (String attr : attrs) {
			// Find the divider
			int index = attr.indexOf(" ");
			// Break the string based on divider char
			String attrName = attr.substring(0, index);
			// Each entry needs a space between name and value; without one indexOf returns -1 and
			// substring throws.
			String value = attr.substring(index + 1);

			// Every parsed name must have an entry in attrMap, since its declared type and
			// collection flag decide how the value is parsed.
			WasJmxAttribute wasJmxAttribute = attrMap.get(attrName);
			String attrType = wasJmxAttribute.getType();
			if (wasJmxAttribute.getIsCollection()) {
				if ("String".equals(attrType) || "ENUM".equals(attrType)) {
					// Create the string array to put in list
					List<String> valList = new ArrayList<String>();
					// A collection value such as [p||q] is unwrapped to p||q and split on "||";
					// "[]" unwraps to an empty string and gives an empty list instead of one blank
					// item.
					String stripped = value.replaceFirst("\\[", "").replaceAll("\\]\\s*$", "");
					String[] vals = stripped.length() == 0 ? new String[0] : stripped.split("\\|\\|");
					for (String string : vals) {
						valList.add(string);
					}
					list.add(new Attribute(attrName, valList));
				}
				else {
					throw new RapidDeployException("Unhandled Collection for Type [" + attrType
							+ "], input [" + input + "]");
				}
			}
			else if ("String".equals(attrType) || "ENUM".equals(attrType)) {
				// Remove leading and trailing " if present
				if (value.startsWith("\"") && value.endsWith("\"")) {
					// Strips the quotes added by attributeListToJythonString; unquoted text is
					// kept as is.
					value = value.substring(1, value.length()-1);
				}

				list.add(new Attribute(attrName, value));				
			}
			else if ("boolean".equals(attrType)) {
				// Boolean.valueOf yields false for any text other than "true" in any case, while
				// Integer.valueOf and Long.valueOf throw NumberFormatException on bad text.
				list.add(new Attribute(attrName, Boolean.valueOf(value)));
			}
			else if ("int".equals(attrType)) {
				list.add(new Attribute(attrName, Integer.valueOf(value)));
			}
			else if ("long".equals(attrType)) {
				list.add(new Attribute(attrName, Long.valueOf(value)));
			}
			else {
				throw new RapidDeployException("Unhandled Simple type for Type [" + attrType
						+ "], input [" + input + "]");
			}
		}

		return list;
	}

	/**
	 * Walks only the desired (xml) attributes, so attributes present on the server but absent from
	 * the desired list never count as differences. Returns true at the first mismatch and false
	 * when none is found.
	 */
	public static boolean isDifferenceInValues(AttributeList svrAttrList, AttributeList xmlAttrList) {
		Iterator<?> xmlIterator = xmlAttrList.iterator();

		while (xmlIterator.hasNext()) {
			try {
				Object objectXml = xmlIterator.next();

				javax.management.Attribute xmlAttr = (javax.management.Attribute)objectXml;

				String attributeName = xmlAttr.getName();
				Object xmlAttrValue = xmlAttr.getValue();
				// ConfigServiceHelper.getAttributeValue throws AttributeNotFoundException when the
				// server list lacks the name, which the catch below treats as a difference.
				Object svrAttrValue = ConfigServiceHelper.getAttributeValue(svrAttrList, attributeName);

				// If either side is null the attribute is skipped and counts as equal.
				if (xmlAttrValue != null && svrAttrValue != null) {
					if (xmlAttrValue instanceof String && svrAttrValue instanceof String) {
						if (!((String)xmlAttrValue).equals((String)svrAttrValue)) {
							return true;
						}
					} else if (xmlAttrValue instanceof Integer && svrAttrValue instanceof Integer) {
						if (((Integer)xmlAttrValue).intValue() != ((Integer)svrAttrValue).intValue()) {
							return true;
						}
					} else if (xmlAttrValue instanceof Long && svrAttrValue instanceof Long) {
						if (((Long)xmlAttrValue).longValue() != ((Long)svrAttrValue).longValue()) {
							return true;
						}
					} else if (xmlAttrValue instanceof Boolean && svrAttrValue instanceof Boolean) {
						if (((Boolean)xmlAttrValue).booleanValue() != ((Boolean)svrAttrValue).booleanValue()) {
							return true;
						}
					} else if (xmlAttrValue instanceof AttributeList && svrAttrValue instanceof AttributeList) {
						// Recurses with the server value first, keeping the same argument order as
						// this call.
						if (isDifferenceInValues((AttributeList)svrAttrValue, (AttributeList)xmlAttrValue)) {
							return true;
						}
					} else if (xmlAttrValue instanceof java.util.List && svrAttrValue instanceof java.util.List) {
						List<Object> xmlAttrValueList = (List<Object>)xmlAttrValue;
						List<Object> svrAttrValueList = (List<Object>)svrAttrValue;

						// Fast compare to see if same size
						if (xmlAttrValueList.size() != svrAttrValueList.size()) {
							return true;
						}

						// Now the lists are the same size, start to compare the values.
						// Assumption they will be in the same order.
						for (int i = 0; i < xmlAttrValueList.size(); i++) {
							Object xmlObject = xmlAttrValueList.get(i);
							Object svrObject = svrAttrValueList.get(i);

							// Items are compared pairwise by toString in list order, so the same
							// values in a different order count as a difference; a pair with a
							// null on either side is skipped.
							if (xmlObject != null && svrObject != null) {
								if (!xmlObject.toString().equals(svrObject.toString())) {
									return true;
								}									
							}
						}
					} else {
						// Values of differing types on the two sides, or types not listed above,
						// end the comparison with an exception instead of a result.
						throw new RapidDeployException("Unhandled compare scenario, class [" + xmlAttrList.getClass().getName()+ "].");
					}

				}
			} catch (AttributeNotFoundException e) {
				// An attribute that the server lacks (an unset value is left out of its list) is a
				// difference.
				WebSphereJmxHelper.log.error(e);
				return true;
			}
		}
		// Reached only when every desired attribute was found on the server and matched or was
		// skipped.
		return false;

	}

}
