// Stand-in for a WebSphere deployment manager (not available here): the cell that the admin client connects to.
// It holds in memory the configuration documents of the profile named by USER_INSTALL_ROOT (system property or
// environment variable): every XML file under <profile>/config/cells (and config/templates), one configuration
// object per element. The config service and AppManagement stand-ins read and change it; nothing is written back.
package com.ibm.websphere.management;

import com.ibm.websphere.management.application.AppNotification;
import com.ibm.websphere.management.exception.ConnectorException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class StandInCell implements AdminClient {

	private static final Map<String, StandInCell> CELLS = new HashMap<String, StandInCell>();

	/** One object of the configuration: an element of a configuration document. */
	public static class ConfigObject {
		public String type;
		public String contextUri;
		public String href;
		public String displayName;
		public boolean template;
		public final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		public final Map<String, List<ConfigObject>> relationships = new LinkedHashMap<String, List<ConfigObject>>();
		public ObjectName objectName;
	}

	public final String cellName;
	public final List<ConfigObject> objects = new ArrayList<ConfigObject>();
	/** Documents changed since the last save. */
	public final Set<String> unsaved = new LinkedHashSet<String>();
	/** Installed applications: name to the archive it was installed from. */
	public final Map<String, String> applications = new LinkedHashMap<String, String>();
	private final Map<ObjectName, NotificationListener> listeners = new LinkedHashMap<ObjectName, NotificationListener>();
	private final Set<ObjectName> mbeans = new LinkedHashSet<ObjectName>();
	private final ObjectName serverMBean;
	private long sequence;

	public static synchronized StandInCell forProperties(Properties props) throws ConnectorException {
		String root = System.getProperty("USER_INSTALL_ROOT", System.getenv("USER_INSTALL_ROOT"));
		File cells = new File(root == null ? "" : root, "config" + File.separator + "cells");
		File[] cellDirs = cells.listFiles(File::isDirectory);
		if (root == null || cellDirs == null || cellDirs.length == 0) {
			throw new ConnectorException("No cell configuration to connect to at " + props.getProperty("host") + ":"
					+ props.getProperty("port") + ": USER_INSTALL_ROOT [" + root + "] holds no config/cells/<cell>");
		}
		StandInCell cell = CELLS.get(cells.getAbsolutePath());
		if (cell == null) {
			cell = new StandInCell(cells.getParentFile(), cellDirs[0].getName());
			CELLS.put(cells.getAbsolutePath(), cell);
		}
		return cell;
	}

	private StandInCell(File configDir, String cellName) throws ConnectorException {
		this.cellName = cellName;
		try {
			load(configDir, new File(configDir, "cells"), false);
			load(configDir, new File(configDir, "templates"), true);
			for (ConfigObject object : new ArrayList<ConfigObject>(objects)) {
				if (object.href.indexOf('#') < 0) {
					linkDocuments(configDir, object);
				}
				if ("Deployment".equals(object.type)) {
					String uri = object.contextUri;
					applications.put(uri.substring(uri.lastIndexOf('/') + 1), String.valueOf(object.attributes.get("binariesURL")));
				}
			}
			serverMBean = mbean("type=Server,name=dmgr,process=dmgr");
			mbean("type=AppManagement,process=dmgr");
			for (ConfigObject object : objects) {
				if ("ServerCluster".equals(object.type) && !object.template) {
					mbean("type=Cluster,name=" + object.displayName);
				}
				if ("Server".equals(object.type) && "nodeagent".equals(object.displayName) && !object.template) {
					mbean("type=ConfigRepository,process=nodeagent,node=" + segmentAfter(object.contextUri, "nodes"));
				}
			}
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException("Cannot read the cell configuration under " + configDir + ": " + e);
		}
	}

	private ObjectName mbean(String keys) throws MalformedObjectNameException {
		ObjectName name = new ObjectName("WebSphere:cell=" + cellName + "," + keys);
		mbeans.add(name);
		return name;
	}

	private void load(File configDir, File dir, boolean template) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				load(configDir, file, template);
			} else if (file.getName().endsWith(".xml")) {
				String uri = configDir.toURI().relativize(dir.toURI()).getPath().replaceAll("/$", "");
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
				if ("xmi:XMI".equals(root.getTagName())) {
					for (Element element : children(root)) {
						toObject(element, uri, file.getName() + "#" + element.getAttribute("xmi:id"), template);
					}
				} else {
					toObject(root, uri, file.getName(), template);
				}
			}
		}
	}

	/** Joins the root object of a document to the root objects of the documents in <dir>/<relationship>/<name>/. */
	private void linkDocuments(File configDir, ConfigObject root) {
		File[] relationshipDirs = new File(configDir, root.contextUri).listFiles(File::isDirectory);
		for (File relationshipDir : relationshipDirs == null ? new File[0] : relationshipDirs) {
			String document = relationshipDir.getName().replaceAll("s$", "") + ".xml";
			for (ConfigObject child : objects) {
				if (child.href.equals(document) && child.contextUri.startsWith(root.contextUri + "/" + relationshipDir.getName() + "/")
						&& child.contextUri.indexOf('/', root.contextUri.length() + relationshipDir.getName().length() + 2) < 0) {
					root.relationships.computeIfAbsent(relationshipDir.getName(), k -> new ArrayList<ConfigObject>()).add(child);
					child.relationships.put("parent", new ArrayList<ConfigObject>(List.of(root)));
				}
			}
		}
	}

	public ConfigObject toObject(Element element, String contextUri, String href, boolean template) throws MalformedObjectNameException {
		ConfigObject object = new ConfigObject();
		String xmiType = element.getAttribute("xmi:type");
		String tag = xmiType.isEmpty() ? element.getTagName() : xmiType;
		object.type = tag.indexOf(':') >= 0 ? tag.substring(tag.indexOf(':') + 1)
				: Character.toUpperCase(tag.charAt(0)) + tag.substring(1);
		object.contextUri = contextUri;
		object.href = href;
		object.template = template;
		object.displayName = element.getAttribute("name");
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			if (!attr.getName().startsWith("xmi:") && !attr.getName().startsWith("xmlns")) {
				object.attributes.put(attr.getName(), toValue(attr.getValue()));
			}
		}
		Map<String, List<Object>> byTag = new LinkedHashMap<String, List<Object>>();
		for (Element child : children(element)) {
			Object value = child.getAttributes().getLength() == 0 && children(child).isEmpty() ? toValue(child.getTextContent())
					: toObject(child, contextUri, href.replaceAll("#.*", "") + "#" + child.getAttribute("xmi:id"), template);
			byTag.computeIfAbsent(child.getTagName(), k -> new ArrayList<Object>()).add(value);
		}
		for (Map.Entry<String, List<Object>> entry : byTag.entrySet()) {
			object.attributes.put(entry.getKey(), entry.getValue().size() == 1 ? entry.getValue().get(0) : entry.getValue());
		}
		add(object);
		return object;
	}

	/** Names the object and adds it to the configuration. */
	public void add(ConfigObject object) throws MalformedObjectNameException {
		if (object.href.endsWith("#")) {
			object.href = object.href + object.type + "_" + (++sequence);
		}
		Hashtable<String, String> keys = new Hashtable<String, String>();
		keys.put("_Websphere_Config_Data_Id", ObjectName.quote(object.contextUri + "|" + object.href));
		keys.put("_Websphere_Config_Data_Type", object.type);
		keys.put("_Websphere_Config_Data_Display_Name", ObjectName.quote(object.displayName));
		object.objectName = new ObjectName("Websphere", keys);
		objects.add(object);
	}

	private static Object toValue(String text) {
		if ("true".equals(text) || "false".equals(text)) {
			return Boolean.valueOf(text);
		}
		if (text.matches("-?\\d{1,9}")) {
			return Integer.valueOf(text);
		}
		return text;
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}

	public static String segmentAfter(String uri, String label) {
		String[] parts = uri.split("/");
		for (int i = 0; i < parts.length - 1; i++) {
			if (parts[i].equals(label)) {
				return parts[i + 1];
			}
		}
		return null;
	}

	public ConfigObject find(ObjectName name) {
		for (ConfigObject object : objects) {
			if (object.objectName.equals(name)) {
				return object;
			}
		}
		return null;
	}

	/** Sends an application management notification to the listeners, from another thread as a server would. */
	public void notifyListeners(String taskName, String taskStatus, Properties props) {
		AppNotification event = new AppNotification();
		event.taskName = taskName;
		event.taskStatus = taskStatus;
		event.props = props;
		List<Map.Entry<ObjectName, NotificationListener>> targets = new ArrayList<Map.Entry<ObjectName, NotificationListener>>(listeners.entrySet());
		new Thread(() -> {
			for (Map.Entry<ObjectName, NotificationListener> target : targets) {
				Notification notification = new Notification("websphere.admin.appmgmt", target.getKey(), ++sequence, taskName + " " + taskStatus);
				notification.setUserData(event);
				target.getValue().handleNotification(notification, null);
			}
		}).start();
	}

	@Override
	public ObjectName getServerMBean() {
		return serverMBean;
	}

	@Override
	public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
		Set<ObjectName> names = new LinkedHashSet<ObjectName>();
		for (ObjectName mbean : mbeans) {
			if (name == null || name.apply(mbean)) {
				names.add(mbean);
			}
		}
		return names;
	}

	@Override
	public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws ConnectorException {
		if (!mbeans.contains(name)) {
			throw new ConnectorException("No MBean " + name);
		}
		if ("startApplication".equals(operation)) {
			String application = (String) params[0];
			if (!applications.containsKey(application)) {
				throw new ConnectorException("Application " + application + " is not installed");
			}
			return application + " started";
		}
		return null;
	}

	@Override
	public Object getAttribute(ObjectName name, String attribute) throws ConnectorException {
		if (!mbeans.contains(name)) {
			throw new ConnectorException("No MBean " + name);
		}
		return name.getKeyProperty(attribute);
	}

	@Override
	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
			throws InstanceNotFoundException {
		if (!mbeans.contains(name)) {
			throw new InstanceNotFoundException(String.valueOf(name));
		}
		listeners.put(name, listener);
	}

	@Override
	public void removeNotificationListener(ObjectName name, NotificationListener listener) throws ListenerNotFoundException {
		if (listeners.get(name) != listener) {
			throw new ListenerNotFoundException(String.valueOf(name));
		}
		listeners.remove(name);
	}
}
