package com.jalvilia.rapiddeploy.service.artifactrepository;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Gives a project its artifact repository handler: the selected one, else the default one.
 */
public class ArtifactRepositoryHandlerFactory {

	private ArtifactRepositoryHandlerFactory() {
	}

	public static IPluginArtifact getArtifactRepositoryType(Project project) {
		IPluginService pluginService = PluginServiceFactory.createPluginService();
		String name = project.getSelectedArtifactPluginName();
		IPluginFunction plugin = StringUtils.isBlank(name) ? pluginService.getDefaultPluginByType(PluginType.artifact)
				: pluginService.getPluginByNameAndTypeAndVersion(name, PluginType.artifact, null);
		if (!(plugin instanceof IPluginArtifact)) {
			throw new RapidDeployException("Artifact repository plugin [" + name + "] of project [" + project.getName() + "] not found.");
		}
		plugin.init(project);
		project.setArtifactHandler((IPluginArtifact) plugin);
		return (IPluginArtifact) plugin;
	}
}
