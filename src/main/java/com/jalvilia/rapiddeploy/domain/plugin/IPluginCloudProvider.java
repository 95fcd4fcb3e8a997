package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;

import java.util.List;
import java.util.Map;

/**
 * A cloud in which server instances are created, started, stopped and inspected.
 */
public interface IPluginCloudProvider extends IPluginFunction {

	boolean canCreateInstance();

	void createInstance(Map<String, String> keyValues) throws CloudProviderException;

	boolean canStartInstance();

	void startInstance(Map<String, String> keyValues) throws CloudProviderException;

	boolean canStopInstance();

	void stopInstance(Map<String, String> keyValues) throws CloudProviderException;

	boolean canRestartInstance();

	void restartInstance(Map<String, String> keyValues) throws CloudProviderException;

	boolean canTerminateInstance();

	void terminateInstance(Map<String, String> keyValues) throws CloudProviderException;

	boolean canRetrieveInstance();

	Map<String, String> retrieveInstanceData(Map<String, String> keyValues) throws CloudProviderException;

	boolean canCreateImage();

	void createImage(Map<String, String> keyValues) throws CloudProviderException;

	boolean canListImages();

	Map<String, List<String>> listImages(Map<String, String> keyValues) throws CloudProviderException;

	boolean canSwitchVolume();

	void switchVolume(Map<String, String> keyValues) throws CloudProviderException;

	boolean canSynchronizeData();

	void synchronizeData(Map<String, String> keyValues) throws CloudProviderException;

	boolean canViewSecurityRules();

	Map<String, List<String>> viewSecurityRules(Map<String, String> keyValues) throws CloudProviderException;

	boolean canManageAddresses();

	List<String> listAddresses(Map<String, String> keyValues) throws CloudProviderException;

	String allocateAddress(Map<String, String> keyValues) throws CloudProviderException;

	void associateAddress(Map<String, String> keyValues) throws CloudProviderException;

	void disassociateAddress(Map<String, String> keyValues) throws CloudProviderException;

	void releaseAddress(Map<String, String> keyValues) throws CloudProviderException;

	boolean canCreateNewInstanceOnDeployment();

	boolean createNewInstanceOnDeployment(String instanceName) throws CloudProviderException;

	boolean canStartInstanceOnDeployment();

	boolean startInstanceOnDeployment(String instanceName) throws CloudProviderException;

	List<String> getCloudInstanceNames() throws CloudProviderException;

	String getCloudHostName(String instanceName) throws CloudProviderException;
}
