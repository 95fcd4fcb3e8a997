package com.jalvilia.rapiddeploy.service.environment.impl;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loads a project, server or installation for a job and refuses one that is missing or disabled;
 * the full validation also checks what a job needs of it (the project's orchestration file, the
 * server's transport plugin).
 */
@Named("environmentValidationService")
@Transactional
public class EnvironmentValidationServiceImpl implements EnvironmentValidationService {

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private ServerRepository serverRepository;

	@Inject
	private EnvironmentRepository environmentRepository;

	@Override
	public Project validateProject(String projectName, boolean fullValidation) {
		Project project = projectRepository.findById(projectName, true);
		if (project == null) {
			throw new EmptyResultDataAccessException("Project [" + projectName + "] not found.", 1);
		}
		if (!project.isEnabled()) {
			throw new RapidDeployException("Project [" + projectName + "] is disabled.");
		}
		if (fullValidation && !ProjectFilesHelper.getOrchestrationFile(project).isFile()) {
			throw new RapidDeployException("Project [" + projectName + "] has no orchestration file ["
					+ ProjectFilesHelper.getOrchestrationFilePath(project) + "].");
		}
		return project;
	}

	@Override
	public Server validateServer(String serverDisplayname, boolean fullValidation) {
		Server server = serverRepository.findById(serverDisplayname, true);
		if (server == null) {
			throw new EmptyResultDataAccessException("Server [" + serverDisplayname + "] not found.", 1);
		}
		if (!server.isEnabled()) {
			throw new RapidDeployException("Server [" + serverDisplayname + "] is disabled.");
		}
		if (fullValidation && TransportHandlerFactory.getTransportImpl(server) == null) {
			throw new RapidDeployException("Server [" + serverDisplayname + "] has no transport plugin.");
		}
		return server;
	}

	@Override
	public Environment validateEnvironment(String environmentName, String serverDisplayname, boolean fullValidation) {
		Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(environmentName, serverDisplayname, true);
		if (environment == null) {
			throw new EmptyResultDataAccessException("Installation [" + environmentName + "] of server [" + serverDisplayname + "] not found.", 1);
		}
		if (!environment.isEnabled()) {
			throw new RapidDeployException("Installation [" + environmentName + "] of server [" + serverDisplayname + "] is disabled.");
		}
		if (fullValidation) {
			validateServer(serverDisplayname, true);
		}
		return environment;
	}
}
