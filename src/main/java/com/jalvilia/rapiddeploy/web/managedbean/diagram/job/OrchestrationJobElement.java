/*
 * Renders an orchestration job as a diagram node: getLabel builds HTML with each value escaped and
 * abbreviated to maxWidth, and getInfo builds a plain newline-separated summary. A job with a
 * blank project name shows a placeholder asking for a double click.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class OrchestrationJobElement extends AbstractJobElement {

	private static final long serialVersionUID = -8185720423227942935L;

	/**
	 * Characters per label line; JobPlanModelHelper passes 20 for plain jobs and 15 beside an
	 * approval marker. StringUtils.abbreviate needs at least 4.
	 */
	private final int maxWidth;
	
	public OrchestrationJobElement(OrchestrationJob job, int maxWidth) {
		super(job);
		this.maxWidth = maxWidth;
	}

	@Override
	public String getLabel() {
		StringBuilder sb = new StringBuilder();
		if (StringUtils.isNotBlank(getJob().getProjectName())) {
			sb.append("<b><font color=\"#9CDCFF\">" + StringEscapeUtils.escapeHtml4(StringUtils.abbreviate(getJob().getProjectName(), maxWidth)) + "</font></b>");
			
			// Server, environment and application appear only when all three are non-blank;
			// otherwise the target name stands alone.
			if (StringUtils.isNotBlank(getJob().getServerName()) && StringUtils.isNotBlank(getJob().getEnvironmentName()) && StringUtils.isNotBlank(getJob().getApplicationName())) {
			    sb.append("<br><font color=\"#FFFFFF\">" + StringEscapeUtils.escapeHtml4(StringUtils.abbreviate(getJob().getServerName(), maxWidth)) + "</font>");
	            sb.append("<br><font color=\"#FFFFFF\">" + StringEscapeUtils.escapeHtml4(StringUtils.abbreviate(getJob().getEnvironmentName(), maxWidth)) + "</font>");
	            sb.append("<br><font color=\"#FFFFFF\">" + StringEscapeUtils.escapeHtml4(StringUtils.abbreviate(getJob().getApplicationName(), maxWidth)) + "</font>");
	        } else {
	            sb.append("<br><font color=\"#FFFFFF\">" + StringEscapeUtils.escapeHtml4(StringUtils.abbreviate(getJob().getTargetName(), maxWidth)) + "</font>");
	        }
			sb.append("<br><b><font color=\"#00466D\">" + StringEscapeUtils.escapeHtml4(StringUtils.abbreviate(getJob().getEnvTypeName(), maxWidth)) + "</font></b>");
			// Reversing around abbreviate keeps the end of the version: with width 20, a
			// 25-character version shows "..." and its last 17 characters.
			sb.append("<br><i><font color=\"#C9C9C9\">" + StringEscapeUtils.escapeHtml4(StringUtils.reverse(StringUtils.abbreviate(StringUtils.reverse(getJob().getVersion()), maxWidth))) + "</font></i>");
		} else {
			sb.append("<br><h2><font color=\"#FF335E\">(empty)</font></h2>");
			sb.append("<i><font color=\"#FFFFA9\">Double click to edit</font></i>");
		}
		return sb.toString();
	}

	@Override
	public String getInfo() {
		// Unlike getLabel, nothing here is escaped or shortened.
		if (StringUtils.isNotBlank(getJob().getProjectName())) {
			return "Project: " + getJob().getProjectName() + "\nTarget: " + getJob().getTargetName() + "\nType: " + getJob().getEnvTypeName() + "\nVersion: " + getJob().getVersion();
		}
		return "Please edit this job and fill in empty fields.";
	}

	@Override
	public OrchestrationJob getJob() {
		return (OrchestrationJob) getData();
	}
}
