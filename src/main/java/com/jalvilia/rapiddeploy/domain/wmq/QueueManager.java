package com.jalvilia.rapiddeploy.domain.wmq;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * An IBM MQ queue manager: where it runs, how MQSC files reach it, its MQSC folders and override tokens, and the
 * settings that crtmqm takes. The connection is written "queueManager:host:port[:channel]".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class QueueManager {

	public static final Integer DEPLOYMODE_LOCAL = 1;
	public static final Integer DEPLOYMODE_SERVER = 2;
	public static final Integer DEPLOYMODE_CLIENT = 3;
	public static final Integer DEPLOYMODE_CLIENT_CHLTAB = 4;

	/**
	 * How runmqsc reaches the queue manager; "default" is the local mode.
	 */
	public enum DeploymentMode {
		DEFAULT(DEPLOYMODE_LOCAL), LOCAL(DEPLOYMODE_LOCAL), SERVER(DEPLOYMODE_SERVER), CLIENT(DEPLOYMODE_CLIENT),
		CLIENTCHLTAB(DEPLOYMODE_CLIENT_CHLTAB);

		private final Integer value;

		DeploymentMode(Integer value) {
			this.value = value;
		}

		public Integer getValue() {
			return value;
		}
	}

	private String name;
	private String qmgrPhysicalName;
	private String version;
	private String connection;
	@XmlElement(name = "folder")
	private List<WMQFolder> folders;
	@XmlElement(name = "overrideProperty")
	private Set<OverrideProperty> overrideProperties;
	private String operatingSystem;
	private String rootFolder;
	private String deploymentMode;
	@XmlElement(name = "mqscFileLocationIndicator")
	private List<String> mqscFileLocationIndicators;
	private String timeoutSeconds;

	private String qmgrHostName;
	private int qmgrPort;
	private String svrConnChl;
	private String binaryInstallLocation;
	private String manageQmgrBespokeCommand;
	private String qmgrDescription;
	private String qmgrLogging;
	private String qmgrLogFileSize;
	private String qmgrPrimaryLogs;
	private String qmgrSecondaryLogs;
	private String qmgrDefaultQmgr;
	private String qmgrDeadLetterQueue;
	private String qmgrDefaultXmitQueue;
	private String qmgrListener;
	private String qmgrMaxHandles;
	private String qmgrDataPath;
	private String qmgrAdditionalSecurityAccessGroup;
	private String qmgrApplicationGroup;
	private String qmgrStartUpType;
	private String qmgrTrigInt;
	private String qmgrMaxUMsgs;
	private String qmgrLogPath;

	public QueueManager() {
	}

	public QueueManager(String name, String qmgrPhysicalName, String version, String connection, List<WMQFolder> folders,
			Set<OverrideProperty> overrideProperties, String operatingSystem, String rootFolder, String deploymentMode,
			Set<String> mqscFileLocationIndicators, String timeoutSeconds) {
		this.name = name;
		this.qmgrPhysicalName = qmgrPhysicalName;
		this.version = version;
		this.connection = connection;
		this.folders = folders;
		this.overrideProperties = overrideProperties;
		this.operatingSystem = operatingSystem;
		this.rootFolder = rootFolder;
		this.deploymentMode = deploymentMode;
		this.mqscFileLocationIndicators = new ArrayList<String>(mqscFileLocationIndicators);
		this.timeoutSeconds = timeoutSeconds;
		String[] parts = connection.split(":");
		qmgrHostName = parts[1];
		qmgrPort = Integer.parseInt(parts[2]);
		svrConnChl = parts.length > 3 ? parts[3] : null;
	}

	public String getName() {
		return name;
	}

	public String getQmgrPhysicalName() {
		return qmgrPhysicalName;
	}

	public void setQmgrPhysicalName(String qmgrPhysicalName) {
		this.qmgrPhysicalName = qmgrPhysicalName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<WMQFolder> getFolders() {
		return folders;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	public DeploymentMode getDeploymentMode() {
		return DeploymentMode.valueOf(StringUtils.defaultIfBlank(deploymentMode, "default").trim().toUpperCase());
	}

	public List<String> getMqscFileLocationIndicators() {
		return mqscFileLocationIndicators;
	}

	public String getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/**
	 * The overrides of this queue manager for the folder, file and scope.
	 */
	public Set<OverrideProperty> getLocalOverrideProperties(String folder, String file, String scope) {
		return getOverrideProperties(name, folder, file, scope);
	}

	/**
	 * The overrides of all queue managers ("*") for the folder, file and scope.
	 */
	public Set<OverrideProperty> getGlobalOverrideProperties(String folder, String file, String scope) {
		return getOverrideProperties("*", folder, file, scope);
	}

	private Set<OverrideProperty> getOverrideProperties(String queueManager, String folder, String file, String scope) {
		Set<OverrideProperty> found = new LinkedHashSet<OverrideProperty>();
		if (overrideProperties != null) {
			for (OverrideProperty overrideProperty : overrideProperties) {
				if (overrideProperty.appliesTo(queueManager, folder, file, scope)) {
					found.add(overrideProperty);
				}
			}
		}
		return found;
	}

	public String getQmgrHostName() {
		return qmgrHostName;
	}

	public void setQmgrHostName(String qmgrHostName) {
		this.qmgrHostName = qmgrHostName;
	}

	public int getQmgrPort() {
		return qmgrPort;
	}

	public void setQmgrPort(Integer qmgrPort) {
		this.qmgrPort = qmgrPort;
	}

	public String getSvrConnChl() {
		return svrConnChl;
	}

	public String getBinaryInstallLocation() {
		return binaryInstallLocation;
	}

	public void setBinaryInstallLocation(String binaryInstallLocation) {
		this.binaryInstallLocation = binaryInstallLocation;
	}

	public String getManageQmgrBespokeCommand() {
		return manageQmgrBespokeCommand;
	}

	public void setManageQmgrBespokeCommand(String manageQmgrBespokeCommand) {
		this.manageQmgrBespokeCommand = manageQmgrBespokeCommand;
	}

	public String getQmgrDescription() {
		return qmgrDescription;
	}

	public void setQmgrDescription(String qmgrDescription) {
		this.qmgrDescription = qmgrDescription;
	}

	public void setQmgrLogging(String qmgrLogging) {
		this.qmgrLogging = qmgrLogging;
	}

	public boolean isQmgrLoggingCircular() {
		return "circular".equalsIgnoreCase(qmgrLogging);
	}

	public boolean isQmgrLoggingLinear() {
		return "linear".equalsIgnoreCase(qmgrLogging);
	}

	public String getQmgrLogFileSize() {
		return qmgrLogFileSize;
	}

	public void setQmgrLogFileSize(String qmgrLogFileSize) {
		this.qmgrLogFileSize = qmgrLogFileSize;
	}

	public String getQmgrPrimaryLogs() {
		return qmgrPrimaryLogs;
	}

	public void setQmgrPrimaryLogs(String qmgrPrimaryLogs) {
		this.qmgrPrimaryLogs = qmgrPrimaryLogs;
	}

	public String getQmgrSecondaryLogs() {
		return qmgrSecondaryLogs;
	}

	public void setQmgrSecondaryLogs(String qmgrSecondaryLogs) {
		this.qmgrSecondaryLogs = qmgrSecondaryLogs;
	}

	public void setQmgrDefaultQmgr(String qmgrDefaultQmgr) {
		this.qmgrDefaultQmgr = qmgrDefaultQmgr;
	}

	public boolean isQmgrDefaultSet() {
		return Boolean.parseBoolean(StringUtils.trim(qmgrDefaultQmgr));
	}

	public String getQmgrDeadLetterQueue() {
		return qmgrDeadLetterQueue;
	}

	public void setQmgrDeadLetterQueue(String qmgrDeadLetterQueue) {
		this.qmgrDeadLetterQueue = qmgrDeadLetterQueue;
	}

	public String getQmgrDefaultXmitQueue() {
		return qmgrDefaultXmitQueue;
	}

	public void setQmgrDefaultXmitQueue(String qmgrDefaultXmitQueue) {
		this.qmgrDefaultXmitQueue = qmgrDefaultXmitQueue;
	}

	public String getQmgrListener() {
		return qmgrListener;
	}

	public void setQmgrListener(String qmgrListener) {
		this.qmgrListener = qmgrListener;
	}

	public String getQmgrMaxHandles() {
		return qmgrMaxHandles;
	}

	public void setQmgrMaxHandles(String qmgrMaxHandles) {
		this.qmgrMaxHandles = qmgrMaxHandles;
	}

	public String getQmgrDataPath() {
		return qmgrDataPath;
	}

	public void setQmgrDataPath(String qmgrDataPath) {
		this.qmgrDataPath = qmgrDataPath;
	}

	public String getQmgrAdditionalSecurityAccessGroup() {
		return qmgrAdditionalSecurityAccessGroup;
	}

	public void setQmgrAdditionalSecurityAccessGroup(String qmgrAdditionalSecurityAccessGroup) {
		this.qmgrAdditionalSecurityAccessGroup = qmgrAdditionalSecurityAccessGroup;
	}

	public String getQmgrApplicationGroup() {
		return qmgrApplicationGroup;
	}

	public void setQmgrApplicationGroup(String qmgrApplicationGroup) {
		this.qmgrApplicationGroup = qmgrApplicationGroup;
	}

	public String getQmgrStartUpType() {
		return qmgrStartUpType;
	}

	public void setQmgrStartUpType(String qmgrStartUpType) {
		this.qmgrStartUpType = qmgrStartUpType;
	}

	public String getQmgrTrigInt() {
		return qmgrTrigInt;
	}

	public void setQmgrTrigInt(String qmgrTrigInt) {
		this.qmgrTrigInt = qmgrTrigInt;
	}

	public String getQmgrMaxUMsgs() {
		return qmgrMaxUMsgs;
	}

	public void setQmgrMaxUMsgs(String qmgrMaxUMsgs) {
		this.qmgrMaxUMsgs = qmgrMaxUMsgs;
	}

	public String getQmgrLogPath() {
		return qmgrLogPath;
	}

	public void setQmgrLogPath(String qmgrLogPath) {
		this.qmgrLogPath = qmgrLogPath;
	}
}
