package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.JobHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.apache.commons.io.FilenameUtils;

/**
 * Makes the handler of a job request: a deployment gets a DeploymentJobHandler with its project,
 * server, installation and package (from the build store of the project's artifact repository), a
 * job plan pipeline a PipelineJobHandler. Other kinds of job have no handler here.
 */
@Named("jobHandlerFactory")
public class JobHandlerFactoryImpl implements JobHandlerFactory {

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private ServerRepository serverRepository;

	@Inject
	private EnvironmentRepository environmentRepository;

	@Inject
	private GlobalConfig globalConfig;

	@Override
	public JobHandler<?> create(JobRequest jobRequest) {
		if (jobRequest instanceof PipelineJobRequest) {
			return new PipelineJobHandler((PipelineJobRequest) jobRequest);
		}
		if (!(jobRequest instanceof DeploymentJobRequest)) {
			return null;
		}
		DeploymentJobRequest request = (DeploymentJobRequest) jobRequest;
		Project project = projectRepository.findByName(request.getProjectName());
		Server server = serverRepository.findByName(JobRequest.getServerDisplayName(request));
		Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(request.getEnvironmentName(),
				server.getDisplayname(), true);
		DeploymentPackage jobPackage = new DeploymentPackage(request.getVersion(),
				ArchiveType.getType(FilenameUtils.getExtension(request.getJobPackageName())), false);
		jobPackage.setRepositoryHandler(ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project));
		return new DeploymentJobHandler(request, project, server, environment, jobPackage, globalConfig);
	}
}
