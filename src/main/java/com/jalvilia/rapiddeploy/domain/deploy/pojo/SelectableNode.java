package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A node of a project's target tree (server, environment, application). The tree links, the lock
 * and the enabled flag are view state only; nothing of it is persisted or written as XML.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class SelectableNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private String selectableNodeName;
	@XmlTransient
	private SelectableNode parent;
	@XmlTransient
	private final List<SelectableNode> children = new ArrayList<>();
	private boolean enabled = true;
	private Boolean locked;

	public String getSelectableNodeName() {
		return selectableNodeName;
	}

	public void setSelectableNodeName(String selectableNodeName) {
		this.selectableNodeName = selectableNodeName;
	}

	/**
	 * The parent, typed as the caller expects it: an application's parent is its environment, an
	 * environment's its server.
	 */
	@SuppressWarnings("unchecked")
	public <T extends SelectableNode> T getParent() {
		return (T) parent;
	}

	public void setParent(SelectableNode parent) {
		this.parent = parent;
	}

	public List<SelectableNode> getChildren() {
		return children;
	}

	/**
	 * The child with the given name, or null.
	 */
	public SelectableNode findByName(String name) {
		for (SelectableNode child : children) {
			if (name != null && name.equals(child.getSelectableNodeName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Whether both nodes name the same place in the tree: the same names up to the root. Two nulls
	 * are equal.
	 */
	public static boolean equals(SelectableNode node, SelectableNode other) {
		if (node == null || other == null) {
			return node == other;
		}
		return Objects.equals(node.selectableNodeName, other.selectableNodeName) && equals(node.parent, other.parent);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Null until the lock of the node has been worked out. */
	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
