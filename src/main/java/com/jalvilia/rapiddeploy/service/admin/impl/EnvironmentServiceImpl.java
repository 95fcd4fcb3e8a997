package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.deploy.DeploymentComponentRepository;
import com.jalvilia.rapiddeploy.repository.deploy.EnvironmentPropertyRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.persistence.EntityExistsException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.apache.commons.lang3.StringUtils;

/**
 * The installations (environments) of the servers over the environment repository. What a user may
 * do with a project's installation follows the permissions of the user's roles for that project and
 * the installation's environment type.
 */
@Named("environmentService")
public class EnvironmentServiceImpl extends AbstractService implements EnvironmentService {

	@Inject
	private EnvironmentRepository environmentRepository;

	@Inject
	private ServerRepository serverRepository;

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private DeploymentComponentRepository deploymentComponentRepository;

	@Inject
	private EnvironmentPropertyRepository environmentPropertyRepository;

	@Override
	public Environment loadEnvironmentById(Integer id, boolean loadPluginData, boolean loadEnvironmentProperties) {
		Environment environment = environmentRepository.loadEnvironmentById(id);
		if (loadEnvironmentProperties) {
			environment.setEnvironmentProperties(environmentPropertyRepository.loadEnvironmentPropertiesByEnvironmentId(id));
		}
		return environment;
	}

	@Override
	public Environment loadEnvironmentByDisplayNameAndServerName(String environmentName, String serverDisplayname, boolean loadPluginData) {
		Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(environmentName, serverDisplayname);
		for (EnvType envType : securityRepository.findEnvTypes()) {
			if (envType.getName().equals(environment.getEnvTypeName())) {
				environment.setEnvType(envType);
			}
		}
		return environment;
	}

	@Override
	public List<Environment> loadEnvironmentsByDisplayName(String environmentName) {
		return environmentRepository.loadEnvironmentByDisplayName(environmentName);
	}

	@Override
	public List<Environment> loadEnvironmentsByServerDisplayName(String serverDisplayname) {
		return environmentRepository.loadEnvironmentsByServerDisplayName(serverDisplayname);
	}

	@Override
	public List<Environment> findAvailableEnvironments() {
		return environmentRepository.findAll(true);
	}

	@Override
	public boolean validateByNameAndServerName(String environmentName, String serverDisplayname, boolean checkIsEnabled) {
		return environmentRepository.validateByNameAndServerName(environmentName, serverDisplayname, checkIsEnabled);
	}

	@Override
	public List<Project> getProjects(Environment environment) {
		List<Project> projects = new ArrayList<>();
		for (String projectName : deploymentComponentRepository.getProjectNamesByEnvironment(environment.getId())) {
			projects.add(projectRepository.findByName(projectName));
		}
		return projects;
	}

	/**
	 * The installation goes on the stored server of its server display name.
	 */
	@Override
	public List<Message> createEnvironment(Environment environment) {
		String action = "Create Installation";
		List<Message> msgs = new ArrayList<>();
		environment.setServer(serverRepository.findByName(environment.getServerDisplayName()));
		try {
			environmentRepository.insert(environment);
		} catch (EntityExistsException e) {
			msgs.add(new Message(Severity.ERROR, action, e.getMessage()));
			return msgs;
		}
		msgs.add(new Message(Severity.INFO, action, "Installation [" + environment.getName() + "] on server ["
				+ environment.getServerDisplayName() + "] was created."));
		return msgs;
	}

	/**
	 * Stores the settings of the given installation (found by id, else by name and server) on the
	 * stored one, so its targets and properties stay as they are.
	 */
	@Override
	public List<Message> updateEnvironment(Environment environment) {
		Environment stored = environment.getId() != null ? environmentRepository.loadEnvironmentById(environment.getId())
				: environmentRepository.loadEnvironmentByDisplayNameAndServerName(environment.getName(), environment.getServerDisplayName());
		stored.setName(environment.getName());
		stored.setOwner(environment.getOwner());
		stored.setNotes(environment.getNotes());
		stored.setVersion(environment.getVersion());
		stored.setEnvTypeName(environment.getEnvTypeName());
		stored.setSnapshotsPath(environment.getSnapshotsPath());
		if (environment.getEnvironmentEnabled() != null) {
			stored.setEnvironmentEnabled(environment.getEnvironmentEnabled());
		}
		if (environment.getPluginDataSet() != null) {
			stored.setPluginDataSet(environment.getPluginDataSet());
		}
		environmentRepository.save(stored);
		List<Message> msgs = new ArrayList<>();
		msgs.add(new Message(Severity.INFO, "Update Installation", "Installation [" + stored.getName() + "] on server ["
				+ stored.getServerDisplayName() + "] was updated."));
		return msgs;
	}

	@Override
	public List<Message> deleteEnvironment(Integer id) {
		Environment environment = environmentRepository.loadEnvironmentById(id);
		return deleteEnvironment(environment);
	}

