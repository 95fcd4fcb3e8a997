/*
 * Diagram node for the start of a pipeline, selectable, whose label and info note whether the
 * pipeline has a cron start date.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;

public class StartPipelineElement extends AbstractPipelineElement {
private static final long serialVersionUID = -6404189593324803809L;

   public StartPipelineElement(Pipeline pipeline) {
      super(pipeline);
   }

   @Override
   public String getLabel() {
      if (getPipeline() != null && getPipeline().getCronStartDate() != null) {
         return "<br>Scheduled";
      }
      return "<br>Start";
   }

   @Override
   public String getInfo() {
      StringBuilder info = new StringBuilder();
      if (getPipeline() != null && getPipeline().getCronStartDate() != null) {
         info.append("Scheduled ");
      }
      info.append("Pipeline Job");
      // Example: a scheduled pipeline with retry on and continue-on-failure off reads "Scheduled
      // Pipeline Job", "Retry Enabled", "Continue On Failure Disabled" on separate lines.
      info.append("\nRetry ").append(getPipeline().isRetryEnabled() ? "Enabled" : "Disabled");
      info.append("\nContinue On Failure ").append(getPipeline().isContinueOnFailure() ? "Enabled" : "Disabled");
      return info.toString();
   }

   @Override
   public boolean isSelectable() {
      return true;
   }
}
