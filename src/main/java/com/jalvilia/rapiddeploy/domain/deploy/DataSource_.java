/*
 * Declares the JPA static metamodel for the DataSource entity, for building type-checked Criteria
 * queries. The JPA provider fills each SingularAttribute field when the persistence unit starts,
 * so the fields are null before that. The string constants hold the same attribute names for APIs
 * that take names as text. Every field and constant must match a DataSource property in name and
 * type, so renaming or retyping a property there means changing it here too, or queries fail at
 * runtime.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * This annotation is how the provider knows which entity's attributes to assign to these fields.
 */
@StaticMetamodel(DataSource.class)
public abstract class DataSource_ {

	/**
	 * Volatile makes the value the provider assigns at startup visible to threads that read it
	 * later.
	 */
	public static volatile SingularAttribute<DataSource, String> purgePolicy;
	public static volatile SingularAttribute<DataSource, Integer> statementCacheSize;
	public static volatile SingularAttribute<DataSource, Integer> stuckTimerTime;
	public static volatile SingularAttribute<DataSource, Integer> stuckThreshold;
	public static volatile SingularAttribute<DataSource, String> description;
	public static volatile SingularAttribute<DataSource, Integer> connectionPoolMax;
	/**
	 * This attribute is typed as DatabaseProvider rather than a simple value, so a criteria path
	 * through it can reach that type's own attributes.
	 */
	public static volatile SingularAttribute<DataSource, DatabaseProvider> databaseProvider;
	public static volatile SingularAttribute<DataSource, Integer> agedTimeout;
	public static volatile SingularAttribute<DataSource, String> jaasAlias;
	public static volatile SingularAttribute<DataSource, String> jndiName;
	public static volatile SingularAttribute<DataSource, String> helperClass;
	public static volatile SingularAttribute<DataSource, String> password;
	public static volatile SingularAttribute<DataSource, Integer> stuckTime;
	public static volatile SingularAttribute<DataSource, String> dsname;
	public static volatile SingularAttribute<DataSource, Integer> connectionPoolMin;
	public static volatile SingularAttribute<DataSource, String> attributes;
	/**
	 * The id attribute is an Integer, so criteria comparisons on it take Integer values.
	 */
	public static volatile SingularAttribute<DataSource, Integer> id;
	public static volatile SingularAttribute<DataSource, Integer> unusedTimeout;
	public static volatile SingularAttribute<DataSource, Integer> reapTime;
	public static volatile SingularAttribute<DataSource, Integer> connectionTimeout;
	public static volatile SingularAttribute<DataSource, String> dbUrl;
	public static volatile SingularAttribute<DataSource, String> cmpConnectionFactoryName;
	public static volatile SingularAttribute<DataSource, String> username;

	/**
	 * Each constant equals the name of the field above it, for example PURGE_POLICY is
	 * "purgePolicy". A misspelled name is only caught when a query uses it.
	 */
	public static final String PURGE_POLICY = "purgePolicy";
	public static final String STATEMENT_CACHE_SIZE = "statementCacheSize";
	public static final String STUCK_TIMER_TIME = "stuckTimerTime";
	public static final String STUCK_THRESHOLD = "stuckThreshold";
	public static final String DESCRIPTION = "description";
	public static final String CONNECTION_POOL_MAX = "connectionPoolMax";
	public static final String DATABASE_PROVIDER = "databaseProvider";
	public static final String AGED_TIMEOUT = "agedTimeout";
	public static final String JAAS_ALIAS = "jaasAlias";
	public static final String JNDI_NAME = "jndiName";
	public static final String HELPER_CLASS = "helperClass";
	public static final String PASSWORD = "password";
	public static final String STUCK_TIME = "stuckTime";
	public static final String DSNAME = "dsname";
	public static final String CONNECTION_POOL_MIN = "connectionPoolMin";
	public static final String ATTRIBUTES = "attributes";
	public static final String ID = "id";
	public static final String UNUSED_TIMEOUT = "unusedTimeout";
	public static final String REAP_TIME = "reapTime";
	public static final String CONNECTION_TIMEOUT = "connectionTimeout";
	public static final String DB_URL = "dbUrl";
	public static final String CMP_CONNECTION_FACTORY_NAME = "cmpConnectionFactoryName";
	public static final String USERNAME = "username";

}
