package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Echo;

/**
 * Writes a message with the Ant echo task: to the file when one is given, else to the log at the level
 * (error, warning, info, verbose, debug).
 */
public class AntBasedEcho {

	private static final Log log = LogFactory.getLog(AntBasedEcho.class);

	public void doEcho(String message, String level, String file, Boolean append, String encoding, boolean force) {
		Project project = AntProject.create(log, true);
		Echo echo = AntProject.task(project, new Echo(), "echo");
		echo.setMessage(message);
		if (StringUtils.isNotBlank(level)) {
			Echo.EchoLevel echoLevel = new Echo.EchoLevel();
			echoLevel.setValue(level.toLowerCase());
			echo.setLevel(echoLevel);
		}
		if (StringUtils.isNotBlank(file)) {
			echo.setFile(new File(file));
			echo.setAppend(Boolean.TRUE.equals(append));
			echo.setForce(force);
		}
		if (StringUtils.isNotBlank(encoding)) {
			echo.setEncoding(encoding);
		}
		AntProject.execute(echo, true, log);
	}
}
