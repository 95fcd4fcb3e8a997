/*
 * Blocks a task until a named Azure virtual machine reports a requested power state, or fails once
 * an optional timeout has passed. runTask reads its inputs from scope and builds one
 * ComputeManager from the inherited credential fields. It then polls the instance every ten
 * seconds and compares the reported state with the target.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.azure.resourcemanager.compute.models.PowerState;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureInstanceDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to wait until a virtual machine reaches a specified power state.
 */
public class WaitForVirtualMachineStateTask extends AbstractAzureTask {

	private static final Log log = LogFactory.getLog(WaitForVirtualMachineStateTask.class);
	private static final long POLL_INTERVAL_MILLIS = 10000L;

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		// Runs before the inherited credential fields are passed to buildComputeManager below, so
		// they are set by then.
		super.initCredentialAttributes();

		String instanceName = getValueFromScope("instanceName", "", false);
		String powerState = getValueFromScope("powerState", "", false);
		String timeoutValue = getValueFromScope("timeout", "", true);

		getLog().info("Waiting for virtual machine power state with parameters:");
		getLog().info("Instance name: " + instanceName);
		getLog().info("Desired power state: " + powerState);

		// Lower-cases the input and adds a prefix, so "Running" becomes "PowerState/running"; the
		// loop's equality test only succeeds when the instance status has that same form.
		PowerState desiredState = PowerState.fromString("PowerState/" + powerState.trim().toLowerCase());

		// Parse timeout (in seconds, optional, 0 means no timeout)
		long timeoutMillis = 0L;
		if (StringUtils.isNotBlank(timeoutValue)) {
			try {
				long timeoutSeconds = Long.parseLong(timeoutValue.trim());
				// Zero is allowed and leaves timeoutMillis at 0, meaning no limit. This exception
				// is not a NumberFormatException, so it passes the catch below unchanged.
				if (timeoutSeconds < 0) {
					throw new Exception("Timeout [" + timeoutValue + "] must be a positive number of seconds.");
				}
				// For example "90" gives 90000 ms.
				timeoutMillis = timeoutSeconds * 1000L;
				getLog().info("Timeout: " + timeoutSeconds + " seconds.");
			} catch (NumberFormatException e) {
				throw new Exception("Timeout [" + timeoutValue + "] is not a valid number of seconds.");
			}
		} else {
			getLog().info("Timeout: none (will wait indefinitely).");
		}
		getLog().info("Building Azure Account Authentication Token.");
		ComputeManager manager = AzureUtils.buildComputeManager(azureProfile, subscriptionId,
				applicationId, directoryId, secretKey);
		getLog().info("Azure Account Authentication Token done .");

		// Measured after authentication, so building the manager does not count against the
		// timeout.
		long startTime = System.currentTimeMillis();
		boolean reached = false;

		do {
			getLog().info("Getting Instance [" + instanceName + "] from Azure Account.");

			AzureInstanceDao instance = AzureUtils.getCloudInstance(manager, instanceName);
			PowerState currentState = PowerState.fromString(instance.getStatus());

			getLog().info("VM Instance [" + instanceName + "] current power state is [" + currentState + "].");

			if (desiredState.equals(currentState)) {
				reached = true;
				break;
			}

			// The state is checked before the timeout, so a match on the last poll still succeeds.
			// With a 15 second timeout, polls fall near 0, 10 and 20 seconds, and the loop stops
			// after the third. The real wait can therefore pass the timeout by up to one interval.
			if (timeoutMillis > 0 && (System.currentTimeMillis() - startTime) >= timeoutMillis) {
				break;
			}

			getLog().info("Power state [" + desiredState + "] not reached yet, waiting " + (POLL_INTERVAL_MILLIS / 1000) + " seconds before next check.");
			Thread.sleep(POLL_INTERVAL_MILLIS);
		} while (!reached);

		if (!reached) {
			// Reports the configured timeout, not the measured elapsed time.
			throw new Exception("Timed out after " + (timeoutMillis / 1000) + " seconds waiting for VM Instance [" + instanceName
					+ "] to reach power state [" + desiredState + "].");
		}

		getLog().info("VM Instance [" + instanceName + "] reached the desired power state [" + desiredState + "].");
		getLog().info("Wait for virtual machine power state operation successfully done.");
	}
}
