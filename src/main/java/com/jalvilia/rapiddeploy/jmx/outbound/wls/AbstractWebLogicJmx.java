/*
 * Connects to a WebLogic edit MBean server over JMX, opens an edit session while constructing, and
 * walks the MBean graph into a tree of ConfigurationData nodes that getConfiguration turns into
 * XML. The constructor must complete first: it reads the configuration manager from the
 * EditService MBean and keeps the edit root returned by startEdit. The snapshot and the protected
 * save, activate, undo and stopEdit wrappers all use that state. getConfigurationAsObject walks
 * that root, then each JDBC data source bean and each JMS bean, recursing through ObjectName
 * attributes. The recursion shares traversedObjectNames and number through the instance, so an
 * MBean already recorded is not descended into again.
 */
package com.jalvilia.rapiddeploy.jmx.outbound.wls;

import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asks JAXB to bind these list and bean types too whenever this class is bound.
 */
@XmlSeeAlso({ ArrayList.class, AbstractList.class, ConfigurationData.class, 
    EnvironmentProperty.class })
public abstract class AbstractWebLogicJmx {

	private static final Log log = LogFactory
			.getLog(AbstractWebLogicJmx.class);

	// Used for every attribute read and operation invoke; taken from jmxConnection in the
	// constructor.
	protected MBeanServerConnection connection;
	protected JMXConnector jmxConnection;
	// The fixed EditService MBean name; configManager is read from its ConfigurationManager
	// attribute.
	protected ObjectName absService;
	private ObjectName configManager;
	// Edit-tree root returned by startEdit; the snapshot walk begins here.
	private ObjectName cfgRoot;
	private ConfigurationData configurationData;
	// Canonical names already visited, filled by checkObjectNames; the configuration manager is
	// added before the walk starts.
	private List<String> traversedObjectNames = new ArrayList<String>();
	// Substrings tested against attribute names by isExcluded.
	private String[] exclusions;

	public AbstractWebLogicJmx(String hostname, Integer port, String username,
			String password, String exclusions) throws Exception {

		try {
			// The name is a constant, so a parse failure is treated as a programming error and
			// rethrown unchecked.
			absService = new ObjectName(
					"com.bea:Name=EditService,Type=weblogic.management."
							+ "mbeanservers.edit.EditServiceMBean");
		} catch (MalformedObjectNameException e) {
			throw new AssertionError(e.getMessage());
		}

		// Pieces are not trimmed: "a, b" gives "a" and " b". Null exclusions exclude nothing.
		this.exclusions = exclusions == null ? new String[0] : exclusions.split(",");

		if (log.isDebugEnabled())
			log.debug("Getting connection... ");
		// A null port throws NullPointerException here, before any connection attempt.
		jmxConnection = WebLogicJmxHelper.createConnection(hostname,
				port.toString(), username, password);
		connection = jmxConnection.getMBeanServerConnection();

		if (log.isDebugEnabled())
			log.debug("Got connection: " + connection.toString());

		// configManager must be set before startEditSession runs, because that method invokes
		// startEdit on it.
		configManager = (ObjectName) connection.getAttribute(absService,
				"ConfigurationManager");
		// If another edit session holds the lock, startEditSession throws and construction fails.
		cfgRoot = startEditSession();

	}