	@Override
	public List<Message> deleteEnvironment(String serverDisplayname, String environmentName) {
		return deleteEnvironment(environmentRepository.loadEnvironmentByDisplayNameAndServerName(environmentName, serverDisplayname));
	}

	private List<Message> deleteEnvironment(Environment environment) {
		environmentRepository.deleteById(environment.getId());
		List<Message> msgs = new ArrayList<>();
		msgs.add(new Message(Severity.INFO, "Delete Installation", "Installation [" + environment.getName() + "] on server ["
				+ environment.getServerDisplayName() + "] was deleted."));
		return msgs;
	}

	@Override
	public List<Message> enableDisableEnvironment(Integer id) {
		Environment environment = environmentRepository.loadEnvironmentById(id);
		environment.setEnvironmentEnabled(!environment.isEnabled());
		environmentRepository.save(environment);
		List<Message> msgs = new ArrayList<>();
		msgs.add(new Message(Severity.INFO, "Enable/Disable Installation", "Installation [" + environment.getName() + "] was "
				+ (environment.isEnabled() ? "enabled." : "disabled.")));
		return msgs;
	}

	/**
	 * The snapshot archives (zip files) in the installation's snapshots directory, by name.
	 */
	@Override
	public List<File> listEnvironmentSnapshots(Environment environment) {
		List<File> snapshots = new ArrayList<>();
		if (StringUtils.isNotBlank(environment.getSnapshotsPath())) {
			File[] files = new File(environment.getSnapshotsPath()).listFiles((dir, name) -> name.toLowerCase().endsWith(".zip"));
			if (files != null) {
				Arrays.sort(files);
				snapshots.addAll(Arrays.asList(files));
			}
		}
		return snapshots;
	}

	@Override
	public List<Message> deleteEnvironmentSnapshot(Environment environment, String snapshotName) {
		String action = "Delete Snapshot";
		List<Message> msgs = new ArrayList<>();
		File snapshot = new File(environment.getSnapshotsPath(), new File(snapshotName).getName());
		if (snapshot.delete()) {
			msgs.add(new Message(Severity.INFO, action, "Snapshot [" + snapshot.getName() + "] was deleted."));
		} else {
			msgs.add(new Message(Severity.ERROR, action, "Snapshot [" + snapshot + "] could not be deleted."));
		}
		return msgs;
	}

	@Override
	public boolean isUserAbleToEditProjectEnvironment(Project project, String environmentName, String serverDisplayname) {
		return isCurrentUserAuthorized(project, environmentName, serverDisplayname, Permissions.PROJECT_ENV_PROMOTE);
	}

	@Override
	public boolean isUserAbleToRequestEditProjectEnvironment(Project project, String environmentName, String serverDisplayname) {
		return isCurrentUserAuthorized(project, environmentName, serverDisplayname, Permissions.PROJECT_ENV_REQ_PROMOTE);
	}

	@Override
	public boolean isUserAbleToRemoveProjectEnvironment(Project project, String environmentName, String serverDisplayname) {
		return isCurrentUserAuthorized(project, environmentName, serverDisplayname, Permissions.PROJECT_ENV_DELETE);
	}

	/**
	 * False for an installation that does not exist.
	 */
	private boolean isCurrentUserAuthorized(Project project, String environmentName, String serverDisplayname, Permission permission) {
		Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(environmentName, serverDisplayname, true);
		return environment != null && isAuthorized(loadCurrentUser(), project.getName(), environment.getEnvTypeName(), permission.getId());
	}

	/**
	 * Environment types, each with its installations (server.installation); a node is filled when
	 * one of the latest deployments ran on it.
	 */
	@Override
	public ViewNode buildEnvironmentsTreeView(String title, Collection<JobRequest> latestDeployments, ViewFilter filter) {
		ViewNode root = new ViewNode();
		root.setName(title);
		root.setExpanded(true);
		Map<String, ViewNode> envTypeNodes = new LinkedHashMap<>();
		for (Environment environment : environmentRepository.findAll()) {
			ViewNode envTypeNode = envTypeNodes.get(environment.getEnvTypeName());
			if (envTypeNode == null) {
				envTypeNode = new ViewNode();
				envTypeNode.setName(environment.getEnvTypeName());
				envTypeNodes.put(environment.getEnvTypeName(), envTypeNode);
				root.getChildren().add(envTypeNode);
			}
			ViewNode environmentNode = new ViewNode();
			environmentNode.setName(environment.getServerDisplayName() + "." + environment.getName());
			environmentNode.setDescription(environment.getNotes());
			environmentNode.setFilled(ServerServiceImpl.isDeployed(latestDeployments, environment.getServerDisplayName(), environment.getName()));
			envTypeNode.setFilled(envTypeNode.isFilled() || environmentNode.isFilled());
			envTypeNode.getChildren().add(environmentNode);
		}
		return root;
	}

	@Override
	public List<Environment> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams) {
		return environmentRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField,
				joinClause, whereClause, whereParams);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams) {
		return environmentRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause, whereParams);
	}

	@Override
	public Environment fetchEntry(Integer id) {
		return environmentRepository.findById(id, true);
	}
}
