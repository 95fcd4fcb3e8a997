package com.jalvilia.rapiddeploy.utilities.collections;

import org.apache.commons.collections.Predicate;

/**
 * Keeps the objects whose text starts with the query, ignoring case (for auto-completion lists).
 */
public class StartWithPredicate implements Predicate {

	private final String query;

	public StartWithPredicate(String query) {
		this.query = query == null ? "" : query.toLowerCase();
	}

	public boolean evaluate(Object object) {
		return object != null && object.toString().toLowerCase().startsWith(query);
	}
}
