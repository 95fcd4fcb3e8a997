package com.jalvilia.rapiddeploy.utilities.io;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ExecuteOn;
import org.apache.tools.ant.types.FileSet;

/**
 * Runs Ant tasks for the AntBased* classes: an Ant project whose messages go to a commons-logging log.
 */
final class AntProject {

	private AntProject() {
	}

	/** A project logging to log; Ant's verbose messages are kept only when verbose is true. */
	static Project create(final Log log, final boolean verbose) {
		Project project = new Project();
		project.init();
		project.addBuildListener(new BuildListener() {
			public void messageLogged(BuildEvent event) {
				int priority = event.getPriority();
				if (priority <= Project.MSG_ERR) {
					log.error(event.getMessage());
				} else if (priority == Project.MSG_WARN) {
					log.warn(event.getMessage());
				} else if (priority == Project.MSG_INFO || (verbose && priority == Project.MSG_VERBOSE)) {
					log.info(event.getMessage());
				} else if (log.isDebugEnabled()) {
					log.debug(event.getMessage());
				}
			}

			public void buildStarted(BuildEvent event) {
			}

			public void buildFinished(BuildEvent event) {
			}

			public void targetStarted(BuildEvent event) {
			}

			public void targetFinished(BuildEvent event) {
			}

			public void taskStarted(BuildEvent event) {
			}

			public void taskFinished(BuildEvent event) {
			}
		});
		return project;
	}

	/** Sets the task up in the project and returns it. */
	static <T extends Task> T task(Project project, T task, String name) {
		task.setProject(project);
		task.setTaskName(name);
		task.init();
		return task;
	}

	/** A file set of the directory with the Ant include and exclude patterns (blank means none). */
	static FileSet fileSet(Project project, String dir, String includes, String excludes) {
		FileSet fileSet = new FileSet();
		fileSet.setProject(project);
		fileSet.setDir(new File(dir));
		if (StringUtils.isNotBlank(includes)) {
			fileSet.setIncludes(includes);
		}
		if (StringUtils.isNotBlank(excludes)) {
			fileSet.setExcludes(excludes);
		}
		return fileSet;
	}

	/** Runs the task; a failure is thrown when failOnError is true, otherwise logged. */
	static void execute(Task task, boolean failOnError, Log log) {
		try {
			task.execute();
		} catch (BuildException e) {
			if (failOnError) {
				throw new RapidDeployException(task.getTaskName() + " failed: " + e.getMessage(), e);
			}
			log.error(task.getTaskName() + " failed: " + e.getMessage());
		}
	}

	/**
	 * Sets up a chmod/chown/chgrp task on the file or on the files of the directory selected by the
	 * patterns, running maxParallel commands at once (0: unlimited) on files, dirs or both (type), and
	 * runs it.
	 */
	static void access(Project project, ExecuteOn task, String targetDir, String targetFile, boolean failOnError,
			String includes, String excludes, Boolean verbose, Integer maxParallel, String type, Log log) {
		if (StringUtils.isBlank(targetFile)) {
			task.addFileset(fileSet(project, targetDir, includes, excludes));
		}
		if (StringUtils.isNotBlank(type)) {
			ExecuteOn.FileDirBoth fileDirBoth = new ExecuteOn.FileDirBoth();
			fileDirBoth.setValue(type);
			task.setType(fileDirBoth);
		}
		if (maxParallel != null && maxParallel > 0) {
			task.setMaxParallel(maxParallel);
		}
		task.setVerbose(Boolean.TRUE.equals(verbose));
		task.setFailonerror(failOnError);
		execute(task, failOnError, log);
	}
}
