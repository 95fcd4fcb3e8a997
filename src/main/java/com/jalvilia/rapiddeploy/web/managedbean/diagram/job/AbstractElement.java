/*
 * Base node of a job diagram, wrapping an arbitrary data object and holding lists of incoming and
 * outgoing elements. Subclasses supply the label, info text and whether the node can be selected.
 */
package com.jalvilia.rapiddeploy.web.managedbean.diagram.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractElement implements Serializable {
	private static final long serialVersionUID = 2875712188354988466L;
	private List<AbstractElement> fromElements = new ArrayList<>();
	private List<AbstractElement> toElements = new ArrayList<>();
	protected Object data;

	public AbstractElement(final Object data) {
		this.data = data;
	}

	public String getId() {
		// The prefix is always the base class name, so ids differ only by identity hash and change
		// when an element is deserialized.
		return AbstractElement.class.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
	}

	public abstract String getLabel();

	public abstract String getInfo();

	public abstract boolean isSelectable();

	protected Object getData() {
		return this.data;
	}

	/**
	 * The live list is returned, so callers link elements by adding to it.
	 */
	public List<AbstractElement> getToElements() {
		return toElements;
	}

	public List<AbstractElement> getFromElements() {
		return fromElements;
	}
}
