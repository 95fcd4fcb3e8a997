/*
 * Starts an Azure virtual machine found by instance name when it is stopped. Credentials come from
 * the base class, and a ComputeManager is built from them to look up the instance. A running or
 * starting instance is left alone with only a log line, so repeated runs do not fail. Any other
 * state also ends in the success message without an action.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureInstanceDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartVirtualMachineTask extends AbstractAzureTask {

	private static final Log log = LogFactory.getLog(StartVirtualMachineTask.class);

	@Override
	protected Log getLog() { return log; }

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// Loads the inherited credential fields read by buildComputeManager below.
		super.initCredentialAttributes();
		
		String instanceName = getValueFromScope("instanceName", "", false);
		
		this.getLog().info("Starting virtual machine with parameters:");
		this.getLog().info("Instance name: " + instanceName);
		
		this.getLog().info("Building Azure Account Authentication Token.");
		ComputeManager computeManager = AzureUtils.buildComputeManager(this.azureProfile, this.subscriptionId, this.applicationId, this.directoryId, this.secretKey);
		this.getLog().info("Azure Account Authentication Token done .");
		
		this.getLog().info("Getting Instance [" + instanceName + "] from Azure Account.");
		AzureInstanceDao instanceDao = AzureUtils.getCloudInstance(computeManager, instanceName);
		this.getLog().info("Got Instance [" + instanceDao +"].");
		
		// Stopped is checked before running and starting, so only an instance reporting stopped
		// gets a start call.
		if (instanceDao.isStopped()) {
			this.getLog().info("Starting VM Instance [" + instanceName + "] in Azure Account.");
			AzureUtils.startInstance(instanceDao);
			this.getLog().info("VM Instance [" + instanceName + "] was started successfuly in Azure Account.");
		} else if (instanceDao.isRunning()) {
			this.getLog().info("VM Instance [" + instanceName + "] is already Running.");
		} else if (instanceDao.isStarting()) {
			this.getLog().info("VM Instance [" + instanceName + "] is already Starting.");
		}
		
		this.getLog().info("Virtual Machine Starting operation successfully done.");
	}
	
}
