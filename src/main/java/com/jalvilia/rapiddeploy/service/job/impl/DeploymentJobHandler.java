package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.progress.FailureTaskProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.FileTransferProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.TaskProgressMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles one deployment job request: holds the request with the project, server, environment and
 * package it deploys, which the transport's runner reads.
 */
public class DeploymentJobHandler implements JobHandler<DeploymentJobRequest> {

	/*
	 * Marks the orchestration runner writes in the job log, read back to follow the job's tasks.
	 */
	public static final String EXECUTED_TASK_STRING = "Task starting ...class ";
	public static final String FAILURE_BRANCH_STRING = "Executing Failure Branch: ";
	public static final String CONTINUING_ON_ERROR_SRING = "...CONTINUING ON ERROR.";
	public static final String SKIPPED_TASK_SRING = "...SKIPPED";
	public static final String HALTED_TASK_STRING = "Task HALTED";
	public static final String RESUMED_TASK_STRING = "Task RESUMED.";
	public static final String TIMEDOUT_TASK_STRING = "Task HALT TIMEOUT.";

	private final DeploymentJobRequest jobRequest;
	private final Project project;
	private final Server server;
	private final Environment environment;
	private final DeploymentPackage jobPackage;
	private final GlobalConfig globalConfig;

	public DeploymentJobHandler(DeploymentJobRequest jobRequest, Project project, Server server, Environment environment,
			DeploymentPackage jobPackage, GlobalConfig globalConfig) {
		this.jobRequest = jobRequest;
		this.project = project;
		this.server = server;
		this.environment = environment;
		this.jobPackage = jobPackage;
		this.globalConfig = globalConfig;
	}

	/**
	 * One monitor per project file sent to the target (the classpath jars with their dependencies,
	 * the dictionary, orchestration and log settings files), then one per task of the job's
	 * orchestration in order, those of failure branches last.
	 */
	@Override
	public List<ProgressMonitor> getProgressMonitors() {
		List<ProgressMonitor> monitors = new ArrayList<ProgressMonitor>();
		for (ClasspathEntry entry : ProjectFilesHelper.getClassPathEntries(project, true)) {
			monitors.add(new FileTransferProgressMonitor(entry.getFile()));
		}
		monitors.add(new FileTransferProgressMonitor(ProjectFilesHelper.getDictionaryFile(project)));
		monitors.add(new FileTransferProgressMonitor(ProjectFilesHelper.getOrchestrationFile(project)));
		monitors.add(new FileTransferProgressMonitor(ProjectFilesHelper.getLog4JFile(project)));
		BatchDefinition batchDefinition = jobRequest.getBatchDefinition();
		if (batchDefinition != null) {
			if (batchDefinition.getMvTasks() != null) {
				for (MvTask task : batchDefinition.getMvTasks().getTask()) {
					monitors.add(new TaskProgressMonitor(task.getName(), task.getClazz()));
				}
			}
			for (MvFailureBranch branch : batchDefinition.getMvFailureBranches()) {
				for (MvTask task : branch.getTask()) {
					monitors.add(new FailureTaskProgressMonitor(task.getName(), task.getClazz(), branch.getName()));
				}
			}
		}
		return monitors;
	}

	public DeploymentJobRequest getJobRequest() {
		return jobRequest;
	}

	public Integer getJobRequestId() {
		return jobRequest.getId();
	}

	public Project getProject() {
		return project;
	}

	public Server getServer() {
		return server;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public DeploymentPackage getJobPackage() {
		return jobPackage;
	}

	public GlobalConfig getGlobalConfig() {
		return globalConfig;
	}
}
