/*
 * Non-selectable diagram node whose data is a failure pipeline name; its info is that name, and
 * its label is the same name after an HTML line break.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

/**
 * Diagram element to represent the Failure Pipeline branch exists
 * 
 */
public class FailureBranchElement extends AbstractElement {
	private static final long serialVersionUID = 6853885745720786586L;

	public FailureBranchElement(final String failurePipelineName) {
		super(failurePipelineName);
	}

	@Override
	public String getLabel() {
		return "<br>" + getInfo();
	}

	@Override
	public String getInfo() {
		return getData().toString();
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

}
