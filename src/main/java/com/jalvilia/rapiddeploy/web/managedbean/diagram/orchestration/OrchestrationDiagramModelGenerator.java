/*
 * Builds a PrimeFaces DefaultDiagramModel that draws an orchestration as a flowchart. Top-level
 * tasks form a vertical column, each task's targets or conditions form side columns, loop bodies
 * lead back to their loop node, and a failure area of branches ends in a single "Fail" node.
 * Construction resets the model through OrchestrationDiagramInitializer and lays tasks out top to
 * bottom, passing one DiagramGeneratorState (current x, y and last placed element) through every
 * step. A task's targets or conditions are drawn only when the next task arrives, so the tails of
 * those side columns can be joined into it. The error flow runs last because it looks up the task
 * elements already placed and reads their y; the static getHeight and getWidth estimate the canvas
 * size from the same data without building a model.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.primefaces.model.diagram.Connection;
import org.primefaces.model.diagram.DefaultDiagramModel;
import org.primefaces.model.diagram.Element;
import org.primefaces.model.diagram.connector.Connector;
import org.primefaces.model.diagram.connector.FlowChartConnector;
import org.primefaces.model.diagram.endpoint.BlankEndPoint;
import org.primefaces.model.diagram.endpoint.EndPoint;
import org.primefaces.model.diagram.endpoint.EndPointAnchor;
import org.primefaces.model.diagram.overlay.LabelOverlay;

public class OrchestrationDiagramModelGenerator {
	
	/**
	 * Keys looked up in cssStyleClassMap to get each node kind's style class; the map is used as
	 * given, so it must hold every key the create methods read.
	 */
	public static final String KEY_CSS_UI_DIAGRAM_ELEMENT = "CSS_UI_DIAGRAM_ELEMENT";
	public static final String KEY_CSS_UI_DIAGRAM_CONDITION = "CSS_UI_DIAGRAM_CONDITION";
	public static final String KEY_CSS_UI_DIAGRAM_TARGET = "CSS_UI_DIAGRAM_TARGET";
	public static final String KEY_CSS_UI_DIAGRAM_CONDITIONALS = "CSS_UI_DIAGRAM_CONDITIONALS";
	public static final String KEY_CSS_UI_DIAGRAM_DISABLED = "CSS_UI_DIAGRAM_DISABLED";
	public static final String KEY_CSS_UI_DIAGRAM_SUBORCH = "CSS_UI_DIAGRAM_SUBORCH";
	public static final String KEY_CSS_UI_DIAGRAM_ERROR = "CSS_UI_DIAGRAM_ERROR";
	public static final String KEY_CSS_UI_DIAGRAM_BRANCH = "CSS_UI_DIAGRAM_BRANCH";
	public static final String KEY_CSS_UI_DIAGRAM_END = "CSS_UI_DIAGRAM_END";
	public static final String KEY_CSS_UI_DIAGRAM_RD_JOB = "CSS_UI_DIAGRAM_RD_JOB";
	public static final String KEY_CSS_UI_DIAGRAM_START = "CSS_UI_DIAGRAM_START";
	/**
	 * Label put on the direct edge from a task to the next one when not all of its targets are
	 * defined.
	 */
	private static final String NO_TARGET = "No Target";
	/**
	 * Text used as the data of the error node.
	 */
	public static final String FAIL = "Fail";
	/**
	 * Start, end, target, condition and error nodes are shifted right by DELTA_CIRCLE em, and
	 * branch nodes by DELTA_SQUARE em, relative to task boxes in the same column.
	 */
	private static final int DELTA_CIRCLE = 2;
	private static final int DELTA_SQUARE = 2;
	/**
	 * Horizontal spacing between columns and vertical spacing between rows, in em; TOP_MARGIN and
	 * LEFT_MARGIN are the offsets used by the error flow and the size estimates.
	 */
	protected static final int DELTA_X = 15;
	private static final int DELTA_Y = 11;
	protected static final int TOP_MARGIN = 3;	
	protected static final int LEFT_MARGIN = 5;
	
	/**
	 * Indices into each element's end point list; createConnection calls
	 * getEndPoints().get(index), so changing a value or the add order in createElement reroutes
	 * every edge.
	 */
	private static int ANCHOR_TOP = 0;
	private static int ANCHOR_TOP_RIGHT = 1;
	private static int ANCHOR_RIGHT = 2;
	private static int ANCHOR_BOTTOM = 3;
	private static int ANCHOR_LEFT = 4;
	private static int ANCHOR_BOTTOM_RIGHT = 5;
	private static int ANCHOR_BOTTOM_LEFT = 6;
	private static int ANCHOR_TOP_LEFT = 7;
	
	/**
	 * The lists are held by reference and read again on each generateModelFromScratch call; the
	 * layout methods sort each task's target and condition lists in place.
	 */
	private List<MvTask> orchestrationTasks;
	private List<MvFailureBranch> failureBranches;
	/**
	 * Names checked by OrchestrationDiagramTargetElementValidator against a task's targets; a null
	 * argument becomes an empty list.
	 */
	private Collection<String> targetNames;
	private DefaultDiagramModel model;
	private Map<String, String> cssStyleClassMap;
	
	/**
	 * Stores the inputs and fills the model at once, so the passed model is already populated when
	 * the constructor returns.
	 */
	public OrchestrationDiagramModelGenerator(DefaultDiagramModel model, List<MvTask> orchestrationTasks, List<MvFailureBranch> failureBranches, 
			Collection<String> targetNames, Map<String, String> cssStyleClassMap) {
		this.model = model;
		this.orchestrationTasks = orchestrationTasks;
		this.failureBranches = failureBranches;
		this.targetNames = targetNames != null ? targetNames : new ArrayList<String>();
		this.cssStyleClassMap = cssStyleClassMap;
		generateModelFromScratch();
	}
	
	/**
	 * <ul>
	 * <li>resets Orchestration Diagram in order to be overwritten with Orchestration data</li>
	 * <li>generates the DiagramModel for the updated Orchestration data</li>
	 * </ul> 
	 */
	public void generateModelFromScratch() {
		// The reset must come first, because the error flow later scans model.getElements() and
		// would otherwise also match elements left from an earlier run.
		OrchestrationDiagramInitializer.initializeModel(model);
		addOrchestrationDiagramIntoModel();
	}
	
	/**
	 * Method adds Elements and Connections into Diagram Model in hierarchical structure by scanning the Orchestration data and ordering it within Model UI
	 * @return the Orchestration Diagram Model
	 */
	private DefaultDiagramModel addOrchestrationDiagramIntoModel() {
		// With no tasks the method returns right after the reset, so no error node or failure
		// branches are drawn.
		if(CollectionUtils.isEmpty(getOrchestrationTasks())) {
			return model;
		}
		// The starting x, y and last element come from the initializer and depend on the failure
		// branches; when that last element is null, generateElement turns the first task into the
		// start node.
		DiagramGeneratorState diagramGeneratorState = OrchestrationDiagramInitializer.prepareInitialDiagramState(getFailureBranches());
		for(MvTask task : getOrchestrationTasks()) {
			addOrchestraionTaskToDiagram(task, model, diagramGeneratorState);
		}
		// The error flow starts at the x and y left after the last top-level task, below the whole
		// main column.
		generateErrorFlow(model, diagramGeneratorState.getX(), diagramGeneratorState.getY());
		return model;
	}
	
	/**
	 * Each call gets fresh connection info: a direct edge from the previous element by default,
	 * and an empty list of side-column tails. The previous task's targets or conditions are laid
	 * out first, which can switch off the direct edge and fill the tails. Only then is this task
	 * placed and joined to them.
	 */
	private void addOrchestraionTaskToDiagram(MvTask task, DefaultDiagramModel model, DiagramGeneratorState diagramGeneratorState) {
		TaskElementConnectionsInfo taskElementConnectionsInfo = this.new TaskElementConnectionsInfo(true, null, new ArrayList<Element>());
		if(diagramCreatorIsNotOnStart(diagramGeneratorState)) {
			addChildrenForLastAddedElement(diagramGeneratorState, taskElementConnectionsInfo, model);
		}
		addElementToDiagram(task, model, diagramGeneratorState, taskElementConnectionsInfo);				
	}

	/**
	 * Targets take priority over conditions: a task with both has only its targets drawn.
	 */
	private void addChildrenForLastAddedElement(DiagramGeneratorState diagramGeneratorState, TaskElementConnectionsInfo taskElementGeneratorInfo, 
			DefaultDiagramModel model) {
		MvTask lastTask = ((OrchestrationElement) diagramGeneratorState.getLastElement().getData()).getTask();					
		if (CollectionUtils.isNotEmpty(lastTask.getTarget())) {
			addTargetsToLastAddedElement(diagramGeneratorState, taskElementGeneratorInfo, model);					
		} else if (CollectionUtils.isNotEmpty(lastTask.getCondition())) {
			addConditionsToLastAddedElement(diagramGeneratorState, taskElementGeneratorInfo, model);
		}
	}
	
	/**
	 * The direct edge from the previous task is kept, labelled "No Target", only when the
	 * validator reports that not all target names are defined. Otherwise the flow reaches the next
	 * task only through the target columns. y then moves down by the tallest column, so the next
	 * task sits below every column.
	 */
	private void addTargetsToLastAddedElement(DiagramGeneratorState diagramGeneratorState, TaskElementConnectionsInfo taskElementGeneratorInfo, 
			DefaultDiagramModel model) {
		MvTask lastTask = ((OrchestrationElement) diagramGeneratorState.getLastElement().getData()).getTask();
		int maxSubY = 0;
		taskElementGeneratorInfo.setMakeConnection(!OrchestrationDiagramTargetElementValidator.isAllTargetsDefined(targetNames, lastTask.getTarget()));
		if(taskElementGeneratorInfo.isMakeConnection()) {
			taskElementGeneratorInfo.setConnectionLabel(NO_TARGET);
		} 
		maxSubY = generateTargetSubElements(model, diagramGeneratorState.getX(), diagramGeneratorState.getY(), diagramGeneratorState.getLastElement(), 
				taskElementGeneratorInfo.getLastSubElements(), lastTask, maxSubY, null);
		int y = diagramGeneratorState.getY();
		y += maxSubY;
		diagramGeneratorState.setY(y);
	}
	
	/**
	 * Recursive target layout: the targets get a nested generator state one DELTA_X to the right,
	 * and their tasks go through addOrchestraionTaskToDiagram so that their own targets and
	 * conditions are expanded too. The outer y takes the y left by the last column processed.
	 */
	private void addTargetsToLastAddedTaskElement(DiagramGeneratorState diagramGeneratorState, TaskElementConnectionsInfo taskElementGeneratorInfo, DefaultDiagramModel model) {
		MvTask lastTask = ((OrchestrationElement) diagramGeneratorState.getLastElement().getData()).getTask(); 
		Collections.sort(lastTask.getTarget(), new Comparator<MvTarget>() {
			@Override
			public int compare(MvTarget o1, MvTarget o2) {
				return Integer.valueOf(o1.getTask().size()).compareTo(Integer.valueOf(o2.getTask().size()));
			}
		});
		taskElementGeneratorInfo.setMakeConnection(!OrchestrationDiagramTargetElementValidator.isAllTargetsDefined(targetNames, lastTask.getTarget()));
		if(taskElementGeneratorInfo.isMakeConnection()) {
			taskElementGeneratorInfo.setConnectionLabel(NO_TARGET);
		} 
		DiagramGeneratorState diagramGeneratorTargetsState = new DiagramGeneratorState(diagramGeneratorState.getX() + DELTA_X, diagramGeneratorState.getY(), diagramGeneratorState.getLastElement());
		for(MvTarget target : lastTask.getTarget()) {
			addTargetElementToDiagram(target, diagramGeneratorTargetsState, taskElementGeneratorInfo, model);
			// Each following target column starts one DELTA_X further right.
			diagramGeneratorTargetsState.setX(diagramGeneratorTargetsState.getX() + DELTA_X);
		}
		diagramGeneratorState.setY(diagramGeneratorTargetsState.getY());
	}

	/**
	 * Hangs a target node from the state's last element, then lays its tasks out beneath it using
	 * a copy of the state, so the caller's state keeps the parent as its last element. The final
	 * element of the column is added to the tails.
	 */
	private void addTargetElementToDiagram(MvTarget target, DiagramGeneratorState diagramGeneratorTargetsState,
			TaskElementConnectionsInfo taskElementGeneratorInfo, DefaultDiagramModel model) {
		DiagramGeneratorState diagramGeneratorSubTargetElementState = new DiagramGeneratorState(diagramGeneratorTargetsState.getX(), diagramGeneratorTargetsState.getY(), diagramGeneratorTargetsState.getLastElement());
		Element lastSubElement = createTargetElement(model, diagramGeneratorSubTargetElementState.getX(), diagramGeneratorSubTargetElementState.getY(), target);
		model.connect(createConnection(diagramGeneratorSubTargetElementState.getLastElement(), ANCHOR_RIGHT, lastSubElement, ANCHOR_TOP, null));
		diagramGeneratorSubTargetElementState.setY(diagramGeneratorSubTargetElementState.getY() + DELTA_Y);
		diagramGeneratorSubTargetElementState.setLastElement(lastSubElement);
		for(MvTask task : target.getTask()) {
			addOrchestraionTaskToDiagram(task, model, diagramGeneratorSubTargetElementState);
			lastSubElement = diagramGeneratorSubTargetElementState.getLastElement();
		}
		diagramGeneratorTargetsState.setY(diagramGeneratorSubTargetElementState.getY());
		taskElementGeneratorInfo.getLastSubElements().add(lastSubElement);
	}	
	
	/**
	 * Each target becomes a column DELTA_X further right, starting at the parent's row: the target
	 * node first, then its tasks chained bottom to top, each one DELTA_Y lower. Targets are sorted
	 * by task count ascending, so the shortest column is nearest the parent. Example: targets with
	 * 0 and 2 tasks, at x=5 and y=14, give columns at x 20 and 35 with heights 11 and 33, so 33 is
	 * returned.
	 */
	private int generateTargetSubElements(DefaultDiagramModel model, int x, int y, Element lastElement,
			List<Element> lastSubElements, MvTask lastTask, int maxSubY, Connector connector) {
		Collections.sort(lastTask.getTarget(), new Comparator<MvTarget>() {
			@Override
			public int compare(MvTarget o1, MvTarget o2) {
				return Integer.valueOf(o1.getTask().size()).compareTo(Integer.valueOf(o2.getTask().size()));
			}
		});

		int subX = x;
		for(MvTarget target : lastTask.getTarget()) {
			int subY = 0;
			subX += DELTA_X;
			Element lastSubElement = createTargetElement(model, subX, subY + y, target);
			model.connect(createConnection(lastElement, ANCHOR_RIGHT, lastSubElement, ANCHOR_TOP, connector));
			subY += DELTA_Y;
			for(MvTask subTask : target.getTask()) {
				// Only run RD deployment tasks get their own style here; every other subtask,
				// including if or loop tasks, becomes a plain task box whose own targets or
				// conditions are not expanded.
				Element subElement = OrchestrationTaskVerificator.isRunRDDeploymentTask(subTask) ? createRDJobElement(model, subX, subY + y, subTask) : createTaskElement(model, subX, subY + y, subTask);
				model.connect(createConnection(lastSubElement, ANCHOR_BOTTOM, subElement, ANCHOR_TOP, connector));
				subY += DELTA_Y;
				lastSubElement = subElement;
			}
			// The column's last element is collected so the next top-level task can connect from
			// it.
			lastSubElements.add(lastSubElement);
			maxSubY = Math.max(maxSubY, subY);
		}
		return maxSubY;
	}

	/**
	 * Loop case: the body leads back into the loop node, so the next task is always connected
	 * straight from the loop node and no tails are collected. If case: the direct edge is kept
	 * only when the validator reports that not all conditions are defined, and the tails of the
	 * condition columns are joined into the next task.
	 */
	private void addConditionsToLastAddedElement(DiagramGeneratorState diagramGeneratorState, TaskElementConnectionsInfo taskElementGeneratorInfo, 
			DefaultDiagramModel model) {
		MvTask lastTask = ((OrchestrationElement) diagramGeneratorState.getLastElement().getData()).getTask();
		int maxSubY = 0;
		if (OrchestrationTaskVerificator.isLoopTask(lastTask)) {
			maxSubY = generateLoopSubElements(model, diagramGeneratorState, lastTask, maxSubY, null);
			taskElementGeneratorInfo.setMakeConnection(true);
			diagramGeneratorState.setY(diagramGeneratorState.getY() + maxSubY);
		} else {
			taskElementGeneratorInfo.setMakeConnection(!OrchestrationDiagramConditionElementValidator.isAllConditionDefined(lastTask.getCondition(), lastTask.getClass().getName()));
			maxSubY = generateConditionSubElements(model, diagramGeneratorState, taskElementGeneratorInfo.getLastSubElements(), lastTask, maxSubY, null);
			diagramGeneratorState.setY(diagramGeneratorState.getY() + maxSubY);
		}
	}
	
	/**
	 * Returns false when there is no last element, when it has no data, or when its data holds no
	 * task; in that case there are no targets or conditions to draw before the new task.
	 */
	private boolean diagramCreatorIsNotOnStart(DiagramGeneratorState diagramGeneratorState) {
		Element lastElement = diagramGeneratorState.getLastElement();
		if(lastElement == null || lastElement.getData() == null || ((OrchestrationElement) lastElement.getData()).getTask() == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Every task placed here takes one row, and the new element becomes the last element, so the
	 * next task connects from it.
	 */
	private void addElementToDiagram(MvTask task, DefaultDiagramModel model, DiagramGeneratorState diagramGeneratorState, TaskElementConnectionsInfo taskElementConnectionsInfo) {
		diagramGeneratorState.setLastElement(generateElement(model, diagramGeneratorState, task, taskElementConnectionsInfo, null));
		diagramGeneratorState.setY(diagramGeneratorState.getY() + DELTA_Y);
	}

	/**
	 * Per-task wiring instructions, filled by the child layout of the previous task and read by
	 * addElementToDiagram. They say whether to draw the direct edge from the previous element,
	 * give its optional label, and list the side-column tails that must also connect into the new
	 * element.
	 */
	class TaskElementConnectionsInfo {
		private boolean makeConnection;
		private String connectionLabel;
		private List<Element> lastSubElements;
		
		public TaskElementConnectionsInfo(boolean makeConnection, String connectionLabel, List<Element> lastSubElements) {
			this.makeConnection = makeConnection;
			this.connectionLabel = connectionLabel;
			this.lastSubElements = lastSubElements;
		}

		public boolean isMakeConnection() {
			return makeConnection;
		}

		public void setMakeConnection(boolean makeConnection) {
			this.makeConnection = makeConnection;
		}

		public String getConnectionLabel() {
			return connectionLabel;
		}

		public void setConnectionLabel(String connectionLabel) {
			this.connectionLabel = connectionLabel;
		}

		public List<Element> getLastSubElements() {
			return lastSubElements;
		}
	}

	/**
	 * Linear scan that returns the first task element whose task equals the given one, or null;
	 * every element's data is cast to OrchestrationElement.
	 */
	private Element findElement(DefaultDiagramModel model, MvTask task) {
		for(Element element : model.getElements()) {
			OrchestrationElement orchestrationElement = (OrchestrationElement) element.getData();
			if(orchestrationElement.isTaskElement() && orchestrationElement.getTask().equals(task)) {
				return element;
			}
		}
		return null;
	}
	
	/**
	 * A branch node is matched both by branch and by y. Several parent tasks on the same row share
	 * one node, while parent tasks on different rows get separate nodes.
	 */
	private Element findBranchElement(DefaultDiagramModel model, MvFailureBranch branch, int y) {
		for(Element element : model.getElements()) {
			OrchestrationElement orchestrationElement = (OrchestrationElement) element.getData();
			if(orchestrationElement.isFailureBranchElement() && orchestrationElement.getFailureBranch().equals(branch) && getYValue(element) == y) {
				return element;
			}
		}
		return null;
	}
	
	/**
	 * Draws failure handling with a red connector after all tasks exist. It places the Fail node,
	 * one column per failure branch starting at LEFT_MARGIN, and edges from the tasks that fail
	 * into it.
	 */
	private void generateErrorFlow(DefaultDiagramModel model, int x, int y) {
		Connector errorConnector = new FlowChartConnector();
		errorConnector.setPaintStyle("{stroke:'#E26473',strokeWidth:1}");
		errorConnector.setHoverPaintStyle("{stroke:'#E26473'}");
		Element errorElement = createErrorElement(model, x, y);
		int branchX = LEFT_MARGIN;
		int maxBranchY = y;
		// Branches are grouped by the y of their first parent task. The TreeMap iterates these
		// rows in ascending order, so columns are handed out left to right from the highest-placed
		// branch downward. Branches without parent tasks are grouped at TOP_MARGIN.
		Map<String, List<MvTask>> tasksMap = new HashMap<String, List<MvTask>>();
		SortedMap<Integer, List<MvFailureBranch>> branchesMap = new TreeMap<Integer, List<MvFailureBranch>>();
		for(MvFailureBranch branch : getFailureBranches()) {
			List<MvTask> tasks = OrchestrationDiagramSearchHelper.getParentTasks(branch, getOrchestrationTasks());

			int branchY = TOP_MARGIN;
			if(!tasks.isEmpty()) {
				// getYValue returns 5 when the task has no element in the model.
				branchY = getYValue(findElement(model, tasks.get(0)));
			}
			
			if(branchesMap.get(branchY) == null) {
				branchesMap.put(branchY, new ArrayList<MvFailureBranch>());
			} 
			branchesMap.get(branchY).add(branch);
			
			tasksMap.put(branch.getName(), tasks);
		}
		for(Map.Entry<Integer, List<MvFailureBranch>> entry : branchesMap.entrySet()) {
			int branchY = entry.getKey();
			List<MvFailureBranch> branches = entry.getValue();
			for(MvFailureBranch branch : branches) {
				List<MvTask> tasks = tasksMap.get(branch.getName());
				Element lastElement = null;
				for(MvTask task : tasks) {
					Element taskElement = findElement(model, task);
					// Each parent task gets a branch node 7 em below its own row. A node new to
					// that row is chained from the previous one, so the branch reads as one
					// vertical line through its callers.
					branchY = getYValue(taskElement) + 7;
					Element branchElement = findBranchElement(model, branch, branchY);
					if(branchElement == null) {
						branchElement = createBranchElement(model, branchX, branchY, branch);
						if(lastElement != null) {
							model.connect(createConnection(lastElement, ANCHOR_BOTTOM, branchElement, ANCHOR_TOP, errorConnector));
						}
					}
					// Top-level tasks reach the branch from their left end point into its top;
					// tasks nested under a parent task reach it from their bottom right into its
					// right side.
					int anchorFrom = ANCHOR_LEFT;
					int anchorTo = ANCHOR_TOP;
					if(OrchestrationDiagramSearchHelper.getParentTask(task, getOrchestrationTasks()) != null) {
						anchorFrom = ANCHOR_BOTTOM_RIGHT;
						anchorTo = ANCHOR_RIGHT;
					}
					model.connect(createConnection(taskElement, anchorFrom, branchElement, anchorTo, errorConnector));
					lastElement = branchElement;
				}
				// A branch with no parent tasks still gets one node, at the current branchY.
				if(lastElement == null) {
					lastElement = createBranchElement(model, branchX, branchY, branch);
				}
				// The branch's own tasks follow one row each below its node. Each gets a new state
				// whose last element is the previous one, and connection info with a direct edge
				// and no tails, so they form a plain chain drawn with the error connector.
				branchY += DELTA_Y;
				for(MvTask task : branch.getTask()) {
					DiagramGeneratorState branchGeneratorState = new DiagramGeneratorState(branchX, branchY, lastElement);
					TaskElementConnectionsInfo branchElementConnectionsInfo = this.new TaskElementConnectionsInfo(true, null, null);
					lastElement = generateElement(model, branchGeneratorState, task, branchElementConnectionsInfo, errorConnector);
					branchY += DELTA_Y;
				}
				// The Fail node is later moved down to the lowest row any branch reached, and each
				// branch tail is wired into its left side; branchX then steps one column right for
				// the next branch.
				maxBranchY = Math.max(maxBranchY, branchY);
				model.connect(createConnection(lastElement, ANCHOR_BOTTOM, errorElement, ANCHOR_LEFT, errorConnector));
				branchX += DELTA_X;
			}
		}
		// Stored back as an em string, since Element positions are strings.
		errorElement.setY(maxBranchY + "em");
		// Tasks that sit outside every failure branch, have fail-on-error enabled and have no
		// failure branch of their own are wired straight to the Fail node. Top-level tasks use the
		// left end point on both ends, nested ones the right.
		for(Element element : model.getElements()) {
			if(element != errorElement) {
				OrchestrationElement orchestrationElement = (OrchestrationElement) element.getData();
				MvTask task = orchestrationElement.getTask();
				if(StringUtils.isBlank(OrchestrationDiagramSearchHelper.getParentFailureBranchName(task, getFailureBranches())) &&
						OrchestrationTaskVerificator.isFailOnErrorEnabled(task)	&&
						!OrchestrationTaskVerificator.hasFailureBranch(task)) {
					int anchor = ANCHOR_LEFT;
					if(OrchestrationDiagramSearchHelper.getParentTask(task, getOrchestrationTasks()) != null) {
						anchor = ANCHOR_RIGHT;
					}
					model.connect(createConnection(element, anchor, errorElement, anchor, errorConnector));
				}
			}
		}
	}
	
	/**
	 * Same column layout as generateTargetSubElements, but for conditions and using the state's x,
	 * y and last element; conditions are sorted in place by task count ascending. The incoming
	 * maxSubY is the starting maximum of the returned height.
	 */
	private int generateConditionSubElements(DefaultDiagramModel model, DiagramGeneratorState diagramGeneratorState, 
			List<Element> lastSubElements, MvTask lastTask, int maxSubY, Connector connector) {
		Collections.sort(lastTask.getCondition(), new Comparator<MvCondition>() {
			@Override
			public int compare(MvCondition o1, MvCondition o2) {
				return Integer.valueOf(o1.getTask().size()).compareTo(Integer.valueOf(o2.getTask().size()));
			}
		});
		
		int subX = diagramGeneratorState.getX();
		for(MvCondition condition : lastTask.getCondition()) {
			int subY = 0;
			subX += DELTA_X;
			Element lastSubElement = createConditionElement(model, subX, subY + diagramGeneratorState.getY(), condition);
			model.connect(createConnection(diagramGeneratorState.getLastElement(), ANCHOR_RIGHT, lastSubElement, ANCHOR_TOP, connector));
			subY += DELTA_Y;
			for(MvTask subTask : condition.getTask()) {
				Element subElement = OrchestrationTaskVerificator.isRunRDDeploymentTask(subTask) ? createRDJobElement(model, subX, subY + diagramGeneratorState.getY(), subTask) : createTaskElement(model, subX, subY + diagramGeneratorState.getY(), subTask);
				model.connect(createConnection(lastSubElement, ANCHOR_BOTTOM, subElement, ANCHOR_TOP, connector));
				subY += DELTA_Y;
				lastSubElement = subElement;
			}
			lastSubElements.add(lastSubElement);
			maxSubY = Math.max(maxSubY, subY);
		}
		return maxSubY;
	}	
	
	/**
	 * Draws only the first condition of a loop task after sorting, which is the one with the
	 * fewest tasks, as one column DELTA_X right of the loop node. Example: a condition with two
	 * plain tasks at y=14 puts the condition at 14 and the tasks at 25 and 36, and returns 33.
	 * When the loop has no conditions, maxSubY is returned unchanged.
	 */
	private int generateLoopSubElements(DefaultDiagramModel model, DiagramGeneratorState diagramGeneratorState, MvTask lastTask, int maxSubY, Connector connector) {
		Collections.sort(lastTask.getCondition(), new Comparator<MvCondition>() {
			@Override
			public int compare(MvCondition o1, MvCondition o2) {
				return Integer.valueOf(o1.getTask().size()).compareTo(Integer.valueOf(o2.getTask().size()));
			}
		});
		
		if (CollectionUtils.isNotEmpty(lastTask.getCondition())) {
			MvCondition condition = lastTask.getCondition().get(0);
			int subY = 0;
			int subX = diagramGeneratorState.getX() + DELTA_X;
			Element lastSubElement = createConditionElement(model, subX, subY + diagramGeneratorState.getY(), condition);
			model.connect(createConnection(diagramGeneratorState.getLastElement(), ANCHOR_RIGHT, lastSubElement, ANCHOR_TOP, connector));
			subY += DELTA_Y;
			List<Element> lastSubElements = new ArrayList<Element>();
			for (MvTask subTask : condition.getTask()) {
				// addDelta stays true for single-row tasks; nested if or loop tasks add their own
				// rows, so they skip the later DELTA_Y step.
				boolean addDelta = true;
				Element subElement = null;
				if (OrchestrationTaskVerificator.isRunRDDeploymentTask(subTask)) {
					subElement = createRDJobElement(model, subX, subY + diagramGeneratorState.getY(), subTask);
				} else if (OrchestrationTaskVerificator.isIfOrLoopTask(subTask)) {
					int maxSubSub = 0;
					subElement = createConditionalTaskElement(model, subX, subY + diagramGeneratorState.getY(),	subTask);
					if (CollectionUtils.isNotEmpty(lastSubElements)) {
						for (Element lastSubElement1 : lastSubElements) {
							model.connect(createConnection(lastSubElement1, ANCHOR_BOTTOM, subElement, ANCHOR_RIGHT, connector));
						}
						lastSubElements = new ArrayList<Element>();
					}
					MvTask lastSubTask = ((OrchestrationElement)subElement.getData()).getTask();
					subY += DELTA_Y;
					addDelta = false;
					DiagramGeneratorState conditionOrLoopGeneratorState = new DiagramGeneratorState(subX, subY + diagramGeneratorState.getY(), subElement);
					maxSubSub = generateConditionSubElements(model, conditionOrLoopGeneratorState, lastSubElements, lastSubTask, maxSubY, null);
					subY += maxSubSub;
				} else {
					subElement = createTaskElement(model, subX, subY + diagramGeneratorState.getY(), subTask);
				}				
				if (lastSubElement == null) {
					model.connect(createConnection(diagramGeneratorState.getLastElement(), ANCHOR_RIGHT, subElement, ANCHOR_TOP, connector));
				} else {
					model.connect(createConnection(lastSubElement, ANCHOR_BOTTOM, subElement, ANCHOR_TOP, connector));
				}
				// After a single-row task, tails from a nested node above it are joined into its
				// right side and then cleared.
				if (addDelta) {
					subY += DELTA_Y;
					if (CollectionUtils.isNotEmpty(lastSubElements)) {
						for (Element lastSubElement1 : lastSubElements) {
							model.connect(createConnection(lastSubElement1, ANCHOR_BOTTOM, subElement, ANCHOR_RIGHT, connector));
						}
						lastSubElements = new ArrayList<Element>();
					}
				}
				lastSubElement = subElement;
			}
			// Closes the loop: pending tails, or else the last body element, connect back to the
			// loop node's bottom right end point.
			if (CollectionUtils.isNotEmpty(lastSubElements)) {
				for (Element lastSubElement1 : lastSubElements) {
					model.connect(createConnection(lastSubElement1, ANCHOR_BOTTOM, diagramGeneratorState.getLastElement(), ANCHOR_BOTTOM_RIGHT, connector));
				}
				lastSubElements = new ArrayList<Element>();
			} else {
				model.connect(createConnection(lastSubElement, ANCHOR_LEFT, diagramGeneratorState.getLastElement(), ANCHOR_BOTTOM_RIGHT, connector));
			}
			maxSubY = Math.max(maxSubY, subY);
			return maxSubY;
		} 
		return maxSubY;
	}
	
	/**
	 * With no previous element, the task becomes the start node with no connections; otherwise
	 * addElementToDiagram picks its kind and wires it in.
	 */
	private Element generateElement(DefaultDiagramModel model, DiagramGeneratorState diagramGeneratorState, MvTask task, TaskElementConnectionsInfo taskElementGeneratorInfo, Connector connector) {		
		int x = diagramGeneratorState.getX();
		int y = diagramGeneratorState.getY();		
		if(diagramGeneratorState.getLastElement() != null) {
			return addElementToDiagram(model, diagramGeneratorState, task, taskElementGeneratorInfo, connector);
		} else {
			return createStartElement(model, x, y, task);
		}
	}

	/**
	 * The node kind is chosen in this order: finalisation end, target-specific sub-orchestration,
	 * if or loop, run RD deployment, plain task. A task matching several takes the first.
	 * Sub-orchestration and conditional nodes receive side-column tails on their top right end
	 * point, all others on their right.
	 */
	private Element addElementToDiagram(DefaultDiagramModel model, DiagramGeneratorState diagramGeneratorState, MvTask task, TaskElementConnectionsInfo taskElementGeneratorInfo, Connector connector) {
		int x = diagramGeneratorState.getX();
		int y = diagramGeneratorState.getY();
		int toAnchor = ANCHOR_RIGHT;
		Element element;
		if(OrchestrationTaskVerificator.isFinalisationTask(task)) {
			element = createEndElement(model, x, y, task);
		} else if(OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(task)) {
			element = createSubOrchTaskElement(model, x, y, task);
			toAnchor = ANCHOR_TOP_RIGHT;
		} else if(OrchestrationTaskVerificator.isIfOrLoopTask(task)) {
			element = createConditionalTaskElement(model, x, y, task);
			toAnchor = ANCHOR_TOP_RIGHT;
		} else if(OrchestrationTaskVerificator.isRunRDDeploymentTask(task)) {
			element = createRDJobElement(model, x, y, task);
		} else {
			element = createTaskElement(model, x, y, task);
		}
		// Direct edge from the previous element's bottom to this element's top, carrying the label
		// if one was set.
		if(taskElementGeneratorInfo.isMakeConnection()) {
			model.connect(createConnection(diagramGeneratorState.getLastElement(), ANCHOR_BOTTOM, element, ANCHOR_TOP, taskElementGeneratorInfo.getConnectionLabel(), connector));
		}
		// lastSubElements may be null, as for failure-branch tasks; CollectionUtils.isNotEmpty
		// treats null as empty.
		if(CollectionUtils.isNotEmpty(taskElementGeneratorInfo.getLastSubElements())) {	
			for(Element lastSubElement : taskElementGeneratorInfo.getLastSubElements()) {
				model.connect(createConnection(lastSubElement, ANCHOR_BOTTOM, element, toAnchor, connector));
			}
			return element; 
		} else {
			return element;
		}
	}

	private List<MvTask> getOrchestrationTasks() {
		return orchestrationTasks;
	}

	public List<MvFailureBranch> getFailureBranches() {
		return failureBranches;
	}

	public DefaultDiagramModel getModel() {
		return model;
	}

	private Element createStartElement(DefaultDiagramModel model, int x, int y, MvTask task) {
		return createElement(model, x + DELTA_CIRCLE, y, task, cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_START));
	}

	private Element createRDJobElement(DefaultDiagramModel model, int x, int y, MvTask task) {
		return createElement(model, x, y, task, cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_RD_JOB));
	}

	private Element createEndElement(DefaultDiagramModel model, int x, int y, MvTask task) {
		return createElement(model, x + DELTA_CIRCLE, y, task, cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_END));
	}

	private Element createBranchElement(DefaultDiagramModel model, int x, int y, MvFailureBranch branch) {
		return createElement(model, x + DELTA_SQUARE, y, branch, cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_BRANCH));
	}

	private Element createErrorElement(DefaultDiagramModel model, int x, int y) {
		return createElement(model, x + DELTA_CIRCLE, y, FAIL, cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_ERROR));
	}

	private Element createSubOrchTaskElement(DefaultDiagramModel model, int x, int y, MvTask task) {
		StringBuilder styleClasses = new StringBuilder(cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_SUBORCH));
		// The disabled class is appended when the task's active value does not convert to true
		// under BooleanUtils.toBoolean, which includes null.
		if (!BooleanUtils.toBoolean(task.getActive())) {
			styleClasses.append(" ").append(cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_DISABLED));
		}
		return createElement(model, x, y, task, styleClasses.toString());
	}

	private Element createConditionalTaskElement(DefaultDiagramModel model, int x, int y, MvTask task) {
		StringBuilder styleClasses = new StringBuilder(cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_CONDITIONALS));
		if (!BooleanUtils.toBoolean(task.getActive())) {
			styleClasses.append(" ").append(cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_DISABLED));
		}
		return createElement(model, x, y, task, styleClasses.toString());
	}

	private Element createTaskElement(DefaultDiagramModel model, int x, int y, MvTask task) {
		// Active plain tasks get an empty style class.
		StringBuilder styleClasses = new StringBuilder();
		if (!BooleanUtils.toBoolean(task.getActive())) {
			styleClasses.append(cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_DISABLED));
		}
		return createElement(model, x, y, task, styleClasses.toString());
	}

	private Element createTargetElement(DefaultDiagramModel model, int x, int y, MvTarget target) {
		return createElement(model, x + DELTA_CIRCLE, y, target, cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_TARGET));
	}

	private Element createConditionElement(DefaultDiagramModel model, int x, int y, MvCondition condition) {
		return createElement(model, x + DELTA_CIRCLE, y, condition, cssStyleClassMap.get(KEY_CSS_UI_DIAGRAM_CONDITION));
	}
	
	/**
	 * Wraps the data in an OrchestrationElement, whose id becomes the element id, places it at x
	 * and y in em and adds it to the model. Every node built here has the same eight end points.
	 */
	private Element createElement(DefaultDiagramModel model, int x, int y, Object data, String styleClass) {
		OrchestrationElement orchestrationElement = new OrchestrationElement(data);		
		Element element = new Element(orchestrationElement, x + "em", y + "em");
		element.setId(orchestrationElement.getId());
		// end point order must match the ANCHOR_* indices
		element.addEndPoint(new BlankEndPoint(EndPointAnchor.TOP));
		element.addEndPoint(new BlankEndPoint(EndPointAnchor.TOP_RIGHT));
		element.addEndPoint(new BlankEndPoint(EndPointAnchor.RIGHT));
		element.addEndPoint(new BlankEndPoint(EndPointAnchor.BOTTOM));
		element.addEndPoint(new BlankEndPoint(EndPointAnchor.LEFT));
		element.addEndPoint(new BlankEndPoint(EndPointAnchor.BOTTOM_RIGHT));
		element.addEndPoint(new BlankEndPoint(EndPointAnchor.BOTTOM_LEFT));
		element.addEndPoint(new BlankEndPoint(EndPointAnchor.TOP_LEFT));
		element.setStyleClass(styleClass);
		model.addElement(element);
		return element;
	}

	/**
	 * Parses the integer before "em" in the element's y, so "25em" gives 25. A null element, a
	 * blank y, or a y without "em" after its first character gives 5; a non-integer prefix makes
	 * parseInt throw.
	 */
	private static int getYValue(Element element) {
		if (element != null) {
			if(StringUtils.isNotBlank(element.getY())) {
				int index = element.getY().indexOf("em");
				if(index > 0) {
					return Integer.parseInt(element.getY().substring(0, index));
				}
			}
		}
		return 5;
	}	
	
	/**
	 * Unlabelled edge; delegates with a null label.
	 */
	private Connection createConnection(Element fromElement, int fromEndPointIdx,	Element toElement, int toEndPointIdx, Connector connector) {
		return createConnection(fromElement, fromEndPointIdx, toElement, toEndPointIdx, null, connector);
	}
	
	/**
	 * Builds the Connection between the end points chosen by index. It also records the link in
	 * both OrchestrationElements' to and from lists and adds the default arrow overlay; a label is
	 * placed 0.3 of the way along the edge.
	 */
	private Connection createConnection(Element fromElement, int fromEndPointIdx,	Element toElement, int toEndPointIdx, String label, Connector connector) {
		OrchestrationElement fromOrchestrationElement = ((OrchestrationElement)fromElement.getData());
		EndPoint fromEndPoint = fromElement.getEndPoints().get(fromEndPointIdx);
		OrchestrationElement toOrchestrationElement = ((OrchestrationElement)toElement.getData());
		EndPoint toEndPoint = toElement.getEndPoints().get(toEndPointIdx);
		fromOrchestrationElement.getToElements().add(toOrchestrationElement);
		toOrchestrationElement.getFromElements().add(fromOrchestrationElement);
		Connection conn = new Connection(fromEndPoint, toEndPoint, connector);
		conn.getOverlays().add(OrchestrationDiagramInitializer.createDefaultArrowOverlay());
		if(label != null) {
			conn.getOverlays().add(new LabelOverlay(label, "orchestration-flow-label", 0.3));
		}
		return conn;
	}
	
	/**
	 * Estimates diagram height in em without a model. It adds TOP_MARGIN, one row per top-level
	 * task, for each task the tallest target column (target node plus tasks) or condition nesting,
	 * and one final row. Example: one task with targets of 1 and 3 tasks gives 3 + 11 + 44 + 11 =
	 * 69.
	 */
	public static int getHeight(List<MvTask> orchestrationTasks) {
		int y = TOP_MARGIN;
		for(MvTask task : orchestrationTasks) {
			y += DELTA_Y;
			int maxSubY = 0;
			if(CollectionUtils.isNotEmpty(task.getTarget())) {
				for(MvTarget target : task.getTarget()) {
					maxSubY = Math.max(maxSubY, DELTA_Y * (target.getTask().size() + 1));
				}
			} else if(CollectionUtils.isNotEmpty(task.getCondition())) {
				for(MvCondition condition : task.getCondition()) {
					maxSubY = Math.max(maxSubY, DELTA_Y * getYElements(condition));					
				}
			}
			y += maxSubY;			
		}
		return y + DELTA_Y;
	}	
	
	/**
	 * Counts rows for a condition: one for the condition node, one per task, plus the tallest
	 * nested condition of each task. Example: tasks A and B, where B has one condition with one
	 * task, gives 1 + 1 + (1 + 2) = 5.
	 */
	private static int getYElements(MvCondition condition) {
		int y = 1;
		for(MvTask conditionalTask : condition.getTask()) {
			y += 1;
			int maxSubY = 0;
			for(MvCondition subCodition : conditionalTask.getCondition()) {						
				maxSubY = Math.max(maxSubY, getYElements(subCodition));
			}
			y += maxSubY;
		}
		return y;
	}	

	/**
	 * Estimates width in em: LEFT_MARGIN plus DELTA_X times the sum of the widest task row, one
	 * column per failure branch and one spare column. A task's row counts itself plus its targets,
	 * or plus the nesting depth of its conditions. Example: three targets on the widest task and
	 * two failure branches give 5 + 15 × (4 + 2 + 1) = 110.
	 */
	public static int getWidth(List<MvTask> orchestrationTasks, List<MvFailureBranch> failureBranches) {
		int x = LEFT_MARGIN;
		int maxXElements = 1;
		for(MvTask task : orchestrationTasks) {
			int xElements = 1;
			if(CollectionUtils.isNotEmpty(task.getTarget())) {
				xElements += task.getTarget().size();
			} else if(CollectionUtils.isNotEmpty(task.getCondition())) {
				for(MvCondition condition : task.getCondition()) {
					xElements = Math.max(xElements, (getXElements(condition) + 1));
				}						
			}
			maxXElements = Math.max(maxXElements, xElements);
		}
		if(CollectionUtils.isNotEmpty(failureBranches)) {
			return x + DELTA_X * (maxXElements + failureBranches.size() + 1);
		}
		return x + DELTA_X * (maxXElements + 1);
	}
	
	/**
	 * Nesting depth of a condition: 1 when none of its tasks has sub-conditions, otherwise one
	 * more than the deepest sub-condition.
	 */
	private static int getXElements(MvCondition condition) {
		int max = 1;
		for(MvTask conditionTask : condition.getTask()) {
			for(MvCondition subCondition : conditionTask.getCondition()) {
				max = Math.max(max, (getXElements(subCondition) + 1));
			}
		}
		return max;
	}
	
}
