package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

public interface EnvironmentService {

	Environment loadEnvironmentById(Integer id, boolean loadPluginData, boolean loadEnvironmentProperties);

	Environment loadEnvironmentByDisplayNameAndServerName(String environmentName, String serverDisplayname, boolean loadPluginData);

	List<Environment> loadEnvironmentsByDisplayName(String environmentName);

	List<Environment> loadEnvironmentsByServerDisplayName(String serverDisplayname);

	List<Environment> findAvailableEnvironments();

	/** True when the environment exists on that server (both enabled, with checkIsEnabled). */
	boolean validateByNameAndServerName(String environmentName, String serverDisplayname, boolean checkIsEnabled);

	List<Project> getProjects(Environment environment);

	List<Message> createEnvironment(Environment environment);

	List<Message> updateEnvironment(Environment environment);

	List<Message> deleteEnvironment(Integer id);

	List<Message> deleteEnvironment(String serverDisplayname, String environmentName);

	List<Message> enableDisableEnvironment(Integer id);

	List<File> listEnvironmentSnapshots(Environment environment);

	List<Message> deleteEnvironmentSnapshot(Environment environment, String snapshotName);

	boolean isUserAbleToEditProjectEnvironment(Project project, String environmentName, String serverDisplayname);

	boolean isUserAbleToRequestEditProjectEnvironment(Project project, String environmentName, String serverDisplayname);

	boolean isUserAbleToRemoveProjectEnvironment(Project project, String environmentName, String serverDisplayname);

	ViewNode buildEnvironmentsTreeView(String title, Collection<JobRequest> latestDeployments, ViewFilter filter);

	List<Environment> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams);

	Environment fetchEntry(Integer id);
}
