/*
 * Draws a job's pipeline as a diagram and tints it to show how far the run has got. generateModel
 * lays out the pipeline through JobPlanModelHelper, which calls back into createElement for each
 * node, so every node starts with the grey class unless the job status is future.
 * makePipelineProgress then walks the progress monitors in order. It removes grey from the steps
 * and jobs already reached and marks the current step, or its running jobs, as in progress.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.utilities.progress.PipelineProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.AbstractProgressDiagramManager;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.primefaces.model.diagram.DefaultDiagramModel;
import org.primefaces.model.diagram.Element;

/** This class controls the diagram when displaying job progress.
 */
public class PipelineProgressDiagramManager extends AbstractProgressDiagramManager implements PipelineDiagramGenerator {
private static final long serialVersionUID = 4657376557023409883L;

   private static final String CSS_UI_DIAGRAM_ELEMENT = "ui-diagram-pipeline-element";
   private static final String CSS_UI_DIAGRAM_IN_PROGRESS = "ui-diagram-in-progress";
   private static final String CSS_UI_DIAGRAM_GREY="ui-diagram-grey";

   /**
    * Multiplier applied to the computed diagram height; the no-argument constructor uses 1.
    */
   private final float heightFactor;

   public PipelineProgressDiagramManager() {
      this(1F);
   }

   public PipelineProgressDiagramManager(float heightFactor) {
      super();
      this.heightFactor = heightFactor;
   }

   private Pipeline getPipeline() {
      if (getJobData() != null && getJobData().getPipeline() != null) {
         return getJobData().getPipeline();
      }
      return null;
   }

   @Override
   protected void generateModel(DefaultDiagramModel model) {
      JobPlanModelHelper.createDefaultModel(model);
      // Starting y of the layout; getHeight adds the same 3 as its top offset.
      float y=3;
      if (getPipeline() != null) {
         JobPlanModelHelper.generatePipeline(y, getPipeline(), model, this);
         if (!getJobStatus().isFuture()) {
            makePipelineProgress();
         }
      }
   }

   /**
    * Decides whether the current step has reached its jobs. A halted or approval-waiting step
    * means no, and any progress above zero means yes. Otherwise the answer is yes only if some
    * child pipeline monitor already carries a job id.
    */
   private boolean hasJobs(PipelineProgressMonitor stepMonitor) {
      if (stepMonitor.isHalted() || stepMonitor.isApproval()) {
         return false;
      }
      if (stepMonitor.progress() > 0) {
         return true;
      }
      for (ProgressMonitor monitor : stepMonitor.getChildMonitors()) {
         if ((monitor instanceof PipelineProgressMonitor)) {
            PipelineProgressMonitor jobProgressMonitor = (PipelineProgressMonitor)monitor;
            if (jobProgressMonitor.getJobId() != null) {
               return true;
            }
         }
      }
      return false;
   }

