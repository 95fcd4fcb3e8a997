package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * How runs of the same job plan relate to each other.
 */
public enum JobPlanExecutionPolicy {
	Individual("Individual", "Every run of the plan executes on its own, alongside other runs of the plan."),
	Sequential("Sequential", "A run of the plan waits until the previous run of the plan has finished.");

	private final String label;
	private final String description;

	JobPlanExecutionPolicy(String label, String description) {
		this.label = label;
		this.description = description;
	}

	public String getLabel() {
		return label;
	}

	public static String getPolicyDescription(JobPlanExecutionPolicy policy) {
		return policy != null ? policy.description : null;
	}
}
