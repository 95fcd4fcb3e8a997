/*
 * Runs a Forms build shell script and then marks a temporary archive path executable. runTask
 * first checks the required task parameters and logs the passed properties with the password
 * masked. It then rejects any missing property in a fixed order and confirms that the deployment
 * file exists. Next it builds an environment map from the properties and hands it to
 * LocalScriptRunner to run scripts/fb.sh under FORMS_PATH. The tmpDir and processId fields are
 * filled during each run, before archiveRoot is built from them.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Compile Oracle Fusion Middleware Forms
 */
public class OracleFusionMiddlewareFormsCompileTask extends AbstractDeploymentTask {

	/** The Constant log. */
	private static final Log log = LogFactory.getLog(OracleFusionMiddlewareFormsCompileTask.class);
	/**
	 * Set from getServerTmpDir on each run; it is the parent directory of archiveRoot.
	 */
	private String tmpDir;
	/**
	 * Set from getCurrentProcessId on each run and used as the prefix of the archiveRoot file
	 * name.
	 */
	private String processId;

	@Override
	protected Log getLog() {
		return log;
	}

	/**
	 * Keys looked up in the task's TYPE_PROPERTY entries; all but USER_ID, PASSWORD and SCHEMA are
	 * also exported under the same name as environment variables for the script.
	 */
	public static final String TERM = "TERM";
	public static final String ORACLE_TERM = "ORACLE_TERM";
	public static final String NLS_LANG = "NLS_LANG";
	public static final String ORACLE_HOME = "ORACLE_HOME";
	public static final String ORACLE_SID = "ORACLE_SID";
	public static final String ORACLE_INSTANCE = "ORACLE_INSTANCE";
	public static final String TNS_ADMIN = "TNS_ADMIN";
	public static final String FORMS_PATH = "FORMS_PATH";
	public static final String USER_ID = "USER_ID";
	public static final String PASSWORD = "PASSWORD";
	public static final String SCHEMA = "SCHEMA";

