/*
 * Reads DeployableComponent entities: all of them ordered by name, one by id or by name, and those
 * that no DeploymentComponent refers to. The id and name lookups can also load the deployment
 * components collection. Each method builds a criteria query and hands it to the JpaBaseImpl
 * helpers.
 */
package com.jalvilia.rapiddeploy.repository.deploy.impl;

import com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent;
import com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent_;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent_;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.deploy.DeployableComponentRepository;

import jakarta.inject.Named;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@Named("deployableComponentRepository")
public class DeployableComponentRepositoryImpl extends JpaBaseImpl<DeployableComponent> 
    implements DeployableComponentRepository {
	
	private static final long serialVersionUID = 1635046660456782794L;

	@Override
	public List<DeployableComponent> findAll() {
		CriteriaBuilder cb = getCriteriaBuilder();
		// Distinct is applied and the results are sorted by name, ascending.
		CriteriaQuery<DeployableComponent> cq = cb.createQuery(DeployableComponent.class).distinct(true);
		Root<DeployableComponent> root = cq.from(DeployableComponent.class);
		Order order1 = cb.asc(root.get(DeployableComponent_.name));
		cq.select(root).orderBy(order1);
		return doInJpaForList(cq);
	}

	@Override
	public DeployableComponent loadDeployableComponentById(Integer deployableComponentId, boolean loadDeployment) {
		CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<DeployableComponent> cq = cb.createQuery(DeployableComponent.class);
        Root<DeployableComponent> c = cq.from(DeployableComponent.class);
    	Predicate conditionId = cb.equal(c.get(DeployableComponent_.id), deployableComponentId);
        cq.select(c)
          .where(conditionId);
        DeployableComponent result = doInJpaForSingleResult(cq);
        
        // The collection is loaded only when the caller asks for it and a component was returned;
        // otherwise it is left as the mapping loads it.
        if (loadDeployment && result != null) {
        	// touches the lazy collection so it gets initialized
        	CollectionUtils.isNotEmpty(result.getDeploymentComponent());
        }
        
        return result;
	}
	
	@Override
	public DeployableComponent loadDeployableComponentByName(String deployableComponentName,
			boolean loadDeployment) {
		CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<DeployableComponent> cq = cb.createQuery(DeployableComponent.class);
        Root<DeployableComponent> c = cq.from(DeployableComponent.class);
    	Predicate conditionId = cb.equal(c.get(DeployableComponent_.name), deployableComponentName);
        cq.select(c)
          .where(conditionId);
        
		// Uses the first-result helper rather than the single-result one used by the id lookup;
		// the name is compared exactly.
		DeployableComponent result = doInJpaForFirstResult(cq, true);
        
        if (loadDeployment && result != null) {
        	// touches the lazy collection so it gets initialized
        	CollectionUtils.isNotEmpty(result.getDeploymentComponent());
        }

        
        return result;
	}

	/**
	 * Selects the components for which a correlated subquery, counting the DeploymentComponent
	 * rows that point at them, returns zero. For example, a component used by two deployment
	 * components counts 2 and is left out, while one used by none counts 0 and is returned.
	 */
	@Override
	public List<DeployableComponent> findOrphans() {
		CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<DeployableComponent>       cq     = cb.createQuery(DeployableComponent.class);
        Root<DeployableComponent>       deployableComponentRoot     = cq.from(DeployableComponent.class);
        Subquery<Long> sq = cq.subquery(Long.class);
        Root<DeploymentComponent> subRoot = sq.from(DeploymentComponent.class);
        sq.select(cb.count(subRoot))
          .where(cb.equal(subRoot.get(DeploymentComponent_.deployableComponent), deployableComponentRoot));
        cq.select(deployableComponentRoot).where (cb.equal(sq, 0));

        return doInJpaForList(cq);
	}
	
	
	
}
