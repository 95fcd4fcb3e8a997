package com.jalvilia.rapiddeploy.domain.jobplan;

import java.io.Serializable;

/**
 * What a pipeline step does besides running its jobs; the pipeline step plugins handle the kinds.
 */
public abstract class AbstractStepAction implements Serializable {
	private static final long serialVersionUID = 1L;
}
