package com.jalvilia.rapiddeploy.web.managedbean.print;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled level of the dashboard's print layout: the table holds rows, a row holds columns and a
 * column holds its charts ({@link ChartTO}).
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
