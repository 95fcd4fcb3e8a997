/*
 * Serializable holder for an orchestration's title and diagram, stored in the session and read by
 * the orchestration print view.
 */
package com.jalvilia.rapiddeploy.web.managedbean.print;

import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationDiagramManager;

import java.io.Serializable;

public class OrchestrationTO implements Serializable {

	private static final long serialVersionUID = 3416921723616278258L;

	private String title;
	/**
	 * Must stay serializable along with its contents, because it travels in the session.
	 */
	private OrchestrationDiagramManager diagram;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public OrchestrationDiagramManager getDiagram() {
		return diagram;
	}

	public void setDiagram(OrchestrationDiagramManager diagram) {
		this.diagram = diagram;
	}
}
