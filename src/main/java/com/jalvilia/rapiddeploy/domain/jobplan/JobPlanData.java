package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The content of a job plan: its pipelines in order, the failure pipelines among them, and how runs
 * of the plan are executed.
 */
@XmlRootElement(name = "JobPlanData")
@XmlAccessorType(XmlAccessType.FIELD)
public class JobPlanData implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private JobPlanExecutionPolicy executionPolicy = JobPlanExecutionPolicy.Individual;
	@XmlElement(name = "pipeline")
	private List<Pipeline> pipelines = new ArrayList<>();

	public List<Pipeline> getPipelines() {
		return pipelines;
	}

	public JobPlanExecutionPolicy getExecutionPolicy() {
		return executionPolicy;
	}

	public void setExecutionPolicy(JobPlanExecutionPolicy executionPolicy) {
		this.executionPolicy = executionPolicy;
	}

	public void addPipeline(Pipeline pipeline) {
		adopt(pipeline);
		pipelines.add(pipeline);
	}

	/**
	 * Inserts the pipeline right after the given one.
	 */
	public void addPipeline(Pipeline previous, Pipeline pipeline) {
		adopt(pipeline);
		pipelines.add(pipelines.indexOf(previous) + 1, pipeline);
	}

	/**
	 * A failure pipeline whose name another failure pipeline of this plan already has is renamed.
	 */
	private void adopt(Pipeline pipeline) {
		pipeline.setJobPlan(this);
		if (pipeline.isFailure() && (StringUtils.isBlank(pipeline.getFailureName()) || findFailurePipeline(pipeline.getFailureName()) != null)) {
			pipeline.setFailureName(newFailureName());
		}
	}

	String newFailureName() {
		int number = 1;
		while (findFailurePipeline(Pipeline.FAILURE_NAME_PREFIX + number) != null) {
			number++;
		}
		return Pipeline.FAILURE_NAME_PREFIX + number;
	}

	/**
	 * Returns the index the pipeline had.
	 */
	public int removePipeLine(Pipeline pipeline) {
		int index = pipelines.indexOf(pipeline);
		pipelines.remove(index);
		return index;
	}

	public List<Pipeline> findAllFailurePipelines() {
		List<Pipeline> failurePipelines = new ArrayList<>();
		for (Pipeline pipeline : pipelines) {
			if (pipeline.isFailure()) {
				failurePipelines.add(pipeline);
			}
		}
		return failurePipelines;
	}

	public Pipeline findFailurePipeline(String failureName) {
		for (Pipeline pipeline : pipelines) {
			if (pipeline.isFailure() && StringUtils.equals(pipeline.getFailureName(), failureName)) {
				return pipeline;
			}
		}
		return null;
	}

	/**
	 * Points the steps and jobs that name the old failure pipeline at the new name, in every
	 * pipeline and rollback pipeline.
	 */
	public void renameFailurePipelineRefs(String oldName, String newName) {
		for (Pipeline pipeline : pipelines) {
			pipeline.renameFailurePipelineRefs(oldName, newName);
			if (pipeline.hasRollbackPipeline()) {
				pipeline.getRollbackPipeline().renameFailurePipelineRefs(oldName, newName);
			}
		}
	}

	private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		for (Pipeline pipeline : pipelines) {
			pipeline.setJobPlan(this);
		}
	}
}
