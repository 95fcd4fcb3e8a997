/*
 * Describes the persisted attributes of EnvConfigPendingChange for type-checked Jakarta
 * Persistence Criteria queries. It adds these attributes to the ones inherited through
 * RapidDeployObject_. A persistence provider assigns the static attribute fields when the
 * persistence unit starts, so they are null before then. The string constants can be used at any
 * time.
 */
package com.jalvilia.rapiddeploy.domain.deploy.environment;

import com.jalvilia.rapiddeploy.domain.RapidDeployObject_;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(EnvConfigPendingChange.class)
public abstract class EnvConfigPendingChange_ extends RapidDeployObject_ {

	/**
	 * Each attribute field is volatile so that the provider's assignment at startup is visible to
	 * every thread. root.get(EnvConfigPendingChange_.requester) yields a Path<UserDetail>, where a
	 * string name would yield an untyped path.
	 */
	public static volatile SingularAttribute<EnvConfigPendingChange, UserDetail> requester;
	public static volatile SingularAttribute<EnvConfigPendingChange, String> note;
	public static volatile SingularAttribute<EnvConfigPendingChange, Environment> environment;
	public static volatile SingularAttribute<EnvConfigPendingChange, DeploymentComponent> deploymentComponent;
	public static volatile SingularAttribute<EnvConfigPendingChange, Date> requestDate;
	public static volatile SingularAttribute<EnvConfigPendingChange, Project> project;
	public static volatile SingularAttribute<EnvConfigPendingChange, String> envClass;
	public static volatile SingularAttribute<EnvConfigPendingChange, String> envConfig;
	public static volatile SingularAttribute<EnvConfigPendingChange, EnvConfigPendingChangeType> envConfigPendingChangeType;
	/**
	 * class_ holds the EntityType of EnvConfigPendingChange once the provider has set it, and is
	 * the entry point to the runtime metamodel for this entity.
	 */
	public static volatile EntityType<EnvConfigPendingChange> class_;

	/**
	 * Each constant must match the entity's attribute name exactly, because Root.get(String)
	 * resolves the name only when the query is built and throws IllegalArgumentException on a
	 * mismatch.
	 */
	public static final String REQUESTER = "requester";
	public static final String NOTE = "note";
	public static final String ENVIRONMENT = "environment";
	public static final String DEPLOYMENT_COMPONENT = "deploymentComponent";
	public static final String REQUEST_DATE = "requestDate";
	public static final String PROJECT = "project";
	public static final String ENV_CLASS = "envClass";
	public static final String ENV_CONFIG = "envConfig";
	public static final String ENV_CONFIG_PENDING_CHANGE_TYPE = "envConfigPendingChangeType";

}
