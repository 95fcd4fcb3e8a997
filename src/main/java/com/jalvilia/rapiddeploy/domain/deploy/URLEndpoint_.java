/*
 * Declares the JPA static metamodel for the URLEndpoint entity, with typed attributes for Criteria
 * queries and matching name constants. The provider fills the fields when the persistence unit
 * starts.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(URLEndpoint.class)
public abstract class URLEndpoint_ {

	/**
	 * This attribute is typed as URLLibrary, so criteria paths through it can reach that type's
	 * attributes.
	 */
	public static volatile SingularAttribute<URLEndpoint, URLLibrary> urlLibrary;
	public static volatile SingularAttribute<URLEndpoint, String> description;
	public static volatile SingularAttribute<URLEndpoint, Integer> id;
	public static volatile SingularAttribute<URLEndpoint, String> url;
	public static volatile SingularAttribute<URLEndpoint, String> jndiName;

	public static final String URL_LIBRARY = "urlLibrary";
	public static final String DESCRIPTION = "description";
	public static final String ID = "id";
	public static final String URL = "url";
	public static final String JNDI_NAME = "jndiName";

}