   private void makePipelineProgress() {
      if (getPipeline() != null) {
         removeStyleClass(getPipeline(),CSS_UI_DIAGRAM_GREY);
         List<PipelineStep> steps = getPipeline().getSteps();
         if (CollectionUtils.isNotEmpty(steps)) {
            // Rises once per pipeline monitor, so the n-th pipeline monitor is matched with
            // steps.get(n).
            int lastExecutedStepIndex = -1;
            PipelineProgressMonitor lastExecutedStepMonitor = null;
            for (ProgressMonitor generalMonitor : getProgressMonitors()) {
               if (!(generalMonitor instanceof PipelineProgressMonitor)) {
                  continue; // Not a pipeline monitor. Discard & try again.
               }
               lastExecutedStepIndex++;
               PipelineProgressMonitor pipelineProgressMonitor = (PipelineProgressMonitor) generalMonitor;
               // Stops at the first step that is halted, waiting for approval, or neither
               // completed nor skipped. Example: monitors completed, skipped, running give index 2
               // and keep the running one. If all three are completed, the index still ends at 2
               // but no monitor is kept, so every step is treated as done.
               if ( pipelineProgressMonitor.isHalted()
                 || pipelineProgressMonitor.isApproval()
                 || (!pipelineProgressMonitor.isCompleted() && !pipelineProgressMonitor.isSkipped()) ) {
                  lastExecutedStepMonitor=pipelineProgressMonitor;
                  break;
               }
            }
            // Steps up to the stop index lose grey; a step flagged as skipped stays grey.
            for (int i=0;i<lastExecutedStepIndex+1;i++) {
               PipelineStep step = steps.get(i);
               if (step.isSkipped()) {
                  continue;
               }
               removeStyleClass(step,CSS_UI_DIAGRAM_GREY);
               // Only the stopping step gets per-job styling; when every monitor finished, the
               // monitor is null and this branch never runs.
               if (i == lastExecutedStepIndex && lastExecutedStepMonitor != null) {
                  if (hasJobs(lastExecutedStepMonitor)) {
                     // Loop the jobs for given step and set them in progress or halted based on actual runtime status.
                     for (AbstractJob root : step.getFirstJobs()) {
                        // Each chain is walked backwards from its last job through getPreviousJob,
                        // so every job in the chain is visited.
                        AbstractJob job = root.getLastJob();
                        while (job != null) {
                           // Only a chain's first job, or a job with recorded job ids, is matched
                           // by id against the step monitor's children.
                           if ( !job.hasPreviousJob() ||  CollectionUtils.isNotEmpty(job.getJobIds()) ) {
                              for (Integer id : job.getJobIds()) {
                                 PipelineProgressMonitor progressMonitor = findMonitor(lastExecutedStepMonitor,id);
                                 // Batched monitors are ignored. Cancelled or rejected jobs only
                                 // lose grey, while halted and approval jobs gain the in-progress
                                 // class with their own element type. A failed job also ungreys
                                 // its failure pipeline node, and a started job stays in progress
                                 // until completed.
                                 if ( progressMonitor != null && !progressMonitor.isBatched()){
                                    if (progressMonitor.isCancelled() || progressMonitor.isRejected()) {
                                       removeStyleClass(job,CSS_UI_DIAGRAM_GREY);
                                    } else if (progressMonitor.isHalted()) {
                                       removeStyleClass(job,CSS_UI_DIAGRAM_GREY);
                                       addStyleClass(job,CSS_UI_DIAGRAM_IN_PROGRESS,OrchestrationJobElement.class);
                                    } else if (progressMonitor.isApproval()) {
                                       removeStyleClass(job,CSS_UI_DIAGRAM_GREY);
                                       addStyleClass(job,CSS_UI_DIAGRAM_IN_PROGRESS,ApprovalNeededElement.class);
                                    } else if (progressMonitor.isFailed()) {
                                       removeStyleClass(job,CSS_UI_DIAGRAM_GREY);
                                       removeStyleClass(job.getFailurePipelineName(),CSS_UI_DIAGRAM_GREY);
                                    } else if (progressMonitor.progress()>0) {
                                       removeStyleClass(job,CSS_UI_DIAGRAM_GREY);
                                       if (!progressMonitor.isCompleted()) {
                                          addStyleClass(job,CSS_UI_DIAGRAM_IN_PROGRESS,OrchestrationJobElement.class);
                                       }
                                    }
                                 }
                              }
                           }
                           job=job.getPreviousJob();
                        }
                     }
                  } else {
                     // With no jobs started, a running job marks the whole step in progress, while
                     // a job finished with error reveals the step's failure pipeline node.
                     if (!getJobStatus().isFinished()) {
                        addStyleClass(step,CSS_UI_DIAGRAM_IN_PROGRESS);
                     } else if (getJobStatus().isFinishedWithError()) {
                        removeStyleClass(step.getFailurePipelineName(),CSS_UI_DIAGRAM_GREY);
                     }
                  }
                  // Leaves before the loop below, so the current step's jobs stay grey unless
                  // styled above.
                  break; // Stop process with indexes.
               }
               for (AbstractJob job : step.getAllJobs()) {
                  removeStyleClass(job,CSS_UI_DIAGRAM_GREY);
               }
            }
            // At 100 or more the Finish node loses grey, and it stays in progress until the job
            // status is completed or cancelled.
            if (getProgressValue()>=100.00F) {
               removeStyleClass("Finish",CSS_UI_DIAGRAM_GREY);
               if (!getJobStatus().isCompleted() && !getJobStatus().isCancelled()) {
                  addStyleClass("Finish",CSS_UI_DIAGRAM_IN_PROGRESS);
               }
            }
         }
      }
   }

   /**
    * Returns the first child pipeline monitor whose job id equals the given id, or null when the
    * parent is null, has no children, or none matches.
    */
   private PipelineProgressMonitor findMonitor(PipelineProgressMonitor parentMonitor, Integer jobId) {
      if (parentMonitor != null && CollectionUtils.isNotEmpty(parentMonitor.getChildMonitors())) {
         for (ProgressMonitor monitor : parentMonitor.getChildMonitors()) {
            if (monitor instanceof PipelineProgressMonitor) {
               PipelineProgressMonitor jobMonitor = (PipelineProgressMonitor) monitor;
               if (jobMonitor.getJobId() != null && jobMonitor.getJobId().equals(jobId)) {
                  return jobMonitor;
               }
            }
         }
      }
      return null;
   }

   @Override
   public float getHeight() {
      // Example: if getMaxYElements returns 2 and the factor is 1, the height is (3 + 24) * 1 =
      // 27.
      return (3 + 12 * JobPlanModelHelper.getMaxYElements(getPipeline())) * heightFactor;
   }

   @Override
   public Collection<IPluginPipelineStep> getAllStepPlugins() {
      return getJobPlanService().getAllStepPlugins();
   }

   @Override
   public Element createElement(float x, float y, String styleClass, AbstractElement jobPlanElement) {
      final Element element=JobPlanModelHelper.createDefaultElement(x,y,jobPlanElement);
      StringBuilder styleClasses=new StringBuilder(CSS_UI_DIAGRAM_ELEMENT);
      // Example: in a running job with styleClass "x" this yields "ui-diagram-pipeline-element
      // ui-diagram-grey x".
      if (!getJobStatus().isFuture()) { // Start from GREY in progress.
         styleClasses.append(" ").append(CSS_UI_DIAGRAM_GREY);
      }
      if (StringUtils.isNotBlank(styleClass)) {
         styleClasses.append(" "+styleClass);
      }
      element.setStyleClass(styleClasses.toString());
      getModel().addElement(element);
      return element;
   }

   @Override
   protected List<Element> findElements(Object data) {
      return JobPlanModelHelper.findModelElements(data,getModel());
   }

   private JobPlanService getJobPlanService() {
      // Looked up from the application context on each call; no reference is kept in the bean.
      return AppContext.get().getBean("jobPlanService",JobPlanService.class);
   }
}
