/*
 * Describes the PluginRegistry entity for Criteria queries: typed attributes for its name,
 * location, flags and install data, each with a matching string constant. It does not extend
 * RapidDeployObject_ and declares its own Integer id, so queries bind Integer rather than Long
 * ids.
 */
package com.jalvilia.rapiddeploy.domain.common;

import com.jalvilia.rapiddeploy.utilities.versioning.Version;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PluginRegistry.class)
public abstract class PluginRegistry_ {

	public static volatile SingularAttribute<PluginRegistry, String> path;
	/**
	 * Boolean-valued like active, so a query can pass the path straight to CriteriaBuilder.isTrue
	 * or isFalse.
	 */
	public static volatile SingularAttribute<PluginRegistry, Boolean> authenticationRequired;
	public static volatile SingularAttribute<PluginRegistry, String> fileName;
	public static volatile SingularAttribute<PluginRegistry, String> name;
	public static volatile SingularAttribute<PluginRegistry, String> description;
	public static volatile SingularAttribute<PluginRegistry, String> installData;
	public static volatile SingularAttribute<PluginRegistry, Boolean> active;
	public static volatile SingularAttribute<PluginRegistry, Integer> id;
	public static volatile SingularAttribute<PluginRegistry, String> type;
	public static volatile EntityType<PluginRegistry> class_;
	/**
	 * Typed with the Version class rather than String, so root.get(PluginRegistry_.version) yields
	 * a Path<Version>.
	 */
	public static volatile SingularAttribute<PluginRegistry, Version> version;
	public static volatile SingularAttribute<PluginRegistry, String> url;

	public static final String PATH = "path";
	public static final String AUTHENTICATION_REQUIRED = "authenticationRequired";
	public static final String FILE_NAME = "fileName";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String INSTALL_DATA = "installData";
	public static final String ACTIVE = "active";
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String VERSION = "version";
	public static final String URL = "url";

}

/**
 * Static Metamodel for the {@link PluginRegistry} entity.
 *
 * @see com.jalvilia.rapiddeploy.domain.common.PluginRegistry
 */
