/*
 * Runs helm version through a VersionCommand built from the cached domain, logs the output at info
 * level and, when an outputParameter name is given, copies that text into the job parameters for
 * later steps.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command.VersionCommand;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.utilities.command.Command;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VersionGetTask extends AbstractHelmTask {

	private static final Log log = LogFactory.getLog(VersionGetTask.class);
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		log.debug("Domain data: " + BeanAuditer.ObjectToString(getDomain()));
		
		Command cmd = new VersionCommand(getDomain());
		// run returns the version text, or "Nothing run" when the command has no arguments.
		String output = run(cmd).toString();
		log.info("Helm version command output: [" + output + "]");

		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
		// A blank outputParameter means the version output is only logged.
		if (StringUtils.isNotBlank(outputParameter)) {
			getJobParams().put(outputParameter, output);
		}
	}
	
	@Override
	protected Log getLog() {
		return log;
	}

}