	 // Builds a new root node named RapidDeployWLSConfiguration and adds one subtree for the edit
	 // root, then one per JDBC data source bean and one per JMS bean. It sorts the root's children
	 // before returning. The result is also kept in the configurationData field.
	 public ConfigurationData getConfigurationAsObject() throws InstanceNotFoundException, Exception {

		if (log.isDebugEnabled())
			log.debug("Take snapshot: Start");

		if (log.isDebugEnabled())
			log.debug("Domain Configuration: " + connection.getMBeanCount());

		if (log.isDebugEnabled())
			log.debug("Domain Config: " + configManager.toString() + " "
							+ configManager.getKeyProperty("Name") + " "
							+ configManager.getKeyProperty("Location"));
		displayKeyProperties(configManager);

		// This first query only feeds the debug listing below; the same query runs again for the
		// real walk.
		Set oNames = connection.queryNames(new ObjectName("com.bea:*,Type"
				+ "=weblogic.j2ee.descriptor.wl.JDBCDataSourceBean"), null);
		if (log.isDebugEnabled()) {
			for (Iterator itor = oNames.iterator(); itor.hasNext();) {
				ObjectName oNameInst = (ObjectName) itor.next();

				MBeanInfo mbeanInfo = connection.getMBeanInfo(oNameInst);

				log.debug("MBean Class Name: " + mbeanInfo.getClassName());
				log.debug("Query Name      : "
								+ oNameInst.getCanonicalName() + " Class: "
								+ oNameInst.getClass().getCanonicalName());
			}
		}
		configurationData = new ConfigurationData();
		configurationData.setNode("RapidDeployWLSConfiguration");
		ConfigurationData configurationData1 = new ConfigurationData();
		configurationData1.setNode(connection.getObjectInstance(cfgRoot).getObjectName().toString());
		// Recording the configuration manager as visited stops an ObjectName attribute that points
		// back to it from being followed.
		this.traversedObjectNames.add(configManager.getCanonicalName());
		// The edit root starts with an empty indent prefix; its children and properties go into
		// configurationData1, which is then attached to the root.
		configurationData.addConfigurationData(getRecursiveAttributesForObject(
				cfgRoot, "",configurationData1));
		
		oNames = connection.queryNames(
				new ObjectName("com.bea:*,Type=weblogic.j2ee.descriptor."
						+ "wl.JDBCDataSourceBean"), null);

		// Top-level data source beans skip the checkObjectNames test, so each one is walked even
		// if it was reached through the edit root; its descendants still go through the visited
		// check.
		for (Iterator itor = oNames.iterator(); itor.hasNext();) {
			ObjectName oNameInst = (ObjectName) itor.next();
			ConfigurationData configurationDataJdbc = new ConfigurationData();
			configurationDataJdbc.setNode(connection.getObjectInstance(oNameInst).getObjectName().toString());
			configurationData.addConfigurationData(getRecursiveAttributesForObject(
					oNameInst, "",configurationDataJdbc));

		}
		oNames = connection.queryNames(new ObjectName("com.bea:*,Type="
				+ "weblogic.j2ee.descriptor.wl.JMSBean"), null);

		for (Iterator itor = oNames.iterator(); itor.hasNext();) {
			ObjectName oNameInst = (ObjectName) itor.next();
			ConfigurationData configurationDataJms = new ConfigurationData();
			configurationDataJms.setNode(connection.getObjectInstance(oNameInst).getObjectName().toString());
			configurationData.addConfigurationData(getRecursiveAttributesForObject(
					oNameInst, "",configurationDataJms));
		}
		if (log.isDebugEnabled())
			log.debug("Take snapshot: End");

		// Sorts only the root's direct children; each nested node was sorted at the end of its own
		// recursive call.
		configurationData.sortNodes();
		
		return configurationData;
	} 
	 
	 // Takes the same snapshot as getConfigurationAsObject and renders it with
	 // ObjectToXMLFileWriter; the full XML is logged at debug level.
	 public String getConfiguration() throws InstanceNotFoundException, Exception{
		 ConfigurationData configurationData = getConfigurationAsObject();
		 String xml = ObjectToXMLFileWriter.objectToXml(configurationData, true);
		 if(log.isDebugEnabled()){
			 log.debug("XML >>" + xml + "<< XML");
		 }
		 return xml;
	 }
	 
	// Shared by every recursive call; within this class it only shows up in the debug indent
	// prefix.
	protected int number = 0;

