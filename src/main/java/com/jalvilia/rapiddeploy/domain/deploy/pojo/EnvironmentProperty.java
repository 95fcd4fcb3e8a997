package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.file.PropertyFile;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * A key/value pair of a server, an environment or a property file, and the plain key/value holder
 * used for dictionaries and information lists. An encrypted or password value is stored with the
 * prefix of its format (EncryptionUtils.PREFIX_ENC / PREFIX_PWD) and read back decrypted.
 */
@Entity
@Table(name = "ENVIRONMENT_PROPERTY")
@XmlRootElement(name = "property")
@XmlAccessorType(XmlAccessType.FIELD)
public class EnvironmentProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ValueFormat {
		PLAIN_TEXT, ENCRYPTED, PASSWORD
	}

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "environment_property_sequence")
	@SequenceGenerator(name = "environment_property_sequence", sequenceName = "environment_property_sequence", allocationSize = 1)
	private Integer id;

	@Column(name = "PROP_KEY")
	private String key;

	@Column(name = "PROP_VALUE", length = 4000)
	private String value;

	@XmlTransient
	@ManyToOne
	@JoinColumn(name = "SERVER_ID")
	private Server server;

	@XmlTransient
	@ManyToOne
	@JoinColumn(name = "ENVIRONMENT_ID")
	private Environment environment;

	@XmlTransient
	@ManyToOne
	@JoinColumn(name = "PROPERTY_FILE_ID")
	private PropertyFile propertyFile;

	/**
	 * The Java class of a value read from a server configuration, by its canonical name.
	 */
	@Transient
	private String type;

	private transient ValueFormat valueFormat = ValueFormat.PLAIN_TEXT;

	public EnvironmentProperty() {
	}

	/**
	 * The value is taken as stored, so a prefixed (encrypted) value keeps its format.
	 */
	public EnvironmentProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public EnvironmentProperty(String key, String value, String type) {
		this(key, value);
		this.type = type;
	}

	/**
	 * A plain value is encrypted for the ENCRYPTED and PASSWORD formats.
	 */
	public EnvironmentProperty(String key, String value, ValueFormat valueFormat) {
		this.key = key;
		this.valueFormat = valueFormat;
		setValue(value);
	}

	public ValueFormat getValueFormat() {
		if (StringUtils.startsWith(value, EncryptionUtils.PREFIX_PWD)) {
			return ValueFormat.PASSWORD;
		}
		if (StringUtils.startsWith(value, EncryptionUtils.PREFIX_ENC)) {
			return ValueFormat.ENCRYPTED;
		}
		return valueFormat;
	}

	public void setValueFormat(ValueFormat valueFormat) {
		this.valueFormat = valueFormat;
	}

	public boolean isEncryptedFormat() {
		return getValueFormat() == ValueFormat.ENCRYPTED;
	}

	public boolean isPasswordFormat() {
		return getValueFormat() == ValueFormat.PASSWORD;
	}

	/**
	 * The value in clear.
	 */
	public String getValue() {
		return getValueFormat() == ValueFormat.PLAIN_TEXT ? value : EncryptionUtils.decryptValue(key, value);
	}

	/**
	 * Stores the value under the current format; a value that already carries an encryption
	 * prefix is stored as it is.
	 */
	public void setValue(String value) {
		if (valueFormat == ValueFormat.PLAIN_TEXT || value == null || StringUtils.startsWithAny(value,
				EncryptionUtils.PREFIX_ENC, EncryptionUtils.PREFIX_PWD)) {
			this.value = value;
		} else {
			String encrypted = EncryptionUtils.encryptValue(key, value);
			this.value = valueFormat == ValueFormat.PASSWORD
					? EncryptionUtils.PREFIX_PWD + StringUtils.removeStart(encrypted, EncryptionUtils.PREFIX_ENC)
					: encrypted;
		}
	}

	/**
	 * The value as stored.
	 */
	public String getRawValue() {
		return value;
	}

	/**
	 * The clear value of a password, for the password fields of the screens.
	 */
	public String getMaskedValue() {
		return isPasswordFormat() ? getValue() : null;
	}

	public void setMaskedValue(String maskedValue) {
		valueFormat = getValueFormat();
		this.value = null;
		setValue(maskedValue);
	}

	public String getType() {
		return type;
	}

	public Integer getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public PropertyFile getPropertyFile() {
		return propertyFile;
	}

	public void setPropertyFile(PropertyFile propertyFile) {
		this.propertyFile = propertyFile;
	}

	@Override
	public String toString() {
		return key + "=" + (getValueFormat() == ValueFormat.PLAIN_TEXT ? value : "********");
	}
}
