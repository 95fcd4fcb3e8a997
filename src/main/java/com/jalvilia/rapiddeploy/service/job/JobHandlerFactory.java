package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.job.JobRequest;

public interface JobHandlerFactory {

	/** The handler that follows the given job request (e.g. a DeploymentJobHandler for a deployment). */
	JobHandler<?> create(JobRequest jobRequest);
}
