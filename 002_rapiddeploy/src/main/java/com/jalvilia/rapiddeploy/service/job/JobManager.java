package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.job.JobRequest;

import java.util.List;

public interface JobManager {

	/** The job requests held in memory by this server (running jobs when not clustered). */
	List<JobRequest> getAllJobRequests();
}
