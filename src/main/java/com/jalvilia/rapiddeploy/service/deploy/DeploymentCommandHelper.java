package com.jalvilia.rapiddeploy.service.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.Server;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Where the files a transport sends for a job go on the target: the server's build store, files of
 * one job (orchestration, dictionary, log settings, job data, lock) in its "tmp" folder. Paths use '/'
 * whatever the target's system; the caller (command list or discovery service) does not change them.
 */
public final class DeploymentCommandHelper {

	private static final String TEMP_DIRECTORY = "tmp";

	private DeploymentCommandHelper() {
	}

	public static String getRemoteFilePath(Server server, String fileName, boolean temporary, Object caller) {
		String buildStore = StringUtils.removeEnd(FilenameUtils.separatorsToUnix(server.getBuildStore()), "/");
		return buildStore + (temporary ? "/" + TEMP_DIRECTORY : "") + "/" + fileName;
	}

	/**
	 * The file a halted job waits on: the job goes on once it is deleted.
	 */
	public static String getRemoteJobLockFilePath(Server server, Integer jobId, Object caller) {
		return getRemoteFilePath(server, "job-" + jobId + ".lock", true, caller);
	}
}
