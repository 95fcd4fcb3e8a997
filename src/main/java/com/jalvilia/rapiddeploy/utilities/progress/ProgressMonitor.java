package com.jalvilia.rapiddeploy.utilities.progress;

import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The progress of a piece of work in percent (0 to 100). A monitor can hand parts of its work to child
 * monitors, each worth a share (in percent) of it; its progress is its own plus the children's shares of
 * theirs. Once the root is locked (the work is cancelled), every change in the tree throws
 * ProgressLockedException, which stops the work at its next step.
 */
public class ProgressMonitor implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String type;
	private final float share;
	private final AtomicBoolean locked;
	private final List<ProgressMonitor> childMonitors = new CopyOnWriteArrayList<ProgressMonitor>();
	private volatile float value;
	private volatile boolean completed;

	public ProgressMonitor() {
		this("JOB");
	}

	protected ProgressMonitor(String type) {
		this(type, 100, new AtomicBoolean());
	}

	private ProgressMonitor(String type, float share, AtomicBoolean locked) {
		this.type = type;
		this.share = share;
		this.locked = locked;
	}

	/** A monitor for a part of this work worth percentage percent of it. */
	public ProgressMonitor createChild(float percentage) {
		checkLock();
		ProgressMonitor child = new ProgressMonitor(type, percentage, locked);
		childMonitors.add(child);
		return child;
	}

	public ProgressMonitor createChild(int percentage) {
		return createChild((float) percentage);
	}

	/** Adds delta percent of progress, up to 100. */
	public void increase(float delta) {
		checkLock();
		value = Math.min(100f, value + delta);
	}

	public void increase(int delta) {
		increase((float) delta);
	}

	/** The work is done: progress is 100. */
	public void completed() {
		checkLock();
		completed = true;
	}

	public boolean isCompleted() {
		return completed;
	}

	/** The progress in percent. */
	public float progress() {
		if (completed) {
			return 100f;
		}
		float total = value;
		for (ProgressMonitor child : childMonitors) {
			total += child.progress() * child.share / 100f;
		}
		return Math.min(100f, total);
	}

	/** Stops the work: every later change of this monitor's tree throws ProgressLockedException. */
	public void lock() {
		locked.set(true);
	}

	public List<ProgressMonitor> getChildMonitors() {
		return childMonitors;
	}

	public String getType() {
		return type;
	}

	private void checkLock() {
		if (locked.get()) {
			throw new ProgressLockedException("The work was stopped.");
		}
	}
}
