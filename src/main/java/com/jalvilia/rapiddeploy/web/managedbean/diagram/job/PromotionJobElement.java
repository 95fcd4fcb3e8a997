/*
 * Diagram node for a promotion job, shown as coloured HTML with the project name and version, or
 * as an edit prompt when no project name is set.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.PromotionJob;

import org.apache.commons.lang3.StringUtils;

public class PromotionJobElement extends AbstractJobElement {
private static final long serialVersionUID = -8185720423227942935L;

   public PromotionJobElement(PromotionJob job) {
      super(job);
   }

   @Override
   public String getLabel() {
      if (StringUtils.isNotBlank(getJob().getProjectName())) {
         return "<br><b><font color=\"#9CDCFF\">PROMOTION</font></b>" +
               "<br><b><font color=\"#FFFFFF\">"+StringUtils.abbreviate(getJob().getProjectName(),20)+"</font></b>" +
               "<br><i><font color=\"#00466D\">"+StringUtils.reverse(StringUtils.abbreviate(StringUtils.reverse(getJob().getVersion()),20))+"</font></i>";
      }
      return "<h2><font color=\"#FF335E\">(empty)</font></h2><i><font color=\"#FFFFA9\">Double click to edit</font></i>";
   }

   @Override
   public String getInfo() {
      if (StringUtils.isNotBlank(getJob().getProjectName())) {
         return "Project: "+getJob().getProjectName()+"\n" +
                "Version: "+getJob().getVersion();
      }
      // A job without a project name has empty info.
      return "";
   }

   @Override
   public PromotionJob getJob() {
      return (PromotionJob)getData();
   }
}
