package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.importer;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Settings of the AWS importer. The secret key is kept as given (encrypted once saved).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AwsImporterDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String accessKey;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String secretKey;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String clientEndpoint;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String serverNamingPattern;

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getClientEndpoint() {
		return clientEndpoint;
	}

	public String getServerNamingPattern() {
		return serverNamingPattern;
	}
}
