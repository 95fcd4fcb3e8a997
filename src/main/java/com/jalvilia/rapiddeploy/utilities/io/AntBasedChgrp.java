package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.unix.Chgrp;

/**
 * Sets the group of a file, or of the files of a directory selected by the patterns, with the Ant
 * chgrp task (which runs the chgrp command; nothing happens on Windows).
 */
public class AntBasedChgrp {

	private static final Log log = LogFactory.getLog(AntBasedChgrp.class);

	/**
	 * operationType is file, dir or both; maxParallel the number of files per chgrp command (0: all).
	 */
	public void doChgrp(String targetDir, String targetFile, boolean failOnError, String group, String includes,
			String excludes, Boolean verbose, Integer maxParallel, String operationType) {
		Project project = AntProject.create(log, Boolean.TRUE.equals(verbose));
		Chgrp task = AntProject.task(project, new Chgrp(), "chgrp");
		task.setGroup(group);
		if (StringUtils.isNotBlank(targetFile)) {
			task.setFile(new File(targetFile));
		}
		AntProject.access(project, task, targetDir, targetFile, failOnError, includes, excludes, verbose, maxParallel,
				operationType, log);
	}
}
