/*
 * Runs an Ant build from either an existing file named by antScriptPath or inline antScriptText
 * written to a UUID-named file in the task's tmp directory. runTask requires exactly one of the
 * two, parses the file into a new Ant Project, copies the task's property entries into it, and
 * runs the given target or the default one. Only after a successful run does it publish the build
 * file's text, if asked, and delete a temporary file it created.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.listener.Log4jListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Run Ant commands via script or scripts
 */
public class AntScriptTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(AntScriptTask.class);
	/**
	 * @return the log
	 */
	protected Log getLog() {
		return log;
	}

	protected static String LINUX_SCRIPT_EXTENSION = ".xml";
	protected static String WINDOWS_SCRIPT_EXTENSION = ".xml";

	public AntScriptTask() {
		// Only antScriptPath is registered, yet runTask accepts antScriptText in its place; the
		// either-or rule is enforced inside runTask.
		this.getRequiredTaskParams().add("antScriptPath");
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (!hasRequiredTaskParams()) {
		}
		// Becomes true only when the build file was generated from antScriptText, so a script
		// supplied by path is never deleted.
		Boolean markForDelete = false;
		// Ant property read after a failure, letting the script leave an explanation under the
		// name Error for the log.
		String errorProperty = new String("Error");

		Map<String, String> keyValuePairs = getTaskEntries(AbstractDeploymentTask.TYPE_PROPERTY);
		String antScriptPath = this.getTaskParameterAsString("antScriptPath");
		String antScriptText = this.getTaskParameterAsString("antScriptText");
		String target = this.getTaskParameterAsString("target");
		String outputParameter = this.getValueFromScope("outputParameter", (String) null, true);

		// StringUtils.isBlank treats null, empty and whitespace-only as absent, so a path of
		// spaces counts as not given.
		if (!StringUtils.isBlank(antScriptPath) && !StringUtils.isBlank(antScriptText))
			throw new RapidDeployBusinessException("Only one of antScriptText or antScriptPath should be included.");

		if (StringUtils.isBlank(antScriptPath) && StringUtils.isBlank(antScriptText))
			throw new RapidDeployBusinessException("One of antScriptText or antScriptPath must be set.");

		File buildFile = null;

		if (!StringUtils.isBlank(antScriptText)) {
			buildFile = this.collectScriptRunnerInput(antScriptText);
			markForDelete = true;
		} else
			buildFile = new File(antScriptPath);

		Project p = new Project();
		// Set as a user property before parsing so the script can resolve its own location through
		// ant.file.
		p.setUserProperty("ant.file", buildFile.getAbsolutePath());

		p.fireBuildStarted();
		p.init();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		p.addReference("ant.projectHelper", helper);
		if (buildFile != null)
			helper.parse(p, buildFile);

		// set a listener that hooks into the Log4j
		log.info("Setting logger...");
		Log4jListener consoleLogger = new Log4jListener();
		p.addBuildListener(consoleLogger);

		// set properties to the project object
		for (String key : keyValuePairs.keySet()) {
			// Set after parsing, so they apply to target execution; top-level elements already
			// evaluated by the parser do not see them.
			p.setProperty(key, keyValuePairs.get(key));
		}

		// run a certain target as specified in the properties
		try {
			if (target == null || "".equals(target.trim()))
				p.executeTarget(p.getDefaultTarget());
			else
				p.executeTarget(target);
			// inform the success of build
			p.fireBuildFinished(null);
		} catch (Exception e) {
			log.error("Chmod failed", e);
			log.error("Task Error: " + p.getProperty(errorProperty));
			p.fireBuildFinished(e);
			// The exception is wrapped and rethrown, so output publishing and deletion of a
			// temporary script are not reached on failure.
			throw new RapidDeployException(e);
		}

		if (StringUtils.isNotBlank(outputParameter))
			this.getJobParams().put(outputParameter, FileServices.readFileAsString(buildFile));

		if (markForDelete) {
			FileServices.delete(buildFile);
		}
	}

	/**
	 * outputParameter is a job parameter name rather than content, so it is listed to be left out
	 * of replacement.
	 */
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter");
	}

	@SuppressWarnings("unused")
	protected File collectScriptRunnerInput(String antScriptText) throws IOException {

			File lscriptFile = createEmptyScriptFile(generateFileName(), getTmpDir());
			File scriptFile = createScriptWithGivenContent(lscriptFile, antScriptText);

			if (!scriptFile.exists()) {
				throw new RapidDeployException("ERRROR: Script with given content has not been created");
			} else {
				return scriptFile;
			}

	}

	protected File createScriptWithGivenContent(File scriptFile, String contents) throws FileNotFoundException, IOException {
		FileServices.setContents(scriptFile, contents);
		return scriptFile;
	}

	protected File createEmptyScriptFile(String fileName, String scriptLocation) throws IOException {

		File scriptFile = new File(scriptLocation, fileName);
		scriptFile.createNewFile();

		return scriptFile;
	}

	protected String generateFileName() {
		String randomName = UUID.randomUUID().toString();
		StringBuilder fileNameBuilder = new StringBuilder(randomName);

		if (isNotWindows()) {
			fileNameBuilder.append(LINUX_SCRIPT_EXTENSION);
		} else {
			fileNameBuilder.append(WINDOWS_SCRIPT_EXTENSION);
		}

		return fileNameBuilder.toString();
	}
}
