/*
 * Describes the Environment entity for Criteria queries, with a typed attribute and a name
 * constant for each field. Environment sits between Server_, which holds a set of environments,
 * and DeploymentComponent_, which points back to one environment. It also carries snapshots,
 * plugin data and ordered properties.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Environment.class)
public abstract class Environment_ {

	public static volatile SingularAttribute<Environment, String> owner;
	public static volatile SingularAttribute<Environment, Server> server;
	public static volatile SingularAttribute<Environment, PluginDataSet> pluginDataSet;
	public static volatile SingularAttribute<Environment, String> notes;
	/**
	 * A ListAttribute, while Server_.environmentProperties is a SetAttribute of the same element
	 * type, so joins from the two roots give a ListJoin and a SetJoin respectively.
	 */
	public static volatile ListAttribute<Environment, EnvironmentProperty> environmentProperties;
	public static volatile SetAttribute<Environment, DeploymentComponent> deploymentComponents;
	public static volatile SingularAttribute<Environment, String> snapshotsPath;
	/**
	 * String-valued here, unlike the Version-typed attribute in PluginRegistry_.
	 */
	public static volatile SingularAttribute<Environment, String> version;
	public static volatile SingularAttribute<Environment, String> envTypeName;
	public static volatile SingularAttribute<Environment, Boolean> environmentEnabled;
	/**
	 * Integer rather than Boolean, unlike environmentEnabled, so predicates compare it to a number
	 * instead of using isTrue.
	 */
	public static volatile SingularAttribute<Environment, Integer> validated;
	public static volatile SingularAttribute<Environment, String> name;
	/**
	 * Integer-valued; Project_ and Server_ declare an attribute of the same name and type.
	 */
	public static volatile SingularAttribute<Environment, Integer> optlock;
	public static volatile SingularAttribute<Environment, Integer> id;
	public static volatile EntityType<Environment> class_;
	/**
	 * A set of snapshots under a singular name; SNAPSHOT holds that same text.
	 */
	public static volatile SetAttribute<Environment, Snapshot> snapshot;

	public static final String OWNER = "owner";
	public static final String SERVER = "server";
	public static final String PLUGIN_DATA_SET = "pluginDataSet";
	public static final String NOTES = "notes";
	public static final String ENVIRONMENT_PROPERTIES = "environmentProperties";
	public static final String DEPLOYMENT_COMPONENTS = "deploymentComponents";
	public static final String SNAPSHOTS_PATH = "snapshotsPath";
	public static final String VERSION = "version";
	public static final String ENV_TYPE_NAME = "envTypeName";
	public static final String ENVIRONMENT_ENABLED = "environmentEnabled";
	public static final String VALIDATED = "validated";
	public static final String NAME = "name";
	public static final String OPTLOCK = "optlock";
	public static final String ID = "id";
	public static final String SNAPSHOT = "snapshot";

}

/**
 * Static Metamodel for the {@link Environment} entity.
 *
 * @see com.jalvilia.rapiddeploy.domain.deploy.Environment
 */
