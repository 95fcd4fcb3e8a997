package com.jalvilia.rapiddeploy.service.deploy.subjects;

import com.jalvilia.rapiddeploy.domain.job.JobStatus;

/**
 * Told the final status of a deployment run.
 */
public interface SubjectDeploymentLifeCycle {

	void executionFinished(JobStatus state);
}
