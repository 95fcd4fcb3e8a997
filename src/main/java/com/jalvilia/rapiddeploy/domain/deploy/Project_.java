/*
 * Describes the Project entity's attributes for typed Criteria queries and gives each a name
 * constant. A project links to its owner as a UserDetail and to plugin data, and through sets to
 * deployment components, property files and pending environment configuration changes.
 * DeploymentComponent_.project is the reverse of deploymentComponents.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.file.PropertyFile;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(Project.class)
public abstract class Project_ {

	/**
	 * The owner is an entity reference here, so filtering by the owner's name needs a join,
	 * whereas Environment_.owner is a plain String compared directly.
	 */
	public static volatile SingularAttribute<Project, UserDetail> owner;
	public static volatile SingularAttribute<Project, PluginDataSet> pluginDataSet;
	public static volatile SetAttribute<Project, DeploymentComponent> deploymentComponents;
	public static volatile SingularAttribute<Project, String> description;
	/**
	 * A SetAttribute despite the singular name; ENV_CONFIG_PENDING_CHANGE carries the same
	 * singular text.
	 */
	public static volatile SetAttribute<Project, EnvConfigPendingChange> envConfigPendingChange;
	public static volatile SingularAttribute<Project, Boolean> enabled;
	public static volatile SingularAttribute<Project, String> orchestrationFileName;
	/**
	 * An Integer rather than an enum or String, so predicates on it compare numbers.
	 */
	public static volatile SingularAttribute<Project, Integer> deploymentType;
	public static volatile SingularAttribute<Project, String> logDirectory;
	public static volatile SingularAttribute<Project, String> name;
	public static volatile SingularAttribute<Project, Integer> optlock;
	/**
	 * A set of PropertyFile entities; join it to filter projects by their files.
	 */
	public static volatile SetAttribute<Project, PropertyFile> propertyFiles;
	public static volatile EntityType<Project> class_;
	/**
	 * Date-valued, so CriteriaBuilder.greaterThan and desc apply to it directly.
	 */
	public static volatile SingularAttribute<Project, Date> createDate;

	public static final String OWNER = "owner";
	public static final String PLUGIN_DATA_SET = "pluginDataSet";
	public static final String DEPLOYMENT_COMPONENTS = "deploymentComponents";
	public static final String DESCRIPTION = "description";
	public static final String ENV_CONFIG_PENDING_CHANGE = "envConfigPendingChange";
	public static final String ENABLED = "enabled";
	public static final String ORCHESTRATION_FILE_NAME = "orchestrationFileName";
	public static final String DEPLOYMENT_TYPE = "deploymentType";
	public static final String LOG_DIRECTORY = "logDirectory";
	public static final String NAME = "name";
	public static final String OPTLOCK = "optlock";
	public static final String PROPERTY_FILES = "propertyFiles";
	public static final String CREATE_DATE = "createDate";

}

/**
 * Static Metamodel for the {@link Project} entity.
 *
 * @see com.jalvilia.rapiddeploy.domain.deploy.Project
 */
