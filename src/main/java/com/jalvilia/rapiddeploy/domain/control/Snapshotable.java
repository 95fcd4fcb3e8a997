package com.jalvilia.rapiddeploy.domain.control;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;

/**
 * A task that can capture the configuration of its target as a snapshot.
 */
public interface Snapshotable {

	void takeSnapshot();

	void takePackageSnapshot() throws Exception;

	void makeRequest();

	void setSnapshotParams(Project project, String hostname, String applicationName, DeploymentPackage deploymentPackage);

	boolean isSnapshotable();

	boolean isDownloadBinaries();

	String getBinaryFilesetIncludes();

	String getBinaryFilesetExcludes();
}
