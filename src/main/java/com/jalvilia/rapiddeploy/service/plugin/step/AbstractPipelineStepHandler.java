/*
 * Base for pipeline-step plugins. It fixes the plugin type to pipelineStep and reports version
 * 5.2.0 and the ui-diagram-pipeline-step style class. It rejects the project, environment,
 * project-and-environment, server and resource init overloads with a RuntimeException, because
 * step plugins take none of these contexts.
 */
package com.jalvilia.rapiddeploy.service.plugin.step;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;

import jakarta.inject.Named;

@Named(value = "abstractPipelineStepHandler")
public abstract class AbstractPipelineStepHandler<T> extends AbstractPluginHandler<T>  implements IPluginPipelineStep {

	private static final long serialVersionUID = -1382474235144569526L;

	@Override
	public PluginType getPluginType() {
		return PluginType.pipelineStep;
	}
	
	@Override
	public void init(Project project) {
		throw new RuntimeException("Cannot specify an project for pipeline step plugins");
	}

	@Override
	public void init(Project project, Environment environment) {
		throw new RuntimeException("Cannot specify a project and an environment for pipeline step plugins");
	}

	@Override
	public void init(Environment environment) {
		throw new RuntimeException("Cannot specify an environment for pipeline step plugins");
	}

	@Override
	public void init(Server server) {
		throw new RuntimeException("Cannot specify a server for pipeline step plugins");
	}

	@Override
	public void init(Resource resource) {
		throw new RuntimeException("Cannot specify a resource for pipeline step plugins");
	}

	@Override
	public String getPluginVersion() {
		// AbstractTaskPipelineStep appends this value to its plugin name unless a subclass
		// overrides it.
		return "5.2.0";
	}

	public static final String CSS_UI_DIAGRAM_DEFAULT_STEP = "ui-diagram-pipeline-step";

	@Override
	public String getStyleClass() {
		return CSS_UI_DIAGRAM_DEFAULT_STEP;
	}

}
