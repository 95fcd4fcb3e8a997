/*
 * Walks a WebSphere configuration repository through the ConfigService API and flattens each
 * configuration object it accepts into EnvironmentProperty key/value entries. getConfiguration
 * opens one session and starts the walk from every Cell object, then every Deployment object. For
 * each object, checkObjectNames decides whether it is visited, processObjectName pushes its key
 * onto a path list, trimValues strips system data and recurses into referenced objects, and
 * saveAttributes stores what is left; relationships are followed afterwards, and
 * handleConfigServiceException retries or drops attributes when the service rejects data. envList
 * and envMap are instance state rebuilt on each getConfiguration call, so concurrent snapshots on
 * one instance would share them.
 */
package com.jalvilia.rapiddeploy.jmx.outbound.was;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigDataId;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.configservice.SystemAttributes;
import com.ibm.websphere.management.exception.ConfigDataNotFoundException;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.exception.InvalidAttributeNameException;
import com.ibm.websphere.management.exception.InvalidAttributeValException;
import com.ibm.websphere.management.exception.InvalidConfigDataTypeException;
import com.ibm.websphere.management.exception.ReadOnlyAttributeException;
import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.domain.control.WasJmxAttribute;
import com.jalvilia.rapiddeploy.domain.control.WasJmxRelationship;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;

/**
 * Snapshot walker built on AbstractWebSphereJmx; patterns, defaultServerTemplates, ignores,
 * allAttrs and allRels are inherited fields.
 */
public class WebSphereJmxSnapshot extends AbstractWebSphereJmx {

	private final static Log log = LogFactory.getLog(WebSphereJmxSnapshot.class);
	/**
	 * Collected properties in discovery order; sorted only when handed to ConfigurationData.
	 */
	private List<EnvironmentProperty> envList = new ArrayList<EnvironmentProperty>();
	/**
	 * Holds the same keys as envList so duplicates are detected by lookup; the first value stored
	 * for a key wins.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();

	/**
	 * Each argument is split on a comma followed by one space, e.g. "Cell, Node" becomes {"Cell",
	 * "Node"}, while "Cell,Node" stays one element; a null argument leaves the inherited field as
	 * it was.
	 */
	public WebSphereJmxSnapshot(String processOrder, String defaultServerTemplates, String jmxExclusions) {
		if (processOrder != null) {
			patterns = processOrder.split(", ");
		}
		if (defaultServerTemplates != null) {
			this.defaultServerTemplates = defaultServerTemplates.split(", ");
		}
		if (jmxExclusions != null) {
			ignores = jmxExclusions.split(", ");
		}
	}

	/**
	 * Main method to retrieve WAS configuration. It uses recursion to walk
	 * thru MBean hierarchy. The whole tree is scaned to ensure full coverage.
	 * 
	 * @return ConfigurationData The object storing the retrieved config.
	 * 
	 * @throws Exception
	 */
	public ConfigurationData getConfiguration(Environment enviornment, String hostname, Integer port, String username,
			String password, boolean isCellScope, String keystore, String truststore, String keystorePassword,
			String truststorePassword)
			throws Exception {
		// Forwards the environment name as the first name argument and the server display name as
		// the second; both are only used to build the node label.
		return getConfiguration(enviornment.getName(), enviornment.getServer().getDisplayname(), hostname, port,
				username, password, keystore, truststore, keystorePassword, truststorePassword);
	}

