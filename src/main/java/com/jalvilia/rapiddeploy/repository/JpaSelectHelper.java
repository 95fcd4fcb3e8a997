package com.jalvilia.rapiddeploy.repository;

import java.util.HashMap;
import java.util.Map;

/**
 * Pieces of a JPQL query (select and joins, where conditions, order by), its named parameters and
 * the page to read.
 */
public class JpaSelectHelper {

	private String queryString = "";
	private String where;
	private String orderBy;
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private int offset;
	private int maxResults;

	public String getFullQuery() {
		StringBuilder query = new StringBuilder(queryString);
		if (where != null) {
			query.append(where);
		}
		if (orderBy != null) {
			query.append(orderBy);
		}
		return query.toString();
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
}
