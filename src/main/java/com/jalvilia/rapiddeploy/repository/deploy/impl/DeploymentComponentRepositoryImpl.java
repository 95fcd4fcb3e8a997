/*
 * Reads and updates DeploymentComponent entities, filtered by project name, deployable component,
 * environment or server. Many of the queries also fetch the deployable component, environment and
 * server in the same query. createFindByProjectNameQuery is shared by findByProjectName and
 * deleteProjectFromDeploymentComponent; the latter clears each matching component's environment
 * and saves it rather than removing rows. Two methods return only the distinct project names for
 * an environment id or a server display name. Every query runs through the JpaBaseImpl helpers.
 */
package com.jalvilia.rapiddeploy.repository.deploy.impl;

import com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent_;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent_;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Environment_;
import com.jalvilia.rapiddeploy.domain.deploy.Project_;
import com.jalvilia.rapiddeploy.domain.deploy.Server_;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.deploy.DeploymentComponentRepository;

import jakarta.inject.Named;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Fetch;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("deploymentComponentRepository")
public class DeploymentComponentRepositoryImpl extends JpaBaseImpl<DeploymentComponent> 
    implements DeploymentComponentRepository {
	
	private static final long serialVersionUID = 1635046660456782794L;
	private static final Log log = LogFactory.getLog(DeployableComponentRepositoryImpl.class);

	/**
	 * Builds, without running, the query for a project's components by exact project name. The
	 * deployable component is fetched through a left join so its data comes with each row.
	 */
	private CriteriaQuery<DeploymentComponent> createFindByProjectNameQuery(String projectName) {
		CriteriaBuilder cb = getCriteriaBuilder();
		CriteriaQuery<DeploymentComponent> cq = cb.createQuery(DeploymentComponent.class);
		Root<DeploymentComponent> root = cq.from(DeploymentComponent.class);
		root.fetch(DeploymentComponent_.deployableComponent, JoinType.LEFT);
		Predicate conditionProj = cb.equal(root.get(DeploymentComponent_.project).get(Project_.name), projectName);
		return cq.select(root).where(conditionProj);
	}
	/**
	 * Loads the project's components and, one at a time, sets each one's environment to null and
	 * saves it; the components themselves are kept. With no matching components nothing is saved.
	 */
	@Override
	public void deleteProjectFromDeploymentComponent(String projectName) {
		List<DeploymentComponent> list = doInJpaForList(createFindByProjectNameQuery(projectName));
		// The guard skips building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("Found deployment components: " + list.size());
		}
		for (DeploymentComponent component : list) {
			// Save is called only after the environment is cleared, so the null environment is the
			// state handed to it.
			component.setEnvironment(null);
			save(component);
		}
	}
	

	
	@Override
	public List<DeploymentComponent> findByProjectName(String projectName) {
		CriteriaQuery<DeploymentComponent> cq = createFindByProjectNameQuery(projectName);
		return doInJpaForList(cq);
	}

	@Override
	public List<DeploymentComponent> findAll() {
		CriteriaBuilder cb = getCriteriaBuilder();
		// No association is fetched here, so related entities load as the mapping defines;
		// distinct drops duplicate rows.
		CriteriaQuery<DeploymentComponent> cq = cb.createQuery(DeploymentComponent.class).distinct(true);
		Root<DeploymentComponent> root = cq.from(DeploymentComponent.class);
		cq.select(root);
		return doInJpaForList(cq);
	}

	@Override
	public DeploymentComponent loadDeploymentComponentAndDeployableComponentById(
			Integer deploymentComponentId) {
		CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<DeploymentComponent> cq = cb.createQuery(DeploymentComponent.class);
        Root<DeploymentComponent> root = cq.from(DeploymentComponent.class);
        // The deployable component comes in the same query through a left join, so a component
        // without one is still found.
        root.fetch(DeploymentComponent_.deployableComponent, JoinType.LEFT);
       	Predicate conditionId = cb.equal(root.get(DeploymentComponent_.id), deploymentComponentId);
        cq.select(root).where(conditionId);
        DeploymentComponent result = doInJpaForSingleResult(cq, true);
        
        return result;
	}

	@Override
	public List<DeploymentComponent> loadDeploymentComponentsByDeployableComponentId(Integer deployableComponentId) {
		CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<DeploymentComponent> cq = cb.createQuery(DeploymentComponent.class);
        Root<DeploymentComponent> root = cq.from(DeploymentComponent.class);
        root.fetch(DeploymentComponent_.deployableComponent, JoinType.LEFT);
       	// Filters on the deployable component's id through the same association that is fetched,
       	// so only components pointing at that deployable component are returned.
       	Predicate conditionId = cb.equal(root.get(DeploymentComponent_.deployableComponent).get(DeployableComponent_.id), deployableComponentId);
        cq.select(root).where(conditionId);
        return doInJpaForList(cq);
	}
	/**
	 * Matches a component only when all three conditions hold: its deployable component id, its
	 * project name and its environment id. For example, deployable 7, project "web" and
	 * environment 3 match a component of deployable 7 in environment 3 of project web, but not the
	 * same deployable in environment 4.
	 */
	@Override
	public DeploymentComponent loadDeploymentComponentByDeployableComponentAndProjectAndEnvironment(Integer deployableComponentId, String projectName, Integer environmentId) {
		CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<DeploymentComponent> cq = cb.createQuery(DeploymentComponent.class);
        Root<DeploymentComponent> root = cq.from(DeploymentComponent.class);
        root.fetch(DeploymentComponent_.deployableComponent, JoinType.LEFT);
        Predicate conditionDC = cb.equal(root.get(DeploymentComponent_.deployableComponent).get(DeployableComponent_.id), deployableComponentId);
        Predicate conditionProj = cb.equal(root.get(DeploymentComponent_.project).get(Project_.name), projectName);
        Predicate conditionEnv = cb.equal(root.get(DeploymentComponent_.environment).get(Environment_.id), environmentId);
        
       	Predicate conditionId = cb.and(conditionDC, conditionProj, conditionEnv);
        
        cq.select(root).where(conditionId);
        DeploymentComponent result = doInJpaForSingleResult(cq, true);
        
        return result;
	}
	/**
	 * Does the same three-way match using names instead of ids, with a fourth condition on the
	 * display name of the environment's server. No association is fetch joined here.
	 */
	@Override
	public DeploymentComponent loadDeploymentComponentByDeployableComponentAndProjectAndEnvironment(String deployableComponentName, String projectName, String environmentName, String serverName) {
		CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<DeploymentComponent> cq = cb.createQuery(DeploymentComponent.class);
        Root<DeploymentComponent> root = cq.from(DeploymentComponent.class);
        Predicate conditionDC = cb.equal(root.get(DeploymentComponent_.deployableComponent).get(DeployableComponent_.name), deployableComponentName);
        Predicate conditionProj = cb.equal(root.get(DeploymentComponent_.project).get(Project_.name), projectName);
        Predicate conditionEnv = cb.equal(root.get(DeploymentComponent_.environment).get(Environment_.name), environmentName);
        Predicate conditionServer = cb.equal(root.get(DeploymentComponent_.environment).get(Environment_.server).get(Server_.displayname), serverName);
       	Predicate conditionId = cb.and(conditionDC, conditionProj, conditionEnv, conditionServer);
        
        cq.select(root).where(conditionId);
        DeploymentComponent result = doInJpaForSingleResult(cq, true);
        
        return result;
	}
	
	@Override
	public List<DeploymentComponent> loadProjectDeploymentComponents(String projectName) {
        CriteriaBuilder cb = getCriteriaBuilder();
        // Distinct keeps each component once while the deployable component, the environment and
        // that environment's server are fetched with it.
        CriteriaQuery<DeploymentComponent> cq  = cb.createQuery(DeploymentComponent.class).distinct(true);
        Root<DeploymentComponent> dc = cq.from(DeploymentComponent.class);
        dc.fetch(DeploymentComponent_.deployableComponent, JoinType.LEFT);
    	Fetch<DeploymentComponent, Environment> inst = dc.fetch(DeploymentComponent_.environment, JoinType.LEFT);
    	inst.fetch(Environment_.server, JoinType.LEFT);
    	// Components without an environment are still returned, because the environment fetch is a
    	// left join and the filter is only on the project.
    	Predicate conditionProj = cb.equal(dc.get(DeploymentComponent_.project).get(Project_.name), projectName);
    	cq.select(dc).where(conditionProj);          
       	return doInJpaForList(cq);
	}

	
	
	@Override
	public List<String> getProjectNamesByEnvironment(Integer environmentId) { 
		CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<String> cq = cb.createQuery(String.class);
        Root<DeploymentComponent> root = cq.from(DeploymentComponent.class);
        Predicate conditionEnv = cb.equal(root.get(DeploymentComponent_.environment).get(Environment_.id), environmentId);
        // Selects only the project name, with distinct so each name appears once. For example,
        // five components of environment 3 spread over two projects give two names.
        cq.distinct(true).select(root.get(DeploymentComponent_.project).get(Project_.name)).where(conditionEnv);
        return doInJpaForStringList(cq);
	}
	@Override
	public List<String> getProjectNamesByServer(String serverName) {
		CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<String> cq = cb.createQuery(String.class);
        Root<DeploymentComponent> root = cq.from(DeploymentComponent.class);
        // Works like the environment variant but matches the display name of the environment's
        // server, so projects in any environment of that server are listed.
        Predicate conditionServer = cb.equal(root.get(DeploymentComponent_.environment).get(Environment_.server).get(Server_.displayname), serverName);
        cq.distinct(true).select(root.get(DeploymentComponent_.project).get(Project_.name)).where(conditionServer);
        return doInJpaForStringList(cq);
	}
	/**
	 * Loads every component with no filter, fetching project, deployable component, environment
	 * and server so the whole hierarchy comes from one query; distinct keeps each component once.
	 */
	@Override
	public Collection<DeploymentComponent> findAllDeploymentComponents4HierarchyView() {
		CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<DeploymentComponent> cq  = cb.createQuery(DeploymentComponent.class).distinct(true);
        Root<DeploymentComponent> dc = cq.from(DeploymentComponent.class);
        dc.fetch(DeploymentComponent_.project, JoinType.LEFT);
        dc.fetch(DeploymentComponent_.deployableComponent, JoinType.LEFT);
    	Fetch<DeploymentComponent, Environment> env = dc.fetch(DeploymentComponent_.environment, JoinType.LEFT);
    	env.fetch(Environment_.server, JoinType.LEFT);
 
     	cq.select(dc); 
       	return doInJpaForList(cq);
	}
	
	
}
