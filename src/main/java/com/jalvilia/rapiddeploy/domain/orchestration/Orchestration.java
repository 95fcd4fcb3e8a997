package com.jalvilia.rapiddeploy.domain.orchestration;

import java.io.Serializable;

/**
 * The orchestration of a project as the editor holds it.
 */
public class Orchestration implements Serializable {

	private static final long serialVersionUID = -3120474036018245315L;

	private BatchDefinition batchDefinition;

	public BatchDefinition getBatchDefinition() {
		return batchDefinition;
	}

	public void setBatchDefinition(BatchDefinition batchDefinition) {
		this.batchDefinition = batchDefinition;
	}
}
