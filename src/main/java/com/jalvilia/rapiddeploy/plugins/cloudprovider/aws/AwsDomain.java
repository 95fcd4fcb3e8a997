package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Settings of the AWS cloud provider. The secret key is kept as given (encrypted once saved).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AwsDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String accessKey;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String secretKey;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String clientEndpoint;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String instanceId;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String instanceName;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String instanceType;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String amiId;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String keyName;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String securityGroup;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String subnet;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private String numberOfServers;
	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private boolean createInstance;
	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private boolean startInstance;

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getClientEndpoint() {
		return clientEndpoint;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public String getAmiId() {
		return amiId;
	}

	public String getKeyName() {
		return keyName;
	}

	public String getSecurityGroup() {
		return securityGroup;
	}

	public String getSubnet() {
		return subnet;
	}

	public String getNumberOfServers() {
		return numberOfServers;
	}

	public boolean isCreateInstance() {
		return createInstance;
	}

	public boolean isStartInstance() {
		return startInstance;
	}
}
