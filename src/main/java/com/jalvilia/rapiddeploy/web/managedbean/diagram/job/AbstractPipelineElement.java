/*
 * Diagram node whose data is a Pipeline, read back by casting, leaving label, info and
 * selectability to subclasses.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;

public abstract class AbstractPipelineElement extends AbstractElement {
	private static final long serialVersionUID = -8283538656897399536L;

	public AbstractPipelineElement(final Pipeline pipeline) {
		super(pipeline);
	}

	public Pipeline getPipeline() {
		return (Pipeline) getData();
	}
}
