package com.jalvilia.rapiddeploy.domain.job;

import java.io.Serializable;

/**
 * A named value a job's tasks set, carried back from the target to the job.
 */
public class JobVariable implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;

	public JobVariable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
