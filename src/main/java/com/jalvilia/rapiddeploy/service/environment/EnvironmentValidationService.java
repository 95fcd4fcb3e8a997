package com.jalvilia.rapiddeploy.service.environment;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;

/**
 * Loads the named object or throws when it is missing or not valid (callers show the exception's
 * message). All callers pass false for the flag.
 */
public interface EnvironmentValidationService {

	Project validateProject(String projectName, boolean fullValidation);

	Server validateServer(String serverDisplayname, boolean fullValidation);

	Environment validateEnvironment(String environmentName, String serverDisplayname, boolean fullValidation);
}
