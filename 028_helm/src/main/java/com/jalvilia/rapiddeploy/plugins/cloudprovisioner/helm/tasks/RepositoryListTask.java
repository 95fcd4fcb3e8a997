/*
 * Runs helm repo list for the configured domain, logs the result at info level and, when an
 * outputParameter name is given, stores the text in the job parameters for later steps of the job.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command.RepoCommand;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.utilities.command.Command;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RepositoryListTask extends AbstractHelmTask {

	private static final Log log = LogFactory.getLog(RepositoryListTask.class);

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		log.debug("Domain data: " + BeanAuditer.ObjectToString(getDomain()));

		// The list type of RepoCommand picks the listing operation; the command is built from the
		// same cached domain the debug line above printed.
		Command cmd = new RepoCommand(RepoCommand.Type.list, getDomain());
		String output = run(cmd).toString();
		log.info("Helm repo list output: [" + output + "]");

		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
		// A blank outputParameter means the repository list is only logged.
		if (StringUtils.isNotBlank(outputParameter)) {
			getJobParams().put(outputParameter, output);
		}
	}

	@Override
	protected Log getLog() {
		return log;
	}

}
