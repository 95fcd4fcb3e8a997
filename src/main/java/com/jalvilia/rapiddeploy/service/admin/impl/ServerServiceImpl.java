package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.license.Constants;
import com.jalvilia.rapiddeploy.license.LicenseManager;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.deploy.DeploymentComponentRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The servers (targets' machines) over the server repository. Discovery asks the server's transport
 * what each of its hosts runs and stores it.
 */
@Named("serverService")
public class ServerServiceImpl extends AbstractService implements ServerService {

	private static final Log log = LogFactory.getLog(ServerServiceImpl.class);

	@Inject
	private ServerRepository serverRepository;

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private DeploymentComponentRepository deploymentComponentRepository;

	@Override
	public Server loadServerByDisplayname(String displayname, boolean loadPluginData, boolean loadEnvironments) {
		return serverRepository.findByName(displayname);
	}

	@Override
	public Server loadServerObjectTreeByDisplayName(String displayname) {
		return serverRepository.loadServerObjectTreeByDisplayName(displayname);
	}

	@Override
	public List<Server> findAllServers() {
		return serverRepository.findAllServers();
	}

	@Override
	public List<String> findAllServerDisplayNames() {
		return serverRepository.findAllServerDisplayNames();
	}

	@Override
	public List<String> findAllServerDisplayNames(boolean enabledOnly) {
		return serverRepository.findAllServerDisplayNames(enabledOnly);
	}

	@Override
	public Collection<Project> getProjects(String displayname) {
		List<Project> projects = new ArrayList<>();
		for (String projectName : deploymentComponentRepository.getProjectNamesByServer(displayname)) {
			projects.add(projectRepository.findByName(projectName));
		}
		return projects;
	}

	@Override
	public List<Message> createServer(Server server) {
		String action = "Create Server";
		List<Message> msgs = new ArrayList<>();
		if (serverRepository.validatebyName(server.getDisplayname(), false)) {
			msgs.add(new Message(Severity.ERROR, action, "The display name already exists."));
			return msgs;
		}
		server.getEnvironmentProperties().forEach(property -> property.setServer(server));
		serverRepository.insert(server);
		msgs.add(new Message(Severity.INFO, action, "Server [" + server.getDisplayname() + "] was created."));
		return msgs;
	}

	/**
	 * Stores the settings of the given server on the stored one, so its installations and
	 * properties stay as they are.
	 */
	@Override
	public List<Message> updateServer(Server server) {
		Server stored = serverRepository.findByName(server.getDisplayname());
		stored.setHostname(server.getHostname());
		stored.setProduct(server.getProduct());
		stored.setVersion(server.getVersion());
		stored.setBuildStore(server.getBuildStore());
		if (server.getServerEnabled() != null) {
			stored.setServerEnabled(server.getServerEnabled());
		}
		if (server.getPluginDataSet() != null) {
			stored.setPluginDataSet(server.getPluginDataSet());
		}
		serverRepository.save(stored);
		List<Message> msgs = new ArrayList<>();
		msgs.add(new Message(Severity.INFO, "Update Server", "Server [" + server.getDisplayname() + "] was updated."));
		return msgs;
	}

	@Override
	public List<Message> deleteServer(String displayname) {
		serverRepository.deleteServer(displayname);
		List<Message> msgs = new ArrayList<>();
		msgs.add(new Message(Severity.INFO, "Delete Server", "Server [" + displayname + "] was deleted."));
		return msgs;
	}

	@Override
	public List<Message> enableDisableServer(String displayname) {
		Server server = serverRepository.findByName(displayname);
		server.setServerEnabled(!server.isEnabled());
		serverRepository.save(server);
		List<Message> msgs = new ArrayList<>();
		msgs.add(new Message(Severity.INFO, "Enable/Disable Server",
				"Server [" + displayname + "] was " + (server.isEnabled() ? "enabled." : "disabled.")));
		return msgs;
	}

	/**
	 * Runs the transport's discovery on each host of the server and stores what it found when no
	 * host failed.
	 */
	@Override
	public List<Message> discoverServer(Server server) {
		String action = "Discover Server";
		List<Message> msgs = new ArrayList<>();
		Server stored = serverRepository.findByName(server.getDisplayname());
		try {
			AbstractTransportHandler<?> transport = TransportHandlerFactory.getTransportImpl(stored);
			for (String hostname : ServerHostnameHelper.getHostnames(stored, true)) {
				try {
					transport.discoverServer(hostname);
					msgs.add(new Message(Severity.INFO, action, "Server [" + stored.getDisplayname() + "] on [" + hostname + "] runs "
							+ stored.getProduct() + " " + stored.getVersion() + "."));
				} catch (RapidDeployException e) {
					log.error(e.getMessage(), e);
					msgs.add(new Message(Severity.ERROR, action, "Discovery failed on [" + hostname + "]: " + e.getMessage()));
				}
			}
		} catch (RapidDeployException e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, action, e.getMessage()));
		}
		if (!msgs.isEmpty() && !Message.hasAnyError(msgs)) {
			serverRepository.save(stored);
		}
		return msgs;
	}

	/**
	 * Sets the changed fields on the active plugin of the resource's type (transport or cloud
	 * provider) of the server.
	 */
	@Override
	public List<Message> updateServerPlugin(String displayname, ResourceFormat resourceFormat, Collection<DynamicField> changes) {
		PluginType pluginType = ResourceFormat.CloudProvider.equals(resourceFormat) ? PluginType.cloudProvider : PluginType.transport;
		Server server = serverRepository.findByName(displayname);
		if (server.getPluginDataSet() == null) {
			throw new RapidDeployException("Server [" + displayname + "] has no plugin data.");
		}
		Map<String, String> values = new HashMap<>();
		for (DynamicField change : changes) {
			values.put(change.getFieldKey(), change.getFieldValue());
		}
		ProjectPlugins plugins = server.getPluginDataSet().getProjectPlugins();
		for (ProjectPlugin plugin : plugins.getProjectPlugins()) {
			if (plugin.getPluginType() == pluginType && plugin.isActive() && plugin.getData() != null) {
				plugin.getData().setPluginDataValues(values, true);
			}
		}
		server.getPluginDataSet().setProjectPlugins(plugins);
		serverRepository.save(server);
		return new ArrayList<>();
	}

	@Override
	public boolean validatebyName(String displayname, boolean checkIsEnabled) {
		return serverRepository.validatebyName(displayname, checkIsEnabled);
	}

	/**
	 * Disables enabled servers, the last by name first, until their hosts are no more than the
	 * licences allow.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Message> reduceActiveNodes() {
		String action = "Reduce Active Nodes";
		List<Message> msgs = new ArrayList<>();
		Integer allowedNodes;
		try {
			allowedNodes = (Integer) ((Map<Object, Object>) LicenseManager.getInstance().check()).get(Constants.ALLOWED_NODES);
		} catch (Exception e) {
			msgs.add(new Message(Severity.ERROR, action, "Licence check failed: " + e.getMessage()));
			return msgs;
		}
		if (allowedNodes == null) {
			return msgs;
		}
		int activeNodes = serverRepository.countAllActiveNodes();
		List<Server> servers = serverRepository.findAll(true);
		for (int i = servers.size() - 1; i >= 0 && activeNodes > allowedNodes; i--) {
			Server server = servers.get(i);
			server.setServerEnabled(Boolean.FALSE);
			serverRepository.save(server);
			activeNodes -= server.getHostnames().size();
			msgs.add(new Message(Severity.WARNING, action, "Server [" + server.getDisplayname() + "] was disabled: the licence allows "
					+ allowedNodes + " active nodes."));
		}
		return msgs;
	}

	/**
	 * Servers, each with its installations; a node is filled when one of the latest deployments ran
	 * on it.
	 */
	@Override
	public ViewNode buildServersTreeView(String title, Collection<JobRequest> latestDeployments, ViewFilter filter) {
		ViewNode root = new ViewNode();
		root.setName(title);
		root.setExpanded(true);
		for (Server server : serverRepository.findAllServers4HierarchyView()) {
			ViewNode serverNode = new ViewNode();
			serverNode.setName(server.getDisplayname());
			serverNode.setDescription(server.getHostname());
			for (Environment environment : server.getEnvironments()) {
				ViewNode environmentNode = new ViewNode();
				environmentNode.setName(environment.getName());
				environmentNode.setDescription(environment.getEnvTypeName());
				environmentNode.setFilled(isDeployed(latestDeployments, server.getDisplayname(), environment.getName()));
				serverNode.setFilled(serverNode.isFilled() || environmentNode.isFilled());
				serverNode.getChildren().add(environmentNode);
			}
			root.getChildren().add(serverNode);
		}
		return root;
	}

	static boolean isDeployed(Collection<JobRequest> latestDeployments, String serverDisplayname, String environmentName) {
		if (CollectionUtils.isNotEmpty(latestDeployments)) {
			for (JobRequest request : latestDeployments) {
				if (StringUtils.equals(serverDisplayname, JobRequest.getServerDisplayName(request))
						&& StringUtils.equals(environmentName, JobRequest.getEnvironmentName(request))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public List<Server> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams) {
		return serverRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField,
				joinClause, whereClause, whereParams);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams) {
		return serverRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause, whereParams);
	}

	@Override
	public Server fetchEntry(String displayname) {
		return serverRepository.findById(displayname, true);
	}
}
