package com.jalvilia.rapiddeploy.orchestration.tasks;

/**
 * Holds per-target task lists like TargetSpecificOrchestrationTask; only the list of the target
 * the job deploys to runs.
 */
public class EnvironmentSpecificOrchestrationTask extends TargetSpecificOrchestrationTask {
}
