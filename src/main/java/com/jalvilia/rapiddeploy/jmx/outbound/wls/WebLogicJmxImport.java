/*
 * Applies a desired domain configuration, given as XML, to a live server over the JMX connection
 * inherited from AbstractWebLogicJmx. The constructor parses and sorts the new tree.
 * setConfiguration undoes pending changes, reads and sorts the existing tree from the server, and
 * compares the two with SOJO's ObjectUtil.compareAll. For each difference it finds the object at
 * that path in the new tree (added or changed) or else in the existing tree (removed), and passes
 * it to a handler. The handlers set attributes, create properties, or create or destroy MBeans.
 * The run then saves and activates, and any exception ends with stopEdit before it is rethrown.
 */
package com.jalvilia.rapiddeploy.jmx.outbound.wls;

import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.xml.bind.annotation.XmlSeeAlso;

import net.sf.sojo.common.CompareResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlSeeAlso({ ArrayList.class, AbstractList.class, ConfigurationData.class, EnvironmentProperty.class })
public class WebLogicJmxImport extends AbstractWebLogicJmx {
	private static final Log log = LogFactory.getLog(WebLogicJmxImport.class);

	private ConfigurationData newConfigurationData;

	private ConfigurationData existingConfigurationData;

	// Each entry has the form "pathFragment=attributeName" and is split on '=' in handleChildren.
	// An entry without '=' fails there with ArrayIndexOutOfBoundsException.
	private List<String> inclusions;

	// A null inclusions string throws NullPointerException at the split. The XML must bind to
	// ConfigurationData, or the reader's exception escapes the constructor.
	public WebLogicJmxImport(String hostname, Integer port, String username, String password, String xml, String exclusions, String inclusions) throws Exception {
		super(hostname, port, username, password, exclusions);

		if (log.isDebugEnabled())
			log.debug("New XML >>" + xml + "<< XML");

		this.inclusions = Arrays.asList(inclusions.split(","));

		if (this.inclusions == null || this.inclusions.size() == 0) {
			throw new RapidDeployException("RapidDeploy inclusions have not been set in the panel.");
		}

		// Sorted here, just as the existing tree is sorted in configureDomain, so both sides have
		// the same order when they are compared.
		this.newConfigurationData = XMLFileToObjectReader.xmlToObject(ConfigurationData.class, xml);
		newConfigurationData.sortAll();
	}

	// On any failure stopEdit runs before the same exception is rethrown. The identical-trees path
	// calls stopEdit itself, and the success path ends with save and activate.
	public void setConfiguration() throws InstanceNotFoundException, Exception {

		try {
			configureDomain();
		} catch (Exception e) {
			stopEdit();
			throw e;
		}
	}

	private void configureDomain() throws InstanceNotFoundException, Exception {

		if (newConfigurationData == null)
			throw new Exception("newConfigurationData is null!");

		if (log.isDebugEnabled())
			log.debug("List of unactivated changes for root: " + this.getCfgRoot());

		if (listUnactivated()) {
			undo();
			undoUnactivatedChanges();
		}

		existingConfigurationData = getConfigurationAsObject();
		existingConfigurationData.sortAll();

		// This XML string is used only by the debug log below.
		String xml = ObjectToXMLFileWriter.objectToXml(existingConfigurationData, true);

		if (log.isDebugEnabled())
			log.debug("XML >>" + xml + "<< XML");

		// Runs before compareAll, so any change it makes to the new tree is part of the diff.
		newConfigurationData.preOrderTree(existingConfigurationData);

		net.sf.sojo.common.ObjectUtil objectUtil = new net.sf.sojo.common.ObjectUtil();

		// The existing tree is passed first, so differentValue1 holds the old value and
		// differentValue2 holds the new one. A null result means the trees are equal.
		CompareResult[] results = objectUtil.compareAll(existingConfigurationData, newConfigurationData);

		// Nothing was changed, so the session is stopped with no save or activate.
		if (results == null) {
			log.info("Comparison is identical!");
			stopEdit();
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Overview of changes for: " + this.getCfgRoot());

			for (CompareResult result : results) {
				if (log.isDebugEnabled())
					log.debug("\t\tPath: " + result.differentPath);

				if (result.differentValue1 != null && log.isDebugEnabled())
					log.debug("\t\tUpdating old configration: >>" + result.differentValue1.toString() + "<<");

				if (result.differentValue2 != null && log.isDebugEnabled())
					log.debug("\t\tWith new configration: >>" + result.differentValue2.toString() + "<<");
				if (log.isDebugEnabled())
					log.debug("\t\t");
			}
		}

		// Differences are applied one at a time, in the order compareAll returns them.
		for (CompareResult result : results) {
			if (log.isDebugEnabled())
				log.debug("Path: " + result.differentPath + " Index: " + result.index);

			if (result.differentValue1 != null && log.isDebugEnabled())
				log.debug("\t\tUpdating old configration: >>" + result.differentValue1.toString() + "<<");

			if (result.differentValue2 != null && log.isDebugEnabled())
				log.debug("\t\tWith new configration: >>" + result.differentValue2.toString() + "<<");

			String path = result.differentPath;
			Object nestedObject;
			boolean addOrUpdate = true;

			// A path that resolves in the new tree is an add or update. If the lookup throws, the
			// path exists only in the old tree and is treated as a removal. If it is missing there
			// too, the exception reaches setConfiguration.
			try {
				nestedObject = net.sf.sojo.navigation.PathExecuter.getNestedProperty(newConfigurationData, path);
			} catch (Exception e) {
				nestedObject = net.sf.sojo.navigation.PathExecuter.getNestedProperty(existingConfigurationData, path);
				addOrUpdate = false;
			}

			if (log.isDebugEnabled())
				log.debug("\t\tObject type: " + nestedObject.getClass().getCanonicalName());

			processNestedObject(nestedObject, addOrUpdate, path);
		}

		// Runs once, after every difference has been handled. Handlers log and swallow most
		// server-call failures, so one failed change does not block saving the rest.
		save();
		activate();

		log.info("The JMX update has completed.");

	}

