package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;

import java.io.File;

/**
 * What a transport plugin makes of a job (AbstractTransportHandler.init(JobHandler)): prepared by
 * init, run on its own thread by begin, stopped by cancel; the job's log is logFile. Its subscribers
 * are told the final status, resume lets a halted task go on.
 */
public interface JobCommand {

	void init() throws CommandInvocationException;

	void begin();

	void cancel();

	File logFile();

	void resume();

	void addSubscriber(SubjectDeploymentLifeCycle subscriber);

	ProgressMonitor progressMonitor();
}
