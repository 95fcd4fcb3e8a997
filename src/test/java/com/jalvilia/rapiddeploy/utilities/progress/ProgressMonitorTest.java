package com.jalvilia.rapiddeploy.utilities.progress;

import static org.junit.Assert.assertEquals;

import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;

import org.junit.Test;

public class ProgressMonitorTest {

	@Test
	public void childrenAddTheirShare() {
		ProgressMonitor job = new ProgressMonitor();
		job.createChild(40).completed();
		job.createChild(60).increase(50);
		assertEquals(70f, job.progress(), 0.01f);
		job.completed();
		assertEquals(100f, job.progress(), 0.01f);
	}

	@Test(expected = ProgressLockedException.class)
	public void lockedTreeStopsTheWork() {
		ProgressMonitor job = new ProgressMonitor();
		ProgressMonitor child = job.createChild(50);
		job.lock();
		child.increase(10);
	}
}
