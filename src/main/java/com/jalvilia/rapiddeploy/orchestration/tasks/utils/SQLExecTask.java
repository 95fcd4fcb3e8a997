/*
 * Runs SQL through AntBasedSQL against the database described by connection URL, username,
 * password, JDBC driver and driver classpath, the five parameters registered as required. sqlText
 * and the targetDir file set with its include and exclude patterns are passed to doSQL together
 * with the verbose flag and errorAction. Whatever doSQL returns is stored under the job parameter
 * named by outputParameter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedSQL;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Run SQL commands
 */
public class SQLExecTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(SQLExecTask.class);

	/**
	 * @return the log
	 */
	protected Log getLog() {
		return log;
	}

	public SQLExecTask() {

		this.getRequiredTaskParams().add("connectionUrl");
		this.getRequiredTaskParams().add("username");
		this.getRequiredTaskParams().add("password");
		this.getRequiredTaskParams().add("driver");
		this.getRequiredTaskParams().add("classpath");
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (!hasRequiredTaskParams()) {
		}
		// Parameters
		Boolean verbose = this.getValueFromScope("verbose", Boolean.valueOf(true), true);
		String connectionUrl = this.getValueFromScope("connectionUrl", (String) null, true);
		String username = this.getValueFromScope("username", (String) null, true);
		String password = this.getValueFromScope("password", (String) null, true);
		String driver = this.getValueFromScope("driver", (String) null, true);
		String classpath = this.getValueFromScope("classpath", (String) null, true);
		String targetDir = this.getValueFromScope("targetDir", (String) null, true);
		String sqlText = this.getValueFromScope("sqlText", (String) null, true);
		String filesetIncludes = this.getValueFromScope("filesetIncludes", (String) null, true);
		String filesetExcludes = this.getValueFromScope("filesetExcludes", (String) null, true);
		String outputParameter = this.getValueFromScope("outputParameter", (String) null, true);
		// errorAction alone is read as a plain task parameter instead of through scope lookup.
		String errorAction = this.getTaskParameterAsString("errorAction");

		AntBasedSQL sqlExec = new AntBasedSQL();
		String output = sqlExec.doSQL(targetDir, sqlText, filesetIncludes, filesetExcludes, connectionUrl, username, password, driver, classpath, verbose, errorAction);
		// The result is stored exactly as doSQL returns it, with no blank check.
		this.getJobParams().put(outputParameter, output);
	}

	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter");
	}
}