	// Reads each attribute of oName and follows set ObjectName and ObjectName[] attributes into
	// child nodes added to configurationData. Set Boolean, String, Long, Integer, String[] and
	// Properties attributes are collected as EnvironmentProperty entries. Returns the same
	// configurationData instance that was passed in.
	protected ConfigurationData getRecursiveAttributesForObject(ObjectName oName, 
			String whiteSpace, ConfigurationData configurationData) throws Exception {

		MBeanAttributeInfo[] objectInfoList = WebLogicJmxHelper
				.getMBeanInfo(connection, oName);
		List<EnvironmentProperty> environmentPropertyList = new ArrayList<EnvironmentProperty>();
		// With number at 0, an empty prefix becomes "0    ". A child walked after number reaches 1
		// gets "0    1    ".
		whiteSpace = whiteSpace +  number + "    ";
		if (log.isDebugEnabled())
			log.debug(whiteSpace + "Processing ObjectName : "
					+ oName.getCanonicalName());

		for (MBeanAttributeInfo info : objectInfoList) {
			// A failure on any one attribute is caught at the bottom of the loop and logged, so
			// the remaining attributes are still read.
			try {

				if (log.isDebugEnabled())
					log.debug(whiteSpace + "Processing Attribute Name: "
							+ info.getName() + " Type: " + info.getType());

				if (!isExcluded(info.getName())) {

					// Probe read: an attribute that throws when read, or whose value is null
					// (getClass then throws NullPointerException), is logged and skipped.
					try {
						connection.getAttribute(oName, info.getName())
								.getClass();
						if (log.isDebugEnabled())
							log.debug(whiteSpace
							+ "Processing Attribute Class: "
							+ connection.getAttribute(oName, info.getName()).getClass());
						
					} catch (Exception e) {
						log.error(whiteSpace + "           Could not get class ");
						continue;
					}

					// The attribute is read again for each type test and value use. Dispatch is by
					// exact runtime class, so any other class ends in the final error log.
					if (connection.getAttribute(oName, info.getName())
							.getClass() == javax.management.ObjectName[].class) {

						javax.management.ObjectName[] objectNames = (javax.management.ObjectName[])
							connection.getAttribute(oName, info.getName());
						
						// In every type branch, only attributes the MBean reports as set through
						// isSet are followed or recorded; unset ones are only logged.
						Boolean result = checkIsSet(oName, info);
						
						if (result){
							for (javax.management.ObjectName objectName : objectNames) {
								// A child is walked only if its canonical name has not been
								// recorded yet, which stops back-references from being walked
								// again.
								if (checkObjectNames(objectName.getCanonicalName())) {
									// Incremented before the recursive call here, but after it in
									// the single ObjectName branch, so the two branches give
									// children different indent numbers.
									number++;
									ConfigurationData configData = new ConfigurationData();
									configData.setNode(connection.getObjectInstance(objectName).getObjectName().toString());
									try{
										// The child's Parent is recorded when it can be read as an
										// ObjectName; any failure leaves it unset and the child is
										// still walked.
										configData.setMbeanParent(((ObjectName)connection.getAttribute(objectName, "Parent")).getCanonicalName());
									}
									catch(Exception ex){}
									configurationData.addConfigurationData(getRecursiveAttributesForObject(objectName,whiteSpace,configData));
								}
							}
						}
						else{
							if (log.isDebugEnabled())
								log.debug(whiteSpace
								+ "ObjectName[] ATTRIBUTE UNSET ");
						}
					} else if (connection.getAttribute(oName, info.getName())
							.getClass() == javax.management.ObjectName.class) {

						Boolean result = checkIsSet(oName, info);
						
						if (result){
							javax.management.ObjectName objectName = (javax.management.ObjectName)
							connection.getAttribute(oName, info.getName());
							ConfigurationData configData = new ConfigurationData();
							if (checkObjectNames(objectName.getCanonicalName())) {
								configData.setNode(connection.getObjectInstance(objectName).getObjectName().toString());
								try{
									configData.setMbeanParent(((ObjectName)connection.getAttribute(objectName, "Parent")).getCanonicalName());
								}
								catch(Exception ex){}
								configurationData.addConfigurationData(getRecursiveAttributesForObject(objectName,whiteSpace,configData));
								number++;
								
							}
						}
						else{
							if (log.isDebugEnabled())
								log.debug(whiteSpace
								+ "ObjectName ATTRIBUTE UNSET ");

						}
					} else if (connection
							.getAttribute(oName, info.getName()).getClass() == java.lang.Boolean.class) { 

						Boolean result = checkIsSet(oName, info);
						
						if (result){
							Boolean value = (Boolean) 
								connection.getAttribute(oName, info.getName());
							
							// Stores the name, the value as text and the canonical class name,
							// e.g. true becomes ("Enabled"-style name, "true",
							// "java.lang.Boolean"). These class names are the type strings that
							// getObjFromProperty compares against.
							environmentPropertyList.add(new EnvironmentProperty
									(info.getName(), value.toString(), 
											connection.getAttribute(oName, info.getName()).getClass().getCanonicalName()));
							
							if (log.isDebugEnabled())
								log.debug(whiteSpace + "Value: " + value);
						}
						else{
							if (log.isDebugEnabled())
								log.debug(whiteSpace
								+ "Boolean ATTRIBUTE UNSET ");
						}
							
					} else if (connection.getAttribute(oName, info.getName())
							.getClass() == java.lang.String.class) {

						Boolean result = checkIsSet(oName, info);
						
						if (result){
							String value = (String) 
							connection.getAttribute(oName, info.getName());
							
							environmentPropertyList.add(new EnvironmentProperty
									(info.getName(), value, 
											connection.getAttribute(oName, info.getName()).getClass().getCanonicalName()));
							
							if (log.isDebugEnabled())
								log.debug(whiteSpace + "Value: " + value);
						}
							
						else{
							if (log.isDebugEnabled())
								log.debug(whiteSpace
								+ "String ATTRIBUTE UNSET ");
						}

					} else if (connection.getAttribute(oName, info.getName())
							.getClass() == java.lang.Long.class) {

						Boolean result = checkIsSet(oName, info);
						
						if (result){
							Long value = (Long) 
							connection.getAttribute(oName, info.getName());
							
							environmentPropertyList.add(new EnvironmentProperty
									(info.getName(), value.toString(), 
											connection.getAttribute(oName, info.getName()).getClass().getCanonicalName()));
							
							if (log.isDebugEnabled())
								log.debug(whiteSpace + "Value: " + value);
						}
						
						else{
							if (log.isDebugEnabled())
								log.debug(whiteSpace
								+ "Long ATTRIBUTE UNSET ");
						}
							

					} else if (connection.getAttribute(oName, info.getName())
							.getClass() == java.lang.Integer.class) {

						Boolean result = checkIsSet(oName, info);
						
						if (result){
							Integer value = (Integer) 
							connection.getAttribute(oName, info.getName());
							
							environmentPropertyList.add(new EnvironmentProperty
									(info.getName(), value.toString(), 
											connection.getAttribute(oName, info.getName()).getClass().getCanonicalName()));
							
							if (log.isDebugEnabled())
								log.debug(whiteSpace + "Value: " + value);
						}
						
						else{
							if (log.isDebugEnabled())
								log.debug(whiteSpace
								+ "Integer ATTRIBUTE UNSET ");
						}
							

					} else if (connection.getAttribute(oName, info.getName())
							.getClass() == java.lang.String[].class) {

						Boolean result = checkIsSet(oName, info);
						
						if (result){
							String[] values = (String[]) 
							connection.getAttribute(oName, info.getName());
							// Joined with commas, e.g. {"a","b"} becomes "a,b", which
							// getObjFromProperty splits back on commas.
							environmentPropertyList.add(new EnvironmentProperty
									(info.getName(), StringUtils.join(values, ","), 
											connection.getAttribute(oName, info.getName()).getClass().getCanonicalName()));
							if (log.isDebugEnabled())
								log.debug(whiteSpace + "Value: " + values);
						}
						
						else{
							if (log.isDebugEnabled())
								log.debug(whiteSpace
								+ "String[] ATTRIBUTE UNSET ");
						}

					} else if (connection.getAttribute(oName, info.getName())
							.getClass() == java.util.Properties.class) {

						Boolean result = checkIsSet(oName, info);
						
						if (result){
							if (log.isDebugEnabled())
								log.debug(whiteSpace
								+ "Got Properties");
							Properties values = (Properties) 
							connection.getAttribute(oName, info.getName());
							// Stored as the Hashtable text form, e.g. {a=1, b=2};
							// getObjFromProperty has no Properties branch and returns such text
							// unchanged.
							environmentPropertyList.add(new EnvironmentProperty
									(info.getName(), values.toString(), 
											connection.getAttribute(oName, info.getName()).getClass().getCanonicalName()));
							
							if (log.isDebugEnabled())
								log.debug(whiteSpace + "Value: " + values);
						}
						
						else{
							if (log.isDebugEnabled())
								log.debug(whiteSpace
								+ "Properties ATTRIBUTE UNSET ");
						}
							

					}
					
					else 
						log.error("************** Unset class: " + connection
								.getAttribute(oName, info.getName()).getClass()
								.getSimpleName());

				} else {
					if (log.isDebugEnabled())
						log.debug(whiteSpace
								+ "Ignoring Attribute: " + info.getName());

				}
			} catch (Exception ex) {
				log.error("Error: ", ex);
			}

		}
		
		// Sorts this node's child nodes, then hands it the property list built during this call.
		configurationData.sortNodes();
		configurationData.setConfigurationList(environmentPropertyList);

		return configurationData;

	}

