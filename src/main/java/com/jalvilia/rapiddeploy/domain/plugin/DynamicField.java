package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.exceptions.ValidationException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One editable value of a plugin's data, with what the screens need to show it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DynamicField implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		TEXT, TEXTAREA, SECRET, CHECKONE, CHECKMANY, RADIO, SELECTONE, SELECTMANY, ENTRIES_TABLE
	}

	private String fieldKey;
	private String fieldValue;
	private String label;
	private Type type = Type.TEXT;
	/**
	 * Comma separated choices of the choice types.
	 */
	private String listOfChoices;
	/**
	 * Java type of the value, e.g. java.lang.Integer; blank means text.
	 */
	private String classType;
	private String style;
	private String toolTipText;
	private String helpText;
	private String headerTitle;
	private transient DynamicBean fieldBean;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getListOfChoices() {
		return listOfChoices;
	}

	public void setListOfChoices(String listOfChoices) {
		this.listOfChoices = listOfChoices;
	}

	public void setChoices(List<String> choices) {
		this.listOfChoices = StringUtils.join(choices, ",");
	}

	public String getClassType() {
		return classType;
	}

	public void setClassType(String classType) {
		this.classType = classType;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public String getHeaderTitle() {
		return headerTitle;
	}

	public void setHeaderTitle(String headerTitle) {
		this.headerTitle = headerTitle;
	}

	public DynamicBean getFieldBean() {
		return fieldBean;
	}

	public void setFieldBean(DynamicBean fieldBean) {
		this.fieldBean = fieldBean;
	}

	/**
	 * The rows of an entries table, kept in the value as a JSON array of key/value objects.
	 */
	public List<DynamicEntry> getEntries() {
		List<DynamicEntry> entries = new ArrayList<DynamicEntry>();
		if (StringUtils.isNotBlank(fieldValue)) {
			JSONArray array = new JSONArray(fieldValue);
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				entries.add(new DynamicEntry(entry.optString("key", null), entry.optString("value", null)));
			}
		}
		return entries;
	}

	public void setEntries(List<DynamicEntry> entries) {
		JSONArray array = new JSONArray();
		for (DynamicEntry entry : entries) {
			array.put(new JSONObject().put("key", StringUtils.defaultString(entry.getKey())).put("value", StringUtils.defaultString(entry.getValue())));
		}
		this.fieldValue = array.toString();
	}

	/**
	 * Checks that a non blank value can be read as the field's class type.
	 */
	public void validate(Object value) throws ValidationException {
		String text = value == null ? null : value.toString();
		if (StringUtils.isBlank(text) || StringUtils.isBlank(classType)) {
			return;
		}
		try {
			switch (classType) {
				case "java.lang.Integer":
					Integer.valueOf(text.trim());
					break;
				case "java.lang.Long":
					Long.valueOf(text.trim());
					break;
				case "java.lang.Double":
					Double.valueOf(text.trim());
					break;
				case "java.util.Date":
					new SimpleDateFormat("dd-MM-yyyy").parse(text.trim());
					break;
				default:
					break;
			}
		} catch (NumberFormatException | ParseException e) {
			throw new ValidationException("The value [" + text + "] of field [" + StringUtils.defaultString(label, fieldKey) + "] is not a valid " + classType + ".");
		}
	}
}
