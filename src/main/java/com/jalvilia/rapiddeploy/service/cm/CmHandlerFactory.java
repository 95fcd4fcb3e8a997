package com.jalvilia.rapiddeploy.service.cm;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Gives a project its SCM handler: the selected one, else the default SCM plugin.
 */
public class CmHandlerFactory {

	private CmHandlerFactory() {
	}

	public static IPluginScm getCmType(Project project) {
		IPluginService pluginService = PluginServiceFactory.createPluginService();
		String name = project.getSelectedScmPluginName();
		IPluginFunction plugin = StringUtils.isBlank(name) ? pluginService.getDefaultPluginByType(PluginType.scm)
				: pluginService.getPluginByNameAndTypeAndVersion(name, PluginType.scm, null);
		if (!(plugin instanceof IPluginScm)) {
			throw new RapidDeployException("SCM plugin [" + name + "] of project [" + project.getName() + "] not found.");
		}
		plugin.init(project);
		project.setScmHandler((IPluginScm) plugin);
		return (IPluginScm) plugin;
	}
}
