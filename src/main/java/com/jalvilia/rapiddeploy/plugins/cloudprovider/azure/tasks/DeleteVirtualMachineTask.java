/*
 * Deletes an Azure virtual machine found by instance name, optionally together with its disks and
 * network resources, then waits until the platform no longer reports it. Credentials come from the
 * base class, and a ComputeManager is built from them. The single instance DAO returned by the
 * lookup is passed to both the delete and the wait.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureInstanceDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteVirtualMachineTask extends AbstractAzureTask {

	private static final Log log = LogFactory.getLog(DeleteVirtualMachineTask.class);

	@Override
	protected Log getLog() { return log; }

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// Must run before the ComputeManager is built, since that call reads the inherited
		// credential fields.
		super.initCredentialAttributes();
		
		String instanceName = getValueFromScope("instanceName", "", false);
		// Both removal flags default to true, so disks and network resources go with the machine
		// unless the scope sets them to false; they are handed unchanged to deleteInstance.
		Boolean removeDisk = getValueFromScope("removeDisk", true, false);
		Boolean removeNetwork = getValueFromScope("removeNetwork", true, false);
		
		this.getLog().info("Deleting virtual machine with parameters:");
		this.getLog().info("Instance name: " + instanceName);
		this.getLog().info("Remove Disk: " + removeDisk);
		this.getLog().info("Remove Network: " + removeNetwork);
		
		this.getLog().info("Building Azure Account Authentication Token.");
		ComputeManager computeManager = AzureUtils.buildComputeManager(this.azureProfile, this.subscriptionId, this.applicationId, this.directoryId, this.secretKey);
		this.getLog().info("Azure Account Authentication Token done .");
		
		this.getLog().info("Getting Instance [" + instanceName + "] from Azure Account.");
		AzureInstanceDao instanceDao = AzureUtils.getCloudInstance(computeManager, instanceName);
		this.getLog().info("Got Instance [" + instanceDao +"].");
		
		this.getLog().info("Deleting VM Instance [" + instanceName + "] in Azure Account.");
		AzureUtils.deleteInstance(computeManager, instanceDao, removeDisk, removeNetwork);
		
		this.getLog().info("Waiting for VM Instance [" + instanceName + "] platform unavailability.");
		// The wait uses the same ComputeManager and DAO as the delete, so success is logged only
		// once the instance stops being reported.
		AzureUtils.waitForUnavailability(computeManager, instanceDao);
		this.getLog().info("VM Instance [" + instanceName + "] was deleted successfuly in Azure Account.");
		
		this.getLog().info("Virtual Machine deletion operation successfully done.");
	}
	
}
