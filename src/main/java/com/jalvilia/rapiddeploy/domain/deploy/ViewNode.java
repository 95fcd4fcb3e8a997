package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree views of servers, environments, targets, projects and versions.
 */
public class ViewNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private String colour;
	private boolean filled;
	private boolean expanded;
	private final List<ViewNode> children = new ArrayList<>();

	public ViewNode() {
	}

	public ViewNode(String name, String description, boolean filled, boolean expanded) {
		this.name = name;
		this.description = description;
		this.filled = filled;
		this.expanded = expanded;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getColour() {
		return colour;
	}

	public boolean isFilled() {
		return filled;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public List<ViewNode> getChildren() {
		return children;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFilled(boolean filled) {
		this.filled = filled;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
