/*
 * Runs helm list for the configured domain, logs the output at info level and, when an
 * outputParameter name is given, stores that output in the job parameters so later steps of the
 * job can read it.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command.ListCommand;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.utilities.command.Command;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReleaseListTask extends AbstractHelmTask {

	private static final Log log = LogFactory.getLog(ReleaseListTask.class);

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		log.debug("Domain data: " + BeanAuditer.ObjectToString(getDomain()));

		Command cmd = new ListCommand(getDomain());
		// run returns the helm output text, or "Nothing run" when the list command has no
		// arguments.
		String output = run(cmd).toString();
		log.info("Helm list output: [" + output + "]");

		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
		// A blank outputParameter means the output is only logged.
		if (StringUtils.isNotBlank(outputParameter)) {
			getJobParams().put(outputParameter, output);
		}
	}

	@Override
	protected Log getLog() {
		return log;
	}

}
