package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;

import java.io.File;

/**
 * What a transport plugin makes of a job (AbstractTransportHandler.init(JobHandler)): prepared by
 * init, run on its own thread by begin, stopped by cancel; the job's log is logFile.
 */
public interface JobCommand {

	void init() throws CommandInvocationException;

	void begin();

	void cancel();

	File logFile();
}
