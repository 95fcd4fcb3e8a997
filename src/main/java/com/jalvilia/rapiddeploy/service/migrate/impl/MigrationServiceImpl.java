package com.jalvilia.rapiddeploy.service.migrate.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.migrate.MigrationService;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Brings the plugin data stored with projects, servers and resources up to the installed
 * plugins: the data of an older version of a plugin (same name but for its version) becomes the
 * data of the installed one, its values carried over; with purge, the data of plugins that are no
 * longer installed is dropped.
 */
@Named("migrationService")
@Transactional
public class MigrationServiceImpl implements MigrationService {

	private static final String VERSION_SUFFIX = " (v";

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private ServerRepository serverRepository;

	@Inject
	private ResourceService resourceService;

	@Override
	public List<Message> upgradeAllPlugins(Boolean purgeOldPluginData) {
		List<Message> msgs = new ArrayList<Message>();
		msgs.addAll(upgradeServerPlugins(purgeOldPluginData));
		msgs.addAll(upgradeProjectPlugins(purgeOldPluginData));
		msgs.addAll(upgradeResourcePlugins());
		return msgs;
	}

	@Override
	public List<Message> upgradeProjectPlugins(Boolean purgeOldPluginData) {
		List<Message> msgs = new ArrayList<Message>();
		for (Project project : projectRepository.findAll(false)) {
			msgs.addAll(updateProject(project, Boolean.TRUE.equals(purgeOldPluginData)));
		}
		return msgs;
	}

	@Override
	public List<Message> upgradeServerPlugins(Boolean purgeOldPluginData) {
		List<Message> msgs = new ArrayList<Message>();
		for (Server server : serverRepository.findAll(false)) {
			msgs.addAll(updateServer(server, Boolean.TRUE.equals(purgeOldPluginData)));
		}
		return msgs;
	}

	/**
	 * Saves each resource of the library again through its plugin, in the plugin's current form.
	 */
	@Override
	public List<Message> upgradeResourcePlugins() {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Upgrade Resource Plugins";
		for (Resource resource : resourceService.getResourceList().getResources()) {
			IPluginResource plugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
			if (plugin == null) {
				msgs.add(new Message(Severity.WARNING, summary, "WARN: No resource plugin of type [" + resource.getResourceType() + "] for resource ["
						+ resource.getName() + "]."));
			} else if (plugin.getResourceManager().canEdit()) {
				try {
					msgs.addAll(plugin.saveResource());
				} catch (ValidationException | RapidDeployException e) {
					msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource [" + resource.getName() + "]: " + e.getMessage()));
				}
			}
		}
		return msgs;
	}

	@Override
	public List<Message> updateProject(Project project, boolean purgeOldPluginData) {
		List<Message> msgs = new ArrayList<Message>();
		if (upgrade("Project [" + project.getName() + "]", project.getPluginDataSet(), purgeOldPluginData, plugin -> plugin.init(project), msgs)) {
			projectRepository.save(project);
		}
		return msgs;
	}

	@Override
	public List<Message> updateServer(Server server, boolean purgeOldPluginData) {
		List<Message> msgs = new ArrayList<Message>();
		if (upgrade("Server [" + server.getDisplayname() + "]", server.getPluginDataSet(), purgeOldPluginData, plugin -> plugin.init(server), msgs)) {
			serverRepository.save(server);
		}
		return msgs;
	}

	@Override
	public List<Message> updateServer(String serverDisplayname, boolean purgeOldPluginData) {
		return updateServer(serverRepository.findByName(serverDisplayname), purgeOldPluginData);
	}

	/**
	 * Upgrades the plugin data of the set; true when it changed.
	 */
	private boolean upgrade(String owner, PluginDataSet dataSet, boolean purge, Consumer<IPluginFunction> init, List<Message> msgs) {
		String summary = "Upgrade Plugin Data";
		if (dataSet == null) {
			return false;
		}
		IPluginService pluginService = PluginServiceFactory.createPluginService();
		ProjectPlugins plugins = dataSet.getProjectPlugins();
		List<ProjectPlugin> upgraded = new ArrayList<ProjectPlugin>();
		boolean changed = false;
		for (Iterator<ProjectPlugin> iterator = plugins.getProjectPlugins().iterator(); iterator.hasNext();) {
			ProjectPlugin stored = iterator.next();
			IPluginFunction installed = findInstalled(pluginService, stored);
			if (installed == null) {
				if (purge) {
					iterator.remove();
					changed = true;
					msgs.add(new Message(Severity.WARNING, summary, "WARN: " + owner + ": data of plugin [" + stored.getPluginName() + "] removed, it is not installed."));
				} else {
					msgs.add(new Message(Severity.WARNING, summary, "WARN: " + owner + ": plugin [" + stored.getPluginName() + "] is not installed."));
				}
			} else if (upgradedBefore(plugins, stored, installed)) {
				if (purge) {
					iterator.remove();
					changed = true;
					msgs.add(new Message(Severity.INFO, summary, "INFO: " + owner + ": data of plugin [" + stored.getPluginName() + "] removed, it was upgraded to ["
							+ installed.getPluginName() + "]."));
				}
			} else if (!installed.getPluginName().equals(stored.getPluginName())
					|| (stored.getData() != null && stored.getData().getVersion() != null && !installed.getPluginVersion().equals(stored.getData().getVersion()))) {
				init.accept(installed);
				upgraded.add(new ProjectPlugin(installed.getPluginName(), installed.getPluginType(), stored.isActive(),
						PluginServiceHelper.translatePluginData(stored.getPluginName(), stored.getData(), installed.getPluginName(), installed.getPluginData())));
				stored.setActive(false);
				if (purge) {
					iterator.remove();
				}
				changed = true;
				msgs.add(new Message(Severity.INFO, summary, "INFO: " + owner + ": data of plugin [" + stored.getPluginName() + "] upgraded to ["
						+ installed.getPluginName() + "]."));
			}
		}
		if (changed) {
			plugins.getProjectPlugins().addAll(upgraded);
			dataSet.setProjectPlugins(plugins);
		} else {
			msgs.add(new Message(Severity.INFO, summary, "INFO: " + owner + ": plugin data is up to date."));
		}
		return changed;
	}

	/**
	 * True when another entry already holds the installed plugin's data: an earlier upgrade kept the
	 * stored one beside it.
	 */
	private static boolean upgradedBefore(ProjectPlugins plugins, ProjectPlugin stored, IPluginFunction installed) {
		for (ProjectPlugin plugin : plugins.getProjectPlugins()) {
			if (plugin != stored && installed.getPluginName().equals(plugin.getPluginName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The installed plugin of the stored data's type and name, whatever its version.
	 */
	private static IPluginFunction findInstalled(IPluginService pluginService, ProjectPlugin stored) {
		String name = StringUtils.substringBefore(stored.getPluginName(), VERSION_SUFFIX);
		for (IPluginFunction plugin : pluginService.getPluginsByType(stored.getPluginType())) {
			if (plugin.getPluginName().equals(stored.getPluginName())) {
				return plugin;
			}
		}
		for (IPluginFunction plugin : pluginService.getPluginsByType(stored.getPluginType())) {
			if (StringUtils.substringBefore(plugin.getPluginName(), VERSION_SUFFIX).equals(name)) {
				return plugin;
			}
		}
		return null;
	}
}
