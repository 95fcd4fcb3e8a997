/*
 * Describes the Server entity for Criteria queries and pairs each typed attribute with its name
 * constant. A server holds a set of environments, which Environment_.server maps in reverse, along
 * with its own environment properties and plugin data.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Server.class)
public abstract class Server_ {

	public static volatile SingularAttribute<Server, String> hostname;
	public static volatile SingularAttribute<Server, String> product;
	public static volatile SingularAttribute<Server, PluginDataSet> pluginDataSet;
	public static volatile SetAttribute<Server, Environment> environments;
	/**
	 * Environment_ keeps the same element type as a list; here it is a set, so joins yield a
	 * SetJoin.
	 */
	public static volatile SetAttribute<Server, EnvironmentProperty> environmentProperties;
	/**
	 * DISPLAYNAME keeps the lowercase attribute name exactly, and string paths must match it, so
	 * root.get("displayName") throws IllegalArgumentException.
	 */
	public static volatile SingularAttribute<Server, String> displayname;
	public static volatile SingularAttribute<Server, Integer> optlock;
	public static volatile EntityType<Server> class_;
	public static volatile SingularAttribute<Server, String> version;
	public static volatile SingularAttribute<Server, String> buildStore;
	/**
	 * Boolean-valued, so it suits CriteriaBuilder.isTrue, like Environment_.environmentEnabled.
	 */
	public static volatile SingularAttribute<Server, Boolean> serverEnabled;

	public static final String HOSTNAME = "hostname";
	public static final String PRODUCT = "product";
	public static final String PLUGIN_DATA_SET = "pluginDataSet";
	public static final String ENVIRONMENTS = "environments";
	public static final String ENVIRONMENT_PROPERTIES = "environmentProperties";
	public static final String DISPLAYNAME = "displayname";
	public static final String OPTLOCK = "optlock";
	public static final String VERSION = "version";
	public static final String BUILD_STORE = "buildStore";
	public static final String SERVER_ENABLED = "serverEnabled";

}

/**
 * Static Metamodel for the {@link Server} entity.
 *
 * @see com.jalvilia.rapiddeploy.domain.deploy.Server
 */