	public ConfigurationData getConfiguration(String serverName, String environmentName, String hostname, Integer port,
			String username,
			String password, String keystore, String truststore, String keystorePassword, String truststorePassword)
			throws Exception {
		DateTime start = new DateTime();
		// Reset on every call so a reused instance carries no properties or duplicate-key history
		// from a previous snapshot.
		envList = new ArrayList<EnvironmentProperty>();
		envMap = new HashMap<String, String>();
		ConfigService configService = WebSphereJmxHelper.getConfigService(hostname, port, username, password, keystore,
				truststore, keystorePassword, truststorePassword);

		// All reads go through this one session, and the finally block discards it even when the
		// walk throws.
		Session session = new Session("test", false);
		// Shared by both walks, so an object already reached from a Cell is skipped when the
		// Deployment walk meets it again.
		List<String> traversedObjectNames = new ArrayList<String>();
		try {
			processType(configService, session, traversedObjectNames, "Cell", null);
			processType(configService, session, traversedObjectNames, "Deployment", null);
		} catch (Exception e) {
			throw e;
		} finally {
			configService.discard(session);
		}
		Date now = Calendar.getInstance().getTime();
		String name = "";
		// Label prefix only when both names are present, e.g. "srv" and "env" give "srv.env "
		// before the date; otherwise the label is just the date and time in the JVM's default
		// locale.
		if (StringUtils.isNotEmpty(serverName) && StringUtils.isNotEmpty(environmentName)) {
			name = serverName + "." + environmentName + " ";
		}
		ConfigurationData configurationData = new ConfigurationData();
		configurationData.setNode(name + DateFormat.getDateInstance().format(now) + " "
				+ DateFormat.getTimeInstance().format(now));
		configurationData.setConfigurationList(sortList(envList));
		if (log.isDebugEnabled()) {
			// Only the minutes and seconds fields of the period are printed.
			Period period = new Interval(start, new DateTime()).toPeriod();
			log.debug("Time taken: " + period.getMinutes() + ":" + period.getSeconds() + " mins:secs");
		}
		return configurationData;
	}

