/*
 * Declares lookups of deployable components by id or by name, each optionally loading their
 * deployment components, plus a query for orphans; the methods run in transactions that do not
 * roll back on exceptions.
 */
package com.jalvilia.rapiddeploy.repository.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(noRollbackFor = Exception.class)
public interface DeployableComponentRepository extends JpaBase<DeployableComponent> {

	/**
	 * loadDeployment controls whether the component's deployment components are loaded with it.
	 */
	public DeployableComponent loadDeployableComponentById(Integer deployableComponentId, boolean loadDeployment);

	public DeployableComponent loadDeployableComponentByName(String deployableComponentName, boolean loadDeployment);

    public List<DeployableComponent> findOrphans();

}
