/*
 * Non-selectable end node of a pipeline diagram whose data is always the public constant "Finish",
 * so its info is "Finish" and its label "<br>Finish".
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

/**
 * Diagram element to represent the finish of the pipeline
 * 
 */
public class FinishPipelineElement extends AbstractElement {
	public static final String FINISH = "Finish";
	private static final long serialVersionUID = 6853885745720786586L;

	public FinishPipelineElement() {
		super(FINISH);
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