	/**
	 * Environment variable built from USER_ID, PASSWORD and SCHEMA in the form
	 * user/password@schema, e.g. u1, pw and s1 give u1/pw@s1.
	 */
	public static final String CONN = "CONN";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask#runTask(java.util.Map)
	 */
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {



		// Checked before any property is read, so a task missing base parameters fails without
		// logging the properties.
		if (!hasRequiredTaskParams()) {
			getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		Map<String, String> configurationProperties = getTaskEntries(TYPE_PROPERTY);
		String term = null;
		String oracleHome = null;
		String oracleTerm = null;
		String nls_lang = null;
		String oracleSID = null;
		String oracleInstance = null;
		String tnsAdmin = null;
		String formsPath = null;
		String userId = null;
		String password = null;
		String schema = null;

		getLog().info("Passed parameters for this run\t       : ");
		getLog().info("deployment file               \t\t   : " + getTaskParameter("deploymentFile"));
		getLog().info("Property (" + TERM + ") \t\t                   : " + configurationProperties.get(TERM));
		getLog().info("Property (" + ORACLE_TERM + ") \t\t           : " + configurationProperties.get(ORACLE_TERM));
		getLog().info("Property (" + NLS_LANG + ") \t\t               : " + configurationProperties.get(NLS_LANG));
		getLog().info("Property (" + ORACLE_INSTANCE + ") \t\t       : " + configurationProperties.get(ORACLE_INSTANCE));
		getLog().info("Property (" + ORACLE_HOME + ") \t\t           : " + configurationProperties.get(ORACLE_HOME));
		getLog().info("Property (" + ORACLE_SID + ") \t\t           : " + configurationProperties.get(ORACLE_SID));
		getLog().info("Property (" + ORACLE_INSTANCE + ") \t\t       : " + configurationProperties.get(ORACLE_INSTANCE));
		getLog().info("Property (" + TNS_ADMIN + ") \t\t           : " + configurationProperties.get(TNS_ADMIN));
		getLog().info("Property (" + FORMS_PATH + ") \t\t           : " + configurationProperties.get(FORMS_PATH));
		getLog().info("Property (" + USER_ID + ") \t\t               : " + configurationProperties.get(USER_ID));
		// A present password is logged only as asterisks; an absent one logs null.
		getLog().info("Property (" + PASSWORD + ") \t\t   : " + (configurationProperties.get(PASSWORD) != null ? "********" : null));
		getLog().info("Property (" + SCHEMA + ") \t\t   : " + configurationProperties.get(SCHEMA));
		
		oracleHome = configurationProperties.get(ORACLE_HOME);
		oracleTerm = configurationProperties.get(ORACLE_TERM);
		nls_lang = configurationProperties.get(NLS_LANG);
		term = configurationProperties.get(TERM);
		oracleSID = configurationProperties.get(ORACLE_SID);
		oracleInstance = configurationProperties.get(ORACLE_INSTANCE);
		tnsAdmin = configurationProperties.get(TNS_ADMIN);
		formsPath = configurationProperties.get(FORMS_PATH);
		userId=configurationProperties.get(USER_ID);
		password=configurationProperties.get(PASSWORD);
		schema=configurationProperties.get(SCHEMA);
		
		// Only the first missing property in this order is reported, so after supplying it the
		// next run may fail on a later one.
		if  (oracleHome == null) {
			throw new Exception("No ORACLE_HOME value specified: ");
		} else if (oracleTerm == null) {
			throw new Exception("No ORACLE_TERM value specified: ");
		} else if (term == null) {
			throw new Exception("No TERM value specified: ");
		} else if (nls_lang == null) {
			throw new Exception("No NLS_LANG value specified: ");
		} else if (oracleSID == null) {
			throw new Exception("No ORACLE_SID value specified: ");
		} else if (oracleInstance == null) {
			throw new Exception("No ORACLE_INSTANCE value specified: ");
		} else if (tnsAdmin == null) {
			throw new Exception("No TNS_ADMIN value specified: ");
		} else if (formsPath == null) {
			throw new Exception("No FORMS_PATH value specified: ");
		}else if (userId == null) {
			throw new Exception("No USER_ID value specified: ");
		} else if (password == null) {
			throw new Exception("No PASSWORD value specified: ");
		} else if (schema == null) {
			throw new Exception("No SCHEMA value specified: ");
		}
		

		this.tmpDir = getServerTmpDir();
		this.processId = getCurrentProcessId();

		// The deploymentFile task parameter must name an existing regular file; a directory or a
		// missing path fails isFile and throws.
		final File deployArchiveFile = new File(getTaskParameter("deploymentFile"));

		if (!deployArchiveFile.isFile()) {
			throw new Exception("deployment file not found: " + deployArchiveFile);
		}

		final String deployArchiveFilename = deployArchiveFile.getName();

		// Example: tmpDir /tmp, processId 4711 and file forms.zip give /tmp/4711_forms.zip on a
		// system whose separator is '/'.
		final String archiveRoot = new String(
				tmpDir + File.separatorChar + processId + "_" + deployArchiveFilename);

		Map<String, String> envs = new HashMap<>();

		envs.put(ORACLE_HOME, oracleHome);
		envs.put(ORACLE_SID, oracleSID);
		envs.put(ORACLE_INSTANCE, oracleInstance);
		envs.put(TNS_ADMIN, tnsAdmin);
		envs.put(TERM, term);
		envs.put(NLS_LANG, nls_lang);
		envs.put(ORACLE_TERM, oracleTerm);
		envs.put(TNS_ADMIN, tnsAdmin);
		envs.put(FORMS_PATH, formsPath);
		// The password reaches the script only through this environment value, not through the
		// command line.
		envs.put(CONN, userId+"/"+password+"@"+schema);

		// The script path is FORMS_PATH/scripts/fb.sh, run with the env map built above.
		LocalScriptRunner.getInstance(getMaskedPasswordLog())
				.run(formsPath + File.separatorChar + "scripts" + File.separatorChar + "fb.sh", true, envs, null);
		getLog().info("Task [ " + getTaskName() + " ]...Fixing permissions...");
		

		// The chmod process is started but not waited for, so "Finished" can be logged before it
		// completes; on Windows no permissions are changed.
		if (!getOsName().contains("Windows")) {
			Runtime.getRuntime().exec(new String[] { "chmod", "-R", "+x", archiveRoot });
		}
		getLog().info("Task [ " + getTaskName() + " ]...Finished...");

	}

}