	// Dispatches on the type of the resolved object. Strings go to attribute changes,
	// EnvironmentProperty objects to property adds, and ConfigurationData to MBean create or
	// destroy. A removed String or property matches no branch and is ignored.
	private void processNestedObject(Object nestedObject, boolean addOrUpdate, String path)
			throws MalformedObjectNameException, NullPointerException, InstanceNotFoundException, MBeanException, ReflectionException, IOException, AttributeNotFoundException,
			InvalidAttributeValueException {

		if (nestedObject instanceof Class) {
			// A Class value stands for no data of its own, so the parent path's object is used
			// instead, taken from the same tree the path was found in.
			path = getParentPath(path);

			if (addOrUpdate)
				nestedObject = net.sf.sojo.navigation.PathExecuter.getNestedProperty(newConfigurationData, path);
			else
				nestedObject = net.sf.sojo.navigation.PathExecuter.getNestedProperty(existingConfigurationData, path);

			if (log.isDebugEnabled())
				log.debug("\t\tObject type: " + nestedObject.getClass().getCanonicalName());

		}

		if (nestedObject instanceof String && addOrUpdate) {
			processChangedAttribute(nestedObject, path);
			return;
		}

		if (nestedObject instanceof EnvironmentProperty && addOrUpdate) {
			processAddedProperty(nestedObject, path);
			return;
		}

		if (nestedObject instanceof ConfigurationData && addOrUpdate) {
			processAddedConfigurationData(nestedObject);
			return;
		}

		if (nestedObject instanceof ConfigurationData && !addOrUpdate) {
			processDeletedConfigurationData(nestedObject);
			return;
		}
	}

	// For "a.b.c" this returns "a.b". A path without '.' gives "", the root node, and "" gives
	// null, which ends the upward walks.
	private String getParentPath(String path) {
		try {
			return path.substring(0, path.lastIndexOf("."));
		} catch (IndexOutOfBoundsException e) {
			return path.isEmpty() ? null : "";
		}
	}

