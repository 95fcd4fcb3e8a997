/*
 * Restarts an Azure virtual machine found by instance name, choosing the action from its current
 * state. A running instance is restarted and a stopped one is started. An instance that is
 * starting makes the task fail with an exception. Any other state falls through all branches, so
 * the task logs success without acting.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureInstanceDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestartVirtualMachineTask extends AbstractAzureTask {

	private static final Log log = LogFactory.getLog(RestartVirtualMachineTask.class);

	@Override
	protected Log getLog() { return log; }

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// Loads the inherited credential fields read by buildComputeManager below.
		super.initCredentialAttributes();
		
		String instanceName = getValueFromScope("instanceName", "", false);
		
		this.getLog().info("Restarting virtual machine with parameters:");
		this.getLog().info("Instance name: " + instanceName);
		
		this.getLog().info("Building Azure Account Authentication Token.");
		ComputeManager computeManager = AzureUtils.buildComputeManager(this.azureProfile, this.subscriptionId, this.applicationId, this.directoryId, this.secretKey);
		this.getLog().info("Azure Account Authentication Token done .");
		
		this.getLog().info("Getting Instance [" + instanceName + "] from Azure Account.");
		AzureInstanceDao instanceDao = AzureUtils.getCloudInstance(computeManager, instanceName);
		this.getLog().info("Got Instance [" + instanceDao +"].");
		
		// The branch order matters: running is checked first, so an instance reported as both
		// running and stopped is restarted, not started.
		if (instanceDao.isRunning()) {
			this.getLog().info("Restarting VM Instance [" + instanceName + "] in Azure Account.");
			AzureUtils.restartInstance(instanceDao);
			this.getLog().info("VM Instance [" + instanceName + "] was restarted successfuly in Azure Account.");
		} else if (instanceDao.isStopped()) {
			this.getLog().info("VM Instance [" + instanceName + "] is Stopped.");
			this.getLog().info("Starting VM Instance [" + instanceName + "] in Azure Account.");
			// A stopped instance is started rather than restarted, so after this task the machine
			// is running in either branch.
			AzureUtils.startInstance(instanceDao);
			this.getLog().info("VM Instance [" + instanceName + "] was started successfuly in Azure Account.");
		} else if (instanceDao.isStarting()) {
			// A plain Exception ends the task here, before the success log line, so the job sees
			// the restart as failed.
			throw new Exception("VM Instance [" + instanceName + "] is starting and cannot be restarted.");
		}
		
		this.getLog().info("Virtual Machine restarting operation successfully done.");
	}
	
}
