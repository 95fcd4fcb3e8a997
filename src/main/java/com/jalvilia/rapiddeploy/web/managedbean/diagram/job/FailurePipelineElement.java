/*
 * Selectable node for a pipeline's failure branch, named by the pipeline's failure name, or
 * "Failure" when that name is blank or the pipeline is null.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;

import org.apache.commons.lang3.StringUtils;

public class FailurePipelineElement extends AbstractPipelineElement {
	private static final long serialVersionUID = 1285947525400385882L;

	public FailurePipelineElement(final Pipeline pipeline) {
		super(pipeline);
	}

	@Override
	public String getLabel() {
		if (getPipeline() != null && StringUtils.isNotBlank(getPipeline().getFailureName())) {
			return "<br>" + getPipeline().getFailureName();
		} else {
			return "<br>Failure";
		}
	}

	@Override
	public String getInfo() {
		final StringBuilder info = new StringBuilder();

		if (getPipeline() != null && StringUtils.isNotBlank(getPipeline().getFailureName())) {
			info.append(getPipeline().getFailureName());
		} else {
			info.append("Failure");
		}
		info.append(" Pipeline Job");
		// Info ends with the retry setting, e.g. failure name "Rollback" with retry on gives
		// "Rollback Pipeline Job\nRetry Enabled"; a null pipeline reads "Retry Disabled".
		info.append("\nRetry ").append(getPipeline() != null && getPipeline().isRetryEnabled() ? "Enabled" : "Disabled");

		return info.toString();
	}

	@Override
	public boolean isSelectable() {
		return true;
	}
}
