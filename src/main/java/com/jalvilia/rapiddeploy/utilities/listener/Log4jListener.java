package com.jalvilia.rapiddeploy.utilities.listener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * Writes the messages of an Ant build to log4j (category org.apache.tools.ant.TASKNAME), so they land
 * in the job's log.
 */
public class Log4jListener implements BuildListener {

	private static final String CATEGORY = "org.apache.tools.ant";

	public void buildStarted(BuildEvent event) {
		Logger.getLogger(CATEGORY).info("Build started.");
	}

	public void buildFinished(BuildEvent event) {
		Logger logger = Logger.getLogger(CATEGORY);
		if (event.getException() == null) {
			logger.info("Build finished.");
		} else {
			logger.error("Build finished with an error.", event.getException());
		}
	}

	public void targetStarted(BuildEvent event) {
		Logger.getLogger(CATEGORY).info("Target " + event.getTarget().getName() + " started.");
	}

	public void targetFinished(BuildEvent event) {
		Logger logger = Logger.getLogger(CATEGORY);
		if (event.getException() == null) {
			logger.info("Target " + event.getTarget().getName() + " finished.");
		} else {
			logger.error("Target " + event.getTarget().getName() + " finished with an error.", event.getException());
		}
	}

	public void taskStarted(BuildEvent event) {
		Logger.getLogger(category(event)).debug("Task started.");
	}

	public void taskFinished(BuildEvent event) {
		if (event.getException() != null) {
			Logger.getLogger(category(event)).error("Task finished with an error.", event.getException());
		}
	}

	public void messageLogged(BuildEvent event) {
		Logger.getLogger(category(event)).log(level(event.getPriority()), event.getMessage(), event.getException());
	}

	private static String category(BuildEvent event) {
		return event.getTask() != null ? CATEGORY + "." + event.getTask().getTaskName() : CATEGORY;
	}

	private static Level level(int priority) {
		switch (priority) {
		case Project.MSG_ERR:
			return Level.ERROR;
		case Project.MSG_WARN:
			return Level.WARN;
		case Project.MSG_INFO:
			return Level.INFO;
		default:
			return Level.DEBUG;
		}
	}
}
