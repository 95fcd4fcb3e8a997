/*
 * Adapts the generic bespoke MQSI command task to ACE-named parameters: the constructor adds two
 * names to the required set, loadResources copies their values into the parent's command and
 * binary install location, and runTask hands straight to the parent.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.ace;

import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.tasks.BespokeMQSICommandTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ACEBespokeMQSICommandTask extends BespokeMQSICommandTask {

	private static final Log log = LogFactory.getLog(ACEBespokeMQSICommandTask.class);

	public ACEBespokeMQSICommandTask() {
		super();
		this.getRequiredTaskParams().add("aceMaintainBespokeMQSICommand");
		this.getRequiredTaskParams().add("aceMaintainACEBinaryInstallLocation");
	}
	@Override
	protected void loadResources() throws Exception {
		// Guards both reads: if the required set is incomplete, the task logs and throws instead
		// of running with unset values.
		if (hasRequiredTaskParams()) {
			this.setMaintainBespokeMQSICommand(getTaskParameterAsString("aceMaintainBespokeMQSICommand"));
			this.setMaintainBinaryInstallLocation(getTaskParameterAsString("aceMaintainACEBinaryInstallLocation"));
		} else {
			log.error("Task [ " + this.getTaskName() + " ] ...FAILED... With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}
	}
	@Override
	public void runTask(Map<String,Object> jobParameterMap) throws Throwable
	{
		super.runTask(jobParameterMap);
	}
}
