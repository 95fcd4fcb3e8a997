/*
 * Holds the configuration of a remoting transport plug-in as a bean that JAXB can write to XML and
 * Java serialization can copy. Each field carries a PluginFieldValidation type (INTEGER, NOTEMPTY
 * or NONE) that tells plug-in validation how to check it. The password-style fields are kept in
 * the form returned by PluginServiceHelper.encryptValue: their setters convert on the way in and
 * their getters call decryptValue on the way out. Anything that reads fields directly therefore
 * sees the stored form, not the plain text. forceNotSecureConectionDomain builds a copy with the
 * secure connection switched off and leaves the source object unchanged.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * With FIELD access, JAXB reads and writes the fields directly and never calls the accessors.
 * Unmarshalled XML therefore fills the password fields with whatever stored text it holds, without
 * passing it through encryptValue a second time.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JBossRemotingTransportDomain implements Cloneable, Serializable {

	/**
	 * The UID is fixed, so adding a field still lets older serialized instances load. The new
	 * field is then null, and the Boolean "is" accessors read that null as false.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Plug-in port configuration.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer port;
	/**
	 * Plug-in port configuration.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String bindPorts;
	/**
	 * Secure plug-in port configuration.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer securePort;
	/**
	 * NONE validation leaves this as free text, unlike the INTEGER-checked securePort above it.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String secureBindPorts;
	/**
	 * Callback configuration.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String callbackPort;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String callbackBindPorts;
	/**
	 * Other configurations.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer connectionTimeout;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String multicastDomains;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String multicastAddress;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String multicastBindAddress;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String multicastDefaultIp;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String multicastPort;
	/**
	 * NOTEMPTY is the only check on this field, so any non-empty string passes validation here.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String socketImplementation;
	/**
	 * Both NOTEMPTY Booleans are wrapper types and can still be null. Each one has an "is"
	 * accessor that turns null into false and a "get" accessor that returns the raw value.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private Boolean streamingPreferred;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private Boolean secureConnection;
	/**
	 * Advanced options.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String remoteJavaPath;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private Boolean remoteTempPackage;
	/**
	 * Security configuration.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private Boolean customSecurity;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String username;
	/**
	 * This field holds the output of encryptValue, not the text given to setPassword. The other
	 * password, confirmation and key fields below that have encrypting setters work the same way.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String password;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String confirmPassword;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String credentialsExchangeMode;
	/**
	 * Key store configuration.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String keyStorePath;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String keyStoreType;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String keyStorePassword;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String keyStoreConfirmPassword;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String keyAlias;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String keyPassword;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String keyConfirmPassword;
	/**
	 * Trust store configuration.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String trustStorePath;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String trustStoreType;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String trustStorePassword;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String trustStoreConfirmPassword;

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getBindPorts() {
		return bindPorts;
	}

	public void setBindPorts(String bindPorts) {
		this.bindPorts = bindPorts;
	}

	public Integer getSecurePort() {
		return securePort;
	}

	public void setSecurePort(Integer securePort) {
		this.securePort = securePort;
	}

	public String getSecureBindPorts() {
		return secureBindPorts;
	}

	public void setSecureBindPorts(String secureBindPorts) {
		this.secureBindPorts = secureBindPorts;
	}

	public String getCallbackPort() {
		return callbackPort;
	}

	public void setCallbackPort(String callbackPort) {
		this.callbackPort = callbackPort;
	}

	public String getCallbackBindPorts() {
		return callbackBindPorts;
	}

	public void setCallbackBindPorts(String callbackBindPorts) {
		this.callbackBindPorts = callbackBindPorts;
	}

	public Integer getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(Integer connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getMulticastDomains() {
		return multicastDomains;
	}

	public void setMulticastDomains(String multicastDomains) {
		this.multicastDomains = multicastDomains;
	}

	public String getMulticastAddress() {
		return multicastAddress;
	}

	public void setMulticastAddress(String multicastAddress) {
		this.multicastAddress = multicastAddress;
	}

	public String getMulticastBindAddress() {
		return multicastBindAddress;
	}

	public void setMulticastBindAddress(String multicastBindAddress) {
		this.multicastBindAddress = multicastBindAddress;
	}

	public String getMulticastDefaultIp() {
		return multicastDefaultIp;
	}

	public void setMulticastDefaultIp(String multicastDefaultIp) {
		this.multicastDefaultIp = multicastDefaultIp;
	}

	public String getMulticastPort() {
		return multicastPort;
	}

	public void setMulticastPort(String multicastPort) {
		this.multicastPort = multicastPort;
	}

	public String getSocketImplementation() {
		return socketImplementation;
	}

	public void setSocketImplementation(String socketImplementation) {
		this.socketImplementation = socketImplementation;
	}

	/**
	 * Turns an unset flag into FALSE so callers can unbox it without a null check. Example: on a
	 * new instance this returns FALSE, while getStreamingPreferred returns null.
	 */
	public Boolean isStreamingPreferred() {
		return streamingPreferred != null ? streamingPreferred : Boolean.FALSE;
	}

	public void setStreamingPreferred(Boolean streamingPreferred) {
		this.streamingPreferred = streamingPreferred;
	}

	/**
	 * Null-safe view of secureConnection. forceNotSecureConectionDomain sets the field to FALSE,
	 * so a copy made there returns FALSE here through the stored value, not through the null
	 * default.
	 */
	public Boolean isSecureConnection() {
		return secureConnection != null ? secureConnection : Boolean.FALSE;
	}

	public void setSecureConnection(Boolean secureConnection) {
		this.secureConnection = secureConnection;
	}

	public String getRemoteJavaPath() {
		return remoteJavaPath;
	}

	public void setRemoteJavaPath(String remoteJavaPath) {
		this.remoteJavaPath = remoteJavaPath;
	}

	/**
	 * Same null-to-FALSE rule as the other "is" accessors. remoteTempPackage has NONE validation,
	 * so null is common here.
	 */
	public Boolean isRemoteTempPackage() {
		return remoteTempPackage != null ? remoteTempPackage : Boolean.FALSE;
	}

	public void setRemoteTempPackage(Boolean remoteTempPackage) {
		this.remoteTempPackage = remoteTempPackage;
	}

	/**
	 * Returns the field unchanged, so null means never set. Use isStreamingPreferred where a
	 * definite true or false is needed.
	 */
	public Boolean getStreamingPreferred() {
		return streamingPreferred;
	}

	public Boolean getSecureConnection() {
		return secureConnection;
	}

	public Boolean getCustomSecurity() {
		return customSecurity;
	}

	public void setCustomSecurity(Boolean customSecurity) {
		this.customSecurity = customSecurity;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		// The name passed to decryptValue is the same string setPassword gives to encryptValue.
		// Keep the two in step if the property is renamed.
		return PluginServiceHelper.decryptValue("password", password);
	}

	/**
	 * The value is converted before it is stored. Setting the stored form again, for example one
	 * read straight from the field or from XML, converts it a second time. To copy a password, use
	 * setPassword(getPassword()).
	 */
	public void setPassword(String password) {
		this.password = PluginServiceHelper.encryptValue("password", password);
	}

	public String getConfirmPassword() {
		return PluginServiceHelper.decryptValue("confirmPassword", confirmPassword);
	}

	public void setConfirmPassword(String confirmPassword) {
		// The confirmation value goes through the same conversion as password, under its own name.
		// The two stored strings are only comparable after each is read back through its getter.
		this.confirmPassword = PluginServiceHelper.encryptValue("confirmPassword", confirmPassword);
	}

	public String getCredentialsExchangeMode() {
		return credentialsExchangeMode;
	}

	public void setCredentialsExchangeMode(String credentialsExchangeMode) {
		this.credentialsExchangeMode = credentialsExchangeMode;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public String getKeyStorePassword() {
		return PluginServiceHelper.decryptValue("keyStorePassword", keyStorePassword);
	}

	public void setKeyStorePassword(String keyStorePassword) {
		// This is converted under the name "keyStorePassword". keyStoreType and keyStorePath stay
		// plain, so only the password and its confirmation need decrypting.
		this.keyStorePassword = PluginServiceHelper.encryptValue("keyStorePassword", keyStorePassword);
	}

	public String getKeyStoreConfirmPassword() {
		return PluginServiceHelper.decryptValue("keyStoreConfirmPassword", keyStoreConfirmPassword);
	}

	public void setKeyStoreConfirmPassword(String keyStoreConfirmPassword) {
		this.keyStoreConfirmPassword = PluginServiceHelper.encryptValue("keyStoreConfirmPassword", keyStoreConfirmPassword);
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getKeyPassword() {
		// The key password has its own stored form and its own confirmation field. The key alias
		// next to it is kept as plain text.
		return PluginServiceHelper.decryptValue("keyPassword", keyPassword);
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = PluginServiceHelper.encryptValue("keyPassword", keyPassword);
	}

	public String getKeyConfirmPassword() {
		return PluginServiceHelper.decryptValue("keyConfirmPassword", keyConfirmPassword);
	}

	public void setKeyConfirmPassword(String keyConfirmPassword) {
		this.keyConfirmPassword = PluginServiceHelper.encryptValue("keyConfirmPassword", keyConfirmPassword);
	}

	public String getTrustStorePath() {
		return trustStorePath;
	}

	public void setTrustStorePath(String trustStorePath) {
		this.trustStorePath = trustStorePath;
	}

	public String getTrustStoreType() {
		return trustStoreType;
	}

	public void setTrustStoreType(String trustStoreType) {
		this.trustStoreType = trustStoreType;
	}

	public String getTrustStorePassword() {
		// The trust store password follows the same encrypt-on-set, decrypt-on-get pattern as the
		// key store password, each under its own field name.
		return PluginServiceHelper.decryptValue("trustStorePassword", trustStorePassword);
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = PluginServiceHelper.encryptValue("trustStorePassword", trustStorePassword);
	}

	public String getTrustStoreConfirmPassword() {
		return PluginServiceHelper.decryptValue("trustStoreConfirmPassword", trustStoreConfirmPassword);
	}

	public void setTrustStoreConfirmPassword(String trustStoreConfirmPassword) {
		this.trustStoreConfirmPassword = PluginServiceHelper.encryptValue("trustStoreConfirmPassword", trustStoreConfirmPassword);
	}

	@Override
	public String toString() {
		// Reflection reads the fields, not the getters, so the password fields print in their
		// stored form. The output has one line per field.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	@Override
	public int hashCode() {
		// The hash is built by reflection over every non-static, non-transient field, so calling
		// any setter changes it. Do not change an instance while it sits in a hash-based
		// collection.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	public String toXML() {
		// The XML is produced from the fields, so passwords appear in their encrypted form.
		return ObjectToXMLFileWriter.objectToXml(this, true);
	}

	@Override
	public JBossRemotingTransportDomain clone() throws CloneNotSupportedException {
		// Object.clone makes a field-by-field copy. Every field is a String, Integer or Boolean,
		// which are immutable types, so the copy and the original share no state that either can
		// change. Stored password forms are copied as they are, not converted again.
		return (JBossRemotingTransportDomain) super.clone();
	}

	/**
	 * Returns a new instance in which only secureConnection differs, set to Boolean.FALSE. The
	 * caller's object keeps its own value. A null argument fails with NullPointerException at the
	 * clone call.
	 */
	public static JBossRemotingTransportDomain forceNotSecureConectionDomain(final JBossRemotingTransportDomain domain) {
		try {
			final JBossRemotingTransportDomain clone = domain.clone();
			clone.setSecureConnection(false);
			return clone;
		} catch (final CloneNotSupportedException e) {
			// The class implements Cloneable, so Object.clone does not throw here. The catch
			// exists only because the clone signature declares the checked exception, and it
			// rethrows it wrapped in the unchecked RapidDeployException.
			throw new RapidDeployException(e);
		}
	}

}
