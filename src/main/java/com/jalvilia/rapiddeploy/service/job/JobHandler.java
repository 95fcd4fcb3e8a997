package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;

import java.util.List;

/**
 * Handles one job request of type T; its progress is followed through its monitors.
 */
public interface JobHandler<T> {

	List<ProgressMonitor> getProgressMonitors();
}
