package com.jalvilia.rapiddeploy.domain.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The job data sent to a target as a file and read back from it after the run.
 */
public class JobTransferObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private Collection<JobVariable> jobVariables = new ArrayList<>();

	public Collection<JobVariable> getJobVariables() {
		return jobVariables;
	}

	public void setJobVariables(Collection<JobVariable> jobVariables) {
		this.jobVariables = new ArrayList<>(jobVariables);
	}
}
