/*
 * Callback the layout code uses to build each element at an em position and to list step plugins
 * for styling.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;

import java.util.Collection;

import org.primefaces.model.diagram.Element;

public interface PipelineDiagramGenerator {
    
    Element createElement(float x, float y, String styleClass, AbstractElement jobPlanElement); 
    
    Collection<IPluginPipelineStep> getAllStepPlugins();
}
