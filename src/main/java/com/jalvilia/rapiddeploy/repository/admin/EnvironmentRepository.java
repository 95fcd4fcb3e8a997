/*
 * Adds Environment lookups on top of JpaBase, mostly keyed by an environment name together with a
 * server display name. It also offers optional filtering on enabled flags and deletes by name or
 * by name and server.
 */
package com.jalvilia.rapiddeploy.repository.admin;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(noRollbackFor= Exception.class)
public interface EnvironmentRepository extends JpaBase<Environment> {
    public abstract Environment loadEnvironmentById(Number id);
    public abstract List<Environment> loadEnvironmentByDisplayName(String environmentName);
    public abstract Environment loadEnvironmentByDisplayNameAndServerName(String environmentName, String serverName);
    /**
     * The two-argument form is not a plain default of this one: its implementation passes false
     * and also links each deployment component to the environment and its server.
     */
    public abstract Environment loadEnvironmentByDisplayNameAndServerName(String environmentName, String serverName, boolean allowNullResult);

    public abstract List<Environment> loadEnvironmentsByServerDisplayName(String serverDisplayName);
    public abstract List<String> loadEnvironmentsNamesByServerDisplayName(String serverDisplayName);

    public abstract void deleteByDisplayName(String environmentName);

    public abstract @Override List<Environment> findAll();
    public abstract List<Environment> findAll(final boolean checkIsEnabled);

    public abstract void deleteEnvironment(String environmentName, String serverName);
    
    public abstract Environment findEnvironmentByNameAndServerName(String environmentName, String serverName, boolean checkIsEnabled);

    public abstract boolean validateByNameAndServerName(String environmentName, String serverName, boolean checkIsEnabled);

    public abstract List<Environment> loadEnvironmentsByEnvType(final EnvType envType);

	/**
	 * Declared without modifiers, which in an interface still makes it public and abstract.
	 */
	List<Environment> findEnabledByServerNames(List<String> serverNames);
}
