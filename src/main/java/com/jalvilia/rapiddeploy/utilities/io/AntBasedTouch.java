package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Touch;

/**
 * Sets the modification time (now, or dateTime as "MM/dd/yyyy hh:mm a") with the Ant touch task, of a
 * file (created if missing) or of the files of a directory selected by the patterns.
 */
public class AntBasedTouch {

	private static final Log log = LogFactory.getLog(AntBasedTouch.class);

	public void doTouch(String targetDir, String targetFile, String dateTime, String includes, String excludes,
			Boolean createDirectories, Boolean verbose) {
		Project project = AntProject.create(log, Boolean.TRUE.equals(verbose));
		Touch touch = AntProject.task(project, new Touch(), "touch");
		if (StringUtils.isNotBlank(targetFile)) {
			touch.setFile(new File(targetFile));
		} else {
			touch.addFileset(AntProject.fileSet(project, targetDir, includes, excludes));
		}
		if (StringUtils.isNotBlank(dateTime)) {
			touch.setDatetime(dateTime);
		}
		touch.setMkdirs(Boolean.TRUE.equals(createDirectories));
		touch.setVerbose(Boolean.TRUE.equals(verbose));
		AntProject.execute(touch, true, log);
	}
}
