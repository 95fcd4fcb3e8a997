/*
 * Declares data access for deployment components. It covers the entity's basic writes and deletes,
 * lookups by project, by deployable component and by environment, and queries that return only
 * project names. It also removes a project from deployment components. Its methods run in
 * transactions that do not roll back on exceptions.
 */
package com.jalvilia.rapiddeploy.repository.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(noRollbackFor = Exception.class)
public interface DeploymentComponentRepository extends JpaBase<DeploymentComponent> {

	/**
	 * The base insert, save and deleteById are declared again here, with the entity type
	 * DeploymentComponent.
	 */
	@Override
	public DeploymentComponent insert(DeploymentComponent deploymentComponent);

	@Override
	public DeploymentComponent save(DeploymentComponent deploymentComponent);

	@Override
	public void deleteById(Object id);

	public void deleteProjectFromDeploymentComponent(String projectName);

	public List<DeploymentComponent> findByProjectName(String projectName);

    public DeploymentComponent loadDeploymentComponentAndDeployableComponentById(Integer deploymentComponentId);


    public List<DeploymentComponent> loadDeploymentComponentsByDeployableComponentId(Integer deployableComponentId);


    /**
     * This overload finds a component by deployable component id, project name and environment id.
     */
    public DeploymentComponent loadDeploymentComponentByDeployableComponentAndProjectAndEnvironment(Integer deployableComponentId, String projectName, Integer environmentId);


    /**
     * The same lookup, keyed by deployable component name, project name and environment name, and
     * narrowed further by server name.
     */
    public DeploymentComponent loadDeploymentComponentByDeployableComponentAndProjectAndEnvironment(String deployableComponentName, String projectName,
                                                                                                   String environmentName, String serverName);
    public List<DeploymentComponent> loadProjectDeploymentComponents(String projectName);

    /**
     * Returns only project names, not components; the next method does the same for a server
     * display name.
     */
    public List<String> getProjectNamesByEnvironment(Integer environmentId);

    public List<String> getProjectNamesByServer(String serverDisplayName);


    @Override
    List<DeploymentComponent> findAll();


    public Collection<DeploymentComponent> findAllDeploymentComponents4HierarchyView();

}