	/**
	 * With a non-null type, every object of that type is walked as a root. With a null type, name
	 * picks one target: a ServerCluster of that name is walked and then each resolved
	 * ClusterMember's display name is looked up as a Server; failing that a Server of that name is
	 * walked, and if neither exists a RapidDeployException is thrown. Errors are logged here and
	 * rethrown unchanged.
	 */
	private void processType(ConfigService configService, Session session, List<String> traversedObjectNames,
			String type, String name) throws Exception {

		try {
			// Path of keys from the root to the current object; processObjectName adds and removes
			// its key so the list is back to its prior contents after each root.
			List<String> objectNameFamily = new ArrayList<String>();
			if (type != null) {
				ObjectName[] parents = configService.resolve(session, type);
				for (ObjectName parent : parents) {
					processTopLevelObjectName(configService, session, parent, objectNameFamily, traversedObjectNames);
				}
			} else if (processTypeByName(configService, session, traversedObjectNames, name, objectNameFamily,
					"ServerCluster")) {
				ObjectName[] parents = configService.resolve(session, "ClusterMember");
				for (ObjectName parent : parents) {
					String serverName = ConfigServiceHelper.getDisplayName(parent);
					processTypeByName(configService, session, traversedObjectNames, serverName, objectNameFamily,
							"Server");
				}
			} else if (!processTypeByName(configService, session, traversedObjectNames, name, objectNameFamily,
					"Server")) {
				throw new RapidDeployException("Unable to snapshot WebSphere, server or cluster named: " + name
						+ " does not exist in this environment.");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Display names are compared exactly and case-sensitively; only the first match is walked, and
	 * false tells the caller no object of that type has that name.
	 */
	private boolean processTypeByName(ConfigService configService, Session session, List<String> traversedObjectNames,
			String name, List<String> objectNameFamily, String type)
			throws ConfigServiceException, ConnectorException {
		boolean found = false;
		ObjectName[] parents = configService.resolve(session, type);
		for (ObjectName parent : parents) {
			if (ConfigServiceHelper.getDisplayName(parent).equals(name)) {
				found = true;
				processTopLevelObjectName(configService, session, parent, objectNameFamily, traversedObjectNames);
				break;
			}
		}
		return found;
	}

	/**
	 * Roots have no previous parent, so the parent check in checkObjectNames is skipped, and their
	 * key is just the type plus getKeyForList's text, without the R/A and relationship-name
	 * prefix.
	 */
	private void processTopLevelObjectName(ConfigService configService, Session session, ObjectName parent,
			List<String> objectNameFamily, List<String> traversedObjectNames)
			throws ConfigServiceException, ConnectorException {
		if (checkObjectNames(configService, session, parent, null, traversedObjectNames)) {
			AttributeList svrAttrList = configService.getAttributes(session, parent, null, false);
			String type = ConfigServiceHelper.getConfigDataType(parent);
			String key = type + "||" + getKeyForList(session, configService, parent, svrAttrList);
			processObjectName(configService, session, parent, null, objectNameFamily, traversedObjectNames,
					svrAttrList, key);
		}
	}

	/**
	 * Recursive method to process all Attributes and Relationships of given
	 * object.
	 * 
	 * @param configService
	 *            The ConfigService to use.
	 * @param session
	 *            The session id to use.
	 * @param parent
	 *            The parent ObjectName to process.
	 * @param prevParent object's parent
	 * @param objectNameFamily the keys of the objects on the path to this one.
	 * @param traversedObjectNames all of the objects processed thus far.
	 * @throws ConfigServiceException
	 * @throws ConnectorException
	 */
	private void processObjectName(ConfigService configService, Session session, ObjectName parent,
			ObjectName prevParent,
			List<String> objectNameFamily, List<String> traversedObjectNames, boolean isRelation, String relOrAttrName)
			throws ConfigServiceException, ConnectorException {
		// Children get a key such as R||nodes||Node|| followed by getKeyForList's text for a Node
		// reached through relationship "nodes", or an A prefix when reached through an attribute,
		// so the route is part of the path segment.
		if (checkObjectNames(configService, session, parent, prevParent, traversedObjectNames)) {
			AttributeList svrAttrList = configService.getAttributes(session, parent, null, false);
			String relOrAttr = isRelation ? "R" : "A";
			String type = ConfigServiceHelper.getConfigDataType(parent);
			String key = relOrAttr + "||" + relOrAttrName + "||" + type + "||"
					+ getKeyForList(session, configService, parent, svrAttrList);
			processObjectName(configService, session, parent, prevParent, objectNameFamily, traversedObjectNames,
					svrAttrList, key);
		}
	}

	/**
	 * Returns true only for an object that should be walked now, and in that case records it as
	 * traversed before any of its children are processed, which stops the walk from looping
	 * through references.
	 */
	private boolean checkObjectNames(ConfigService configService, Session session, ObjectName objectName,
			ObjectName prevParent,
			List<String> traversedObjectNames) throws ConfigServiceException, ConnectorException {

		String type = ConfigServiceHelper.getConfigDataType(objectName);
		// A scope-level type whose name string contains ".xml#" is refused before the ignore list
		// or traversal list are consulted; the comparison against these types ignores case.
		String[] scopes = { "Cell", "ServerCluster", "DynamicCluster", "Node", "Server", "NodeGroup", "CoreGroup",
				"SIBus" };
		boolean isScope = false;
		for (String scope : scopes) {
			if (type.equalsIgnoreCase(scope)) {
				isScope = true;
				break;
			}
		}
		if (isScope && objectName.toString().contains(".xml#")) {
			return false;
		} else if (ignores != null && ignores.length > 0) {
			for (String ignoreType : ignores) {
				if (type.equals(ignoreType)) {
					return false;
				}
			}
		}

		// Called before allRels here and allAttrs in processObjectName are read for this type.
		populateMetaMaps(configService, session, type);
		if (allRels.get(type) != null) {
			// When the type has a parent relationship and exactly one parent comes back, the
			// object is only walked from that parent and refused when reached from any other
			// object; zero or several parents skip this check.
			if (prevParent != null && allRels.get(type).containsKey("parent")) {
				ObjectName[] parents = configService.getRelationship(session, objectName, "parent");
				if (parents != null && parents.length == 1) {
					if (!parents[0].getCanonicalName().equals(prevParent.getCanonicalName())) {
						return false;
					}
				}
			}
		}
		// The session id embedded in the name differs per session, so it is replaced with a fixed
		// value before comparing, e.g. _WEBSPHERE_CONFIG_SESSION=abc becomes
		// _WEBSPHERE_CONFIG_SESSION=RD.
		String sessionId = objectName.getKeyProperty("_WEBSPHERE_CONFIG_SESSION");
		String oName = objectName.getCanonicalName().replaceFirst("_WEBSPHERE_CONFIG_SESSION=" + sessionId,
				"_WEBSPHERE_CONFIG_SESSION=RD");
		// Linear scan over every object visited so far, so each check costs time proportional to
		// the size of the walk.
		for (String existingObjectName : traversedObjectNames) {
			if (existingObjectName.equals(oName)) {
				return false;
			}
		}
		traversedObjectNames.add(oName);
		return true;
	}

	private void processObjectName(ConfigService configService, Session session, ObjectName parent,
			ObjectName prevParent,
			List<String> objectNameFamily, List<String> traversedObjectNames, AttributeList svrAttrList, String key)
			throws ConnectorException, ConfigServiceException {
		// Pushed first so saveAttributes and nested calls see this object as the innermost path
		// entry, and removed at the end so siblings start from the parent's path.
		objectNameFamily.add(key);
		String type = ConfigServiceHelper.getConfigDataType(parent);
		// Attributes come before relationships: trimming can walk referenced objects first, and
		// those then count as traversed when a relationship reaches them.
		if (allAttrs.containsKey(type)) {
			Map<String, WasJmxAttribute> attrMap = allAttrs.get(type);
			if (!attrMap.isEmpty()) {
				processAttributes(configService, session, parent, objectNameFamily, traversedObjectNames, svrAttrList,
						true);
			}
		}
		if (allRels.containsKey(type)) {
			Map<String, WasJmxRelationship> relMap = allRels.get(type);
			if (!relMap.isEmpty()) {
				processRelationships(configService, session, relMap, parent, objectNameFamily, traversedObjectNames);
			}
		}
		objectNameFamily.remove(key);
	}

	private void processAttributes(ConfigService configService, Session session, ObjectName parent,
			List<String> objectNameFamily, List<String> traversedObjectNames, AttributeList svrAttrList, boolean repeat)
			throws ConnectorException, ConfigServiceException {
		try {
			// trimValues edits svrAttrList in place and walks referenced objects as it goes, so
			// what remains is this object's own value data.
			trimValues(configService, session, parent, svrAttrList, objectNameFamily, traversedObjectNames);
			if (!svrAttrList.isEmpty()) {
				saveAttributes(configService, session, parent, objectNameFamily, svrAttrList);
			}
		} catch (ConfigServiceException e) {
			handleConfigServiceException(configService, session, parent, objectNameFamily, traversedObjectNames,
					svrAttrList, e, repeat);
		}
	}

	private void processRelationships(ConfigService configService, Session session,
			Map<String, WasJmxRelationship> relMap, ObjectName parent, List<String> objectNameFamily,
			List<String> traversedObjectNames) throws ConfigServiceException, ConnectorException {
		// The parent relationship is excluded so the walk never climbs back to the object it came
		// from.
		Set<String> keys = relMap.keySet();
		List<String> relNames = new ArrayList<String>();
		for (String key : keys) {
			if (!"parent".equals(key)) {
				relNames.add(key);
			}
		}
		// One call fetches every relationship; each returned Attribute holds a relationship name
		// and an ObjectName array.
		AttributeList svrRelList = configService.getRelationships(session, parent, relNames.toArray(new String[] {}));
		for (Object object : svrRelList) {
			ObjectName[] rels = (ObjectName[]) ((Attribute) object).getValue();
			for (ObjectName objectName : rels) {
				// The current object becomes prevParent, which checkObjectNames uses to refuse a
				// child whose own single parent is a different object.
				processObjectName(configService, session, objectName, parent, objectNameFamily, traversedObjectNames,
						true, ((Attribute) object).getName());
			}
		}
	}

	/**
	 * Method that handles changing the AttributeList to allow saving the
	 * properties of this ObjectName.
	 * 
	 * @param svrAttrList
	 *            The AttributeList to use.
	 * @param e
	 *            The exception raised while processing the AttributeList.
	 * @param tryAgain
	 *            Whether the attributes may be processed once more.
	 */

	private void handleConfigServiceException(ConfigService configService, Session session, ObjectName parent,
			List<String> objectNameFamily, List<String> traversedObjectNames, AttributeList svrAttrList,
			ConfigServiceException e, boolean tryAgain) throws ConfigServiceException, ConnectorException {
		// Most branches drop the offending attribute and save the rest; removeAttribute itself
		// falls back to processAttributes with retry off when that fails.
		if (e instanceof ReadOnlyAttributeException) {
			// removeAttribute uses only the first path element.
			String[] paths = ((ReadOnlyAttributeException) e).getAttributePath();
			removeAttribute(configService, session, parent, svrAttrList, paths, objectNameFamily, traversedObjectNames);
		} else if (e instanceof InvalidAttributeNameException) {
			String[] paths = ((InvalidAttributeNameException) e).getAttributePath();
			removeAttribute(configService, session, parent, svrAttrList, paths, objectNameFamily, traversedObjectNames);
		} else if (e instanceof InvalidConfigDataTypeException) {
			String type = ((InvalidConfigDataTypeException) e).getType();
			removeAttributeType(configService, session, parent, svrAttrList, type, objectNameFamily,
					traversedObjectNames);
		} else if (e instanceof InvalidAttributeValException) {
			// Messages starting with this code have their paths stripped by recursivePathRemoval
			// instead of dropping one top-level attribute; if saving still fails, the attributes
			// are processed again with retry off.
			if (e.getMessage().startsWith("ADMG0013E")) {
				String[] paths = ((InvalidAttributeValException) e).getAttributePath();
				recursivePathRemoval(0, paths, svrAttrList, false);
				try {
					saveAttributes(configService, session, parent, objectNameFamily, svrAttrList);
				} catch (Exception ex) {
					processAttributes(configService, session, parent, objectNameFamily, traversedObjectNames,
							svrAttrList, false);
				}
			} else {
				String[] paths = ((InvalidAttributeValException) e).getAttributePath();
				removeAttribute(configService, session, parent, svrAttrList, paths, objectNameFamily,
						traversedObjectNames);
			}
		} else if (e instanceof ConfigDataNotFoundException && tryAgain) {
			ObjectName[] matches = configService.queryConfigObjects(session, null, parent, null);
			if (matches != null) {
				for (ObjectName objectName : matches) {
					processAttributes(configService, session, objectName, objectNameFamily, traversedObjectNames,
							svrAttrList, false);
				}
			}
		} else if (e.getMessage().endsWith("can not reset cluster member")) {
			removeAttribute(configService, session, parent, svrAttrList, new String[] { "members" }, objectNameFamily,
					traversedObjectNames);
		} else if (tryAgain) {
			processAttributes(configService, session, parent, objectNameFamily, traversedObjectNames, svrAttrList,
					false);
		} else {
			log.error(e);
			log.error(parent.getCanonicalName());
			log.error(svrAttrList.toString());
		}
	}

	private void saveAttributes(ConfigService configService, Session session, ObjectName parent,
			List<String> objectNameFamily, AttributeList svrAttrList)
			throws ConfigServiceException, ConnectorException {
		// Key is the scope and type path in brackets, built by getScope and getTypePath from the
		// current object and path; two objects yielding the same pair collide here.
		String key = "[" + getScope(parent) + "][" + getTypePath(objectNameFamily) + "]";
		String value = WebSphereJmxHelper.attributeListToJythonString(svrAttrList);
		if (envMap.containsKey(key)) {
			// Takes the first "||" segment of the innermost path key, e.g. Cell for a root key
			// Cell||...; duplicates whose segment is Interceptor log at info, all others at error.
			String type = objectNameFamily.get(objectNameFamily.size() - 1).split("\\|\\|")[0];
			if (type.equals("Interceptor")) {
				log.info("Duplicate Interceptor found: \nKey   " + key + "\nValue " + value);
			} else {
				log.error("Duplicate " + type + " found: \nKey   " + key + "\nValue " + value);
			}
		} else {
			envMap.put(key, value);
			// envMap and envList are updated together here and only here, so envList never holds
			// the same key twice.
			envList.add(new EnvironmentProperty(key, value));
			if (log.isDebugEnabled()) {
				log.debug("Saved: Key " + key + " Value " + value);
			}
		}
	}

	private void removeAttribute(ConfigService configService, Session session, ObjectName parent,
			AttributeList svrAttrList,
			String[] paths, List<String> objectNameFamily, List<String> traversedObjectNames)
			throws ConfigServiceException, ConnectorException {
		// Only paths[0] is removed; an empty array does nothing and leaves the attributes unsaved.
		if (paths.length > 0) {
			try {
				ConfigServiceHelper.removeAttribute(svrAttrList, paths[0]);
				svrAttrList.trimToSize();
				if (!svrAttrList.isEmpty()) {
					saveAttributes(configService, session, parent, objectNameFamily, svrAttrList);
				}
			} catch (Exception ex) {
				processAttributes(configService, session, parent, objectNameFamily, traversedObjectNames, svrAttrList,
						false);
			}
		}
	}

	/**
	 * Method to remove the first attribute holding objects of given type from
	 * the AttributeList.
	 * 
	 * @param svrAttrList
	 *            The AttributeList to remove from.
	 * @param attributeTypeToRemove
	 *            The type to look for when finding objects to remove.
	 */
	private void removeAttributeType(ConfigService configService, Session session, ObjectName parent,
			AttributeList svrAttrList,
			String attributeTypeToRemove, List<String> objectNameFamily, List<String> traversedObjectNames)
			throws ConfigServiceException, ConnectorException {
		// A null or blank type cannot match anything, so nothing is removed.
		if (attributeTypeToRemove == null || "".equals(attributeTypeToRemove.trim())) {
			return;
		}
		String attributeNameToRemove = null;
		// Finds the first attribute whose value is an ObjectName of the type, or a List containing
		// one; list elements are cast to ObjectName.
		for (Object object : svrAttrList) {
			Attribute attr = (Attribute) object;
			if (attr.getValue() instanceof ObjectName) {
				String type = ConfigServiceHelper.getConfigDataType((ObjectName) attr.getValue());
				if (type.equals(attributeTypeToRemove)) {
					attributeNameToRemove = attr.getName();
					break;
				}
			} else if (attr.getValue() instanceof List<?>) {
				List<Object> list = (List<Object>) attr.getValue();
				boolean isMatch = false;
				for (Object object2 : list) {
					ObjectName oName = (ObjectName) object2;
					String type = ConfigServiceHelper.getConfigDataType(oName);
					if (type.equals(attributeTypeToRemove)) {
						attributeNameToRemove = attr.getName();
						isMatch = true;
						break;
					}
				}
				if (isMatch) {
					break;
				}
			}
		}
		// Removal, saving and the retry on failure are delegated to removeAttribute.
		removeAttribute(configService, session, parent, svrAttrList, new String[] { attributeNameToRemove },
				objectNameFamily, traversedObjectNames);
	}

	/**
	 * Main method to remove objects or lists that are not applicable to this
	 * ObjectName.
	 * 
	 * @param configService
	 *            The ConfigService to use.
	 * @param session
	 *            The session name.
	 * @param parent
	 *            The object to process.
	 * @param svrList
	 *            The AttributeList to trim.
	 * @throws ConfigServiceException
	 * @throws ConnectorException
	 */
	private void trimValues(ConfigService configService, Session session, ObjectName parent, AttributeList svrList,
			List<String> objectNameFamily, List<String> traversedObjectNames)
			throws ConfigServiceException, ConnectorException {
		// Names are collected during the loop and removed afterwards, because removing from the
		// AttributeList while iterating it would make its iterator throw
		// ConcurrentModificationException.
		List<String> attributeNamesToRemove = new ArrayList<String>();
		for (Object object : svrList) {
			trimValues(configService, session, parent, attributeNamesToRemove, (Attribute) object, svrList,
					objectNameFamily, traversedObjectNames);
		}
		for (String attributeNameToRemove : attributeNamesToRemove) {
			ConfigServiceHelper.removeAttribute(svrList, attributeNameToRemove);
		}
		svrList.trimToSize();
	}

	/**
	 * Main method to remove objects or lists that are not applicable to this
	 * ObjectName and process ObjectNames along the way.
	 * 
	 * @param configService
	 *            The ConfigService to use.
	 * @param session
	 *            The session name.
	 * @param parent
	 *            The parent object to process.
	 * @param attributeNamesToRemove
	 *            Attributes that are removed and not saved to repository.
	 * @param attr
	 *            The Attribute to trim. This is a single Attribute.
	 * @param svrAttrList
	 *            The AttributeList that represents the ObjectName. This is not
	 *            trimmed here, the collected attribute names are removed by
	 *            the caller.
	 * @throws ConfigServiceException
	 * @throws ConnectorException
	 */
	private void trimValues(ConfigService configService, Session session, ObjectName parent,
			List<String> attributeNamesToRemove, Attribute attr, AttributeList svrAttrList,
			List<String> objectNameFamily, List<String> traversedObjectNames)
			throws ConfigServiceException, ConnectorException {
		// Values that match none of the branches below, such as strings, numbers and booleans,
		// stay in the list to be saved.
		String attrName = attr.getName();
		// deploymentDescriptor is dropped before any type check, so it is never walked or saved.
		if ("deploymentDescriptor".equals(attrName)) {
			attributeNamesToRemove.add(attr.getName());
		} else if (SystemAttributes.isSystemAttribute(attr.getName()) || attr.getValue() == null) {
			attributeNamesToRemove.add(attr.getName());
		} else {
			// A nested AttributeList is trimmed in place with its own removal list, so names found
			// inside it never touch svrAttrList.
			if (attr.getValue() instanceof AttributeList) {
				trimValues(configService, session, parent, (AttributeList) attr.getValue(), objectNameFamily,
						traversedObjectNames);
			} else if (attr.getValue() instanceof java.util.List) {
				if (((List<?>) attr.getValue()).isEmpty()) {
					attributeNamesToRemove.add(attr.getName());
				} else {
					trimValues(configService, session, parent, attributeNamesToRemove, attr.getName(),
							(List<Object>) attr.getValue(), svrAttrList, objectNameFamily, traversedObjectNames);
				}
			} else if (attr.getValue() instanceof ObjectName) {
				// The referenced object is walked as an attribute child with this object as its
				// previous parent, then the reference is dropped so it is recorded only under the
				// child's own key.
				processObjectName(configService, session, (ObjectName) attr.getValue(), parent, objectNameFamily,
						traversedObjectNames, false, attr.getName());
				attributeNamesToRemove.add(attr.getName());
			} else if (attr.getValue() instanceof ConfigDataId) {
				// Config ids are internal references and are not saved.
				attributeNamesToRemove.add(attr.getName());
			}
		}
	}

	/**
	 * Method to handle trimming a List of objects.
	 * 
	 * @param configService
	 *            The ConfigService to use.
	 * @param session
	 *            The session name.
	 * @param parent
	 *            The parent object to process.
	 * @param attributeNamesToRemove
	 *            Attributes that are removed and not saved to repository.
	 * @param attrName
	 *            The name of the attribute in the List.
	 * @param list
	 *            The List to process.
	 * @param svrAttrList
	 *            The AttributeList the List is in, used for removing objects
	 *            that do not get saved.
	 * @throws ConfigServiceException
	 * @throws ConnectorException
	 */
	private void trimValues(ConfigService configService, Session session, ObjectName parent,
			List<String> attributeNamesToRemove, String attrName, List<Object> list, AttributeList svrAttrList,
			List<String> objectNameFamily, List<String> traversedObjectNames)
			throws ConfigServiceException, ConnectorException {

		// Needed for nested lists, which reach this method without the caller's emptiness check.
		if (list.isEmpty()) {
			return;
		}
		for (Object object : list) {
			if (object instanceof Attribute) {
				// An Attribute element's name goes into the shared removal list, so it is removed
				// from svrAttrList by name, not from this list.
				trimValues(configService, session, parent, attributeNamesToRemove, (Attribute) object, svrAttrList,
						objectNameFamily, traversedObjectNames);
			} else if (object instanceof AttributeList) {
				trimValues(configService, session, parent, (AttributeList) object, objectNameFamily,
						traversedObjectNames);
			} else if (object instanceof java.util.List) {
				// Nested lists keep the outer attribute name, so any reference deep inside still
				// marks that top-level attribute.
				trimValues(configService, session, parent, attributeNamesToRemove, attrName, (List<Object>) object,
						svrAttrList, objectNameFamily, traversedObjectNames);
			} else if (object instanceof ObjectName) {
				// Each ObjectName element walks that object under attrName and marks the whole
				// attribute for removal, so one reference drops the list from the saved value; the
				// name can be added several times.
				processObjectName(configService, session, (ObjectName) object, parent, objectNameFamily,
						traversedObjectNames, false, attrName);
				attributeNamesToRemove.add(attrName);
			} else if (object instanceof ConfigDataId) {
				attributeNamesToRemove.add(attrName);
			}
		}
	}
}
