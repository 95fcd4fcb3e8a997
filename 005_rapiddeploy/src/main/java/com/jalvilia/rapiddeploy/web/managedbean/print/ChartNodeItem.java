package com.jalvilia.rapiddeploy.web.managedbean.print;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled node of the charts print layout: the table holds rows, a row holds columns, a column holds its charts
 * (ChartTO). Handed to the print view through the session.
 */
public class ChartNodeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private final List<Serializable> items = new ArrayList<Serializable>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Serializable> getItems() {
		return items;
	}
}
