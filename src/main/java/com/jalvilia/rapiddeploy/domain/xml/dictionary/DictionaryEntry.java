package com.jalvilia.rapiddeploy.domain.xml.dictionary;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;
import com.jalvilia.rapiddeploy.utilities.log.LogMasker;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One key of a data dictionary. The project value applies to every target unless the target has
 * its own value (an {@link EntryResource}); an external entry or target value comes from a
 * dictionary resource and is used where no project or target value is set. Password values are
 * kept encrypted: their masked value is the stored (encrypted) form. Entries are ordered by key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DictionaryEntry implements Serializable, Comparable<DictionaryEntry> {
	private static final long serialVersionUID = 1L;

	private static final String ENCRYPTION_KEY = "dictionaryEntry";

	@XmlAttribute(required = true)
	private String key;
	@XmlAttribute
	private EntryType type = EntryType.STRING;
	@XmlAttribute
	private boolean encrypted;
	@XmlAttribute
	private boolean external;
	@XmlElement
	private String value;
	@XmlElement
	private String externalValue;
	@XmlElement
	private String helpText;
	@XmlElement(name = "resource")
	private List<EntryResource> resources = new ArrayList<>();

	public DictionaryEntry() {
	}

	public DictionaryEntry(String key, String value, EntryType type, boolean encrypted, String helpText) {
		this.key = key;
		this.value = value;
		this.type = type;
		this.encrypted = encrypted;
		this.helpText = helpText;
	}

	/**
	 * Sets the project-level fields; for a password entry the value is set through
	 * {@link #setMaskedValue(String)} instead.
	 */
	public void update(String key, String value, String externalValue, EntryType type, boolean encrypted, boolean external, String helpText) {
		this.key = key;
		if (type != EntryType.PASSWORD) {
			this.value = value;
		}
		this.externalValue = externalValue;
		this.type = type;
		this.encrypted = encrypted;
		this.external = external;
		this.helpText = helpText;
	}

	public String getKey() {
		return key;
	}

	public EntryType getType() {
		return type;
	}

	public boolean isPassword() {
		return type == EntryType.PASSWORD;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isExternal() {
		return external;
	}

	public String getHelpText() {
		return helpText;
	}

	/** The project value, null when the entry takes the external value. */
	public String getValue() {
		return value;
	}

	public String getExternalValue() {
		return externalValue;
	}

	/** The value every target gets unless it has its own: the project value, else the external one. */
	public String getBaseValue() {
		return value != null ? value : externalValue;
	}

	/** The value for the target as stored (a password stays encrypted). */
	public String getValue(String target) {
		EntryResource resource = getResource(target);
		if (resource != null) {
			if (resource.getValue() != null) {
				return resource.getValue();
			}
			if (resource.getExternalValue() != null) {
				return resource.getExternalValue();
			}
		}
		return getBaseValue();
	}

	/** The value to substitute on the target, with a password or encrypted value decrypted. */
	public String getPopulatedValue(String target) {
		String populated = getValue(target);
		if ((isPassword() || isEncrypted()) && StringUtils.isNotEmpty(populated)) {
			return EncryptionUtils.decryptValue(ENCRYPTION_KEY, populated);
		}
		return populated;
	}

	public void setValue(String value, String target) {
		EntryResource resource = getResource(target);
		if (resource == null) {
			resources.add(new EntryResource(target, value, null, false, this));
		} else {
			resource.setValue(value);
		}
	}

	public String getMaskedValue() {
		return getBaseValue();
	}

	public String getMaskedValue(String target) {
		return getValue(target);
	}

	/**
	 * Stores a new password encrypted; the masked value handed back unchanged leaves it as it is.
	 */
	public void setMaskedValue(String maskedValue) {
		if (!StringUtils.equals(maskedValue, getMaskedValue())) {
			this.value = encrypt(maskedValue);
		}
	}

	public void setMaskedValue(String maskedValue, String target) {
		if (!StringUtils.equals(maskedValue, getMaskedValue(target))) {
			setValue(encrypt(maskedValue), target);
		}
	}

	private static String encrypt(String plainValue) {
		return StringUtils.isEmpty(plainValue) ? plainValue : EncryptionUtils.encryptValue(ENCRYPTION_KEY, plainValue);
	}

	/** Clears the project value. */
	public void removeValue() {
		this.value = null;
	}

	/** Removes the target's own value, so the target takes the project value again. */
	public void removeValue(String target) {
		resources.remove(getResource(target));
	}

	public void setExternal(boolean external, String target) {
		EntryResource resource = getResource(target);
		if (resource != null) {
			resource.setExternal(external);
		}
	}

	public EntryResource getResource(String target) {
		for (EntryResource resource : resources) {
			if (resource.getId().equals(target)) {
				return resource;
			}
		}
		return null;
	}

	public List<EntryResource> getResources() {
		return resources;
	}

	public List<String> getResourceIds() {
		List<String> ids = new ArrayList<>();
		for (EntryResource resource : resources) {
			ids.add(resource.getId());
		}
		return ids;
	}

	/** The target's own value, null when it has none. */
	public String getResourceValue(String target) {
		EntryResource resource = getResource(target);
		return resource != null ? resource.getValue() : null;
	}

	public String getExternalValue(String target) {
		EntryResource resource = getResource(target);
		return resource != null ? resource.getExternalValue() : null;
	}

	/**
	 * The entry as a property for the target (the project value when target is null), in the value
	 * format its type and encryption call for.
	 */
	public EnvironmentProperty toProperty(String target) {
		EnvironmentProperty.ValueFormat format = EnvironmentProperty.ValueFormat.PLAIN_TEXT;
		if (isPassword()) {
			format = EnvironmentProperty.ValueFormat.PASSWORD;
		} else if (isEncrypted()) {
			format = EnvironmentProperty.ValueFormat.ENCRYPTED;
		}
		return new EnvironmentProperty(key, getPopulatedValue(target), format);
	}

	void registerMaskedValue(String target) {
		if (isPassword()) {
			LogMasker.register(getPopulatedValue(target));
		}
	}

	/** The value as it may be logged: a password value is masked. */
	public static String toSafeLog(DictionaryEntry entry, String value, String target) {
		return entry.isPassword() ? LogMasker.MASK : value;
	}

	@Override
	public int compareTo(DictionaryEntry other) {
		return StringUtils.compare(key, other.key);
	}
}
