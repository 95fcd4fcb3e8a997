package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.selectors.DateSelector;

/**
 * Deletes with the Ant delete task: a file, or the files of a directory selected by the patterns and the
 * optional date selector.
 */
public class AntBasedDelete {

	private static final Log log = LogFactory.getLog(AntBasedDelete.class);

	public void doDelete(String targetDir, String targetFile, boolean failOnError, String includes, String excludes,
			DateSelector selector, boolean includeEmptyDirs, boolean verbose) {
		Project project = AntProject.create(log, verbose);
		Delete delete = AntProject.task(project, new Delete(), "delete");
		if (StringUtils.isNotBlank(targetFile)) {
			delete.setFile(new File(targetFile));
		} else {
			FileSet fileSet = AntProject.fileSet(project, targetDir, includes, excludes);
			if (selector != null) {
				fileSet.addDate(selector);
			}
			delete.addFileset(fileSet);
		}
		delete.setIncludeEmptyDirs(includeEmptyDirs);
		delete.setVerbose(verbose);
		delete.setFailOnError(failOnError);
		AntProject.execute(delete, failOnError, log);
	}
}