	// Walks up from the changed value's path in the new tree, for example "x.y.z", then "x.y",
	// then "x", then "" and finally null. It remembers the nearest EnvironmentProperty it meets
	// and sets that property on the first ConfigurationData ancestor found afterwards, when the
	// property has both a key and a type. The nestedObject argument is replaced on the first pass.
	// If no match is found before the walk ends, nothing is sent to the server.
	private void processChangedAttribute(Object nestedObject, String path) throws MalformedObjectNameException, NullPointerException {

		if (log.isDebugEnabled())
			log.debug("processChangedAttribute");

		EnvironmentProperty property = null;

		while (path != null) {
			nestedObject = net.sf.sojo.navigation.PathExecuter.getNestedProperty(newConfigurationData, path);

			if (log.isDebugEnabled())
				log.debug("Applying change to : " + nestedObject + " Class: " + nestedObject.getClass().getCanonicalName());

			if (nestedObject instanceof EnvironmentProperty) {
				property = (EnvironmentProperty) nestedObject;

				if (log.isDebugEnabled())
					log.debug("Got Property Key: " + property.getKey() + " Type: " + property.getType());
			}

			// A property without a key or type does not stop the walk. An EnvironmentProperty
			// found higher up replaces it.
			if (nestedObject instanceof ConfigurationData && property != null && property.getKey() != null && property.getType() != null) {

				if (log.isDebugEnabled())
					log.debug("Got Node: " + ((ConfigurationData) nestedObject).getNode());

				ObjectName configObject = new ObjectName(((ConfigurationData) nestedObject).getNode());
				Attribute attr = new Attribute(property.getKey(), getObjFromProperty(property.getValue(), property));

				try {
					connection.setAttribute(configObject, attr);
					if (log.isDebugEnabled())
						log.debug("Set attribute: " + attr.getName() + " - complete");
				} catch (AttributeNotFoundException e) {
					// Whether the call succeeds or fails, the break below ends the walk after this
					// single attempt.
					log.warn("Attribute not found.");
				} catch (Exception e) {
					log.error("Set attribute: " + attr.getName() + ":" + attr.getValue() + " - failed", e);
				}
				property = null;
				break;
			}

			path = getParentPath(path);
		}

	}

	// Uses the same upward walk as processChangedAttribute, but handles three kinds of node
	// differently.
	private void processAddedProperty(Object nestedObject, String path)
			throws MalformedObjectNameException, NullPointerException, InstanceNotFoundException, MBeanException, ReflectionException, IOException {

		if (log.isDebugEnabled())
			log.debug("processAddedProperty");

		EnvironmentProperty property = null;

		while (path != null) {

			if (log.isDebugEnabled())
				log.debug("Applying change: " + nestedObject);

			nestedObject = net.sf.sojo.navigation.PathExecuter.getNestedProperty(newConfigurationData, path);

			if (nestedObject instanceof EnvironmentProperty) {
				property = (EnvironmentProperty) nestedObject;

				if (log.isDebugEnabled())
					log.debug("Got Property Key: " + property.getKey() + " Type: " + property.getType());
			}

			if (nestedObject instanceof ConfigurationData && property != null && property.getKey() != null && property.getType() != null) {
				boolean goUp = false;
				String node = ((ConfigurationData) nestedObject).getNode();

				if (log.isDebugEnabled())
					log.debug("Got Node: " + ((ConfigurationData) nestedObject).getNode());

				ObjectName configObject = new ObjectName(node);
				Attribute attr = new Attribute(property.getKey(), getObjFromProperty(property.getValue(), property));

				try {
					// Key "Name" on a node whose name ends in "Properties" means a new entry.
					// createProperty is invoked with the property value, and both "Name" and
					// "Value" of the returned MBean are then set to that converted value.
					if (node.endsWith("Properties") && property.getKey().equals("Name")) { // Create a new property
						String action = "createProperty";
						ObjectName newObjectName = (ObjectName) connection.invoke(configObject, action, new Object[] { property.getValue() }, new String[] { "java.lang.String" });
						connection.setAttribute(newObjectName, attr);

						attr = new Attribute("Value", getObjFromProperty(property.getValue(), property));
						connection.setAttribute(newObjectName, attr);
					} else {
						// The node string contains "Properties[" and ends with "]". A failure is
						// ignored, and the same property is retried on each higher
						// ConfigurationData ancestor until another branch succeeds or the root is
						// passed.
						if (node.matches(".*Properties\\[.*\\]$")) { // New Property Value
							try {
								connection.setAttribute(configObject, attr);
							} catch (Exception e) {
								// ignored, the parent node is tried next
							}
							goUp = true; // keep the same property and try the parent node
						} else {
							connection.setAttribute(configObject, attr);
						}
					}

					if (log.isDebugEnabled())
						log.debug("Set attribute: " + attr.getName() + " - complete");

				} catch (AttributeNotFoundException e) {
					log.warn("Attribute not found.");
				} catch (Exception e) {
					log.error("Set attribute: " + attr.getName() + ":" + attr.getValue() + " - failed", e);
				}

				// Skips the reset, so the property found earlier is kept for the parent node.
				if (goUp) {
					path = getParentPath(path);
					continue;
				}

				property = null;

				break;
			}

			path = getParentPath(path);
		}

	}

