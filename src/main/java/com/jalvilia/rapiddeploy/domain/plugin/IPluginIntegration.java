package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;

import java.util.List;

/**
 * A link to an outside provisioning or inventory tool.
 */
public interface IPluginIntegration extends IPluginFunction {

	Boolean isChefIntegration();

	Boolean isRafIntegration();

	Boolean isAwsIntegration();

	Boolean isIntegrateEnabled();

	List<Message> integrate();

	Boolean isIntegrateAllEnabled();

	List<Message> integrateAll();

	Boolean isSaveEnabled();

	List<Message> saveIntegrationConfiguration();

	Boolean isDeployEnabled();

	List<Message> deployActions();

	Boolean isBuildDependenciesEnabled();

	String buildDependencies();

	Boolean isBuildRecipesEnabled();

	String buildRecipes(Project project, List<String> environments, Integer version, String environmentToExtract, String recipeName,
			String cookbookName);

	List<Message> createOrUpdateProject(String userName, Project rdProject, List<Message> msgs);
}
