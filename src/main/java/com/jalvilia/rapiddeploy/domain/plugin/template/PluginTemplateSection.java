package com.jalvilia.rapiddeploy.domain.plugin.template;

import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of fields of a plugin's data, possibly nested. A section marked copy may be repeated;
 * its copies carry the section key with a numeric suffix (key_1, key_2 ...).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginTemplateSection implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sectionKey;
	private String parentSectionKey;
	private String header;
	private boolean copy;
	private boolean enabled = true;
	private boolean mandatory;
	@XmlElement(name = "field")
	private List<DynamicField> fields = new ArrayList<DynamicField>();
	@XmlElement(name = "section")
	private List<PluginTemplateSection> sections = new ArrayList<PluginTemplateSection>();

	public String getSectionKey() {
		return sectionKey;
	}

	public void setSectionKey(String sectionKey) {
		this.sectionKey = sectionKey;
	}

	public String getParentSectionKey() {
		return parentSectionKey;
	}

	public void setParentSectionKey(String parentSectionKey) {
		this.parentSectionKey = parentSectionKey;
	}

	public String getHeader() {
		return header;
	}

	public boolean isCopy() {
		return copy;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public List<DynamicField> getFields() {
		return fields;
	}

	public List<PluginTemplateSection> getSections() {
		return sections;
	}
}
