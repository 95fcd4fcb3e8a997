/*
 * Diagram node for one pipeline step, labelled and described by the first pipeline-step plugin
 * whose type matches the step's action. The plugin list is loaded once per element on first use
 * and reused by both lookups. A step with no action or no matching plugin falls back to "Auto".
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PipelineStepElement extends AbstractElement {
private static final long serialVersionUID = -6404189593324803809L;
/**
 * Lazy cache that is null until getAllStepPlugins first runs and never null after.
 */
private List<IPluginPipelineStep> allStepPlugins=null;

   public PipelineStepElement(PipelineStep step) {
      super(step);
   }

   @Override
   public String getLabel() {
      String shortName = getPluginShortName();
      // Example: a matching plugin with short name "X" gives "<br>X", and no match gives
      // "<br>Auto".
      return "<br>"+( StringUtils.isNotBlank(shortName) ? shortName : "Auto" );
   }

   @Override
   public String getInfo() {
      String shortInfo = getPluginShortInfo();
      // Uses the same plugin match as getLabel, but asks the plugin to describe the step's action.
      return StringUtils.isNotBlank(shortInfo) ? shortInfo : "Auto Step";
   }

   public PipelineStep getStep() {
      return (PipelineStep)getData();
   }

   @Override
   public boolean isSelectable() {
      return true;
   }

   private String getPluginShortName() {
      if (getStep() != null && getStep().getAction() != null) {
         for (IPluginPipelineStep pipelineStep : getAllStepPlugins()) {
            if (pipelineStep.isPluginType(getStep().getAction())) {
               return pipelineStep.getShortName();
            }
         }
      }
      return null;
   }

   private String getPluginShortInfo() {
      if (getStep() != null && getStep().getAction() != null) {
         for (IPluginPipelineStep pipelineStep : getAllStepPlugins()) {
            if (pipelineStep.isPluginType(getStep().getAction())) {
               return pipelineStep.getShortInfo(getStep().getAction());
            }
         }
      }
      return null;
   }

   private List<IPluginPipelineStep> getAllStepPlugins() {
      if (allStepPlugins == null) {
         allStepPlugins = new ArrayList<>();
         // Only entries implementing IPluginPipelineStep are kept. A null or empty result leaves
         // the cache as an empty list, which is not reloaded later.
         List<IPluginFunction> plugins = PluginServiceFactory.createPluginService().getPluginsByType(PluginType.pipelineStep);
         if (CollectionUtils.isNotEmpty(plugins)) {
            for (IPluginFunction plugin : plugins) {
               if (plugin instanceof IPluginPipelineStep) {
                  allStepPlugins.add((IPluginPipelineStep)plugin);
               }
            }
         }
      }
      return allStepPlugins;
   }
}
