package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;

/**
 * Copies with the Ant copy task: a file, or the files of a directory selected by the patterns, to a
 * target file or into a target directory.
 */
public class AntBasedCopy {

	private static final Log log = LogFactory.getLog(AntBasedCopy.class);

	public void doCopy(String source, String targetFile, String targetDir, Boolean failOnError, Boolean overwrite,
			String includes, String excludes) {
		Project project = AntProject.create(log, false);
		Copy copy = AntProject.task(project, new Copy(), "copy");
		File sourceFile = new File(source);
		if (sourceFile.isDirectory()) {
			copy.addFileset(AntProject.fileSet(project, source, includes, excludes));
		} else {
			copy.setFile(sourceFile);
		}
		if (StringUtils.isNotBlank(targetFile)) {
			copy.setTofile(new File(targetFile));
		} else {
			copy.setTodir(new File(targetDir));
		}
		copy.setOverwrite(Boolean.TRUE.equals(overwrite));
		copy.setFailOnError(Boolean.TRUE.equals(failOnError));
		AntProject.execute(copy, Boolean.TRUE.equals(failOnError), log);
	}
}
