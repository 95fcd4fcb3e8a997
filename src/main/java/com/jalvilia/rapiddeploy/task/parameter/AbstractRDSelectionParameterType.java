package com.jalvilia.rapiddeploy.task.parameter;

import com.jalvilia.rapiddeploy.domain.task.parameter.AbstractParameterType;
import com.jalvilia.rapiddeploy.domain.task.parameter.AutocompleteParameterType;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

/**
 * Used to retrieve the task parameter values and provide an abstract for the selection task parameter components. 
 */
public abstract class AbstractRDSelectionParameterType extends AbstractParameterType implements AutocompleteParameterType {

	/**
	 * Default task parameter used for the project name when there is a project, server and environment selection.  
	 */
	protected static final String PROJECT_PARAMETER_NAME = "projectParameterName";
	/**
	 * Default task parameter used for the server name when there is a server and environment selection.  
	 */
	protected static final String SERVER_PARAMETER_NAME = "serverParameterName";
	/**
	 * Default task parameter used for the environment name when there is an environment selected.  
	 */
	protected static final String ENVIRONMENT_PARAMETER_NAME = "environmentParameterName";

	private static final long serialVersionUID = 2538638932735484501L;
	
	/**
	 * Names of the selection last loaded; subclasses compare them with the current task parameters
	 * to decide whether their cached list is stale.
	 */
	protected String projectName = null;
	protected String serverName = null;
	protected String environmentName = null;
	
	/**
	 * Selection types derive their values from other parameters, so there is nothing to recompute
	 * here.
	 */
	@Override
	public void updateParameters() {
		// nothing to update.
	}

	@Override
	public boolean isConfigurable() {
		return false;
	}

	/**
	 * Looked up on every call rather than held in a field, so the serializable parameter type
	 * carries no service reference.
	 */
	protected ProjectService getProjectService() {
		return AppContext.get().getBean("projectService", ProjectService.class);
	}

	protected DeploymentPackageService getDeploymentPackageService() {
		return AppContext.get().getBean("deploymentPackageService", DeploymentPackageService.class);
	}

}