	// Calls the MBean's isSet operation for the attribute name. Any failure counts as not set,
	// including an MBean without that operation, a null result or a non-Boolean result.
	private boolean checkIsSet(ObjectName oName, MBeanAttributeInfo info) {

		try{
		    Object results = connection.invoke(oName,"isSet", new Object[] { new String(info.getName()) }, 
		    		new String[] { "java.lang.String" });
		    return ((Boolean) results).booleanValue();
		}
		catch(Exception ex){
			return false;
		}
	
		
	}

	// Returns true only the first time a name is seen, recording it as traversed.
	private boolean checkObjectNames(String objectName) {

		// A linear scan by string equality, so each check costs more as more MBeans are visited.
		for (String existingObjectName : this.traversedObjectNames) {
			if (existingObjectName.equals(objectName)) {
				return false;
			}
		}

		this.traversedObjectNames.add(objectName);
		return true;

	}

	protected void displayKeyProperties(ObjectName name) {
		for (Iterator i = name.getKeyPropertyList().keySet().iterator(); i
				.hasNext();)
			log.debug("Key: " + (String) i.next());
	}

	// Tests each piece as a substring, e.g. exclusions "Pass,Key" exclude "Password" and
	// "KeyStore". An empty piece, as from "" or "a,,b", is contained in every name and so excludes
	// all attributes.
	private boolean isExcluded(String name) {

		for (String pattern : exclusions) {
			if (name.contains(pattern)) {
				return true;
			}
		}

		return false;

	}

