/*
 * Blocks the caller until a JSR-88 deployment operation ends, and throws RapidDeployException if
 * it failed. If the operation is no longer running, wait reads its status directly. Otherwise it
 * registers an inner ProgressHandler thread as the listener and joins it until a final state is
 * known. The outer class's own handleProgressEvent ignores events.
 */
package com.jalvilia.rapiddeploy.jmx.outbound.wls;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RdWebLogicProgressListener implements ProgressListener{

	private static final Log log = LogFactory
	.getLog(RdWebLogicProgressListener.class);
	
	private boolean failed = false;
	private String applicationName;
	
	public RdWebLogicProgressListener(String applicationName){
		this.applicationName = applicationName;
	}
	@Override
	public void handleProgressEvent(ProgressEvent arg0) {
		//Do nothing
	}
	
	public void wait(ProgressObject po) {
		ProgressHandler ph = new ProgressHandler();
		// The operation has already finished. The failure is recorded and reported.
		if (!po.getDeploymentStatus().isRunning()) {
			failed = po.getDeploymentStatus().isFailed();
			log.info("The deployment operation is not running!");
			if(failed)
				throw new RapidDeployException("The deployment operation failed!");
		} else {
			// The listener is registered before the status is checked again, so a completion that
			// falls between the first check and registration is still caught.
			po.addProgressListener(ph);
			DeploymentStatus current = po.getDeploymentStatus();
			if (!current.isRunning()) {
				ph.finalState = current.getState();
				ph.progressDone = true;
			}
			ph.start();

			// Loops until a final state is known. An interrupt retries the join while the handler
			// is alive, and otherwise leaves the loop.
			while (ph.getCompletionState() == null) {
				try {
					ph.join();
				} catch (InterruptedException ie) {
					if (ph.isAlive())
						continue;
					else
						break;
				}
			}
			StateType s = ph.getCompletionState();
			log.info("\n\n\t Deployment status for: " + applicationName + " Status: " + s.toString() + "\n\n");
			// A null state or FAILED counts as failure; any other non-running state counts as
			// success.
			failed = (s == null || s.getValue() == StateType.FAILED.getValue()) ? true : false;

			po.removeProgressListener(ph);

			if(failed)
				throw new RapidDeployException("The deployment operation failed!");
		}
	}
	
	// Spins until a non-running deployment state has been reported.
	class ProgressHandler extends Thread implements ProgressListener{

		volatile boolean progressDone = false;
		volatile StateType finalState = null;

		public void run() {
			while (!progressDone) {
				Thread.currentThread().yield();
			}
		}

		public void handleProgressEvent(ProgressEvent event) {
			DeploymentStatus ds = event.getDeploymentStatus();
			// progressDone is set before finalState, so the thread can end first; the caller's
			// loop keeps polling getCompletionState until finalState becomes visible.
			if ( ds.getState().getValue() != StateType.RUNNING.getValue()) { 
				progressDone = true;
				finalState = ds.getState();
			}
		}

		public StateType getCompletionState() {
			return finalState;
		}
	}
	

}