	// Invokes "destroy" plus the node's Type key on the parent MBean, with the node's ObjectName
	// as the argument. For example, Type=Foo calls destroyFoo. A malformed or null node or parent
	// name throws before the try block. Failures inside invoke are only logged.
	private void processDeletedConfigurationData(Object nestedObject) throws MalformedObjectNameException, NullPointerException {

		if (log.isDebugEnabled())
			log.debug("processDeletedConfigurationData");

		if (log.isDebugEnabled())
			log.debug("Got New Node       : " + ((ConfigurationData) nestedObject).getNode());

		if (log.isDebugEnabled())
			log.debug("\tWith parent    : " + ((ConfigurationData) nestedObject).getMbeanParent());

		ObjectName configObject = new ObjectName(((ConfigurationData) nestedObject).getNode());
		ObjectName parentConfigObject = new ObjectName(((ConfigurationData) nestedObject).getMbeanParent());

		try {
			String action = "destroy" + configObject.getKeyProperty("Type");

			if (log.isDebugEnabled())
				log.debug("Invoking: " + action + " On: " + parentConfigObject.getCanonicalName() + " For: " + configObject.getKeyProperty("Name"));

			connection.invoke(parentConfigObject, action, new Object[] { configObject }, new String[] { "javax.management.ObjectName" });

			if (log.isDebugEnabled())
				log.debug("Delete object: " + configObject.getCanonicalName() + " - complete");
		} catch (Exception e) {
			log.error("MBean: " + configObject.getCanonicalName() + " could not be destroyed", e);
		}
	}

	// For a node with Type=Foo and Name=bar, invokes createFoo("bar") on the parent MBean, then
	// links children through handleChildren. A null or blank parent only logs a warning. Any
	// failure after the parent name is built is logged, not rethrown.
	private void processAddedConfigurationData(Object nestedObject) throws MalformedObjectNameException, NullPointerException, InstanceNotFoundException, MBeanException,
			ReflectionException, IOException, AttributeNotFoundException, InvalidAttributeValueException {

		if (log.isDebugEnabled())
			log.debug("processAddedConfigurationData");

		String node = ((ConfigurationData) nestedObject).getNode();
		String parent = ((ConfigurationData) nestedObject).getMbeanParent();

		if (log.isDebugEnabled())
			log.debug("Got New Node       >>" + node + "<<");

		if (log.isDebugEnabled())
			log.debug("\tWith parent    >>" + parent + "<<");

		ObjectName configObject = new ObjectName(node);

		if (parent == null || parent.trim().equals("")) {
			log.warn("Ignoring configuration object with an empty parent.");
		} else {
			ObjectName parentConfigObject = new ObjectName(parent);
			try {
				String action = "create" + configObject.getKeyProperty("Type");

				if (log.isDebugEnabled())
					log.debug("Invoking: " + action + " On: " + parentConfigObject.getCanonicalName() + " For: " + configObject.getKeyProperty("Name"));

				ObjectName newObjectName = (ObjectName) connection.invoke(parentConfigObject, action, new Object[] { configObject.getKeyProperty("Name") },
						new String[] { "java.lang.String" });

				handleChildren(newObjectName, (ConfigurationData) nestedObject);

				if (log.isDebugEnabled())
					log.debug("Add object: " + configObject.getCanonicalName() + " - complete");
			} catch (Exception e) {
				log.error("MBean: " + configObject.getCanonicalName() + " could not be created", e);
			}
		}

	}

	// For each inclusion "frag=attr" whose frag occurs in the new MBean's canonical name, it reads
	// attr as an ObjectName and gives that MBean the new object's Name key. Several matching
	// inclusions each apply. Exceptions propagate to processAddedConfigurationData, which logs
	// them.
	public void handleChildren(ObjectName newObjectName, ConfigurationData configurationData) throws Exception {

		for (String inclusion : inclusions) {
			String pathName = inclusion.split("=")[0];
			String resource = inclusion.split("=")[1];
			// A plain substring test on the whole canonical name, so a fragment can match the
			// domain or any key, not only the type.
			if (newObjectName.getCanonicalName().contains(pathName)) {
				ObjectName jdbcObj = (ObjectName) connection.getAttribute(newObjectName, resource);
				this.connection.setAttribute(jdbcObj, new Attribute("Name", newObjectName.getKeyProperty("Name")));
			}
		}

	}

}
