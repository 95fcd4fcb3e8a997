package com.jalvilia.rapiddeploy.utilities.io;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.SQLExec;
import org.apache.tools.ant.types.Path;

/**
 * Runs SQL with the Ant sql task: the statements of sqlText, or else of the files of targetDir selected
 * by the patterns, over JDBC with the driver loaded from the classpath. Returns what the statements
 * printed (result sets and update counts).
 */
public class AntBasedSQL {

	private static final Log log = LogFactory.getLog(AntBasedSQL.class);

	/**
	 * errorAction is continue, stop or abort (as the Ant task's onerror; default abort).
	 */
	public String doSQL(String targetDir, String sqlText, String includes, String excludes, String url, String username,
			String password, String driver, String classpath, Boolean verbose, String errorAction) {
		Project project = AntProject.create(log, Boolean.TRUE.equals(verbose));
		SQLExec sql = AntProject.task(project, new SQLExec(), "sql");
		sql.setUrl(url);
		sql.setUserid(username);
		sql.setPassword(password);
		sql.setDriver(driver);
		if (StringUtils.isNotBlank(classpath)) {
			sql.setClasspath(new Path(project, classpath));
		}
		if (StringUtils.isNotBlank(sqlText)) {
			sql.addText(sqlText);
		} else {
			sql.addFileset(AntProject.fileSet(project, targetDir, includes, excludes));
		}
		if (StringUtils.isNotBlank(errorAction)) {
			SQLExec.OnError onError = new SQLExec.OnError();
			onError.setValue(errorAction.toLowerCase());
			sql.setOnerror(onError);
		}
		File output = null;
		try {
			output = File.createTempFile("sql", ".out");
			sql.setPrint(true);
			sql.setOutput(output);
			AntProject.execute(sql, true, log);
			String result = FileServices.readFileAsString(output);
			if (Boolean.TRUE.equals(verbose)) {
				log.info(result);
			}
			return result;
		} catch (IOException e) {
			throw new RapidDeployException("Cannot create the SQL output file: " + e.getMessage(), e);
		} finally {
			if (output != null) {
				output.delete();
			}
		}
	}
}
