/*
 * Diagram node whose data is an AbstractJob, read back through a cast getter; job nodes are
 * selectable unless a subclass overrides it.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;

public abstract class AbstractJobElement extends AbstractElement {
	private static final long serialVersionUID = -8185720423227942935L;

	public AbstractJobElement(final AbstractJob job) {
		super(job);
	}

	public AbstractJob getJob() {
		return (AbstractJob) getData();
	}

	@Override
	public boolean isSelectable() {
		return true;
	}
}
