package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.StartVirtualMachineTask;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AzureTasksTest {

	@Test
	public void aMissingCredentialIsAnsweredBeforeAnyCall() throws Throwable {
		Map<String, Object> jobParams = new HashMap<String, Object>();
		jobParams.put("subscriptionId", "sub-1");
		StartVirtualMachineTask task = new StartVirtualMachineTask();
		task.putTaskParamAsString("applicationId", "app-1");
		task.putTaskParamAsString("directoryId", "tenant-1");
		task.putTaskParamAsString("instanceName", "web01");
		task.initTask(jobParams);
		try {
			task.runTask(jobParams);
			fail("started without a secret key");
		} catch (IllegalArgumentException e) {
			assertEquals("Secret Key is EMPTY!", e.getMessage());
		}
	}
}
