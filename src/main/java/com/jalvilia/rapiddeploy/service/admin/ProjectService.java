package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginProjectMigration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

public interface ProjectService {

	Project loadProjectByName(String projectName, boolean loadOrchestration, boolean loadScm, boolean loadArtifactRepository);

	List<Project> findAll(boolean enabledOnly);

	List<String> findAllProjectNames();

	Collection<Project> findProjectsByProjectGroup(ProjectGroup projectGroup);

	Collection<Project> sortProjects(Collection<Project> projects);

	List<Message> createProject(Project project, boolean createDirectories);

	List<Message> createProject(Project project, boolean createDirectories, IPluginTemplate templatePlugin);

	/** Creates the project from the template for the given server, environment and application. */
	List<Message> createProject(Project project, boolean createDirectories, String serverName, String environmentName,
			String applicationName, IPluginTemplate templatePlugin);

	List<Message> copyProject(Project project, boolean createDirectories, Project sourceProject);

	List<Message> updateProject(Project project, Boolean createDirectories, String logLevel);

	List<Message> deleteProject(String projectName);

	List<Message> enableDisableProject(String projectName);

	List<Message> updateProjectGroups(String projectName, List<String> projectGroupNames);

	String readProjectLogLevel(Project project);

	List<Message> updateProjectLogLevel(Project project, String logLevel, Permission permission);

	void reloadOrchestrationFile(Project project);

	ResourceList getResourceList(Project project);

	void updateResourceFile(Project project);

	List<EnvironmentProperty> loadLateProperties(String projectName, String targetName);

	SelectableNode loadDeploymentComponent(String projectName, String serverName, String environmentName, String applicationName);

	List<Message> listProjectEnvironments(String projectName);

	List<Message> createProjectEnvironment(String projectName, String serverName, String environmentName, String applicationName,
			List<EnvironmentProperty> dataDictionaryProperties);

	/** A null new project name clones within the same project. */
	List<Message> cloneProjectEnvironment(String projectName, String serverName, String environmentName, String applicationName,
			String newProjectName, String newServerName, String newEnvironmentName, String newApplicationName,
			List<EnvironmentProperty> dataDictionaryProperties) throws FileExistsException, RapidDeployBusinessException;

	List<Message> deleteProjectEnvironment(String projectName, String serverName, String environmentName, String applicationName);

	List<Message> importEnvironmentConfiguration(Project project);

	List<Message> importEnvironmentConfiguration(String projectName);

	InputStream exportProject(String projectName);

	InputStream exportProject(Project project, List<String> targetNames);

	Project extractExportedProject(InputStream inputStream);

	Project extractExportedProject(InputStream inputStream, String baseFileName, IPluginProjectMigration migrationPlugin);

	List<Message> importProject(File file);

	List<Message> importProject(Project project, InputStream inputStream);

	boolean canManuallyUpdateFromScm(Project project, IPluginScm scmHandler);

	boolean canManuallyCommitToScm(Project project, IPluginScm scmHandler);

	boolean canManuallyResynchronise(Project project, IPluginScm scmHandler);

	List<Message> updateFromScm(Project project);

	List<Message> commitToScm(Project project);

	List<Message> resynchronise(Project project);

	List<Message> startCmOperation(String projectName);

	ViewNode buildProjectsTreeView(String title, Collection<JobRequest> latestDeployments, ViewFilter filter);

	List<Project> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	List<Project> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams);

	Project fetchEntry(String name);
}
