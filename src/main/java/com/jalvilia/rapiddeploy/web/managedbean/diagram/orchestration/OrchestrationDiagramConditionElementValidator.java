package com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.orchestration.tasks.utils.IfTask;

import java.util.Arrays;
import java.util.List;

/**
 * The Class OrchestrationDiagramConditionElementValidator checks that the expected conditions are defined.
 */
public class OrchestrationDiagramConditionElementValidator {

    /**
     * Checks if all conditions defined.
     * 
     * @param conditions
     *            the conditions
     * @param conditionTaskName
     *            the condition task name
     * @return true, if all conditions defined
     */
    public static boolean isAllConditionDefined(List<MvCondition> conditions, String conditionTaskName) {
        // Only the If task needs both the "true" and "false" conditions; every other condition
        // task needs only a "true" condition.
        List<String> conditionNameString = conditionTaskName.equals(IfTask.class.getName()) ? OrchestrationElement.getConditionNames()
                : Arrays.asList("true");
        // Every required name must match at least one condition, so extra or duplicate conditions
        // are allowed, and an empty conditions list fails.
        for (String conditionName : conditionNameString) {
            boolean found = false;
            for (MvCondition condition : conditions) {
                if (condition.getName().equals(conditionName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
