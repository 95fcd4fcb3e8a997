/*
 * Fixed label and info text for the rollback pipeline node, which, unlike the start and step
 * nodes, cannot be selected.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;

public class RollbackPipelineElement extends AbstractPipelineElement {
private static final long serialVersionUID = 1285947525400385882L;

   public RollbackPipelineElement(Pipeline pipeline) {
      super(pipeline);
   }

   @Override
   public String getLabel() {
      return "<br>Rollback";
   }

   @Override
   public String getInfo() {
      return "Rollback Pipeline Job";
   }

   @Override
   public boolean isSelectable() {
      return false;
   }
}
