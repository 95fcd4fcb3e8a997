package com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class OrchestrationElement represents decorated element data and short information to be displayed on the canvas.
 */
public class OrchestrationElement implements Serializable {

    /**
     * Generated Serial Version UID.
     */
    private static final long serialVersionUID = -5339617310143278339L;

    /** The from elements. */
    private List<OrchestrationElement> fromElements = new ArrayList<OrchestrationElement>();

    /** The to elements. */
    private List<OrchestrationElement> toElements = new ArrayList<OrchestrationElement>();

    /** The data. */
    private Object data;

    /**
     * Instantiates a new orchestration element.
     * 
     * @param data
     *            the data that will be decorated
     */
    public OrchestrationElement(Object data) {
        this.data = data;
    }

    /**
     * Gets the data.
     * 
     * @return the data
     */
    public Object getData() {
        return data;
    }

    /**
     * Gets the id as the simple class name + @ + identity hash code of this element.
     * 
     * @return the id
     */
    public String getId() {
        // The id depends on object identity, not on the data, so two elements wrapping the same
        // data get different ids, and the id does not survive serialization.
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    /**
     * Gets the label to be displayed on diagram.
     * 
     * @return the label
     */
    public String getLabel() {
        // The label starts with a line break so the text sits below the top edge of the drawn
        // node.
        StringBuilder sb = new StringBuilder("<br>");
        if (isTargetElement()) {
            sb.append("Target");
        } else if (isTaskElement()) {
            if (OrchestrationTaskVerificator.isInitialisationTask(getTask())) {
                sb.append("Start");
            } else if (OrchestrationTaskVerificator.isFinalisationTask(getTask())) {
                sb.append("Finish");
            } else {
                // The cut-off lengths (16 for tasks, 9 for conditions and branches) are counted in
                // characters and include the trailing "..." that abbreviate adds.
                sb.append(StringUtils.abbreviate(getTask().getName(), 16));
            }
        } else if (isTextElement()) {
            // Text elements are added in full, not shortened.
            sb.append(getText());
        } else if (isConditionElement()) {
            sb.append(StringUtils.abbreviate(getCondition().getName(), 9));
        } else if (isFailureBranchElement()) {
            sb.append(StringUtils.abbreviate(getFailureBranch().getName(), 9));
        }
        // If the data matches none of the types, the label is just "<br>".
        return sb.toString();
    }

    /**
     * Gets the short information of element.
     * 
     * @return the info
     */
    public String getInfo() {
        // The type checks run in a different order here than in getLabel. This is harmless because
        // each check tests a distinct type.
        if (isTargetElement()) {
            return getTarget().getName();
        } else if (isConditionElement()) {
            return getCondition().getName();
        } else if (isTaskElement()) {
            return getTask().getName();
        } else if (isTextElement()) {
            return getText();
        } else if (isFailureBranchElement()) {
            return getFailureBranch().getName();
        }
        // An empty string rather than null is returned for unknown or null data.
        return "";
    }

    /**
     * Checks if represent task data element.
     * 
     * @return true, if is task element
     */
    public boolean isTaskElement() {
        return data instanceof MvTask;
    }

    /**
     * Gets the task.
     * 
     * @return the task
     */
    public MvTask getTask() {
        if (isTaskElement()) {
            return (MvTask) data;
        }
        return null;
    }

    /**
     * Checks if represent target data element.
     * 
     * @return true, if is target element
     */
    public boolean isTargetElement() {
        return data instanceof MvTarget;
    }

    /**
     * Gets the target.
     * 
     * @return the target
     */
    public MvTarget getTarget() {
        if (isTargetElement()) {
            return (MvTarget) data;
        }
        return null;
    }

    /**
     * Checks if represent condition data element.
     * 
     * @return true, if is condition element
     */
    public boolean isConditionElement() {
        return data instanceof MvCondition;
    }

    /**
     * Gets the condition.
     * 
     * @return the condition
     */
    public MvCondition getCondition() {
        if (isConditionElement()) {
            return (MvCondition) data;
        }
        return null;
    }

    /**
     * Checks if represent failure branch data element.
     * 
     * @return true, if is failure branch element
     */
    public boolean isFailureBranchElement() {
        return data instanceof MvFailureBranch;
    }

    /**
     * Gets the failure branch.
     * 
     * @return the failure branch
     */
    public MvFailureBranch getFailureBranch() {
        if (isFailureBranchElement()) {
            return (MvFailureBranch) data;
        }
        return null;
    }

    /**
     * Checks if represent Text line data element.
     * 
     * @return true, if is text element
     */
    public boolean isTextElement() {
        return data instanceof String;
    }

    /**
     * Gets the text.
     * 
     * @return the text
     */
    public String getText() {
        if (isTextElement()) {
            return (String) data;
        }
        return null;
    }

    /**
     * Gets the from elements.
     * 
     * @return the from elements
     */
    public List<OrchestrationElement> getFromElements() {
        return fromElements;
    }

    /**
     * Gets the to elements.
     * 
     * @return the to elements
     */
    public List<OrchestrationElement> getToElements() {
        return toElements;
    }

    /**
     * Gets the condition names.
     * 
     * @return the condition names
     */
    public static List<String> getConditionNames() {
        // The order is "true" then "false". Each call builds a new fixed-size list, so callers
        // cannot add to it.
        return Arrays.asList("true", "false");
    }

}
