package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.unix.Chown;

/**
 * Sets the owner of a file, or of the files of a directory selected by the patterns, with the Ant
 * chown task (which runs the chown command; nothing happens on Windows).
 */
public class AntBasedChown {

	private static final Log log = LogFactory.getLog(AntBasedChown.class);

	/**
	 * operationType is file, dir or both; maxParallel the number of files per chown command (0: all).
	 */
	public void doChown(String targetDir, String targetFile, boolean failOnError, String owner, String includes,
			String excludes, Boolean verbose, Integer maxParallel, String operationType) {
		Project project = AntProject.create(log, Boolean.TRUE.equals(verbose));
		Chown task = AntProject.task(project, new Chown(), "chown");
		task.setOwner(owner);
		if (StringUtils.isNotBlank(targetFile)) {
			task.setFile(new File(targetFile));
		}
		AntProject.access(project, task, targetDir, targetFile, failOnError, includes, excludes, verbose, maxParallel,
				operationType, log);
	}
}
