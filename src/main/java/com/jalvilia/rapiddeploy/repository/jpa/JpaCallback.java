package com.jalvilia.rapiddeploy.repository.jpa;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceException;

/**
 * Callback interface for JPA code, executed with an active JPA EntityManager.
 * <p>
 * Parameter: jpa EntityManager
 * Result: a result object returned by the callback, or <code>null</code>
 */
public interface JpaCallback<T> {
	/**
	 * Gets called with an active JPA EntityManager.
	 * @param em active EntityManager
	 * @return a result object returned to the caller
	 * @throws jakarta.persistence.PersistenceException if thrown by JPA methods
	 */
	T doInJpa(EntityManager em) throws PersistenceException;
}
