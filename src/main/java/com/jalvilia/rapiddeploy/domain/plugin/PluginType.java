package com.jalvilia.rapiddeploy.domain.plugin;

/**
 * The kinds of plugin the plugin service serves; each handler reports one.
 */
public enum PluginType {
	transport, cloudProvider, artifact, scm, template, integration, resource, pipelineStep, engine, projectMigration
}
