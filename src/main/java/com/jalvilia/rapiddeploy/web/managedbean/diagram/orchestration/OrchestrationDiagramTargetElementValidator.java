package com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;

import java.util.Collection;
import java.util.List;

/**
 * The Class OrchestrationDiagramTargetElementValidator checks that the expected targets are defined.
 */
public class OrchestrationDiagramTargetElementValidator {

    /**
     * Checks if all targets defined.
     * 
     * @param targetNames
     *            the target names
     * @param targets
     *            the targets
     * @return true, if all targets defined
     */
    public static boolean isAllTargetsDefined(Collection<String> targetNames, List<MvTarget> targets) {
        // An empty targetNames always gives true. Names are matched exactly, and extra targets are
        // ignored.
        for (String targetName : targetNames) {
            boolean found = false;
            for (MvTarget target : targets) {
                if (target.getName().equals(targetName)) {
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
