/*
 * Diagram node marking that an orchestration job awaits approval, with the fixed label "APPROVAL"
 * and info text built from the job's environment type, its deployment approval groups and the
 * request note.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ApprovalNeededElement extends AbstractJobElement {
	private static final long serialVersionUID = -1446057474604035270L;

	public ApprovalNeededElement(final OrchestrationJob job) {
		super(job);
	}

	@Override
	public String getLabel() {
		return "APPROVAL";
	}

	@Override
	public String getInfo() {
		// With no environment type the info is empty; otherwise each part ends in a newline, e.g.
		// environment PROD with groups ops and qa and no note gives "Environment: PROD\nDeployment
		// Approval Groups: \nops\nqa\n".
		if (getJob().getEnvType() != null) {
			final StringBuilder infoBuilder = new StringBuilder();

			infoBuilder.append("Environment: ").append(getJob().getEnvTypeName()).append("\n");

			if (CollectionUtils.isNotEmpty(getJob().getEnvType().getDeploymentApprovalGroups())) {
				infoBuilder.append("Deployment Approval Groups: \n");
				for (final String approvalGroup : getJob().getEnvType().getDeploymentApprovalGroups()) {
					infoBuilder.append(approvalGroup).append("\n");
				}
			}
			if (StringUtils.isNotBlank(getJob().getNote())) {
				infoBuilder.append("Request Reason: ").append(getJob().getNote()).append("\n");
			}

			return infoBuilder.toString();
		}
		return "";
	}

	/**
	 * The narrower return type holds because the constructor accepts only an OrchestrationJob.
	 */
	@Override
	public OrchestrationJob getJob() {
		return (OrchestrationJob) getData();
	}
}
