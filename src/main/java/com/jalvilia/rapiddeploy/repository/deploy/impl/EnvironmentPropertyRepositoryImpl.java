/*
 * Stores and reads EnvironmentProperty entities for a named injectable bean, building on the
 * JpaBaseImpl query helpers. The lookups by id, environment id, property file id and server
 * display name each build a Criteria query on EnvironmentProperty. The lookups by environment,
 * file or server also left-fetch the association they filter on, so it comes back loaded with each
 * result. Single deletes go through the id lookup, a save that clears the server, and then the
 * inherited delete, in that order. The bulk delete by property file id runs a JPQL DELETE and logs
 * how many rows it removed.
 */
package com.jalvilia.rapiddeploy.repository.deploy.impl;

import com.jalvilia.rapiddeploy.domain.deploy.Environment_;
import com.jalvilia.rapiddeploy.domain.deploy.Server_;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty_;
import com.jalvilia.rapiddeploy.domain.file.PropertyFile_;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.deploy.EnvironmentPropertyRepository;

import jakarta.inject.Named;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("environmentPropertyRepository")
public class EnvironmentPropertyRepositoryImpl extends JpaBaseImpl<EnvironmentProperty> implements EnvironmentPropertyRepository {
	private static final long serialVersionUID = 1635046660456782794L;

	private static final Log log = LogFactory.getLog(EnvironmentPropertyRepositoryImpl.class);

	@Override
	public void deleteById(Object id) {
		// The id is cast to Integer before the lookup, so any other id type fails here with a
		// ClassCastException before anything is written.
		EnvironmentProperty environmentPropertyToDelete = this
				.loadEnvironmentPropertyById((Integer) id);

		// detach the server and save before deleting
		environmentPropertyToDelete.setServer(null);
		// The server link is cleared and saved first so the row no longer references its server
		// when the inherited delete runs; swapping these two calls would delete while the
		// reference is still set.
		super.save(environmentPropertyToDelete);
		super.deleteById(id);
	}

	/* (non-Javadoc)
	 * @see com.jalvilia.rapiddeploy.repository.deploy.EnvironmentPropertyRepository#deleteEnvironmentPropertiesByFileId(java.lang.Integer)
	 */
	@Override
	public void deleteEnvironmentPropertiesByFileId(Integer id) {
		log.debug("Removing Environment properties for: " + id);
		String query = "DELETE FROM EnvironmentProperty ep WHERE ep.propertyFile.id = ?1";
		// The statement runs as a bulk JPQL delete with the file id bound to ?1, and the helper
		// returns the affected row count, which is only logged; 0 means the file had no
		// environment properties.
		int deleted = doInJpaExecuteUpdate(createQuery(query, id));
		log.debug("Removed: " + deleted + " records");
	}

	/* (non-Javadoc)
	 * @see com.jalvilia.rapiddeploy.repository.deploy.EnvironmentPropertyRepository#loadEnvironmentPropertyById(java.lang.Integer)
	 */
	@Override
	public EnvironmentProperty loadEnvironmentPropertyById(Integer id) {
        CriteriaBuilder builder = this.getCriteriaBuilder();
        CriteriaQuery<EnvironmentProperty> query = builder
			.createQuery(EnvironmentProperty.class);

		Root<EnvironmentProperty> ep = query.from(EnvironmentProperty.class);
        // The match is on the primary key, so at most one row can satisfy it; the single-result
        // helper decides what happens when none does.
        Predicate condition = builder.equal(ep.get(EnvironmentProperty_.id), id);

		return super.doInJpaForSingleResult(query.select(ep).where(condition));
	}

	/* (non-Javadoc)
	 * @see com.jalvilia.rapiddeploy.repository.deploy.EnvironmentPropertyRepository#loadEnvironmentPropertiesByEnvironmentId(java.lang.Integer)
	 */
	@Override
	public List<EnvironmentProperty> loadEnvironmentPropertiesByEnvironmentId(
			Integer environmentId) {
		CriteriaBuilder builder = this.getCriteriaBuilder();
		CriteriaQuery<EnvironmentProperty> criteriaQuery = builder.createQuery(EnvironmentProperty.class);

		Root<EnvironmentProperty> root = criteriaQuery.from(EnvironmentProperty.class);
		// The left fetch loads each result's environment in the same query, but the equality on
		// environment id below still drops properties with no environment, because a null id never
		// equals the argument.
		root.fetch(EnvironmentProperty_.environment, JoinType.LEFT);

        Predicate condition = builder.equal(root.get(EnvironmentProperty_.environment).get(Environment_.id),environmentId);

		// execute query and do fetch
		return super.doInJpaForList(criteriaQuery.select(root).where(condition));
	}

	/* (non-Javadoc)
	 * @see com.jalvilia.rapiddeploy.repository.deploy.EnvironmentPropertyRepository#loadEnvironmentPropertiesByPropertyFileId(java.lang.Integer)
	 */
	@Override
	public List<EnvironmentProperty> loadEnvironmentPropertiesByPropertyFileId(
			Integer propertyFileId) {
        CriteriaBuilder builder = this.getCriteriaBuilder();
        CriteriaQuery<EnvironmentProperty> criteriaQuery = builder.createQuery(EnvironmentProperty.class);

		Root<EnvironmentProperty> root = criteriaQuery.from(EnvironmentProperty.class);
        // This works like the environment lookup: the property file is fetched with each row, and
        // rows without a file cannot match the file id condition.
        root.fetch(EnvironmentProperty_.propertyFile, JoinType.LEFT);

        Predicate condition = builder.equal(root.get(EnvironmentProperty_.propertyFile).get(PropertyFile_.id),propertyFileId);

		// execute query and do fetch
		return super.doInJpaForList(criteriaQuery.select(root).where(condition));
	}

	/* (non-Javadoc)
	 * @see com.jalvilia.rapiddeploy.repository.deploy.EnvironmentPropertyRepository#loadEnvironmentPropertiesByServerDisplayName(java.lang.String)
	 */
	@Override
	public List<EnvironmentProperty> loadEnvironmentPropertiesByServerDisplayName(
			String serverDisplayname) {
        CriteriaBuilder builder = this.getCriteriaBuilder();
        CriteriaQuery<EnvironmentProperty> query = builder.createQuery(EnvironmentProperty.class);

		Root<EnvironmentProperty> ep = query.from(EnvironmentProperty.class);
		ep.fetch(EnvironmentProperty_.server, JoinType.LEFT);
        // The match is on the server's display name rather than an id, so every property whose
        // server carries that exact name is returned, across servers that share it.
        Predicate condition = builder.equal(ep.get(EnvironmentProperty_.server).get(Server_.displayname), serverDisplayname);

		return super.doInJpaForList(query.select(ep).where(condition));
	}
}
