package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Move;

/**
 * Moves with the Ant move task: a file, or the files of a directory selected by the patterns, to a
 * target file or into a target directory.
 */
public class AntBasedMove {

	private static final Log log = LogFactory.getLog(AntBasedMove.class);

	public void doMove(File source, File destinationDirectory, File destinationFile, boolean failOnError, String includes,
			String excludes, Boolean overwrite, Boolean preserveLastModified, Boolean includeEmptyDirs, Boolean flatten,
			Boolean verbose) {
		Project project = AntProject.create(log, Boolean.TRUE.equals(verbose));
		Move move = AntProject.task(project, new Move(), "move");
		if (source.isDirectory()) {
			move.addFileset(AntProject.fileSet(project, source.getAbsolutePath(), includes, excludes));
		} else {
			move.setFile(source);
		}
		if (destinationFile != null) {
			move.setTofile(destinationFile);
		} else {
			move.setTodir(destinationDirectory);
		}
		move.setOverwrite(Boolean.TRUE.equals(overwrite));
		move.setPreserveLastModified(Boolean.TRUE.equals(preserveLastModified));
		move.setIncludeEmptyDirs(!Boolean.FALSE.equals(includeEmptyDirs));
		move.setFlatten(Boolean.TRUE.equals(flatten));
		move.setVerbose(Boolean.TRUE.equals(verbose));
		move.setFailOnError(failOnError);
		AntProject.execute(move, failOnError, log);
	}
}
