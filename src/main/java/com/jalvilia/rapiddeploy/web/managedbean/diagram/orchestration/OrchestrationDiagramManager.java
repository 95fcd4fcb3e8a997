/*
 * Holds the editing state behind an orchestration diagram: the project's orchestration task tree,
 * the current single or multiple selection, the copy buffer and a diagram model that is rebuilt
 * lazily. Edit, move, copy and paste methods change the task lists in place and only raise the
 * resetModel flag. The next getModel call then regenerates the elements through
 * OrchestrationDiagramModelGenerator and reapplies the selection styles. Keyboard-style navigation
 * methods pick a neighbouring task, target, condition, failure branch or text element and hand its
 * data to selectElement, which finds the matching diagram element by identity. Copied tasks are
 * mirrored into the session, so a new instance of this class restores them.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.IfTask;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.dictionary.DataDictionaryService;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.primefaces.model.diagram.DefaultDiagramModel;
import org.primefaces.model.diagram.Element;

public class OrchestrationDiagramManager implements Serializable {

    public static final String FAIL_ON_ERROR = "failOnError";

    /**
     * Style classes written into each element's styleClass string. The selected and disabled
     * classes are later removed by plain substring replacement or by splitting on whitespace, so
     * they must stay distinct tokens that do not occur inside one another's text.
     */
    private static final String CSS_UI_DIAGRAM_ELEMENT = "ui-diagram-orchestration-element";
    private static final String CSS_UI_SELECTABLE_DIAGRAM = "ui-selectable-orchestration-diagram-element";
    private static final String CSS_UI_DIAGRAM_SELECTED = "ui-diagram-orchestration-selected";
    private static final String CSS_UI_DIAGRAM_DISABLED = "ui-diagram-orchestration-disabled";

    /**
     * Session attribute under which copySelectedElement stores the copy buffer and from which the
     * constructor reads it back.
     */
    private static final String SESSION_COPIED_TASKS_KEY = "CopiedMvTasks";

    private static final long serialVersionUID = -7474289954003763440L;

    /**
     * Created on the first getModel call; every later regeneration is handed this same instance,
     * and the field is never replaced after creation.
     */
    private DefaultDiagramModel model;

    /**
     * Tasks waiting to be pasted; copySelectedElement clears and refills this one list object
     * rather than replacing it.
     */
    private List<MvTask> copiedTasks = new ArrayList<MvTask>();

    /**
     * One-shot marker for the object just added. The next regeneration highlights its element and
     * records that element's id in elementIdToClick, then generateModel clears it.
     */
    private Object newlyCreatedObject;

    /**
     * Wrapper of the element in focus. A regeneration replaces it with the new wrapper whose data
     * equals the old one, so the identity of wrappers is not stable across rebuilds.
     */
    private OrchestrationElement selectedElement;

    /**
     * Id of the element created by the last add or paste, set during regeneration for the view to
     * act on; nothing in this class clears it.
     */
    private String elementIdToClick;

    private final Project project;

    /**
     * When false, regeneration adds neither the selectable style nor any selection, and a pending
     * newlyCreatedObject is simply discarded.
     */
    private final boolean selectableDiagram;

    /**
     * Elements picked for bulk copy or removal. setSelectedElement always resets this list to the
     * single selection, or to empty for null, while multipleSelectElement toggles entries.
     */
    private List<OrchestrationElement> multipleSelectedElements = new ArrayList<OrchestrationElement>();

    /**
     * Dirty flag read by getModel and set by every mutating method, so several edits within one
     * request lead to a single rebuild.
     */
    private boolean resetModel = false;

    /**
     * Multiplier applied only in getHeight; the width is never scaled.
     */
    private final float heightFactor;

    /**
     * Uses a height factor of 1, so getHeight returns the generator's height unchanged.
     */
    public OrchestrationDiagramManager(Project project, boolean selectableDiagram) {
        this(project, selectableDiagram, 1);

    }

    public OrchestrationDiagramManager(Project project, boolean selectableDiagram, float heightFactor) {
        this.project = project;
        this.selectableDiagram = selectableDiagram;
        this.heightFactor = heightFactor;

        // Restores the session copy buffer, so a task copied through one manager can be pasted
        // through another in the same session. Entries that are not MvTask instances are dropped,
        // and an absent or empty attribute leaves the buffer empty.
        List<?> objs = FacesUtils.getObjectsFromSession(SESSION_COPIED_TASKS_KEY);
        if (CollectionUtils.isNotEmpty(objs)) {
            for (Object obj : objs) {
                if (obj instanceof MvTask) {
                    getCopiedTasks().add((MvTask) obj);
                }
            }
        }

    }

    /**
     * Built anew for each regeneration and passed to OrchestrationDiagramModelGenerator. The
     * entries for the element and disabled classes repeat the values of the class constants of the
     * same meaning.
     */
    private Map<String, String> prepareCssMap() {
        Map<String, String> cssMap = new HashMap<String, String>();
        cssMap.put("CSS_UI_DIAGRAM_ELEMENT", "ui-diagram-orchestration-element");
        cssMap.put("CSS_UI_DIAGRAM_START", "ui-diagram-orchestration-start");
        cssMap.put("CSS_UI_DIAGRAM_END", "ui-diagram-orchestration-end");
        cssMap.put("CSS_UI_DIAGRAM_ERROR", "ui-diagram-orchestration-error");
        cssMap.put("CSS_UI_DIAGRAM_DISABLED", "ui-diagram-orchestration-disabled");
        cssMap.put("CSS_UI_DIAGRAM_TARGET", "ui-diagram-orchestration-target");
        cssMap.put("CSS_UI_DIAGRAM_BRANCH", "ui-diagram-orchestration-branch");
        cssMap.put("CSS_UI_DIAGRAM_CONDITION", "ui-diagram-orchestration-condition");
        cssMap.put("CSS_UI_DIAGRAM_RD_JOB", "ui-diagram-orchestration-rd-job");
        cssMap.put("CSS_UI_DIAGRAM_SUBORCH", "ui-diagram-orchestration-suborchestration");
        cssMap.put("CSS_UI_DIAGRAM_CONDITIONALS", "ui-diagram-orchestration-conditionaltask");

        return cssMap;
    }

    /**
     * Null when the manager was built without a project; the task and branch accessors below then
     * fall back to empty lists or null.
     */
    public Orchestration getOrchestration() {
        if (project != null) {
            return project.getOrchestration();
        }
        return null;
    }

    /**
     * Null unless the current selection is a task element; the target, condition, failure branch
     * and text getters below follow the same pattern for their own element kinds.
     */
    public MvTask getSelectedTask() {
        if (getSelectedElement() != null && getSelectedElement().isTaskElement()) {
            return getSelectedElement().getTask();
        }
        return null;
    }

    public String getElementIdToClick() {
        return this.elementIdToClick;
    }

    public void setElementIdToClick(String elementIdToClick) {
        this.elementIdToClick = elementIdToClick;
    }

    public Object getNewlyCreatedObject() {
        return this.newlyCreatedObject;
    }

    public void setNewlyCreatedObject(Object newlyCreatedObject) {
        this.newlyCreatedObject = newlyCreatedObject;
    }

    /**
     * Returns the live buffer itself. Changes made by callers reach the session only when
     * copySelectedElement next writes the buffer.
     */
    public List<MvTask> getCopiedTasks() {
        return copiedTasks;
    }

    public MvTarget getSelectedTarget() {
        if (getSelectedElement() != null && getSelectedElement().isTargetElement()) {
            return getSelectedElement().getTarget();
        }
        return null;
    }

    public MvCondition getSelectedCondition() {
        if (getSelectedElement() != null && getSelectedElement().isConditionElement()) {
            return getSelectedElement().getCondition();
        }
        return null;
    }

    public MvFailureBranch getSelectedFailureBranch() {
        if (getSelectedElement() != null && getSelectedElement().isFailureBranchElement()) {
            return getSelectedElement().getFailureBranch();
        }
        return null;
    }

    public String getSelectedText() {
        if (getSelectedElement() != null && getSelectedElement().isTextElement()) {
            return getSelectedElement().getText();
        }
        return null;
    }

    public OrchestrationElement getSelectedElement() {
        return selectedElement;
    }

    /**
     * Any single selection also replaces the multi-selection, so bulk operations that follow a
     * click act on that one element only.
     */
    public void setSelectedElement(OrchestrationElement selectedElement) {
        this.selectedElement = selectedElement;
        this.multipleSelectedElements.clear();
        if (selectedElement != null) {
            multipleSelectedElements.add(selectedElement);
        }
    }

    /**
     * The generator is constructed for its effect on the passed model and is not kept. The target
     * list is read from the data dictionary for the project on every rebuild.
     */
    private void generateModel(DefaultDiagramModel model) {
        new OrchestrationDiagramModelGenerator(model, getOrchestrationTasks(), getFailureBranches(),
                getDataDictionaryService().retrieveAllTargets(project), prepareCssMap());
        // Has to run after generation, because it styles and re-selects the freshly built
        // elements.
        organizeElementSelectionsAfterGeneratingModel(model);

        // Cleared last, so the new object is highlighted in exactly one rebuild.
        setNewlyCreatedObject(null);

    }

    /**
     * Rebuilds each element's styleClass. On a selectable diagram, a pending newlyCreatedObject
     * takes priority: only the element whose data equals it is highlighted and its id stored, and
     * selectedElement is left untouched. Otherwise the element whose data equals the current
     * selection's data is highlighted and becomes selectedElement, which moves the selection onto
     * the rebuilt wrapper.
     */
    private void organizeElementSelectionsAfterGeneratingModel(DefaultDiagramModel model) {

        for (Element element : model.getElements()) {
            final OrchestrationElement orchestrationElement = (OrchestrationElement) element.getData();
            final String styleClass = element.getStyleClass();

            // The base class always comes first, followed by any classes the generator set.
            final StringBuilder styleClasses = new StringBuilder(CSS_UI_DIAGRAM_ELEMENT);

            if (StringUtils.isNotBlank(styleClass)) {
                styleClasses.append(" " + styleClass);
            }

            if (this.selectableDiagram) {
                styleClasses.append(" " + CSS_UI_SELECTABLE_DIAGRAM);

                if (getNewlyCreatedObject() != null) {
                    if (getNewlyCreatedObject().equals(orchestrationElement.getData())) {
                        styleClasses.append(" " + CSS_UI_DIAGRAM_SELECTED);
                        setElementIdToClick(orchestrationElement.getId());
                    }
                } else if (getSelectedElement() == null || (getSelectedElement().getData() != null && orchestrationElement.getData() != null
                        && getSelectedElement().getData().equals(orchestrationElement.getData()))) {
                    // With no selection, the first element passes the null test and becomes
                    // selected. Later elements then match only if their data equals that element's
                    // data. Example: elements A, B and C with no selection leave A selected and B
                    // and C plain.
                    styleClasses.append(" " + CSS_UI_DIAGRAM_SELECTED);
                    setSelectedElement(orchestrationElement);
                }
            }

            element.setStyleClass(styleClasses.toString());
        }
    }

    /**
     * Does nothing for a blank name or when no task is selected. Otherwise the new branch is
     * appended to the branch list, the selected task is pointed at it, and the branch is marked
     * for highlighting on the next rebuild.
     */
    public void addNewFailureBranch(String newFailureBranchName) {
        if (StringUtils.isNotBlank(newFailureBranchName)) {
            if (getSelectedTask() != null) {

                List<String> failureBranchNames = new ArrayList<String>();
                for (MvFailureBranch failureBranch : getFailureBranches()) {
                    failureBranchNames.add(failureBranch.getName());
                }

                // The suffix is appended to the original name, never stacked. Example: with Retry
                // and Retry1 taken, Retry first becomes Retry1, which is taken, and then Retry2,
                // which is free.
                String uniqueBranchName = newFailureBranchName;
                int suffix = 1;
                while (failureBranchNames.contains(uniqueBranchName)) {
                    uniqueBranchName = newFailureBranchName + suffix;
                    suffix++;
                }

                MvFailureBranch newFailureBranch = new MvFailureBranch();
                newFailureBranch.setName(uniqueBranchName);
                getFailureBranches().add(newFailureBranch);
                getSelectedTask().setFailureBranch(uniqueBranchName);

                setNewlyCreatedObject(newFailureBranch);

                this.setResetModel(true);
            }
        }
    }

    /**
     * Repoints every task that getParentTasks links to the selected branch so that it uses the new
     * name. It must be called before the branch itself is renamed: once the branch already carries
     * newFailureBranchName, the guard returns early and the tasks are not updated.
     */
    public void updateSelectedFailureBranchReferences(String newFailureBranchName) {
        if (getSelectedFailureBranch() != null && !getSelectedFailureBranch().getName().equals(newFailureBranchName)) {
            List<MvTask> tasks = OrchestrationDiagramSearchHelper.getParentTasks(getSelectedFailureBranch(),
                    getOrchestrationTasks());
            for (MvTask task : tasks) {
                task.setFailureBranch(newFailureBranchName);
            }
        }
    }

    /**
     * Returns the first task element with exactly this name. updateSelectedElement uses it when
     * the stored element id no longer exists after a rebuild.
     */
    private Element findElementByTaskName(DefaultDiagramModel model, String taskName) {
        for (Element element : model.getElements()) {
            OrchestrationElement orchestrationElement = (OrchestrationElement) element.getData();
            if (orchestrationElement.isTaskElement() && orchestrationElement.getTask().getName().equals(taskName)) {
                return element;
            }
        }
        return null;

    }

    /**
     * Returns the first match of findElements, or null when the model is missing or nothing
     * matches.
     */
    private Element findElement(DefaultDiagramModel model, Object data) {
        List<Element> elements = findElements(model, data);
        if (CollectionUtils.isNotEmpty(elements)) {
            return elements.get(0);
        }
        return null;

    }

    /**
     * Compares the wrapped data with ==, so only the very object held in the model matches and an
     * equal copy does not. Elements whose data is not an OrchestrationElement are skipped.
     */
    private List<Element> findElements(DefaultDiagramModel model, Object data) {
        List<Element> elements = new ArrayList<Element>();
        if (model != null) {
            for (Element element : model.getElements()) {
                if (element != null && element.getData() instanceof OrchestrationElement
                        && ((OrchestrationElement) element.getData()).getData() == data) {
                    elements.add(element);
                }
            }
        }
        return elements;

    }

    /**
     * Scaled by heightFactor. Example: a generator height of 400 with a factor of 1.5 gives 600.
     */
    public float getHeight() {
        return OrchestrationDiagramModelGenerator.getHeight(getOrchestrationTasks()) * heightFactor;
    }

    public float getWidth() {
        // Computed from both the top-level tasks and the failure branches, and never scaled.
        return OrchestrationDiagramModelGenerator.getWidth(getOrchestrationTasks(), getFailureBranches());
    }

    public boolean isResetModel() {
        return resetModel;
    }

    public void setResetModel(boolean resetModel) {
        this.resetModel = resetModel;
    }

    /**
     * Creates the model on first use and forces generation. The flag is cleared first, then the
     * same instance is regenerated, so callers see every edit made since the last rebuild.
     */
    public DefaultDiagramModel getModel() {
        if (model == null) {
            model = new DefaultDiagramModel();
            setResetModel(true);
        }
        if (this.isResetModel()) {
            setResetModel(false);
            generateModel(model);
        }
        return model;
    }

    /**
     * Only marks the model dirty; the rebuild happens on the next getModel call.
     */
    public void resetModel() {
        this.setResetModel(true);
    }

    // ****************** BEGIN ADD ELEMENTS TO DIAGRAM MODEL *************************************** //

    public void addOrchestrationTarget(MvTarget newTarget) throws RapidDeployBusinessException {
        // Acts only when a task is selected and otherwise returns without error. The target name
        // must be unique within the task, and the new target is inserted at index 0, so the newest
        // target comes first.
        if (this.getSelectedElement() != null && this.getSelectedElement().isTaskElement()) {
            final MvTask selectedTask = getSelectedElement().getTask();

            if (OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(selectedTask)) {
                for (MvTarget target : selectedTask.getTarget()) {
                    if (target.getName().equals(newTarget.getName())) {
                        throw new RapidDeployBusinessException(
                                "The new target already exist for the selected task.");
                    }
                }

                selectedTask.getTarget().add(0, newTarget);
            } else {
                throw new RapidDeployBusinessException(
                        "Selected task must be a Target Specific Orchestration type.");
            }

            setNewlyCreatedObject(newTarget);

            this.setResetModel(true);
        }

    }

    /**
     * Follows the same rules as addOrchestrationTarget, applied to conditions: it needs a selected
     * If or loop task, a name unique within that task, and it inserts the condition at the front.
     */
    public void addOrchestrationCondition(MvCondition newCondition) throws RapidDeployBusinessException {
        if (this.getSelectedElement() != null && this.getSelectedElement().isTaskElement()) {
            final MvTask selectedTask = getSelectedElement().getTask();

            if (OrchestrationTaskVerificator.isIfOrLoopTask(selectedTask)) {
                for (MvCondition condition : selectedTask.getCondition()) {
                    if (condition.getName().equals(newCondition.getName())) {
                        throw new RapidDeployBusinessException(
                                "The new condition already exist for the selected task.");
                    }
                }

                selectedTask.getCondition().add(0, newCondition);
            } else {
                throw new RapidDeployBusinessException("Selected task must be a Condition type.");
            }

            setNewlyCreatedObject(newCondition);

            this.setResetModel(true);
        }

    }

    /**
     * Decides from the current selection where the new task goes and rejects nestings that are not
     * allowed; Initialisation and Finalisation tasks can never be added. Each inserted task is
     * renamed to be unique within its scope and becomes newlyCreatedObject.
     */
    public void addOrchestrationTask(MvTask newTask) throws RapidDeployBusinessException {
        if (OrchestrationTaskVerificator.isInitialisationTask(newTask)) {
            throw new RapidDeployBusinessException("Initialisation Task is a mandatory task and cannot be added.");
        } else if (OrchestrationTaskVerificator.isFinalisationTask(newTask)) {
            throw new RapidDeployBusinessException("Finalisation Task is a mandatory task and cannot be added.");
        }

        boolean added = false;
        if (getSelectedElement() != null) {
            // Under a target, no further target-specific, If or loop task is allowed, and name
            // uniqueness is scoped to the target's name.
            if (getSelectedElement().isTargetElement()) {
                if (OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(newTask)) {
                    throw new RapidDeployBusinessException(
                            "Target Specific Orchestration Task cannot be added within a Target Specific Orchestration Task.");
                } else if (OrchestrationTaskVerificator.isIfOrLoopTask(newTask)) {
                    throw new RapidDeployBusinessException(
                            "Condition or Loop Task cannot be added within a Target Specific Orchestration Task.");
                }

                final MvTarget target = getSelectedElement().getTarget();
                target.getTask().add(setUniqueTaskName(newTask, target.getName()));
                added = true;
            } else if (getSelectedElement().isConditionElement()) {
                if (OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(newTask)) {
                    throw new RapidDeployBusinessException(
                            "Target Specific Orchestration Task cannot be added within a Condition Task.");
                } else if (OrchestrationTaskVerificator.isLoopTask(newTask)) {
                    throw new RapidDeployBusinessException(
                            "Loop Task cannot be added within a Condition Task.");
                }

                MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(getSelectedElement().getCondition(), getOrchestrationTasks());
                if (OrchestrationTaskVerificator.isIfTask(parentTask) && OrchestrationTaskVerificator.isIfTask(newTask)) {
                    throw new RapidDeployBusinessException(
                            "Condition Task cannot be added within a Condition Task.");
                }

                final MvCondition condition = getSelectedElement().getCondition();
                condition.getTask().add(setUniqueTaskName(newTask, condition.getName()));
                added = true;
            } else if (getSelectedElement().isFailureBranchElement()) {
                if (OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(newTask)) {
                    throw new RapidDeployBusinessException(
                            "Target Specific Orchestration Task cannot be added within a failure branch.");
                } else if (OrchestrationTaskVerificator.isIfOrLoopTask(newTask)) {
                    throw new RapidDeployBusinessException(
                            "Condition or Loop Tasks cannot be added within failure branch.");
                }

                final MvFailureBranch failureBranch = getSelectedElement().getFailureBranch();
                failureBranch.getTask().add(setUniqueTaskName(newTask , null));
                added = true;
            } else if (getSelectedElement().isTaskElement()) {
                final MvTask selectedTask = getSelectedElement().getTask();

                MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(selectedTask,
                        getOrchestrationTasks());
                if (OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(parentTask)
                        && OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(newTask)) {
                    throw new RapidDeployBusinessException(
                            "Target Specific Orchestration Task cannot be added within a Target Specific Orchestration Task.");
                } else if (OrchestrationTaskVerificator.isIfTask(parentTask)
                        && OrchestrationTaskVerificator.isIfOrLoopTask(newTask)) {
                    throw new RapidDeployBusinessException(
                            "Condition or Loop tasks cannot be added within a Condition Task.");
                } else if (OrchestrationTaskVerificator.isIfOrLoopTask(parentTask)
                        && OrchestrationTaskVerificator.isLoopTask(newTask)) {
                    throw new RapidDeployBusinessException(
                            "Loop tasks cannot be added within a Condition or Loop Task.");
                }

                // getParentList returns whichever list holds the selected task: the top level, a
                // target, a condition or a failure branch.
                final List<MvTask> tasks = OrchestrationDiagramSearchHelper.getParentList(selectedTask,
                        getOrchestrationTasks(), getFailureBranches());

                String parentTargetName = OrchestrationDiagramSearchHelper.getParentName(selectedTask,
                        getOrchestrationTasks());
                // Inserts after the selected task, except before a selected Finalisation task so
                // that it stays last. Example: in [Init, A, Fin] with Fin selected, index 2 is
                // used and the list becomes [Init, A, New, Fin].
                if (OrchestrationTaskVerificator.isFinalisationTask(selectedTask)) {
                    tasks.add(tasks.indexOf(selectedTask), setUniqueTaskName(newTask, parentTargetName));
                } else {
                    tasks.add(tasks.indexOf(selectedTask) + 1, setUniqueTaskName(newTask, parentTargetName));
                }
                added = true;
            }
        }

        // With nothing selected or a text element selected, the task goes to the top level before
        // the current last entry, which stays at the end; an empty list simply takes it. Example:
        // [Init, Fin] becomes [Init, New, Fin].
        if (!added) {
            if (getOrchestrationTasks().isEmpty()) {
                getOrchestrationTasks().add(setUniqueTaskName(newTask, null));
            } else {
                getOrchestrationTasks().add(getOrchestrationTasks().size() - 1, setUniqueTaskName(newTask, null));
            }
        }

        setNewlyCreatedObject(newTask);

        this.setResetModel(true);

    }

    // ****************** END ADD ELEMENTS TO DIAGRAM *************************************** //

    public void removeSelectedElement() throws RapidDeployBusinessException {
        if (getSelectedElement() != null) {
            removeElement(getSelectedElement());
        }
    }

    public void removeSelectedElements() throws RapidDeployBusinessException {
        if (CollectionUtils.isNotEmpty(multipleSelectedElements)) {
            // Iterates over a copy because each removal calls selectElement, which resets
            // multipleSelectedElements through setSelectedElement. A rejected element throws and
            // stops the loop, and earlier removals stay in place.
            List<OrchestrationElement> selectedElements = new ArrayList<OrchestrationElement>(multipleSelectedElements);
            for (OrchestrationElement selectedElement : selectedElements) {
                removeElement(selectedElement);
            }
        }
    }

    /**
     * Removes one element from the orchestration, chooses what to select next and marks the model
     * for rebuild. The next selection is looked up in the current, not yet rebuilt, model, where
     * the neighbour's element still exists; the rebuild then moves the selection onto the new
     * wrapper by equals.
     */
    private void removeElement(OrchestrationElement selectedElement) throws RapidDeployBusinessException {

        Object data = null;

        if (selectedElement.isTaskElement()) {
            final MvTask selectedTask = selectedElement.getTask();

            if (OrchestrationTaskVerificator.isInitialisationTask(selectedTask)) {
                throw new RapidDeployBusinessException(
                        "Initialisation Task is a mandatory task and cannot be removed.");
            } else if (OrchestrationTaskVerificator.isFinalisationTask(selectedTask)) {
                throw new RapidDeployBusinessException("Finalisation Task is a mandatory task and cannot be removed.");
            }

            final List<MvTask> tasksList = OrchestrationDiagramSearchHelper.getParentList(selectedTask, getOrchestrationTasks(), getFailureBranches());

            // The next selection for a task is its following sibling, or the previous one when the
            // task is last. Example: removing Y from [X, Y] makes get(2) throw, so X is chosen. At
            // index 0 no sibling is tried, and the enclosing target, condition or failure branch
            // is used instead.
            int index = tasksList.indexOf(selectedTask);
            if (index > 0) {
                try {
                    data = tasksList.get(index + 1);
                } catch (IndexOutOfBoundsException iob) {
                    data = tasksList.get(index - 1);
                }
            }

            if (data == null) {
                data = OrchestrationDiagramSearchHelper.getParentTarget(selectedTask, getOrchestrationTasks());
            }

            if (data == null) {
                data = OrchestrationDiagramSearchHelper.getParentCondition(selectedTask, getOrchestrationTasks());
            }

            if (data == null) {
                data = OrchestrationDiagramSearchHelper.getParentFailureBranch(selectedTask, getFailureBranches());
            }

            // Removal happens only after the neighbour is chosen, because the index lookups need
            // the task still in the list.
            tasksList.remove(index);
        } else if (selectedElement.isTargetElement()) {
            // A removed target or condition leaves its owner's list together with the tasks it
            // holds, and the owning task becomes the selection.
            MvTarget selectedTarget = selectedElement.getTarget();
            OrchestrationDiagramSearchHelper.getParentList(selectedTarget, getOrchestrationTasks()).remove(selectedTarget);

            data = OrchestrationDiagramSearchHelper.getParentTask(selectedTarget, getOrchestrationTasks());
        } else if (selectedElement.isConditionElement()) {
            MvCondition selectedCondition = selectedElement.getCondition();
            OrchestrationDiagramSearchHelper.getParentList(selectedCondition, getOrchestrationTasks()).remove(selectedCondition);

            data = OrchestrationDiagramSearchHelper.getParentTask(selectedCondition, getOrchestrationTasks());
        } else if (selectedElement.isFailureBranchElement()) {
            // A removed branch first has its reference cleared on each task that uses it. The last
            // such task becomes the selection; with no such task the selection is cleared.
            MvFailureBranch branch = selectedElement.getFailureBranch();
            List<MvTask> tasks = OrchestrationDiagramSearchHelper.getParentTasks(branch, getOrchestrationTasks());
            for (MvTask task : tasks) {
                task.setFailureBranch(null);
                data = task;
            }
            getFailureBranches().remove(branch);
        }

        selectElement(data);

        this.setResetModel(true);

    }

    /**
     * Fills the copy buffer from the multi-selection and refuses mandatory, target-specific, If
     * and loop tasks. Any refusal empties the buffer before rethrowing, so a copy is all or
     * nothing. Whatever the outcome, the finally block can shrink the multi-selection back to the
     * single selection, and it always writes the buffer, possibly empty, to the session.
     */
    public void copySelectedElement(boolean clearSelectedElements) throws RapidDeployBusinessException {
        getCopiedTasks().clear();
        try {
            if (CollectionUtils.isNotEmpty(multipleSelectedElements)) {
                for (OrchestrationElement element : multipleSelectedElements) {
                    MvTask selectedTask = element.getTask();
                    if (selectedTask != null) {
                        if (OrchestrationTaskVerificator.isInitialisationTask(selectedTask)) {
                            throw new RapidDeployBusinessException(
                                    "Initialisation Task is a mandatory task and cannot be copied.");
                        } else if (OrchestrationTaskVerificator.isFinalisationTask(selectedTask)) {
                            throw new RapidDeployBusinessException(
                                    "Finalisation Task is a mandatory task and cannot be copied.");
                        } else if (OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(selectedTask)) {
                            throw new RapidDeployBusinessException("Target Specific Orchestration Task cannot be copied.");
                        } else if (OrchestrationTaskVerificator.isIfOrLoopTask(selectedTask)) {
                            throw new RapidDeployBusinessException("Condition Task cannot be copied.");
                        }
                    }
                    // An entry whose getTask() is null is still stored; pasteCopiedTask skips null
                    // entries.
                    getCopiedTasks().add(selectedTask);
                }
            }
        } catch (RapidDeployBusinessException ex) {
            getCopiedTasks().clear();
            throw ex;
        } finally {
            if (clearSelectedElements) {
                multipleSelectedElements.clear();
                if (getSelectedElement() != null) {
                    multipleSelectedElements.add(getSelectedElement());
                }
            }
            FacesUtils.putObjectsOnSession(SESSION_COPIED_TASKS_KEY, getCopiedTasks());
        }

    }

    /**
     * Inserts a deep copy of each buffered task, so the same buffer can be pasted again without
     * sharing objects with the diagram. Tasks of the refused kinds are skipped rather than
     * reported.
     */
    public void pasteCopiedTask() {
        if (CollectionUtils.isNotEmpty(getCopiedTasks())) {
            MvTask selectedTask = getSelectedTask();

            for (MvTask copiedTask : getCopiedTasks()) {
                if (copiedTask != null && !OrchestrationTaskVerificator.isInitialisationTask(copiedTask)
                        && !OrchestrationTaskVerificator.isFinalisationTask(copiedTask)
                        && !OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(copiedTask)
                        && !OrchestrationTaskVerificator.isIfOrLoopTask(copiedTask)) {
                    List<MvTask> tasks = null;
                    String parentTargetName = null;

                    MvTask newTask = DeepCopy.copyQuietly(copiedTask);

                    // Chooses the destination. A selected target, condition or failure branch
                    // receives the copy in its own list; otherwise the copy goes beside the
                    // selected task in that task's list. Copies placed inside a failure branch
                    // lose their own failure branch reference.
                    if (getSelectedTarget() != null) {
                        tasks = getSelectedTarget().getTask();
                        parentTargetName = getSelectedTarget().getName();
                    } else if (getSelectedCondition() != null) {
                        tasks = getSelectedCondition().getTask();
                        parentTargetName = getSelectedCondition().getName();
                    } else if (getSelectedFailureBranch() != null) {
                        tasks = getSelectedFailureBranch().getTask();
                        newTask.setFailureBranch(null);
                    } else if (selectedTask != null) {
                        tasks = OrchestrationDiagramSearchHelper.getParentList(selectedTask, getOrchestrationTasks(),
                                getFailureBranches());
                        parentTargetName = OrchestrationDiagramSearchHelper.getParentName(selectedTask,
                                getOrchestrationTasks());
                        if (StringUtils.isNotBlank(OrchestrationDiagramSearchHelper.getParentFailureBranchName(selectedTask, getFailureBranches()))) {
                            newTask.setFailureBranch(null);
                        }
                    }

                    // When no destination applies, for example when nothing is selected or a text
                    // element is selected, the copy is skipped without notice.
                    if (tasks != null) {
                        // When the selected task is not in the list, for instance because a target
                        // is selected and selectedTask is null, indexOf gives -1 and the copy
                        // lands at index 0.
                        final int index = tasks.indexOf(selectedTask);
                        if (OrchestrationTaskVerificator.isFinalisationTask(selectedTask)) {
                            tasks.add(index, setUniqueTaskName(newTask, parentTargetName));
                        } else {
                            tasks.add(index + 1, setUniqueTaskName(newTask, parentTargetName));
                        }
                        // Advancing selectedTask keeps pasted tasks in buffer order. Example:
                        // pasting A and B after X gives X, A, B rather than X, B, A.
                        selectedTask = newTask;
                        setNewlyCreatedObject(newTask);
                    }
                }
            }

            this.setResetModel(true);
        }
    }

    /**
     * A top-level task may not move into the last position, so its limit is size - 2. Tasks nested
     * in a target, condition or failure branch may go down to size - 1. Example: in [Init, A, B,
     * Fin], A at index 1 can move down and B at index 2 cannot.
     */
    public boolean canMoveDownSelectedElement() {
        final MvTask selectedTask = getSelectedTask();
        if (selectedTask != null && !OrchestrationTaskVerificator.isInitialisationTask(selectedTask)
                && !OrchestrationTaskVerificator.isFinalisationTask(selectedTask)) {
            final List<MvTask> tasks = OrchestrationDiagramSearchHelper.getParentList(selectedTask, getOrchestrationTasks(),
                    getFailureBranches());
            if (!OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(
                    OrchestrationDiagramSearchHelper.getParentTask(selectedTask, getOrchestrationTasks()))
                    && !OrchestrationTaskVerificator.isIfOrLoopTask(
                            OrchestrationDiagramSearchHelper.getParentTask(selectedTask, getOrchestrationTasks()))
                    && !StringUtils.isNotBlank(OrchestrationDiagramSearchHelper.getParentFailureBranchName(selectedTask, getFailureBranches()))) {
                if (tasks.indexOf(selectedTask) < (tasks.size() - 2)) {
                    return true;
                }
            } else if (tasks.indexOf(selectedTask) < (tasks.size() - 1)) {
                return true;
            }
        }

        return false;
    }

    public void moveDownSelectedElement() {
        final MvTask selectedTask = getSelectedTask();
        if (selectedTask != null) {
            if (canMoveDownSelectedElement()) {
                final List<MvTask> tasks = OrchestrationDiagramSearchHelper.getParentList(selectedTask, getOrchestrationTasks(),
                        getFailureBranches());
                final int currentIndex = tasks.indexOf(selectedTask);
                // Swaps the task with its next sibling; the guard keeps currentIndex + 1 within
                // range.
                Collections.swap(tasks, currentIndex, (currentIndex + 1));

                this.setResetModel(true);
            }
        }
    }

    /**
     * Mirrors canMoveDownSelectedElement. A top-level task must stay after index 0, so it needs an
     * index above 1, while nested tasks only need an index above 0. Example: in [Init, A, B, Fin],
     * B can move up and A cannot.
     */
    public boolean canMoveUpSelectedElement() {
        final MvTask selectedTask = getSelectedTask();
        if (selectedTask != null && !OrchestrationTaskVerificator.isInitialisationTask(selectedTask)
                && !OrchestrationTaskVerificator.isFinalisationTask(selectedTask)) {
            final List<MvTask> tasks = OrchestrationDiagramSearchHelper.getParentList(selectedTask, getOrchestrationTasks(),
                    getFailureBranches());
            if (!OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(
                    OrchestrationDiagramSearchHelper.getParentTask(selectedTask, getOrchestrationTasks()))
                    && !OrchestrationTaskVerificator.isIfOrLoopTask(
                            OrchestrationDiagramSearchHelper.getParentTask(selectedTask, getOrchestrationTasks()))
                    && !StringUtils.isNotBlank(OrchestrationDiagramSearchHelper.getParentFailureBranchName(selectedTask, getFailureBranches()))) {
                if (tasks.indexOf(selectedTask) > 1) {
                    return true;
                }

            } else if (tasks.indexOf(selectedTask) > 0) {
                return true;
            }
        }

        return false;
    }

    public void moveUpSelectedElement() {
        final MvTask selectedTask = getSelectedTask();
        if (selectedTask != null) {
            if (canMoveUpSelectedElement()) {
                final List<MvTask> tasks = OrchestrationDiagramSearchHelper.getParentList(selectedTask, getOrchestrationTasks(),
                        getFailureBranches());
                final int currentIndex = tasks.indexOf(selectedTask);
                // Swaps the task with its previous sibling; the guard keeps currentIndex - 1 at or
                // above 0.
                Collections.swap(tasks, (currentIndex - 1), currentIndex);

                this.setResetModel(true);
            }
        }
    }

    public boolean isSelectedTargetSpecificTask() {
        return OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(getSelectedTask());
    }

    public boolean isSelectedConditionTask() {
        return OrchestrationTaskVerificator.isIfOrLoopTask(getSelectedTask());
    }

    public boolean isConditionSelected() {
        if (getSelectedCondition() != null) {
            return true;
        }
        return false;
    }

    public boolean isSelectedWhileTask() {
        if (getSelectedTask() != null && OrchestrationTaskVerificator.isWhileTask(getSelectedTask())) {
            return true;
        }
        return false;
    }

    public boolean isSelectedForEachTask() {
        if (getSelectedTask() != null && OrchestrationTaskVerificator.isForEachTask(getSelectedTask())) {
            return true;
        }
        return false;
    }

    /**
     * Matches by the suffix of the task's class name against the simple name of IfTask, rather
     * than through OrchestrationTaskVerificator.
     */
    public boolean isSelectedIfTask() {
        if (getSelectedTask() != null
                && getSelectedTask().getClazz().endsWith(IfTask.class.getSimpleName())) {
            return true;
        }
        return false;
    }

    public boolean isSelectedRunRDDeploymentTask() {
        return OrchestrationTaskVerificator.isRunRDDeploymentTask(getSelectedTask());
    }

    /**
     * True only for a selected target-specific task that does not yet use every target defined for
     * the project in the data dictionary.
     */
    public boolean canAddNewTargets() {
        if (this.project != null) {
            if (isSelectedTargetSpecificTask()) {
                return !OrchestrationDiagramTargetElementValidator.isAllTargetsDefined(
                        getDataDictionaryService().retrieveAllTargets(project), getSelectedTask().getTarget());
            }
        }
        return false;
    }

    /**
     * True only for a selected If or loop task whose conditions the validator does not consider
     * complete for that task's class.
     */
    public boolean canAddNewConditions() {
        if (this.project != null) {
            if (isSelectedConditionTask()) {
                return !OrchestrationDiagramConditionElementValidator.isAllConditionDefined(
                        getSelectedTask().getCondition(), getSelectedTask().getClazz());
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when the selection is not a target-specific task; the
     * conditions getter below behaves the same for If and loop tasks.
     */
    public List<MvTarget> getSelectedElementTargets() {
        MvTask selectedTask = getSelectedTask();
        if (selectedTask != null && OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(selectedTask)) {
            return selectedTask.getTarget();
        }
        return null;
    }

    public List<MvCondition> getSelectedElementConditions() {
        MvTask selectedTask = getSelectedTask();
        if (selectedTask != null && OrchestrationTaskVerificator.isIfOrLoopTask(selectedTask)) {
            return selectedTask.getCondition();
        }
        return null;
    }


    /**
     * Uses as scope the name that getParentName gives for the selected task, the same kind of
     * scope setUniqueTaskName receives when tasks are inserted.
     */
    public boolean isTaskNameUnique(final String currentName) {
        return isTaskNameUnique(currentName,
                OrchestrationDiagramSearchHelper.getParentName(getSelectedTask(), getOrchestrationTasks()));
    }

    private boolean isTaskNameUnique(final String currentName, final String targetName) {
        return !OrchestrationDiagramSearchHelper.getTaskNames(targetName, getOrchestrationTasks(), getFailureBranches())
                .contains(currentName);
    }

    /**
     * Renames the task in place with the first free numeric suffix in the given scope and returns
     * the same object. Example: with Deploy and Deploy1 taken, Deploy becomes Deploy2. A null task
     * is returned unchanged.
     */
    private MvTask setUniqueTaskName(MvTask task, String targetName) {
        if (task != null) {
            String uniqueTaskName = task.getName();
            int suffix = 1;
            while (!isTaskNameUnique(uniqueTaskName, targetName)) {
                uniqueTaskName = task.getName() + suffix;
                suffix++;
            }
            task.setName(uniqueTaskName);
            return task;
        }
        return task;
    }

    /**
     * Returns the live task list of the batch definition, so callers edit the orchestration
     * directly. When any link in the chain is missing, a new empty list not attached to the
     * orchestration is returned.
     */
    private List<MvTask> getOrchestrationTasks() {
        if (this.getOrchestration() != null && this.getOrchestration().getBatchDefinition() != null
                && this.getOrchestration().getBatchDefinition().getMvTasks() != null) {
            return this.getOrchestration().getBatchDefinition().getMvTasks().getTask();
        }
        return new ArrayList<MvTask>();
    }

    /**
     * Returns the live branch list when present, otherwise a new empty list not attached to the
     * orchestration.
     */
    public List<MvFailureBranch> getFailureBranches() {
        if (this.getOrchestration() != null && this.getOrchestration().getBatchDefinition() != null
                && this.getOrchestration().getBatchDefinition().getMvFailureBranches() != null) {
            return this.getOrchestration().getBatchDefinition().getMvFailureBranches();
        }
        return new ArrayList<MvFailureBranch>();
    }

    /**
     * Delegates the lookup by name to the batch definition and returns null when the orchestration
     * has no branch list.
     */
    public MvFailureBranch getFailureBranch(String name) {
        if (this.getOrchestration() != null && this.getOrchestration().getBatchDefinition() != null
                && this.getOrchestration().getBatchDefinition().getMvFailureBranches() != null) {
            return this.getOrchestration().getBatchDefinition().getMvFailureBranch(name);
        }
        return null;
    }

    // *************** BEGIN SELECTION CHANGE EVENTS ********************
    public void selectElementArrowUp() {
        // Moves the selection one step up; nothing happens from the Initialisation task or when no
        // step exists. From a task it goes to the previous sibling, else to the enclosing target,
        // condition or failure branch. From a target or condition it goes to the owning task, from
        // a failure branch to the last task referencing it, and from the Fail text to the last
        // top-level task.
        if (getSelectedElement() != null
                && !OrchestrationTaskVerificator.isInitialisationTask(getSelectedTask())) {
            Object data = null;

            if (getSelectedElement().isTaskElement()) {
                List<MvTask> tasks = OrchestrationDiagramSearchHelper.getParentList(getSelectedTask(),
                        getOrchestrationTasks(), getFailureBranches());
                int selectedIdx = tasks.indexOf(getSelectedTask());
                if (selectedIdx > 0) {
                    data = tasks.get(selectedIdx - 1);
                }

                if (data == null) {
                    data = OrchestrationDiagramSearchHelper.getParentTarget(getSelectedTask(),
                            getOrchestrationTasks());
                }

                if (data == null) {
                    data = OrchestrationDiagramSearchHelper.getParentCondition(getSelectedTask(),
                            getOrchestrationTasks());
                }

                if (data == null) {
                    data = OrchestrationDiagramSearchHelper.getParentFailureBranch(getSelectedTask(), getFailureBranches());
                }
            } else if (getSelectedElement().isTargetElement()) {
                data = OrchestrationDiagramSearchHelper.getParentTask(getSelectedTarget(),
                        getOrchestrationTasks());
            } else if (getSelectedElement().isConditionElement()) {
                data = OrchestrationDiagramSearchHelper.getParentTask(getSelectedCondition(),
                        getOrchestrationTasks());
            } else if (getSelectedElement().isFailureBranchElement()) {
                List<MvTask> failureTasks = OrchestrationDiagramSearchHelper.getParentTasks(getSelectedFailureBranch(), getOrchestrationTasks());
                if (CollectionUtils.isNotEmpty(failureTasks)) {
                    data = failureTasks.get(failureTasks.size() - 1);
                }
            } else if (getSelectedElement().isTextElement()) {
                if (getSelectedElement().getText().equals("Fail")) {
                    data = getOrchestrationTasks().get(getOrchestrationTasks().size() - 1);
                }
            }

            // The selection is made against the current model, then a rebuild is requested so that
            // all styles are recomputed.
            if (data != null) {
                selectElement(data);

                this.setResetModel(true);

            }

        }

    }

    /**
     * Moves one step down: to the next sibling, else to the owning task's next sibling. A task in
     * a failure branch with no next sibling moves to the Fail text. Targets, conditions and
     * branches step into their first task, or past their owner when they are empty. Nothing
     * happens from the Finalisation task.
     */
    public void selectElementArrowDown() {

        if (getSelectedElement() != null && !OrchestrationTaskVerificator.isFinalisationTask(getSelectedTask())) {

            Object data = null;

            if (getSelectedElement().isTaskElement()) {

                List<MvTask> tasks = OrchestrationDiagramSearchHelper.getParentList(getSelectedTask(),
                        getOrchestrationTasks(), getFailureBranches());
                int selectedIdx = tasks.indexOf(getSelectedTask());
                if (selectedIdx + 1 < tasks.size()) {
                    data = tasks.get(selectedIdx + 1);
                }

                if (data == null) {
                    MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(getSelectedTask(),
                            getOrchestrationTasks());
                    if (parentTask != null) {
                        List<MvTask> parentTasks = OrchestrationDiagramSearchHelper.getParentList(parentTask,
                                getOrchestrationTasks(), getFailureBranches());
                        int parentIdx = parentTasks.indexOf(parentTask);
                        if (parentIdx + 1 < parentTasks.size()) {
                            data = parentTasks.get(parentIdx + 1);
                        }
                    } else if (StringUtils.isNotBlank(OrchestrationDiagramSearchHelper.getParentFailureBranchName(getSelectedTask(), getFailureBranches()))) {
                        // This literal reaches findElement, which compares it with == against each
                        // element's wrapped data.
                        data = "Fail";
                    }
                }

            } else if (getSelectedElement().isTargetElement()) {

                if (CollectionUtils.isNotEmpty(getSelectedTarget().getTask())) {
                    data = getSelectedTarget().getTask().get(0);
                } else {
                    MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(getSelectedTarget(),
                            getOrchestrationTasks());
                    if (parentTask != null) {
                        List<MvTask> parentTasks = OrchestrationDiagramSearchHelper.getParentList(parentTask,
                                getOrchestrationTasks(), getFailureBranches());
                        int parentIdx = parentTasks.indexOf(parentTask);
                        if (parentIdx + 1 < parentTasks.size()) {
                            data = parentTasks.get(parentIdx + 1);
                        }
                    }
                }

            } else if (getSelectedElement().isConditionElement()) {
                if (CollectionUtils.isNotEmpty(getSelectedCondition().getTask())) {
                    data = getSelectedCondition().getTask().get(0);
                } else {
                    MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(getSelectedCondition(),
                            getOrchestrationTasks());
                    if (parentTask != null) {
                        List<MvTask> parentTasks = OrchestrationDiagramSearchHelper.getParentList(parentTask,
                                getOrchestrationTasks(), getFailureBranches());
                        int parentIdx = parentTasks.indexOf(parentTask);
                        if (parentIdx + 1 < parentTasks.size()) {
                            data = parentTasks.get(parentIdx + 1);
                        }
                    }
                }

            } else if (getSelectedElement().isFailureBranchElement()) {
                if (CollectionUtils.isNotEmpty(getSelectedFailureBranch().getTask())) {
                    data = getSelectedFailureBranch().getTask().get(0);
                } else {
                    // An empty failure branch continues after the last task that references it.
                    List<MvTask> failureTasks = OrchestrationDiagramSearchHelper.getParentTasks(getSelectedFailureBranch(),
                            getOrchestrationTasks());
                    if (CollectionUtils.isNotEmpty(failureTasks)) {
                        MvTask parentTask = failureTasks.get(failureTasks.size() - 1);
                        if (parentTask != null) {
                            List<MvTask> parentTasks = OrchestrationDiagramSearchHelper.getParentList(parentTask,
                                    getOrchestrationTasks(), getFailureBranches());
                            int parentIdx = parentTasks.indexOf(parentTask);
                            if (parentIdx + 1 < parentTasks.size()) {
                                data = parentTasks.get(parentIdx + 1);
                            }
                        }
                    }
                }
            }

            if (data != null) {
                selectElement(data);

                this.setResetModel(true);
            }

        }

    }

    /**
     * Moves left. From a task, the candidates are checked in the order failure branch, last
     * target, last condition, and each later one overrides the earlier, so a task with conditions
     * goes to its last condition. A task without its own children goes to the previous sibling
     * target or condition of its enclosing one, or to the owner at index 0. A task in a failure
     * branch goes to the last task referencing that branch.
     */
    public void selectElementArrowLeft() {

        if (getSelectedElement() != null && !OrchestrationTaskVerificator.isInitialisationTask(getSelectedTask())
                && !OrchestrationTaskVerificator.isFinalisationTask(getSelectedTask())) {

            Object data = null;

            if (getSelectedElement().isTaskElement()) {

                if (StringUtils.isNotBlank(getSelectedTask().getFailureBranch())) {
                    for (MvFailureBranch failureBranch : getFailureBranches()) {
                        if (failureBranch.getName().equals(getSelectedTask().getFailureBranch())) {
                            data = failureBranch;
                            break;
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(getSelectedTask().getTarget())) {
                    data = getSelectedTask().getTarget().get(getSelectedTask().getTarget().size() - 1);
                }

                if (CollectionUtils.isNotEmpty(getSelectedTask().getCondition())) {
                    data = getSelectedTask().getCondition().get(getSelectedTask().getCondition().size() - 1);
                }

                if (data == null) {
                    MvTarget parentTarget = OrchestrationDiagramSearchHelper.getParentTarget(getSelectedTask(),
                            getOrchestrationTasks());
                    if (parentTarget != null) {
                        MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(parentTarget,
                                getOrchestrationTasks());
                        if (parentTask != null) {
                            List<MvTarget> targets = parentTask.getTarget();
                            int index = targets.indexOf(parentTarget);
                            if (index > 0) {
                                data = targets.get(index - 1);
                            } else {
                                data = parentTask;
                            }
                        }
                    }
                }

                if (data == null) {
                    MvCondition parentCondition = OrchestrationDiagramSearchHelper.getParentCondition(getSelectedTask(),
                            getOrchestrationTasks());
                    if (parentCondition != null) {
                        MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(parentCondition,
                                getOrchestrationTasks());
                        if (parentTask != null) {
                            List<MvCondition> conditions = parentTask.getCondition();
                            int index = conditions.indexOf(parentCondition);
                            if (index > 0) {
                                data = conditions.get(index - 1);
                            } else {
                                data = parentTask;
                            }
                        }
                    }
                }

                if (data == null) {
                     MvFailureBranch parentFailureBranch = OrchestrationDiagramSearchHelper.getParentFailureBranch(getSelectedTask(), getFailureBranches());
                     if (parentFailureBranch != null) {
                         List<MvTask> parentTasks = OrchestrationDiagramSearchHelper.getParentTasks(parentFailureBranch, getOrchestrationTasks());
                         if (CollectionUtils.isNotEmpty(parentTasks)) {
                             data = parentTasks.get(parentTasks.size() - 1);
                         }
                     }
                }

            } else if (getSelectedElement().isTargetElement()) {
                // From a target or condition, the previous sibling is selected, or the owning task
                // when the element is the first.
                MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(getSelectedTarget(),
                        getOrchestrationTasks());
                if (parentTask != null) {
                    List<MvTarget> targets = parentTask.getTarget();
                    int index = targets.indexOf(getSelectedTarget());
                    if (index > 0) {
                        data = targets.get(index - 1);
                    } else {
                        data = parentTask;
                    }
                }
            } else if (getSelectedElement().isConditionElement()) {
                MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(getSelectedCondition(),
                        getOrchestrationTasks());
                if (parentTask != null) {
                    List<MvCondition> conditions = parentTask.getCondition();
                    int index = conditions.indexOf(getSelectedCondition());
                    if (index > 0) {
                        data = conditions.get(index - 1);
                    } else {
                        data = parentTask;
                    }
                }
            } else if (getSelectedElement().isFailureBranchElement()) {
               // From a failure branch, the last task that references it is selected.
               List<MvTask> parentTasks = OrchestrationDiagramSearchHelper.getParentTasks(getSelectedFailureBranch(), getOrchestrationTasks());
               if (CollectionUtils.isNotEmpty(parentTasks)) {
                   data = parentTasks.get(parentTasks.size() - 1);
               }
           }


            if (data != null) {
                selectElement(data);

                this.setResetModel(true);
            }

        }
    }

    /**
     * Moves right. The failure branch is checked last here and so overrides the first target or
     * condition, the reverse of the left move. A task with no children of its own steps to the
     * next sibling target or condition, or back to the owner after the last one.
     */
    public void selectElementArrowRight() {

        if (getSelectedElement() != null && !OrchestrationTaskVerificator.isInitialisationTask(getSelectedTask())
                && !OrchestrationTaskVerificator.isFinalisationTask(getSelectedTask())) {

            Object data = null;

            if (getSelectedElement().isTaskElement()) {

                if (CollectionUtils.isNotEmpty(getSelectedTask().getTarget())) {
                    data = getSelectedTask().getTarget().get(0);
                }

                if (CollectionUtils.isNotEmpty(getSelectedTask().getCondition())) {
                    data = getSelectedTask().getCondition().get(0);
                }

                if (StringUtils.isNotBlank(getSelectedTask().getFailureBranch())) {
                    for (MvFailureBranch failureBranch : getFailureBranches()) {
                        if (failureBranch.getName().equals(getSelectedTask().getFailureBranch())) {
                            data = failureBranch;
                            break;
                        }
                    }
                }

                if (data == null) {
                    MvTarget parentTarget = OrchestrationDiagramSearchHelper.getParentTarget(getSelectedTask(),
                            getOrchestrationTasks());
                    if (parentTarget != null) {
                        MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(parentTarget,
                                getOrchestrationTasks());
                        if (parentTask != null) {
                            List<MvTarget> targets = parentTask.getTarget();
                            int index = targets.indexOf(parentTarget);
                            if ((index + 1) < targets.size()) {
                                data = targets.get(index + 1);
                            } else {
                                data = parentTask;
                            }
                        }
                    }
                }

                if (data == null) {
                    MvCondition parentCondition = OrchestrationDiagramSearchHelper.getParentCondition(getSelectedTask(),
                            getOrchestrationTasks());
                    if (parentCondition != null) {
                        MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(parentCondition,
                                getOrchestrationTasks());
                        if (parentTask != null) {
                            List<MvCondition> conditions = parentTask.getCondition();
                            int index = conditions.indexOf(parentCondition);
                            if ((index + 1) < conditions.size()) {
                                data = conditions.get(index + 1);
                            } else {
                                data = parentTask;
                            }
                        }
                    }
                }

                if (data == null) {
                     MvFailureBranch parentFailureBranch = OrchestrationDiagramSearchHelper.getParentFailureBranch(getSelectedTask(), getFailureBranches());
                     if (parentFailureBranch != null) {
                         List<MvTask> parentTasks = OrchestrationDiagramSearchHelper.getParentTasks(parentFailureBranch, getOrchestrationTasks());
                         if (CollectionUtils.isNotEmpty(parentTasks)) {
                             data = parentTasks.get(parentTasks.size() - 1);
                         }
                     }
                }



            } else if (getSelectedElement().isTargetElement()) {

                MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(getSelectedTarget(),
                        getOrchestrationTasks());
                if (parentTask != null) {
                    List<MvTarget> targets = parentTask.getTarget();
                    int index = targets.indexOf(getSelectedTarget());
                    if ((index + 1) < targets.size()) {
                        data = targets.get(index + 1);
                    } else {
                        data = parentTask;
                    }
                }

            } else if (getSelectedElement().isConditionElement()) {
                MvTask parentTask = OrchestrationDiagramSearchHelper.getParentTask(getSelectedCondition(),
                        getOrchestrationTasks());
                if (parentTask != null) {
                    List<MvCondition> conditions = parentTask.getCondition();
                    int index = conditions.indexOf(getSelectedCondition());
                    if ((index + 1) < conditions.size()) {
                        data = conditions.get(index + 1);
                    } else {
                        data = parentTask;
                    }
                }

            } else if (getSelectedElement().isFailureBranchElement()) {

                List<MvTask> parentTasks = OrchestrationDiagramSearchHelper.getParentTasks(getSelectedFailureBranch(), getOrchestrationTasks());
                if (CollectionUtils.isNotEmpty(parentTasks)) {
                    data = parentTasks.get(parentTasks.size() - 1);
                }
            }

            if (data != null) {
                selectElement(data);

                this.setResetModel(true);
            }

        }
    }

    // *************** END SELECTION CHANGE EVENTS ********************

    public void selectElement(Object data) {
        // Looks the data up by identity in the model as it currently stands, without triggering a
        // rebuild. Null data or no match clears the selection, which also empties the
        // multi-selection.
        if (data == null) {
            setSelectedElement(null);
            return;
        }
        Element element = findElement(this.model, data);

        if (element == null) {
            setSelectedElement(null);
            return;
        }
        selectElement(element.getId());
    }

    /**
     * Moves the selected style: it strips the style from the previous selection's element, then
     * puts it first on the new element and selects that element's wrapper. getModel may rebuild
     * first when the model is dirty, in which case the old id is searched among the new elements.
     */
    public void selectElement(String elementId) {

        Element element = null;

        if (getSelectedElement() != null) {
            element = this.getModel().findElement(getSelectedElement().getId());
            if (element != null && StringUtils.isNotBlank(element.getStyleClass())) {
                // replace removes the class wherever it appears, and trim drops the space left at
                // either edge.
                final String cssSelected = element.getStyleClass().replace(CSS_UI_DIAGRAM_SELECTED, "").trim();
                element.setStyleClass(cssSelected);
            }
        }

        element = getModel().findElement(elementId);

        if (element != null && element.getData() != null) {
            // The selected class is placed first and any older copy is removed from the rest, so
            // repeated selection never duplicates it.
            final StringBuilder styleClasses = new StringBuilder(CSS_UI_DIAGRAM_SELECTED);
            if (StringUtils.isNotBlank(element.getStyleClass())) {
                styleClasses.append(" ").append(element.getStyleClass().replace(CSS_UI_DIAGRAM_SELECTED, "").trim());
            }

            element.setStyleClass(styleClasses.toString());
            setSelectedElement((OrchestrationElement) element.getData());
        }
    }

    /**
     * Toggles the clicked element's membership; an unknown id or data that is not an
     * OrchestrationElement leaves the list unchanged. contains and remove rely on the wrapper's
     * equals.
     */
    public void multipleSelectElement(String elementId) {

        Element element = this.getModel().findElement(elementId);

        if (element != null && element.getData() instanceof OrchestrationElement) {
            final OrchestrationElement selectedElement = (OrchestrationElement) element.getData();
            if (this.multipleSelectedElements.contains(selectedElement)) {
                this.multipleSelectedElements.remove(selectedElement);
            } else {
                this.multipleSelectedElements.add(selectedElement);
            }
        }

    }

    /**
     * True only with two or more picks; a single selection alone does not count.
     */
    public boolean isMultipleSeleccionMode() {
        if (this.multipleSelectedElements != null && this.multipleSelectedElements.size() > 1) {
            return true;
        }
        return false;

    }

    /**
     * Only Initialisation and Finalisation tasks count as mandatory; any other selection,
     * including a non-task one, gives false.
     */
    public boolean isSelectedElementMandatory() {
        MvTask selectedTask = getSelectedTask();
        if (selectedTask != null) {
            if (OrchestrationTaskVerificator.isInitialisationTask(selectedTask)
                    || OrchestrationTaskVerificator.isFinalisationTask(selectedTask)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allowed only for a plain task that is not itself inside a failure branch and has
     * fail-on-error enabled, so failure branches never nest.
     */
    public boolean canSetFailureBranch() {
        MvTask selectedTask = getSelectedTask();
        if (selectedTask != null) {
            if (!OrchestrationTaskVerificator.isInitialisationTask(selectedTask)
                    && !OrchestrationTaskVerificator.isFinalisationTask(selectedTask)
                    && !OrchestrationTaskVerificator.isTargetSpecificOrchestrationTask(selectedTask)
                    && !OrchestrationTaskVerificator.isIfOrLoopTask(selectedTask)) {
                if (StringUtils.isBlank(OrchestrationDiagramSearchHelper.getParentFailureBranchName(selectedTask, getFailureBranches()))
                        && OrchestrationTaskVerificator.isFailOnErrorEnabled(selectedTask)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Text elements cannot host a task; with nothing selected, the task goes to the top level.
     */
    public boolean canAddTask() {
        if (this.getSelectedElement() != null) {
            return !this.getSelectedElement().isTextElement();
        }
        return true;
    }


    /**
     * Target-specific tasks may only be placed beside a top-level task, or at the top level when
     * nothing is selected; any selection that is not a task refuses them.
     */
    public boolean canAddTargetSpecificTask() {
        if (this.getSelectedElement() != null) {
            if (this.getSelectedElement().isTaskElement()) {
                return OrchestrationDiagramSearchHelper.getParentTask(getSelectedTask(),
                        getOrchestrationTasks()) == null;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Same placement rule as canAddTargetSpecificTask, applied to conditional tasks.
     */
    public boolean canAddConditionalTask() {
        if (this.getSelectedElement() != null) {
            if (this.getSelectedElement().isTaskElement()) {
                return OrchestrationDiagramSearchHelper.getParentTask(getSelectedTask(),
                        getOrchestrationTasks()) == null;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * An If may go at the top level, or beside a task or into a condition whose owner is a
     * top-level loop. Example: a condition of a top-level loop gives true, while a condition of an
     * If, or of a loop nested elsewhere, gives false. A selected target, failure branch or text
     * finds no parent and gives true.
     */
    public boolean canAddIfTask() {
        MvTask parentTask = null;
        if (this.getSelectedElement() != null) {

            if (this.getSelectedElement().isConditionElement()) {
                parentTask = OrchestrationDiagramSearchHelper.getParentTask(getSelectedCondition(),
                        getOrchestrationTasks());
            }

            if (this.getSelectedElement().isTaskElement()) {
                parentTask = OrchestrationDiagramSearchHelper.getParentTask(getSelectedTask(),
                        getOrchestrationTasks());
            }
        }

        if (parentTask != null) {
            MvTask grandparentTask = OrchestrationDiagramSearchHelper.getParentTask(parentTask,
                    getOrchestrationTasks());
            if (grandparentTask == null && OrchestrationTaskVerificator.isLoopTask(parentTask)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same placement rule as canAddTargetSpecificTask, applied to loop tasks.
     */
    public boolean canAddLoopTask() {
        if (this.getSelectedElement() != null) {
            if (this.getSelectedElement().isTaskElement()) {
                return OrchestrationDiagramSearchHelper.getParentTask(getSelectedTask(),
                        getOrchestrationTasks()) == null;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Re-attaches the selection after a rebuild and refreshes its style from the task's active
     * flag. It reads the model field directly, so getModel must have run before. When the stored
     * id is gone, a task is found again by name, and any other kind of element falls back to the
     * first element.
     */
    public void updateSelectedElement() {
        if (this.getSelectedElement() != null) {

            Element element = model.findElement(getSelectedElement().getId());
            if (element == null) {
                if (getSelectedElement().isTaskElement()) {
                    element = findElementByTaskName(model, getSelectedElement().getTask().getName());
                } else if (CollectionUtils.isNotEmpty(model.getElements())) {
                    element = model.getElements().get(0);
                }
                if (element != null) {
                    setSelectedElement((OrchestrationElement) element.getData());
                }
            }

            final MvTask task = getSelectedTask();
            if (task != null && element != null) {

                // Rebuilds the class list with the selected class first. It drops the disabled
                // class for an active task and appends it for an inactive one. Example: an active
                // task styled 'ui-diagram-orchestration-element ui-diagram-orchestration-disabled'
                // becomes 'ui-diagram-orchestration-selected ui-diagram-orchestration-element'.
                // Nothing is appended when the element had no style class.
                final StringBuilder styleClasses = new StringBuilder(CSS_UI_DIAGRAM_SELECTED);
                if (StringUtils.isNotBlank(element.getStyleClass())) {
                    for (String styleClass : element.getStyleClass().split("\\s")) {
                        if (StringUtils.isNotBlank(styleClass)
                                && !(BooleanUtils.toBoolean(task.getActive())
                                        && styleClass.trim().equals(CSS_UI_DIAGRAM_DISABLED))
                                && !styleClass.equals(CSS_UI_DIAGRAM_SELECTED)) {
                            styleClasses.append(" " + styleClass.trim());
                        }
                    }
                    if (!(BooleanUtils.toBoolean(task.getActive()))) {
                        styleClasses.append(" " + CSS_UI_DIAGRAM_DISABLED);
                    }
                }

                element.setStyleClass(styleClasses.toString());
            }
        }

    }

    /**
     * Looked up by bean name from the Spring context on each call rather than held in a field, so
     * no service reference becomes part of this Serializable object's state.
     */
    protected ProjectService getProjectService() {
        return AppContext.get().getBean("projectService", ProjectService.class);
    }

    /**
     * Fetched the same way on every regeneration and by canAddNewTargets, to read the project's
     * targets.
     */
    protected DataDictionaryService getDataDictionaryService() {
        return AppContext.get().getBean("dataDictionaryService", DataDictionaryService.class);
    }


}
