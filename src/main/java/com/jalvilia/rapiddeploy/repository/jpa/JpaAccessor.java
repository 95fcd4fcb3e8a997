package com.jalvilia.rapiddeploy.repository.jpa;

import jakarta.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class JpaAccessor {

	private static final Log log = LogFactory.getLog(JpaAccessor.class);

	private JpaAccessor() {
	}

	/**
	 * Closes an open EntityManager. A container-shared one refuses to be closed here; its factory
	 * closes it.
	 */
	public static void closeEntityManager(EntityManager entityManager) {
		if (entityManager != null && entityManager.isOpen()) {
			try {
				entityManager.close();
			} catch (IllegalStateException e) {
				log.debug("EntityManager left to its factory: " + e.getMessage());
			}
		}
	}
}
