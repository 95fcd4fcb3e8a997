/*
 * Serializable holder for a job plan's title and diagram, passed through the session to the job
 * plan print view.
 */
package com.jalvilia.rapiddeploy.web.managedbean.print;

import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.JobPlanDiagramManager;

import java.io.Serializable;

public class JobPlanTO implements Serializable {

	private static final long serialVersionUID = 3416921723616278258L;

	private String title;
	/**
	 * Must stay serializable along with its contents, because it is kept in the session.
	 */
	private JobPlanDiagramManager diagram;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public JobPlanDiagramManager getDiagram() {
		return diagram;
	}

	public void setDiagram(JobPlanDiagramManager diagram) {
		this.diagram = diagram;
	}
}