	// Passes 60000 and 120000 as the two Integer arguments of startEdit. A null result is taken to
	// mean another session holds the lock and becomes an exception.
	protected ObjectName startEditSession() throws Exception {
		
		if (log.isDebugEnabled())
			log.debug("Start Jmx edit session");
		ObjectName configManagerRoot = (ObjectName) connection.invoke(configManager, "startEdit", 
				new Object[]{ Integer.valueOf(60000), Integer.valueOf(120000) }, 
				new String[]{ "java.lang.Integer", "java.lang.Integer" });

		if (configManagerRoot == null) {
			throw new Exception(
					"Another Edit session is in progress, aborting.");
		}
		return configManagerRoot;
	}

	// This and the following wrappers each invoke the operation of the same name on configManager
	// and return the ObjectName it yields; all of them depend on the constructor having set
	// configManager.
	protected ObjectName save() throws Exception {
		if (log.isDebugEnabled())
			log.debug("Save Jmx changes");
		ObjectName task = (ObjectName) connection.invoke(configManager, "save", null, null);

		return task;
	}

	protected ObjectName activate() throws Exception {
		
		if (log.isDebugEnabled())
			log.debug("Activate Jmx changes");
		// The only wrapper with an argument: a Long of 120000.
		ObjectName task = (ObjectName) connection.invoke(configManager, "activate", 
				new Object[]{ Long.valueOf(120000L) }, new String[]{ "java.lang.Long" });

		return task;
	}

	protected ObjectName undo() throws Exception {

		if (log.isDebugEnabled())
			log.debug("Undo Jmx changes");
		ObjectName task = (ObjectName) connection.invoke(configManager, "undo", 
				null, null);

		return task;
	}

	protected ObjectName stopEdit() throws Exception {
		if (log.isDebugEnabled())
			log.debug("Stop Jmx edit session");
		ObjectName task = (ObjectName) connection.invoke(configManager, "stopEdit", 
				null, null);

		return task;
	}

	protected ObjectName undoUnactivatedChanges() throws Exception {

		if (log.isDebugEnabled())
			log.debug("Undo all unactivated changes");
		ObjectName task = (ObjectName) connection.invoke(configManager, "undoUnactivatedChanges", 
				null, null);

		return task;
	}

	// Logs each entry of the UnactivatedChanges attribute and returns true when there is at least
	// one.
	protected boolean listUnactivated() throws Exception {

		Object[] list = (Object[]) connection.getAttribute(configManager,
				"UnactivatedChanges");

		int length = list.length;
		for (int i = 0; i < length; i++) {
			log.info("Unactivated change: " + list[i].toString());
		}

		if (length > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	// Turns stored text back into a typed value by the property's type name. For example,
	// java.lang.Integer with "42" gives 42, and java.lang.String[] with "a,b" gives {"a","b"}.
	// Other types return object unchanged. Each converting branch casts to String, and text that
	// cannot be parsed as a number throws NumberFormatException.
	protected Object getObjFromProperty(Object object, EnvironmentProperty property){
		
		if (property.getType().equals("java.lang.String")){
			return (String) object;
		}
		else if (property.getType().equals("java.lang.Integer")){
			return Integer.valueOf((String)object);
		}	
		else if (property.getType().equals("java.lang.Boolean")){
			return Boolean.valueOf((String)object);
		}
		
		else if (property.getType().equals("java.lang.Long")){
			return Long.valueOf((String)object);
		}
		else if (property.getType().equals("java.lang.String[]")){
			String[] str = ((String)object).split(",");
			return str;
		}	
		else
			return object;
	}
	

	public MBeanServerConnection getConnection() {
		return connection;
	}

	// Replaces only the connection used for reads and invokes; jmxConnection keeps its value.
	public void setConnection(MBeanServerConnection connection) {
		this.connection = connection;
	}

	public ObjectName getConfigManager() {
		return configManager;
	}

	public void setConfigManager(ObjectName configManager) {
		this.configManager = configManager;
	}

	public ObjectName getCfgRoot() {
		return cfgRoot;
	}

	public void setCfgRoot(ObjectName cfgRoot) {
		this.cfgRoot = cfgRoot;
	}

}
