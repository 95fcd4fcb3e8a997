package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The data of one plugin: its fields, directly or in (nested) sections. Stored as XML with a
 * server, project or resource, and read from a plugin's ui-plugin.xml.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String displayName;
	private String description;
	private String version;
	private String panelTitle;
	@XmlElement(name = "field")
	private List<DynamicField> fields = new ArrayList<DynamicField>();
	@XmlElement(name = "section")
	private List<PluginTemplateSection> sections = new ArrayList<PluginTemplateSection>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setPanelTitle(String panelTitle) {
		this.panelTitle = panelTitle;
	}

	public List<DynamicField> getFields() {
		return fields;
	}

	public void setFields(List<DynamicField> fields) {
		this.fields = fields;
	}

	public List<PluginTemplateSection> getSections() {
		return sections;
	}

	/**
	 * Every field, those of the sections included.
	 */
	public List<DynamicField> getAllFields() {
		List<DynamicField> all = new ArrayList<DynamicField>(fields);
		addSectionFields(sections, all);
		return all;
	}

	private static void addSectionFields(List<PluginTemplateSection> sections, List<DynamicField> all) {
		for (PluginTemplateSection section : sections) {
			all.addAll(section.getFields());
			addSectionFields(section.getSections(), all);
		}
	}

	private DynamicField getField(String fieldKey) {
		for (DynamicField field : getAllFields()) {
			if (StringUtils.equals(field.getFieldKey(), fieldKey)) {
				return field;
			}
		}
		return null;
	}

	public String getFieldValue(String fieldKey) {
		DynamicField field = getField(fieldKey);
		return field == null ? null : field.getFieldValue();
	}

	public String getFieldLabel(String fieldKey) {
		DynamicField field = getField(fieldKey);
		return field == null ? null : StringUtils.defaultIfBlank(field.getLabel(), fieldKey);
	}

	public Map<String, String> getPluginDataValues() {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (DynamicField field : getAllFields()) {
			values.put(field.getFieldKey(), field.getFieldValue());
		}
		return values;
	}

	/**
	 * Sets the fields named in the map; without overwrite only blank fields take a value.
	 */
	public void setPluginDataValues(Map<String, String> values, boolean overwrite) {
		for (DynamicField field : getAllFields()) {
			if (values.containsKey(field.getFieldKey()) && (overwrite || StringUtils.isBlank(field.getFieldValue()))) {
				field.setFieldValue(values.get(field.getFieldKey()));
			}
		}
	}

	/**
	 * Adds a copy of a section after its last copy, keyed with the next numeric suffix.
	 */
	public void copySection(String parentSectionKey, String sectionKey) {
		List<PluginTemplateSection> siblings = getSiblings(parentSectionKey);
		String baseKey = sectionKey.replaceFirst("_\\d+$", "");
		int last = -1;
		int number = 0;
		PluginTemplateSection original = null;
		for (int i = 0; i < siblings.size(); i++) {
			String key = siblings.get(i).getSectionKey();
			if (key.equals(sectionKey)) {
				original = siblings.get(i);
			}
			if (key.equals(baseKey) || key.matches(Pattern.quote(baseKey) + "_\\d+")) {
				last = i;
				if (!key.equals(baseKey)) {
					number = Math.max(number, Integer.parseInt(key.substring(baseKey.length() + 1)));
				}
			}
		}
		if (original == null) {
			return;
		}
		PluginTemplateSection copy = SerializationUtils.clone(original);
		copy.setSectionKey(baseKey + "_" + (number + 1));
		for (PluginTemplateSection child : copy.getSections()) {
			child.setParentSectionKey(copy.getSectionKey());
		}
		siblings.add(last + 1, copy);
	}

	public void removeSection(String parentSectionKey, String sectionKey) {
		getSiblings(parentSectionKey).removeIf(section -> section.getSectionKey().equals(sectionKey));
	}

	private List<PluginTemplateSection> getSiblings(String parentSectionKey) {
		if (StringUtils.isBlank(parentSectionKey)) {
			return sections;
		}
		PluginTemplateSection parent = findSection(sections, parentSectionKey);
		return parent == null ? new ArrayList<PluginTemplateSection>() : parent.getSections();
	}

	private static PluginTemplateSection findSection(List<PluginTemplateSection> sections, String sectionKey) {
		for (PluginTemplateSection section : sections) {
			if (section.getSectionKey().equals(sectionKey)) {
				return section;
			}
			PluginTemplateSection found = findSection(section.getSections(), sectionKey);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name + " (" + version + ") " + getPluginDataValues().keySet();
	}
}
