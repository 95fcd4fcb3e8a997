/*
 * Stops and deallocates an Azure virtual machine found by instance name. Credentials come from the
 * base class, and a ComputeManager is built from them to look up the instance. A starting instance
 * makes the task fail, and an already deallocated one is left as is. A running or a
 * stopped-but-allocated instance is passed to shutdownInstance, so both end deallocated. States
 * matching none of these checks fall through to the success message.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureInstanceDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StopVirtualMachineTask extends AbstractAzureTask {

	private static final Log log = LogFactory.getLog(StopVirtualMachineTask.class);

	@Override
	protected Log getLog() { return log; }

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// Loads the inherited credential fields read by buildComputeManager below.
		super.initCredentialAttributes();
		
		String instanceName = getValueFromScope("instanceName", "", false);
		
		this.getLog().info("Stopping virtual machine with parameters:");
		this.getLog().info("Instance name: " + instanceName);
		
		this.getLog().info("Building Azure Account Authentication Token.");
		ComputeManager computeManager = AzureUtils.buildComputeManager(this.azureProfile, this.subscriptionId, this.applicationId, this.directoryId, this.secretKey);
		this.getLog().info("Azure Account Authentication Token done .");
		
		this.getLog().info("Getting Instance [" + instanceName + "] from Azure Account.");
		AzureInstanceDao instanceDao = AzureUtils.getCloudInstance(computeManager, instanceName);
		this.getLog().info("Got Instance [" + instanceDao +"].");
		
		// Checked first, so a starting instance fails the task even if another state check would
		// also match.
		if (instanceDao.isStarting()) {
			throw new Exception("VM Instance [" + instanceName + "] is starting and cannot be stopped.");
		} else if (instanceDao.isDeallocated()) {
			this.getLog().info("VM Instance [" + instanceName + "] is already Stopped (deallocated).");
		} else if (instanceDao.isRunning()) {
			this.getLog().info("Stopping (deallocating) VM Instance [" + instanceName + "] in Azure Account.");
			AzureUtils.shutdownInstance(instanceDao);
			this.getLog().info("VM Instance [" + instanceName + "] was stopped successfuly in Azure Account.");
		} else if (instanceDao.isStopped()) {
			this.getLog().info("VM Instance [" + instanceName + "] is Stopped but still allocated; deallocating it now.");
			// The same shutdownInstance call serves both the running and the stopped branches; for
			// a stopped instance the log describes the effect as deallocation.
			AzureUtils.shutdownInstance(instanceDao);
			this.getLog().info("VM Instance [" + instanceName + "] was deallocated successfuly in Azure Account.");
		}
		
		this.getLog().info("Virtual Machine Stopping operation successfully done.");
	}
	
}
