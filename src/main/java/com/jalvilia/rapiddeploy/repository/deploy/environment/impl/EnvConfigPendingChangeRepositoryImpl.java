/*
 * Loads pending environment-configuration changes with their project and requester fetched in the
 * same query. Two of the three lookups also fetch the deployment component, environment and
 * server. After those two queries, setTransientObjects links each change's deployment component to
 * its environment and that environment to its server. The environment's deployment components and
 * properties are then read so they get initialized. The third lookup returns the change with only
 * project and requester fetched and does no linking.
 */
package com.jalvilia.rapiddeploy.repository.deploy.environment.impl;

import com.jalvilia.rapiddeploy.domain.RapidDeployObject_;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent_;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Environment_;
import com.jalvilia.rapiddeploy.domain.deploy.Project_;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange_;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.deploy.environment.EnvConfigPendingChangeRepository;

import jakarta.inject.Named;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Fetch;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@Named("envConfigPendingChangeRepository")
public class EnvConfigPendingChangeRepositoryImpl extends JpaBaseImpl<EnvConfigPendingChange> 
    implements EnvConfigPendingChangeRepository {
	
	private static final long serialVersionUID = -273092528803275995L;

	/**
	 * Fetches by id with left joins, so a change with no project, requester, component or
	 * environment is still returned, with those fields left null.
	 */
	@Override
	public EnvConfigPendingChange findByIdWithProjectAndDC(Long id) {
		CriteriaBuilder cb = getCriteriaBuilder();
		CriteriaQuery<EnvConfigPendingChange> cq = cb.createQuery(EnvConfigPendingChange.class);
		Root<EnvConfigPendingChange> root = cq.from(EnvConfigPendingChange.class);
		root.fetch(EnvConfigPendingChange_.project, JoinType.LEFT);
		root.fetch(EnvConfigPendingChange_.requester, JoinType.LEFT);
		root.fetch(EnvConfigPendingChange_.deploymentComponent, JoinType.LEFT);
		// The environment fetch is kept in a variable so its server can be fetched through it in
		// the same query.
		Fetch<EnvConfigPendingChange, Environment>  env = root.fetch(EnvConfigPendingChange_.environment, JoinType.LEFT);
		env.fetch(Environment_.server, JoinType.LEFT);
		Predicate conditionId = cb.equal(root.get(RapidDeployObject_.id), id);
		cq.select(root).where(conditionId);
		EnvConfigPendingChange result  = doInJpaForSingleResult(cq);
	
		// Builds the component, environment and server parent chain before the collections are
		// read, using the environment and server fetched above.
		setTransientObjects(result);
		if (result.getEnvironment() != null) {
			// Reads each deployment component's deployable component; iterating the collection
			// loads it, and isNotEmpty skips an empty or null collection.
			if (CollectionUtils.isNotEmpty(result.getEnvironment().getDeploymentComponents())) {
				for (DeploymentComponent dc : result.getEnvironment().getDeploymentComponents()) {
					dc.getDeployableComponent();
				}
			}
			// touches the lazy collection so it gets initialized
			CollectionUtils.isNotEmpty(result.getEnvironment().getEnvironmentProperties());
		}
		
		return result;
	}

	@Override
	public List<EnvConfigPendingChange> findByProjectName(String projectName) {
		CriteriaBuilder cb = getCriteriaBuilder();
		CriteriaQuery<EnvConfigPendingChange> cq = cb.createQuery(EnvConfigPendingChange.class);
		Root<EnvConfigPendingChange> root = cq.from(EnvConfigPendingChange.class);
		root.fetch(EnvConfigPendingChange_.project, JoinType.LEFT);
		root.fetch(EnvConfigPendingChange_.requester, JoinType.LEFT);
		// Unlike the id lookup, the deployable component is also fetched here, so
		// setTransientObjects can read its name for every row from this query's result.
		Fetch<EnvConfigPendingChange, DeploymentComponent> dc = root.fetch(EnvConfigPendingChange_.deploymentComponent, JoinType.LEFT);
		dc.fetch(DeploymentComponent_.deployableComponent, JoinType.LEFT);
		Fetch<EnvConfigPendingChange, Environment>  env = root.fetch(EnvConfigPendingChange_.environment, JoinType.LEFT);
		env.fetch(Environment_.server, JoinType.LEFT);
		// Filters on the project's name, so changes without a project never match even though the
		// project fetch is a left join.
		Predicate conditionId = cb.equal(root.get(EnvConfigPendingChange_.project).get(Project_.name), projectName);
		cq.select(root).where(conditionId);
		List<EnvConfigPendingChange> result  = doInJpaForList(cq);
		// Each row gets the same parent linking and collection loading as in the id lookup.
		for (EnvConfigPendingChange dbResult: result) {
			setTransientObjects(dbResult);
			if (dbResult.getEnvironment() != null) {
				if (CollectionUtils.isNotEmpty(dbResult.getEnvironment().getDeploymentComponents())) {
					for (DeploymentComponent dcomp : dbResult.getEnvironment().getDeploymentComponents()) {
						dcomp.getDeployableComponent();
					}
				}
				// touches the lazy collection so it gets initialized
				CollectionUtils.isNotEmpty(dbResult.getEnvironment().getEnvironmentProperties());
			}
		}
		return result;
	}
	/**
	 * Sets the component's selectable node name to its deployable component's name. Makes the
	 * change's environment the component's parent, and the environment's server that parent's
	 * parent. Does nothing when the change has no deployment component.
	 */
	private void setTransientObjects(EnvConfigPendingChange transientChange) {
		DeploymentComponent dc = transientChange.getDeploymentComponent();
		if (dc != null) {
			dc.setSelectableNodeName(dc.getDeployableComponent().getName());
			Environment env = transientChange.getEnvironment();
			dc.setParent(env);
			dc.getParent().setParent(env.getServer());
		}
	}

	/**
	 * Only project and requester are fetched, and no linking or collection loading happens, so the
	 * component and environment fields stay as the mapping loads them.
	 */
	@Override
	public EnvConfigPendingChange findByIdWithProjectAndEI(Long id) {
		CriteriaBuilder cb = getCriteriaBuilder();
		CriteriaQuery<EnvConfigPendingChange> cq = cb.createQuery(EnvConfigPendingChange.class);
		Root<EnvConfigPendingChange> root = cq.from(EnvConfigPendingChange.class);
		root.fetch(EnvConfigPendingChange_.project, JoinType.LEFT);
		root.fetch(EnvConfigPendingChange_.requester, JoinType.LEFT);
		Predicate conditionId = cb.equal(root.get(RapidDeployObject_.id), id);
		cq.select(root).where(conditionId);
		return doInJpaForSingleResult(cq);
	}
	

}
