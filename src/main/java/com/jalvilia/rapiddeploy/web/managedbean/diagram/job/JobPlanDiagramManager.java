/*
 * Builds a PrimeFaces diagram model of a job plan's pipelines and their rollback pipelines, and
 * tracks which diagram elements are selected. getModel creates the model lazily and rebuilds it
 * whenever the reset flag is set. Each pipeline is laid out by JobPlanModelHelper, which is given
 * this object as the PipelineDiagramGenerator, while createElement styles each element and adds it
 * to the same model. Selection state outlives a rebuild, so createElement marks the rebuilt
 * element that matches the previous selection. getHeight and getWidth repeat the layout arithmetic
 * so the diagram's size fits the generated rows and columns.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.primefaces.model.diagram.DefaultDiagramModel;
import org.primefaces.model.diagram.Element;

public class JobPlanDiagramManager implements PipelineDiagramGenerator, Serializable {

    private static final long serialVersionUID = 4657376557023409883L;
    private static final String CSS_UI_DIAGRAM_ELEMENT = "ui-diagram-pipeline-element";
    private static final String CSS_UI_SELECTABLE_DIAGRAM = "ui-selectable-pipeline-diagram-element";
    private static final String CSS_UI_DIAGRAM_SELECTED = "ui-diagram-pipeline-selected";

    private DefaultDiagramModel model;
    /**
     * The single selected element; every call to setSelectedElement also resets
     * multipleSelectedElements to contain just this element.
     */
    private AbstractElement selectedElement;
    private JobPlanData jobPlanData;
    /**
     * When false, createElement adds no selectable or selected style classes.
     */
    private final boolean selectableDiagram;
    private List<AbstractElement> multipleSelectedElements = new ArrayList<>();

    /**
     * When true, the next getModel call clears the flag and rebuilds the model from the job plan
     * data.
     */
    @Getter
    @Setter
    private boolean resetModel = false;

    /**
     * Multiplies only the computed height; the two-argument constructor passes 1, so the height is
     * not scaled.
     */
    private final float heightFactor;

    public JobPlanDiagramManager(JobPlanData jobPlanData, boolean selectableDiagram) {
        this(jobPlanData, selectableDiagram, 1f);
    }

    public JobPlanDiagramManager(JobPlanData jobPlanData, boolean selectableDiagram, float heightFactor) {
        this.jobPlanData = jobPlanData;
        this.selectableDiagram = selectableDiagram;
        this.heightFactor = heightFactor;
    }

    /**
     * Substitutes an empty JobPlanData when none was given, so the layout loops below never see a
     * null.
     */
    protected JobPlanData getJobPlanData() {
        if (jobPlanData == null) {
            jobPlanData = new JobPlanData();
        }
        return jobPlanData;
    }

    public void resetModel() {
        setResetModel(true);
    }

    public DefaultDiagramModel getModel() {
        if (model == null) {
            model = new DefaultDiagramModel();
            setResetModel(true);
        }

        if (isResetModel()) {
            // The flag is cleared before generating because createElement calls getModel during
            // generation; with the flag still set, that nested call would start another rebuild.
            setResetModel(false);
            generateModel(getModel());
        }

        return model;
    }

    private void generateModel(DefaultDiagramModel modelParam) {
        JobPlanModelHelper.createDefaultModel(modelParam);
        // Each pipeline takes 12 units of height per row it reports. A pipeline with 2 rows
        // starting at y 3 moves the next pipeline to y 27, and its rollback pipeline, if any, is
        // placed directly beneath it.
        float y = 3;
        float maxYElements;
        for (Pipeline pipeline : getJobPlanData().getPipelines()) {
            maxYElements = JobPlanModelHelper.generatePipeline(y, pipeline, modelParam, this);
            y = y + (12 * maxYElements);

            if (pipeline.hasRollbackPipeline()) {
                maxYElements = JobPlanModelHelper.generatePipeline(y, pipeline.getRollbackPipeline(),
                        modelParam, this);
                y = y + (12 * maxYElements);
                // Joins the bottom anchor of the main pipeline's element to the left anchor of its
                // rollback pipeline's element.
                JobPlanModelHelper.createConnection(
                        JobPlanModelHelper.findModelElement(pipeline, modelParam),
                        JobPlanModelHelper.ANCHOR_BOTTOM,
                        JobPlanModelHelper.findModelElement(pipeline.getRollbackPipeline(), modelParam),
                        JobPlanModelHelper.ANCHOR_LEFT, null, null, modelParam::connect);
            }
        }
    }

    public float getHeight() {
        float height = 3;
        for (Pipeline pipeline : getJobPlanData().getPipelines()) {
            height = height + (12 * JobPlanModelHelper.getMaxYElements(pipeline));
            if (pipeline.hasRollbackPipeline()) {
                height = height
                        + (12 * JobPlanModelHelper.getMaxYElements(pipeline.getRollbackPipeline()));
            }
        }
        // Follows the same y arithmetic as generateModel, plus a 12-unit bottom margin. One
        // pipeline with 2 rows and no rollback gives (3 + 24 + 12) * heightFactor, which is 39 at
        // factor 1.
        return (height + 12) * heightFactor;
    }

    public float getWidth() {
        float width = 0;
        for (Pipeline pipeline : getJobPlanData().getPipelines()) {
            width = Math.max(width, JobPlanModelHelper.getXElements(pipeline));
            if (pipeline.hasRollbackPipeline()) {
                width = Math.max(width, JobPlanModelHelper.getXElements(pipeline.getRollbackPipeline()));
            }
        }
        // Uses the widest pipeline or rollback pipeline, counted in elements. A widest count of 4
        // gives 5 + 68 = 73.
        return 5 + (17 * width);
    }

    @Override
    public Collection<IPluginPipelineStep> getAllStepPlugins() {
        return getJobPlanService().getAllStepPlugins();
    }

    @Override
    public Element createElement(float x, float y, String styleClass, AbstractElement jobPlanElement) {
        Element element = JobPlanModelHelper.createDefaultElement(x, y, jobPlanElement);
        StringBuilder styleClasses = new StringBuilder(CSS_UI_DIAGRAM_ELEMENT);
        if (StringUtils.isNotBlank(styleClass)) {
            styleClasses.append(" " + styleClass);
        }
        if (selectableDiagram) {
            if (jobPlanElement.isSelectable()) {
                styleClasses.append(" " + CSS_UI_SELECTABLE_DIAGRAM);
            }
            // With no current selection, the first element created becomes selected and then
            // serves as the selection for the comparisons that follow. Otherwise, only an element
            // of the same class with equal data gets the selected style, and it replaces the old
            // selection so the selection refers to the rebuilt instance.
            if (getSelectedElement() == null ||
                    (getSelectedElement().getClass().equals(jobPlanElement.getClass()) &&
                            getSelectedElement().getData().equals(jobPlanElement.getData()))) {
                styleClasses.append(" " + CSS_UI_DIAGRAM_SELECTED);
                setSelectedElement(jobPlanElement);
            }
        }
        element.setStyleClass(styleClasses.toString());
        getModel().addElement(element);
        return element;
    }

    /**
     * Replaces any multi-selection with a list holding just the new element, or an empty list for
     * null.
     */
    public void setSelectedElement(AbstractElement selectedElement) {
        this.selectedElement = selectedElement;
        multipleSelectedElements.clear();
        if (selectedElement != null) {
            multipleSelectedElements.add(selectedElement);
        }
    }

    /**
     * Returns the AbstractElement stored as data on the model element the helper finds for this
     * data, or null if there is none or its data is of another type.
     */
    public AbstractElement findElement(Object data) {
        Element element = JobPlanModelHelper.findModelElement(data, getModel());
        if (element != null && element.getData() instanceof AbstractElement) {
            return (AbstractElement) element.getData();
        }
        return null;
    }

    /**
     * Needs an exact class match, so an element whose data is a subclass of clazz is skipped. The
     * first match in the helper's list wins.
     */
    public AbstractElement findElement(Object data, Class<? extends AbstractElement> clazz) {
        List<Element> elements = JobPlanModelHelper.findModelElements(data, getModel());
        if (CollectionUtils.isNotEmpty(elements)) {
            for (Element element : elements) {
                if (element != null && element.getData() instanceof AbstractElement &&
                        element.getData().getClass().equals(clazz)) {
                    return (AbstractElement) element.getData();
                }
            }
        }
        return null;
    }

    public AbstractElement getSelectedElement() {
        return selectedElement;
    }

    /**
     * Strips the selected style from the currently selected element before switching. If elementId
     * matches nothing or has no data, the old selection stays in place without its style.
     */
    public void selectElement(String elementId) {
        Element element = null;
        if (getSelectedElement() != null) {
            element = getModel().findElement(getSelectedElement().getId());
            if (element != null && StringUtils.isNotBlank(element.getStyleClass())) {
                element.setStyleClass(
                        element.getStyleClass().replace(CSS_UI_DIAGRAM_SELECTED, "").trim());
            }
        }
        element = getModel().findElement(elementId);
        if (element != null && element.getData() != null) {
            setSelectedElement((AbstractElement) element.getData());
        }
    }

    /**
     * Toggles membership of the clicked element in the multi-selection; the single selectedElement
     * field is left unchanged.
     */
    public void multipleSelectElement(String elementId) {
        Element element = getModel().findElement(elementId);
        if (element != null && element.getData() instanceof AbstractElement) {
            AbstractElement selectedElement = (AbstractElement) element.getData();
            if (multipleSelectedElements.contains(selectedElement)) {
                multipleSelectedElements.remove(selectedElement);
            } else {
                multipleSelectedElements.add(selectedElement);
            }
        }
    }

    public List<AbstractElement> getMultipleSelectedElements() {
        return multipleSelectedElements;
    }

    /**
     * A list with one element counts as a normal single selection, so multi-selection mode starts
     * at two elements.
     */
    public boolean isMultipleSeleccionMode() {
        return multipleSelectedElements != null && multipleSelectedElements.size() > 1;
    }

    /**
     * Looked up from the application context on each call instead of being held in a field.
     */
    private JobPlanService getJobPlanService() {
        return AppContext.get().getBean("jobPlanService", JobPlanService.class);
    }

}
