/*
 * Static JPA metamodel for PluginDataSet, exposing its three String attributes and Integer id for
 * type-checked criteria queries.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PluginDataSet.class)
public abstract class PluginDataSet_ {

	/**
	 * Set by the JPA provider at startup; reading them earlier yields null.
	 */
	public static volatile SingularAttribute<PluginDataSet, String> pluginVersion;
	public static volatile SingularAttribute<PluginDataSet, String> pluginName;
	public static volatile SingularAttribute<PluginDataSet, String> pluginData;
	public static volatile SingularAttribute<PluginDataSet, Integer> id;
	public static volatile EntityType<PluginDataSet> class_;

	/**
	 * Attribute names as string constants, which must match the entity's field names exactly.
	 */
	public static final String PLUGIN_VERSION = "pluginVersion";
	public static final String PLUGIN_NAME = "pluginName";
	public static final String PLUGIN_DATA = "pluginData";
	public static final String ID = "id";

}
