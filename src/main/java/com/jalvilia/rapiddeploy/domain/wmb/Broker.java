package com.jalvilia.rapiddeploy.domain.wmb;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * An integration node (broker) of IBM App Connect / Integration Bus: how to reach it, its integration servers
 * (execution groups) and where their BAR files lie, the overrides and properties to apply, how to deploy, and the
 * settings that mqsicreatebroker takes. The connection is written "queueManager:host:port".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Broker {

	/**
	 * recreate: integration servers are deleted before the deployment; cleardown: the first BAR file replaces what an
	 * integration server holds; append: BAR files are added.
	 */
	public enum DeploymentMode {
		RECREATE, CLEARDOWN, APPEND;

		static DeploymentMode of(String mode) {
			return StringUtils.isBlank(mode) ? null : valueOf(mode.trim().toUpperCase());
		}
	}

	private String brokerAliasName;
	private String brokerPhysicalName;
	private String version;
	private String connection;
	@XmlElement(name = "executionGroup")
	private List<ExecutionGroup> executionGroups;
	private String executionGroupList;
	@XmlElement(name = "overrideProperty")
	private List<OverrideProperty> overrideProperties;
	@XmlElement(name = "httpListenerProperty")
	private List<HTTPListenerProperty> httpListenerProperties;
	@XmlElement(name = "configurableServiceProperty")
	private List<ConfigurableServiceProperty> configurableServiceProperties;
	private String operatingSystem;
	private String rootFolder;
	private String deploymentMode;
	private String defaultBarFileStore;
	@XmlElement(name = "barFileLocationIndicator")
	private Set<String> barFileLocationIndicators;
	private long timeoutSeconds = 30;
	private int retryCount = 3;
	private String sslCipherSuite;
	private String sslPeerName;
	private String sslKeyStore;
	private String sslTrustStore;
	private String sslChannelName;
	private String sslRequestQueue;
	private String sslResponseQueue;
	private String sslKeyStorePass;
	private String sslTrustStorePass;
	private String configMgrConnection;
	private Boolean stopAllFlowsInExecutionGroups = Boolean.FALSE;
	private String apiTraceFilePath;

	private String brokerHostName;
	private int brokerPort;
	private String brokerQmgrName;
	private String brokerListener;
	private String binaryInstallLocation;
	private String manageBrokerBespokeCommand;
	private String mqService;
	private String serviceUserId;
	private String servicePassword;
	private String configurationChangeTimeout;
	private String internalConfigurationTimeout;
	private String workPath;
	private String sharedWorkPath;
	private String userLilPath;
	private String mqFastPath;
	private String migratePubSub;
	private String statisticsMajorInterval;
	private String httpListenerPort;
	private String icuConverterPath;
	private String ldapCredentials;
	private String ldapPrincipal;
	private String userExitPath;
	private String operationMode;
	private String adminSecurity;

	public Broker() {
	}

	public Broker(String brokerAliasName, String brokerPhysicalName, String version, String connection,
			List<ExecutionGroup> executionGroups, List<OverrideProperty> overrideProperties,
			List<HTTPListenerProperty> httpListenerProperties, List<ConfigurableServiceProperty> configurableServiceProperties,
			String operatingSystem, String rootFolder, String deploymentMode, String defaultBarFileStore,
			Set<String> barFileLocationIndicators, Long timeoutSeconds, Integer retryCount, String sslCipherSuite,
			String sslPeerName, String sslKeyStore, String sslTrustStore, String sslChannelName, String sslRequestQueue,
			String sslResponseQueue, String sslKeyStorePass, String sslTrustStorePass, String configMgrConnection,
			Boolean stopAllFlowsInExecutionGroups, String apiTraceFilePath) {
		this.brokerAliasName = brokerAliasName;
		this.brokerPhysicalName = brokerPhysicalName;
		this.version = version;
		this.connection = connection;
		this.executionGroups = executionGroups;
		this.overrideProperties = overrideProperties;
		this.httpListenerProperties = httpListenerProperties;
		this.configurableServiceProperties = configurableServiceProperties;
		this.operatingSystem = operatingSystem;
		this.rootFolder = rootFolder;
		this.deploymentMode = deploymentMode;
		this.defaultBarFileStore = defaultBarFileStore;
		this.barFileLocationIndicators = barFileLocationIndicators;
		if (timeoutSeconds != null) {
			this.timeoutSeconds = timeoutSeconds;
		}
		if (retryCount != null) {
			this.retryCount = retryCount;
		}
		this.sslCipherSuite = sslCipherSuite;
		this.sslPeerName = sslPeerName;
		this.sslKeyStore = sslKeyStore;
		this.sslTrustStore = sslTrustStore;
		this.sslChannelName = sslChannelName;
		this.sslRequestQueue = sslRequestQueue;
		this.sslResponseQueue = sslResponseQueue;
		this.sslKeyStorePass = sslKeyStorePass;
		this.sslTrustStorePass = sslTrustStorePass;
		this.configMgrConnection = configMgrConnection;
		this.stopAllFlowsInExecutionGroups = stopAllFlowsInExecutionGroups;
		this.apiTraceFilePath = apiTraceFilePath;
		String[] parts = (connection != null ? connection : configMgrConnection).split(":");
		brokerQmgrName = parts[0];
		brokerHostName = parts[1];
		brokerPort = Integer.parseInt(parts[2]);
	}

	/** A node read from XML (e.g. ace.template.file) takes its queue manager, host and port from its connection. */
	private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		if (connection != null) {
			String[] parts = connection.split(":");
			brokerQmgrName = parts[0];
			brokerHostName = parts[1];
			brokerPort = Integer.parseInt(parts[2]);
		}
	}

	public String getBrokerAliasName() {
		return brokerAliasName;
	}

	public String getBrokerPhysicalName() {
		return brokerPhysicalName;
	}

	public void setBrokerPhysicalName(String brokerPhysicalName) {
		this.brokerPhysicalName = brokerPhysicalName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<ExecutionGroup> getExecutionGroups() {
		return executionGroups;
	}

	public void setExecutionGroups(List<ExecutionGroup> executionGroups) {
		this.executionGroups = executionGroups;
	}

	public String getExecutionGroupList() {
		return executionGroupList;
	}

	public List<OverrideProperty> getNonRegularExpressionOverridePropertiesForExecutionGroupBarFile(ExecutionGroup executionGroup, BarFile barFile) {
		return getOverrideProperties(executionGroup, barFile, false);
	}

	public List<OverrideProperty> getRegularExpressionOverridePropertiesForExecutionGroupBarFile(ExecutionGroup executionGroup, BarFile barFile) {
		return getOverrideProperties(executionGroup, barFile, true);
	}

	private List<OverrideProperty> getOverrideProperties(ExecutionGroup executionGroup, BarFile barFile, boolean regularExpression) {
		List<OverrideProperty> found = new ArrayList<OverrideProperty>();
		if (overrideProperties != null) {
			for (OverrideProperty overrideProperty : overrideProperties) {
				if (overrideProperty.isRegularExpression() == regularExpression
						&& overrideProperty.appliesTo(brokerAliasName, executionGroup, barFile)) {
					found.add(overrideProperty);
				}
			}
		}
		return found;
	}

	public List<HTTPListenerProperty> getHTTPListenerPropertiesForBroker(Broker broker) {
		if (httpListenerProperties == null) {
			return null;
		}
		List<HTTPListenerProperty> found = new ArrayList<HTTPListenerProperty>();
		for (HTTPListenerProperty property : httpListenerProperties) {
			if (broker.getBrokerAliasName().equals(property.getBroker())) {
				found.add(property);
			}
		}
		return found;
	}

	public List<ConfigurableServiceProperty> getConfigurableServicePropertiesForBroker(Broker broker) {
		if (configurableServiceProperties == null) {
			return null;
		}
		List<ConfigurableServiceProperty> found = new ArrayList<ConfigurableServiceProperty>();
		for (ConfigurableServiceProperty property : configurableServiceProperties) {
			if (broker.getBrokerAliasName().equals(property.getBroker())) {
				found.add(property);
			}
		}
		return found;
	}

	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	public DeploymentMode getDeploymentMode() {
		return DeploymentMode.of(deploymentMode);
	}

	public Boolean isRecreateMode() {
		return getDeploymentMode() == DeploymentMode.RECREATE;
	}

	public Boolean isNotRecreateMode() {
		return !isRecreateMode();
	}

	public Boolean isClearDownMode() {
		return getDeploymentMode() == DeploymentMode.CLEARDOWN;
	}

	public String getDefaultBarFileStore() {
		return defaultBarFileStore;
	}

	public Set<String> getBarFileLocationIndicators() {
		return barFileLocationIndicators;
	}

	public void setBarFileLocationIndicators(Set<String> barFileLocationIndicators) {
		this.barFileLocationIndicators = barFileLocationIndicators;
	}

	public long getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public Boolean getStopAllFlowsInExecutionGroups() {
		return stopAllFlowsInExecutionGroups;
	}

	public String getApiTraceFilePath() {
		return apiTraceFilePath;
	}

	public String getBrokerHostName() {
		return brokerHostName;
	}

	public void setBrokerHostName(String brokerHostName) {
		this.brokerHostName = brokerHostName;
	}

	public int getBrokerPort() {
		return brokerPort;
	}

	public void setBrokerPort(Integer brokerPort) {
		this.brokerPort = brokerPort;
	}

	public String getBrokerQmgrName() {
		return brokerQmgrName;
	}

	public void setBrokerQmgrName(String brokerQmgrName) {
		this.brokerQmgrName = brokerQmgrName;
	}

	public String getBrokerListener() {
		return brokerListener;
	}

	public void setBrokerListener(String brokerListener) {
		this.brokerListener = brokerListener;
	}

	public String getBinaryInstallLocation() {
		return binaryInstallLocation;
	}

	public void setBinaryInstallLocation(String binaryInstallLocation) {
		this.binaryInstallLocation = binaryInstallLocation;
	}

	public String getManageBrokerBespokeCommand() {
		return manageBrokerBespokeCommand;
	}

	public void setManageBrokerBespokeCommand(String manageBrokerBespokeCommand) {
		this.manageBrokerBespokeCommand = manageBrokerBespokeCommand;
	}

	public String getMQService() {
		return mqService;
	}

	public void setMQService(String mqService) {
		this.mqService = mqService;
	}

	public String getServiceUserId() {
		return serviceUserId;
	}

	public void setServiceUserId(String serviceUserId) {
		this.serviceUserId = serviceUserId;
	}

	public String getServicePassword() {
		return servicePassword;
	}

	public void setServicePassword(String servicePassword) {
		this.servicePassword = servicePassword;
	}

	public String getConfigurationChangeTimeout() {
		return configurationChangeTimeout;
	}

	public void setConfigurationChangeTimeout(String configurationChangeTimeout) {
		this.configurationChangeTimeout = configurationChangeTimeout;
	}

	public String getInternalConfigurationTimeout() {
		return internalConfigurationTimeout;
	}

	public void setInternalConfigurationTimeout(String internalConfigurationTimeout) {
		this.internalConfigurationTimeout = internalConfigurationTimeout;
	}

	public String getWorkPath() {
		return workPath;
	}

	public void setWorkPath(String workPath) {
		this.workPath = workPath;
	}

	public String getSharedWorkPath() {
		return sharedWorkPath;
	}

	public void setSharedWorkPath(String sharedWorkPath) {
		this.sharedWorkPath = sharedWorkPath;
	}

	public String getUserLilPath() {
		return userLilPath;
	}

	public void setUserLilPath(String userLilPath) {
		this.userLilPath = userLilPath;
	}

	public String getMqFastPath() {
		return mqFastPath;
	}

	public void setMqFastPath(String mqFastPath) {
		this.mqFastPath = mqFastPath;
	}

	public String getMigratePubSub() {
		return migratePubSub;
	}

	public void setMigratePubSub(String migratePubSub) {
		this.migratePubSub = migratePubSub;
	}

	public String getStatisticsMajorInterval() {
		return statisticsMajorInterval;
	}

	public void setStatisticsMajorInterval(String statisticsMajorInterval) {
		this.statisticsMajorInterval = statisticsMajorInterval;
	}

	public String getHttpListenerPort() {
		return httpListenerPort;
	}

	public void setHttpListenerPort(String httpListenerPort) {
		this.httpListenerPort = httpListenerPort;
	}

	public String getIcuConverterPath() {
		return icuConverterPath;
	}

	public void setIcuConverterPath(String icuConverterPath) {
		this.icuConverterPath = icuConverterPath;
	}

	public String getLdapCredentials() {
		return ldapCredentials;
	}

	public void setLdapCredentials(String ldapCredentials) {
		this.ldapCredentials = ldapCredentials;
	}

	public String getLdapPrincipal() {
		return ldapPrincipal;
	}

	public void setLdapPrincipal(String ldapPrincipal) {
		this.ldapPrincipal = ldapPrincipal;
	}

	public String getUserExitPath() {
		return userExitPath;
	}

	public void setUserExitPath(String userExitPath) {
		this.userExitPath = userExitPath;
	}

	public String getOperationMode() {
		return operationMode;
	}

	public void setOperationMode(String operationMode) {
		this.operationMode = operationMode;
	}

	public String getAdminSecurity() {
		return adminSecurity;
	}

	public void setAdminSecurity(String adminSecurity) {
		this.adminSecurity = adminSecurity;
	}
}
