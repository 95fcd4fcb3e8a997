package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.job.JobRequest;

import java.util.List;

public interface JobManager {

	/** The job requests held in memory by this server (running jobs when not clustered). */
	List<JobRequest> getAllJobRequests();

	/** Takes a stored, queued job request and runs it on its target. */
	void submit(JobRequest jobRequest);

	/** The request as this server holds it while it runs, or null. */
	JobRequest getJobRequest(Integer jobId);

	/** Stops a running job; false when this server does not run it. */
	boolean cancel(Integer jobId);

	/** Lets the halted task of a running job go on; false when this server does not run it. */
	boolean resume(Integer jobId);
}
