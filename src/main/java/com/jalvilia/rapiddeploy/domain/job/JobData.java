package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a job runs with: the orchestration and data dictionary of a deployment, or the pipeline of
 * a job plan run with the failure pipelines it refers to, and the job variables.
 */
public class JobData implements Serializable {
	private static final long serialVersionUID = 1L;

	private BatchDefinition batchDefinition;
	private DataDictionary dataDictionary;
	private Pipeline pipeline;
	private List<Pipeline> failurePipelines = new ArrayList<>();
	private List<JobVariable> variables = new ArrayList<>();

	public BatchDefinition getBatchDefinition() {
		return batchDefinition;
	}

	public void setBatchDefinition(BatchDefinition batchDefinition) {
		this.batchDefinition = batchDefinition;
	}

	public DataDictionary getDataDictionary() {
		return dataDictionary;
	}

	public void setDataDictionary(DataDictionary dataDictionary) {
		this.dataDictionary = dataDictionary;
	}

	public Pipeline getPipeline() {
		return pipeline;
	}

	public void setPipeline(Pipeline pipeline) {
		this.pipeline = pipeline;
	}

	public List<Pipeline> getFailurePipelines() {
		return failurePipelines;
	}

	public List<JobVariable> getVariables() {
		return variables;
	}
}
