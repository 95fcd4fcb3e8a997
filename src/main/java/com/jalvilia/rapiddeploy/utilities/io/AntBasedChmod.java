package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Chmod;

/**
 * Sets the permissions (e.g. 755 or u+x) of a file, or of the files of a directory selected by the patterns, with the Ant
 * chmod task (which runs the chmod command; nothing happens on Windows).
 */
public class AntBasedChmod {

	private static final Log log = LogFactory.getLog(AntBasedChmod.class);

	public void doChmod(String targetDir, String targetFile, boolean failOnError, String perm, String includes,
			String excludes, boolean verbose) {
		doChmod(targetDir, targetFile, failOnError, perm, includes, excludes, verbose, 0, null);
	}

	/**
	 * operationType is file, dir or both; maxParallel the number of files per chmod command (0: all).
	 */
	public void doChmod(String targetDir, String targetFile, boolean failOnError, String perm, String includes,
			String excludes, Boolean verbose, Integer maxParallel, String operationType) {
		Project project = AntProject.create(log, Boolean.TRUE.equals(verbose));
		Chmod task = AntProject.task(project, new Chmod(), "chmod");
		task.setPerm(perm);
		if (StringUtils.isNotBlank(targetFile)) {
			task.setFile(new File(targetFile));
		}
		AntProject.access(project, task, targetDir, targetFile, failOnError, includes, excludes, verbose, maxParallel,
				operationType, log);
	}
}
