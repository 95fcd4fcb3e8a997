// Stand-in for the WebSphere admin client API (not on Maven Central): the config service of the in-memory cell
// (StandInCell). It reads and changes the cell's configuration objects; a save keeps the changes, a discard undoes
// the changes made since the last save.
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.StandInCell;
import com.ibm.websphere.management.StandInCell.ConfigObject;
import com.ibm.websphere.management.exception.ConfigDataNotFoundException;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.exception.InvalidAttributeNameException;
import com.ibm.websphere.management.exception.InvalidConfigDataTypeException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class ConfigServiceProxy implements ConfigService {

	private final StandInCell cell;
	/** Undoes the changes made since the last save, last change first. */
	private final List<Runnable> undo = new ArrayList<Runnable>();

	public ConfigServiceProxy(AdminClient adminClient) throws ConnectorException {
		if (!(adminClient instanceof StandInCell)) {
			throw new ConnectorException("Not a client of the stand-in cell: " + adminClient);
		}
		this.cell = (StandInCell) adminClient;
	}

	@Override
	public ObjectName[] resolve(Session session, String containmentPath) {
		return resolve("", containmentPath);
	}

	@Override
	public ObjectName[] resolve(Session session, ObjectName scope, String containmentPath) throws ConfigServiceException {
		return resolve(scope == null ? "" : object(scope).contextUri, containmentPath);
	}

	/** A containment path is "Type[:name]/Type[:name]/...": each step is looked for under the one before it. */
	private ObjectName[] resolve(String scopeUri, String containmentPath) {
		List<String> scopes = List.of(scopeUri);
		List<ObjectName> found = new ArrayList<ObjectName>();
		for (String step : containmentPath.split("/")) {
			String type = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
			String name = step.contains(":") ? step.substring(step.indexOf(':') + 1) : null;
			List<String> next = new ArrayList<String>();
			found.clear();
			for (ConfigObject object : cell.objects) {
				if (!object.template && object.type.equals(type) && (name == null || name.equals(object.displayName))
						&& scopes.stream().anyMatch(uri -> uri.isEmpty() || (object.contextUri + "/").startsWith(uri + "/"))) {
					found.add(object.objectName);
					next.add(object.contextUri);
				}
			}
			scopes = next;
		}
		return found.toArray(new ObjectName[0]);
	}

	@Override
	public Object getAttribute(Session session, ObjectName object, String attrName) throws ConfigServiceException {
		return getAttribute(session, object, attrName, false);
	}

	@Override
	public Object getAttribute(Session session, ObjectName name, String attrName, boolean flag) throws ConfigServiceException {
		ConfigObject object = object(name);
		if (!attributeTypes(object.type).containsKey(attrName)) {
			throw new InvalidAttributeNameException("Type " + object.type + " has no attribute " + attrName, attrName);
		}
		return toJmx(object.attributes.get(attrName));
	}

	@Override
	public AttributeList getAttributes(Session session, ObjectName name, String[] attrNames, boolean flag) throws ConfigServiceException {
		ConfigObject object = object(name);
		AttributeList list = new AttributeList();
		list.add(new Attribute("_Websphere_Config_Data_Id", ConfigServiceHelper.getConfigDataId(name)));
		list.add(new Attribute("_Websphere_Config_Data_Type", object.type));
		for (Map.Entry<String, Object> entry : object.attributes.entrySet()) {
			if (attrNames == null || List.of(attrNames).contains(entry.getKey())) {
				list.add(new Attribute(entry.getKey(), toJmx(entry.getValue())));
			}
		}
		return list;
	}

	@Override
	public void setAttributes(Session session, ObjectName name, AttributeList attrList) throws ConfigServiceException {
		ConfigObject object = object(name);
		for (Object item : attrList) {
			Attribute attribute = (Attribute) item;
			boolean had = object.attributes.containsKey(attribute.getName());
			Object previous = object.attributes.put(attribute.getName(), fromJmx(attribute.getValue()));
			changed(object, () -> {
				if (had) {
					object.attributes.put(attribute.getName(), previous);
				} else {
					object.attributes.remove(attribute.getName());
				}
			});
		}
	}

	@Override
	public ObjectName createConfigData(Session session, ObjectName parent, String attrName, String type, AttributeList attrList)
			throws ConfigServiceException {
		ConfigObject parentObject = object(parent);
		ConfigObject object = new ConfigObject();
		object.type = type;
		object.contextUri = parentObject.contextUri;
		object.href = parentObject.href.replaceAll("#.*", "") + "#";
		for (Object item : attrList) {
			object.attributes.put(((Attribute) item).getName(), fromJmx(((Attribute) item).getValue()));
		}
		object.displayName = object.attributes.containsKey("name") ? String.valueOf(object.attributes.get("name")) : "";
		try {
			cell.add(object);
		} catch (MalformedObjectNameException e) {
			throw new ConfigServiceException(e.getMessage());
		}
		Object previous = parentObject.attributes.get(attrName);
		List<Object> values = new ArrayList<Object>();
		if (previous instanceof List) {
			values.addAll((List<?>) previous);
		} else if (previous != null) {
			values.add(previous);
		}
		values.add(object);
		parentObject.attributes.put(attrName, values);
		changed(parentObject, () -> {
			if (previous == null) {
				parentObject.attributes.remove(attrName);
			} else {
				parentObject.attributes.put(attrName, previous);
			}
			cell.objects.remove(object);
		});
		return object.objectName;
	}

	@Override
	public ObjectName createConfigDataByTemplate(Session session, ObjectName parent, String attrName, AttributeList attrList,
			ObjectName template) throws ConfigServiceException {
		ConfigObject templateObject = object(template);
		AttributeList merged = new AttributeList();
		for (Map.Entry<String, Object> entry : templateObject.attributes.entrySet()) {
			if (!(entry.getValue() instanceof ConfigObject) && !(entry.getValue() instanceof List)) {
				merged.add(new Attribute(entry.getKey(), entry.getValue()));
			}
		}
		for (Object item : attrList) {
			ConfigServiceHelper.removeAttribute(merged, ((Attribute) item).getName());
			merged.add(item);
		}
		return createConfigData(session, parent, attrName, templateObject.type, merged);
	}

	@Override
	public ObjectName[] queryTemplates(Session session, String type) {
		List<ObjectName> templates = new ArrayList<ObjectName>();
		for (ConfigObject object : cell.objects) {
			if (object.template && object.type.equals(type)) {
				templates.add(object.objectName);
			}
		}
		return templates.toArray(new ObjectName[0]);
	}

	@Override
	public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
			throws ConfigServiceException {
		String scopeUri = scope == null ? "" : object(scope).contextUri;
		List<ObjectName> found = new ArrayList<ObjectName>();
		for (ConfigObject object : cell.objects) {
			if (!object.template && (pattern == null || pattern.apply(object.objectName))
					&& (object.contextUri + "/").startsWith(scopeUri.isEmpty() ? "" : scopeUri + "/")) {
				found.add(object.objectName);
			}
		}
		return found.toArray(new ObjectName[0]);
	}

	@Override
	public ObjectName[] getRelationship(Session session, ObjectName name, String relName) throws ConfigServiceException {
		ConfigObject object = object(name);
		if (!relationshipTypes(object.type).containsKey(relName)) {
			throw new InvalidAttributeNameException("Type " + object.type + " has no relationship " + relName, relName);
		}
		List<ConfigObject> related = object.relationships.get(relName);
		return related == null ? null : related.stream().map(o -> o.objectName).toArray(ObjectName[]::new);
	}

	@Override
	public AttributeList getRelationships(Session session, ObjectName name, String[] relNames) throws ConfigServiceException {
		ConfigObject object = object(name);
		AttributeList list = new AttributeList();
		for (Map.Entry<String, List<ConfigObject>> entry : object.relationships.entrySet()) {
			if (relNames == null || List.of(relNames).contains(entry.getKey())) {
				list.add(new Attribute(entry.getKey(), entry.getValue().stream().map(o -> o.objectName).toArray(ObjectName[]::new)));
			}
		}
		return list;
	}

	@Override
	public AttributeList getAttributesMetaInfo(String type) throws ConfigServiceException {
		Map<String, Object> types = attributeTypes(type);
		if (types.isEmpty() && cell.objects.stream().noneMatch(o -> o.type.equals(type))) {
			throw new InvalidConfigDataTypeException("Unknown configuration type " + type, type);
		}
		AttributeList list = new AttributeList();
		for (Map.Entry<String, Object> entry : types.entrySet()) {
			Object value = entry.getValue();
			Object sample = value instanceof List && !((List<?>) value).isEmpty() ? ((List<?>) value).get(0) : value;
			AttributeList meta = new AttributeList();
			meta.add(new Attribute("_Attribute_MetaInfo_Name", entry.getKey()));
			meta.add(new Attribute("_Attribute_MetaInfo_Type", sample instanceof ConfigObject ? ((ConfigObject) sample).type
					: sample instanceof Boolean ? "boolean" : sample instanceof Integer ? "int" : "String"));
			meta.add(new Attribute("_Attribute_MetaInfo_Is_Collection", value instanceof List));
			meta.add(new Attribute("_Attribute_MetaInfo_Is_Object", sample instanceof ConfigObject));
			list.add(new Attribute(entry.getKey(), meta));
		}
		return list;
	}

	@Override
	public AttributeList getRelationshipsMetaInfo(String type) {
		AttributeList list = new AttributeList();
		for (Map.Entry<String, Set<String>> entry : relationshipTypes(type).entrySet()) {
			AttributeList meta = new AttributeList();
			meta.add(new Attribute("_Attribute_MetaInfo_Name", entry.getKey()));
			meta.add(new Attribute("_Attribute_MetaInfo_Is_Collection", Boolean.TRUE));
			meta.add(new Attribute("_Attribute_MetaInfo_Type", new ArrayList<String>(entry.getValue())));
			list.add(new Attribute(entry.getKey(), meta));
		}
		return list;
	}

	@Override
	public String[] getUnsavedChanges(Session session) {
		return cell.unsaved.toArray(new String[0]);
	}

	@Override
	public void save(Session session, boolean flag) {
		cell.unsaved.clear();
		undo.clear();
	}

	@Override
	public void discard(Session session) {
		for (int i = undo.size() - 1; i >= 0; i--) {
			undo.get(i).run();
		}
		undo.clear();
		cell.unsaved.clear();
	}

	private void changed(ConfigObject object, Runnable undoIt) {
		cell.unsaved.add(object.contextUri + "/" + object.href.replaceAll("#.*", ""));
		undo.add(undoIt);
	}

	private ConfigObject object(ObjectName name) throws ConfigDataNotFoundException {
		ConfigObject object = name == null ? null : cell.find(name);
		if (object == null) {
			throw new ConfigDataNotFoundException("No configuration object " + name);
		}
		return object;
	}

	/** The attributes that the objects of a type hold, each with one of its values. */
	private Map<String, Object> attributeTypes(String type) {
		Map<String, Object> types = new LinkedHashMap<String, Object>();
		for (ConfigObject object : cell.objects) {
			if (object.type.equals(type)) {
				object.attributes.forEach(types::putIfAbsent);
			}
		}
		return types;
	}

	/** The relationships that the objects of a type hold, each with the types it leads to. */
	private Map<String, Set<String>> relationshipTypes(String type) {
		Map<String, Set<String>> types = new LinkedHashMap<String, Set<String>>();
		for (ConfigObject object : cell.objects) {
			if (object.type.equals(type)) {
				object.relationships.forEach((name, related) -> related
						.forEach(o -> types.computeIfAbsent(name, k -> new LinkedHashSet<String>()).add(o.type)));
			}
		}
		return types;
	}

	private static Object toJmx(Object value) {
		if (value instanceof ConfigObject) {
			return ((ConfigObject) value).objectName;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				list.add(toJmx(item));
			}
			return list;
		}
		return value;
	}

	private Object fromJmx(Object value) {
		if (value instanceof ObjectName && cell.find((ObjectName) value) != null) {
			return cell.find((ObjectName) value);
		}
		if (value instanceof List && !(value instanceof AttributeList)) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				list.add(fromJmx(item));
			}
			return list;
		}
		return value;
	}
}
