/*
 * Turns a Pipeline into a PrimeFaces flow-chart diagram. generatePipeline walks it left to right
 * on an em grid, placing a start marker, each step, the job chains hanging off each step, failure
 * branches and a finish marker. Each link is handed to the model as a Connection and is also
 * recorded both ways on the AbstractElement wrappers. Building elements and looking up step
 * plugins is left to a PipelineDiagramGenerator, so this code only decides positions, style
 * classes and links. getMaxYElements and getXElements count the rows and columns that such a
 * layout uses.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.jobplan.PromotionJob;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.primefaces.model.diagram.Connection;
import org.primefaces.model.diagram.DefaultDiagramModel;
import org.primefaces.model.diagram.DiagramModel;
import org.primefaces.model.diagram.Element;
import org.primefaces.model.diagram.connector.Connector;
import org.primefaces.model.diagram.connector.FlowChartConnector;
import org.primefaces.model.diagram.endpoint.BlankEndPoint;
import org.primefaces.model.diagram.endpoint.EndPoint;
import org.primefaces.model.diagram.endpoint.EndPointAnchor;
import org.primefaces.model.diagram.overlay.ArrowOverlay;
import org.primefaces.model.diagram.overlay.LabelOverlay;

public class JobPlanModelHelper {

	/**
	 * Grid spacing in em between neighbouring columns (x) and rows (y); every job position is a
	 * multiple of these from its step's column and the pipeline's row.
	 */
	public static final int DELTA_X = 17;
	public static final int DELTA_Y = 12;

	public static final int TOP_MARGIN = 3;
	/**
	 * x of the first column, where the start, rollback or failure marker is placed.
	 */
	public static final int LEFT_MARGIN = 5;

	/**
	 * Indices into an element's endpoint list, matching the order createDefaultElement adds RIGHT,
	 * LEFT, BOTTOM, TOP; any element given to createConnection needs its endpoints in that order.
	 */
	public static int ANCHOR_RIGHT     = 0;
	public static int ANCHOR_LEFT      = 1;
	public static int ANCHOR_BOTTOM    = 2;
	public static int ANCHOR_TOP       = 3;

	/**
	 * Offsets the factories add to a grid cell to place a shape inside it; circles are used for
	 * the start, end and failure markers, squares for steps.
	 */
	private static final int DELTA_CIRCLE_X      = 4;
	private static final int DELTA_CIRCLE_Y      = 2;

	private static final int DELTA_SQUARE_X      = 4;
	private static final int DELTA_APPROVAL_X      = 3;
	private static final int DELTA_SQUARE_Y      = 2;
	private static final int DELTA_PROMOTION_Y   = 1;

	private static final String CSS_UI_DIAGRAM_START        = "ui-diagram-pipeline-start";
	private static final String CSS_UI_DIAGRAM_ROLLBACK     = "ui-diagram-pipeline-rollback";
	private static final String CSS_UI_DIAGRAM_ERROR        = "ui-diagram-pipeline-error";
	private static final String CSS_UI_DIAGRAM_END          = "ui-diagram-pipeline-end";
	private static final String CSS_UI_DIAGRAM_PROMOTION    = "ui-diagram-pipeline-promotion";
	private static final String CSS_UI_DIAGRAM_APPROVAL_NEEDED    = "ui-diagram-pipeline-approval-needed";
	private static final String CSS_UI_DIAGRAM_APPROVAL_NEEDED_JOB = "ui-diagram-pipeline-approval-needed-job";
	
	
	/**
	 * Four-argument factory with the same shape as PipelineDiagramGenerator.createElement, so the
	 * factories below can take generator::createElement as a method reference.
	 */
	public interface ElementCreator<X, Y, S, A, E> {
		E apply(X x, Y y, S styleClass, A data);
	}

	/**
	 * y is this pipeline's top row in em; the returned row count comes from getMaxYElements,
	 * computed before anything is drawn, so the caller can place the next pipeline below.
	 */
	public static float generatePipeline(float y, Pipeline pipeline, DiagramModel model, PipelineDiagramGenerator generator) {

		// Elements whose right side feeds the next column: first the marker, later the tail of
		// each job chain, or the step itself when it has no jobs.
		List<Element> lastElements = new ArrayList<>();
		float x = LEFT_MARGIN;
		
		float maxYElements = getMaxYElements(pipeline);
		
        // Failure wins over rollback when both flags are set.
        if (pipeline.isFailure()) {
            lastElements.add(createFailurePipelineElement(x, y, pipeline, generator::createElement));
        } else if (pipeline.isRollback()) {
            lastElements.add(createRollbackPipelineElement(x, y, pipeline, generator::createElement));
        } else {
            lastElements.add(createStartPipelineElement(x, y, pipeline, generator::createElement));
        }
        x += DELTA_X;
		
		// Example: with LEFT_MARGIN 5 the marker column is 5, the first step column 22, its jobs
		// start at 39, 56 and so on, and the next step begins after the widest chain.
		for (PipelineStep step : pipeline.getSteps()) {
		
			Element stepElement = createPipelineStepElement(x, y, step, generator::getAllStepPlugins, generator::createElement);
			createConnection(lastElements, ANCHOR_RIGHT, stepElement, ANCHOR_LEFT, null, null, model::connect);

			// A step's own failure pipeline hangs one row below the step, in the same column,
			// joined by the red connector.
			if (step.hasFailurePipeline()) {
				Element failureBranchElement = createFailureBranchElement(x, y + DELTA_Y, step.getFailurePipelineName(), generator::createElement);
				createConnection(stepElement, ANCHOR_BOTTOM, failureBranchElement, ANCHOR_TOP, null, createErrorConnector(), model::connect);
			}
			
			x += DELTA_X;
			// Cleared so that this step's chain tails, not the earlier sources, feed the next
			// column; the else branch below puts the step back when it has no jobs.
			lastElements.clear();
			
			List<AbstractJob> stepFirstJobs = getFirstStepJobs(step);
			
			// Each first job starts a row and its getNextJob chain runs rightwards; failureCounter
			// adds one extra row per earlier chain with a failure branch, so chain A with a
			// failing job sits at y and chain B at y + 2 * DELTA_Y.
			if (CollectionUtils.isNotEmpty(stepFirstJobs)) {
				int failureCounter = 0;
				int maxXElements = 0;
				for (int counterY = 0; counterY < stepFirstJobs.size(); ++counterY) {
					boolean hasFailureBranch = false;
					Element jobElement = null;
					int counterX = 0;
					Element previuosElement = null;
					
					AbstractJob job = stepFirstJobs.get(counterY);
					while (job != null) {
					    Element approvalElement = null;
						
						
						// With deployment approval groups a job takes two shapes in one cell, an
						// approval marker and the job beside it with narrower text; both wrap the
						// job as an OrchestrationJob.
						if (AbstractJob.getEnvType(job)!= null && CollectionUtils.isNotEmpty(AbstractJob.getEnvType(job).getDeploymentApprovalGroups())) {
						    approvalElement = createApprovalNeededElement(x + DELTA_X * counterX, y + DELTA_Y * (counterY + failureCounter), job, generator::createElement);
						    createConnection(previuosElement != null ? previuosElement : stepElement, ANCHOR_RIGHT, approvalElement, ANCHOR_LEFT, null, null, model::connect);
						    
						    jobElement = createApprovalJobElement(x + DELTA_X * counterX, y + DELTA_Y * (counterY + failureCounter), job, generator::createElement);
	                        createConnection(approvalElement, ANCHOR_RIGHT, jobElement, ANCHOR_LEFT, null, null, model::connect);
	                    } else {
	                        // createJobElement gives null for types other than orchestration and
	                        // promotion jobs; such a job draws nothing, takes no column and leaves
	                        // previuosElement on the last drawn job.
	                        jobElement = createJobElement(x + DELTA_X * counterX, y + DELTA_Y * (counterY + failureCounter), job, generator::createElement);
	                        if (jobElement != null) {
	                            createConnection(previuosElement != null ? previuosElement : stepElement, ANCHOR_RIGHT, jobElement, ANCHOR_LEFT, null, null, model::connect);
	                        }
	                    }
						
						
						
						
						if (jobElement != null) {
			                if (previuosElement != null) {
                                // Replacing the previous job with this one keeps only each chain's
                                // tail in lastElements, so the next step links to chain ends, not
                                // to every job.
                                lastElements.remove(previuosElement);
                            }
							lastElements.add(jobElement);
							
				            if (job.hasFailurePipeline())  {
		                        if (!hasFailureBranch) 
		                            hasFailureBranch = true;
		                        
		                        // The branch goes one row below its job; the extra 1.5em moves it
		                        // under the shifted approval job.
		                        Element failureBranchElement = createFailureBranchElement(((approvalElement != null ? (x + 1.5f): x) + DELTA_X * counterX), y + DELTA_Y * (counterY + failureCounter + 1), job.getFailurePipelineName(), generator::createElement);
		                        createConnection(jobElement, ANCHOR_BOTTOM, failureBranchElement, ANCHOR_TOP, null, createErrorConnector(), model::connect);
		                    }
							
							++counterX;
							previuosElement = jobElement;
						}
						
						job = job.getNextJob();
					}

					// Counted once per chain however many of its jobs fail, as in getMaxYElements.
					if (hasFailureBranch)
						++failureCounter;

					maxXElements = Math.max(counterX, maxXElements);
				}
				
				// Width is the longest chain counted in drawn elements, so skipped jobs take no
				// space.
				x += DELTA_X * maxXElements;
			} else {
				lastElements.add(stepElement);
			}

		}
		
		// If lastElements is empty here, no connection is made to the finish marker.
		Element finishElement = createFinishPipelineElement(x, y, pipeline, generator::createElement);
		createConnection(lastElements, ANCHOR_RIGHT, finishElement, ANCHOR_LEFT, null, null, model::connect);
		return maxYElements;
	}

	/**
	 * Returns a sorted copy, shortest chain first, so short chains take the upper rows;
	 * Collections.sort is stable, so equal lengths keep the step's order.
	 */
	private static List<AbstractJob> getFirstStepJobs(PipelineStep step) {
        List<AbstractJob> firstJobs = new ArrayList<>(step.getFirstJobs());
	    Collections.sort(firstJobs, new Comparator<AbstractJob>() {
            
            @Override
            public int compare(AbstractJob o1, AbstractJob o2) {
                return getJobsCount(o1).compareTo(getJobsCount(o2));
            }
        });
        return firstJobs;
    }

    /**
     * Follows getNextJob to the end of the chain; a null job counts 0.
     */
    private static Integer getJobsCount(AbstractJob job) {
        int counter = 0;
        while (job != null) {
            counter++;
            job = job.getNextJob();
        }
        return counter;
    }

    /**
     * Clears the model, sets maxConnections to -1 so an anchor can carry several connections as
     * generatePipeline needs, and installs the grey flow-chart connector and arrow as defaults.
     */
    public static void createDefaultModel(DefaultDiagramModel model) {
		model.clear();

		model.setMaxConnections(-1);
		model.getDefaultConnectionOverlays().add(createDefaultArrowOverlay());

		model.setDefaultConnector(createDefaultConnector());
	}

	public static ArrowOverlay createDefaultArrowOverlay() {
		ArrowOverlay arrowOverlay = new ArrowOverlay(6, 6, 1, 1);
		arrowOverlay.setFoldback(1.0);
		return arrowOverlay;
	}

	public static Connector createDefaultConnector() {
		Connector connector = new FlowChartConnector();
		connector.setPaintStyle("{stroke:'#8F8F8F',strokeWidth:1}");
		connector.setHoverPaintStyle("{stroke:'#9B9B9B'}");
		return connector;
	}
	
	/**
	 * Red connector used for failure branches; its hover style keeps the same colour.
	 */
	public static Connector createErrorConnector() {
        Connector connector = new FlowChartConnector(10, 0, 0, false);
        connector.setPaintStyle("{stroke:'#E26473',strokeWidth:1}");
        connector.setHoverPaintStyle("{stroke:'#E26473'}");
        return connector;
    }

	/**
	 * Makes one connection per source element; an empty list makes none.
	 */
	public static void createConnection(List<Element> fromElements, int fromAnchor, Element toElement, int toAnchor,
            String label, Connector connector, Consumer<Connection> connectionConsumer) {
	    for (Element fromElement : fromElements) {
	        createConnection(fromElement, fromAnchor, toElement, toAnchor, label, connector, connectionConsumer);
	    }
	}
	
	/**
	 * Casts both elements' data to AbstractElement, so other data fails with ClassCastException;
	 * the anchors index the endpoint list. The link is recorded on both wrappers before the
	 * consumer (model::connect in generatePipeline) gets it. Each connection gets its own arrow
	 * and, for a non-null label, a label at 0.3 of its length.
	 */
	public static void createConnection(Element fromElement, int fromAnchor, Element toElement, int toAnchor, String label, Connector connector, Consumer<Connection> connectionConsumer) {
		AbstractElement fromJobPlanElement = (AbstractElement) fromElement.getData();
		EndPoint fromEndPoint = fromElement.getEndPoints().get(fromAnchor);

		AbstractElement toJobPlanElement = (AbstractElement) toElement.getData();
		EndPoint toEndPoint = toElement.getEndPoints().get(toAnchor);

		fromJobPlanElement.getToElements().add(toJobPlanElement);
		toJobPlanElement.getFromElements().add(fromJobPlanElement);

		Connection connection = new Connection(fromEndPoint, toEndPoint, connector);
		connection.getOverlays().add(createDefaultArrowOverlay());
		if (label != null) {
			connection.getOverlays().add(new LabelOverlay(label, "pipeline-flow-label", 0.3));
		}
		
		connectionConsumer.accept(connection);
	}

	/**
	 * Coordinates become em strings, e.g. x 26 gives "26.0em"; the id is the wrapper's id.
	 */
	public static Element createDefaultElement(float x, float y, AbstractElement jobPlanElement) {
		Element element = new Element(jobPlanElement, x + "em", y + "em");
		element.setId(jobPlanElement.getId());

		element.addEndPoint(new BlankEndPoint(EndPointAnchor.RIGHT));
		element.addEndPoint(new BlankEndPoint(EndPointAnchor.LEFT));
		element.addEndPoint(new BlankEndPoint(EndPointAnchor.BOTTOM));
		element.addEndPoint(new BlankEndPoint(EndPointAnchor.TOP));

		return element;
	}

	/**
	 * The marker factories offset the cell by +4em x and +2em y, the rollback marker by +11em x,
	 * then pass their style class and wrapper to the creator.
	 */
	public static Element createStartPipelineElement(float x, float y, Pipeline pipeline, ElementCreator<Float, Float, String, AbstractElement, Element> elementCreator) {
        return elementCreator.apply(x + DELTA_CIRCLE_X, y + DELTA_CIRCLE_Y, CSS_UI_DIAGRAM_START, new StartPipelineElement(pipeline));
	}
	
    public static Element createRollbackPipelineElement(float x, float y, Pipeline pipeline, ElementCreator<Float, Float, String, AbstractElement, Element> elementCreator) {
        return elementCreator.apply(x + 2 * DELTA_CIRCLE_X + 3, y + DELTA_CIRCLE_Y, CSS_UI_DIAGRAM_ROLLBACK, new RollbackPipelineElement(pipeline));
    }
	
	public static Element createFailurePipelineElement(float x, float y, Pipeline pipeline, ElementCreator<Float, Float, String, AbstractElement, Element> elementCreator) {
		return elementCreator.apply(x + DELTA_CIRCLE_X, y + DELTA_CIRCLE_Y, CSS_UI_DIAGRAM_ERROR, new FailurePipelineElement(pipeline));
	}

	public static Element createFailureBranchElement(float x, float y, String failurePipelineName, ElementCreator<Float, Float, String, AbstractElement, Element> elementCreator) {
		return elementCreator.apply(x + DELTA_CIRCLE_X, y + DELTA_CIRCLE_Y, CSS_UI_DIAGRAM_ERROR, new FailureBranchElement(failurePipelineName));
	}

	public static Element createFinishPipelineElement(float x, float y, Pipeline pipeline, ElementCreator<Float, Float, String, AbstractElement, Element> elementCreator) {
        return elementCreator.apply(x + DELTA_CIRCLE_X, y + DELTA_CIRCLE_Y, CSS_UI_DIAGRAM_END, new FinishPipelineElement());
	}

    /**
     * Style comes from the first plugin whose isPluginType accepts the step's action; a step
     * without an action, or with no matching plugin, gets the plain step class.
     */
    public static Element createPipelineStepElement(float x, float y, PipelineStep step, Supplier<Collection<IPluginPipelineStep>> stepPluginsSupplier, ElementCreator<Float, Float, String, AbstractElement, Element> elementCreator) {
		AbstractStepAction stepAction = step.getAction();
		if (stepAction != null) {
			for (IPluginPipelineStep stepPlugin : stepPluginsSupplier.get()) {
				if (stepPlugin.isPluginType(stepAction)) {
					return elementCreator.apply(x + DELTA_SQUARE_X, y + DELTA_SQUARE_Y, stepPlugin.getStyleClass(), new PipelineStepElement(step));
				}
			}
		}
		return elementCreator.apply(x + DELTA_SQUARE_X, y + DELTA_SQUARE_Y, "ui-diagram-pipeline-step", new PipelineStepElement(step));
	}

	/**
	 * Orchestration jobs get no style class and 20-character label lines; promotion jobs sit 1em
	 * lower; any other type gives null, which generatePipeline skips.
	 */
	public static Element createJobElement(float x, float y, AbstractJob job, ElementCreator<Float, Float, String, AbstractElement, Element> elementCreator) {
	    if (job instanceof OrchestrationJob) {
            return elementCreator.apply(x, y, "", new OrchestrationJobElement((OrchestrationJob) job, 20));
	    }
		if (job instanceof PromotionJob) {
			return elementCreator.apply(x, y + DELTA_PROMOTION_Y, CSS_UI_DIAGRAM_PROMOTION, new PromotionJobElement((PromotionJob) job));
		}
		return null;
	}
	
	/**
	 * Shifted 3em right so it sits beside the approval marker drawn in the same cell, with
	 * 15-character label lines.
	 */
	public static Element createApprovalJobElement(float x, float y, AbstractJob job, ElementCreator<Float, Float, String, AbstractElement, Element> elementCreator) {
       return elementCreator.apply(x + DELTA_APPROVAL_X, y, CSS_UI_DIAGRAM_APPROVAL_NEEDED_JOB, new OrchestrationJobElement((OrchestrationJob) job, 15));
	}
	
	public static Element createApprovalNeededElement(float x, float y, AbstractJob job, ElementCreator<Float, Float, String, AbstractElement, Element> elementCreator) {
	    // DELTA_SQUARE_Y - DELTA_PROMOTION_Y puts the marker 1em below the row.
	    return elementCreator.apply(x, y + DELTA_SQUARE_Y - DELTA_PROMOTION_Y, CSS_UI_DIAGRAM_APPROVAL_NEEDED, new ApprovalNeededElement((OrchestrationJob) job));
    }

	
	/**
	 * Per step: number of chains plus one per chain holding a failing job; the maximum over steps,
	 * at least 1. Three chains with one failing give 4. A step's own failure branch raises the
	 * count to 2 only while it is still 1. A null pipeline gives 1.
	 */
	public static float getMaxYElements(Pipeline pipeline) {
		float maxYElements = 1;
		
		if (pipeline == null)
			return maxYElements;

		for (PipelineStep step : pipeline.getSteps()) {
			int jobsCounter = step.getFirstJobs().size();
			int failureCounter = 0;

			for (AbstractJob job : step.getFirstJobs()) {
				boolean hasFailure = false;
				while (job != null) {
					if (job.hasFailurePipeline()) 
						hasFailure = true;
					
					job = job.getNextJob();
				}
				if (hasFailure)
					++failureCounter;
			}

			maxYElements = Math.max(maxYElements, jobsCounter + failureCounter);
		
			if (step.hasFailurePipeline() && maxYElements == 1) 
				maxYElements += 1;
		}

		return maxYElements;
	}
	
	/**
	 * 2 for the start and finish markers, one per step, plus each step's longest chain; steps with
	 * chains of 3 and 1, then one with no jobs, give 2 + 2 + 3 = 7.
	 */
	public static float getXElements(Pipeline pipeline) {
		float xElements = 2;
		
		if (pipeline == null)
			return xElements;

		xElements += pipeline.getSteps().size();
		for (PipelineStep step : pipeline.getSteps()) {

			int maxJobsCounter = 0;
			for (AbstractJob job : step.getFirstJobs()) {
				int jobsCounter = 0;

				while (job != null) {
					++jobsCounter;
					job = job.getNextJob();
				}

				maxJobsCounter = Math.max(maxJobsCounter, jobsCounter);
			}

			xElements += maxJobsCounter;
		}

		return xElements;
	}

	/**
	 * First match from findModelElements, or null when none.
	 */
	public static Element findModelElement(Object data, DiagramModel model) {
		List<Element> elements = findModelElements(data, model);
		if (CollectionUtils.isNotEmpty(elements)) {
			return elements.get(0);
		}
		return null;
	}

	/**
	 * Matches only wrappers holding the very same object (==, not equals); null elements and
	 * non-AbstractElement data are skipped, and a null model gives an empty list.
	 */
	public static List<Element> findModelElements(Object data, DiagramModel model) {
		List<Element> elements = new ArrayList<>();
		if (model != null) {
			for (Element element : model.getElements()) {
				if (element != null) {
					if (element.getData() instanceof AbstractElement) {
						if (((AbstractElement) element.getData()).getData() == data) {
							elements.add(element);
						}
					}
				}
			}
		}
		return elements;
	}
}
