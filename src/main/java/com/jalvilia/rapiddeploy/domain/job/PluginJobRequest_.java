/*
 * Adds the host, plugin name, plugin version and operation type of PluginJobRequest to the
 * attributes inherited through JobRequest_.
 */
package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PluginJobRequest.class)
public abstract class PluginJobRequest_ extends JobRequest_ {

	public static volatile SingularAttribute<PluginJobRequest, String> hostName;
	public static volatile SingularAttribute<PluginJobRequest, String> pluginVersion;
	public static volatile SingularAttribute<PluginJobRequest, String> pluginName;
	/**
	 * SystemJobRequest_ also declares an operationType, but each is bound to its own subclass. A
	 * query on Root<JobRequest> can use neither, and one on a subclass root can use only its own.
	 */
	public static volatile SingularAttribute<PluginJobRequest, String> operationType;
	public static volatile EntityType<PluginJobRequest> class_;

	public static final String HOST_NAME = "hostName";
	public static final String PLUGIN_VERSION = "pluginVersion";
	public static final String PLUGIN_NAME = "pluginName";
	public static final String OPERATION_TYPE = "operationType";

}
