package com.jalvilia.rapiddeploy.plugins.cloudprovider.vmware;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class VMwareUtilsTest {

	@Test
	public void theInstancesToCreateAreSelectedByTheirDescriptions() {
		VMwareDomain domain = new VMwareDomain();
		domain.setInstanceName("web");
		domain.setNumberOfServers("2");
		domain.setHost("esx1");
		VMwareUtils utils = new VMwareUtils(domain);

		List<String> toCreate = utils.getIntanceNamesToBeCreatedOnDeployment();
		for (String description : toCreate) {
			utils.addVMToSelected(new VmTransportObject(description));
		}

		assertEquals("web-1 [web] [esx1],web-2 [web] [esx1]", domain.getVirtualMachines());
		List<VmTransportObject> selected = utils.getSelectedVms();
		assertEquals("web-2", selected.get(1).getVmName());
		assertEquals("esx1", selected.get(1).getvSphereHost());
	}
}
