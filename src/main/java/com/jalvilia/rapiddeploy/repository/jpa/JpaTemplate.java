package com.jalvilia.rapiddeploy.repository.jpa;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Query;

import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;

/**
 * Runs JPA work on the EntityManager of the current transaction (or on a new one, closed
 * afterwards, when there is none) and turns JPA exceptions into Spring DataAccessExceptions.
 */
public class JpaTemplate {

	private final EntityManagerFactory entityManagerFactory;

	public JpaTemplate(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}

	/**
	 * The EntityManager handed to the callback is always the native one, so the flag is accepted
	 * for the callers' sake only.
	 */
	public <T> T execute(JpaCallback<T> action, boolean exposeNativeEntityManager) throws DataAccessException {
		EntityManager em = EntityManagerFactoryUtils.getTransactionalEntityManager(entityManagerFactory);
		boolean newEntityManager = em == null;
		if (newEntityManager) {
			em = entityManagerFactory.createEntityManager();
		}
		try {
			return action.doInJpa(em);
		} catch (RuntimeException e) {
			DataAccessException translated = EntityManagerFactoryUtils.convertJpaAccessExceptionIfPossible(e);
			throw translated != null ? translated : e;
		} finally {
			if (newEntityManager) {
				JpaAccessor.closeEntityManager(em);
			}
		}
	}

	public <T> T find(final Class<T> entityClass, final Object primaryKey) throws DataAccessException {
		return execute(em -> em.find(entityClass, primaryKey), true);
	}

	public void persist(final Object entity) throws DataAccessException {
		execute(em -> {
			em.persist(entity);
			return null;
		}, true);
	}

	public <T> T merge(final T entity) throws DataAccessException {
		return execute(em -> em.merge(entity), true);
	}

	public void remove(final Object entity) throws DataAccessException {
		execute(em -> {
			em.remove(em.contains(entity) ? entity : em.merge(entity));
			return null;
		}, true);
	}

	public void flush() throws DataAccessException {
		execute(em -> {
			em.flush();
			return null;
		}, true);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findByNamedParams(final String queryString, final Map<String, ?> params) throws DataAccessException {
		return execute(em -> {
			Query query = em.createQuery(queryString);
			for (Map.Entry<String, ?> param : params.entrySet()) {
				query.setParameter(param.getKey(), param.getValue());
			}
			return (List<T>) query.getResultList();
		}, true);
	}
}
