/*
 * Runs an Ant build in the current JVM from either a script file path or inline script text, which
 * is first written to a temporary file. runTask checks that exactly one source is set, builds an
 * Ant Project, parses the file, attaches a Log4jListener, copies the property-type task entries in
 * as Ant properties and runs the named or default target. After a successful run it can store the
 * build file's text in a job parameter, and it deletes the temporary file only when the script
 * came from inline text.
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class AntScriptTask extends AbstractDeploymentTask {
	
	// Setup logging for this class
	private static final Log log = LogFactory.getLog(AntScriptTask.class);

	@Override
	protected Log getLog() {
		return log;
	}
	
	/**
	 * Both extensions are ".xml", so a temporary script is named "<uuid>.xml" on every platform,
	 * whichever branch generateFileName takes.
	 */
	protected static String LINUX_SCRIPT_EXTENSION = ".xml";
	protected static String WINDOWS_SCRIPT_EXTENSION = ".xml";
	
	public AntScriptTask(){
		super();
		getRequiredTaskParams().add("antScriptPath");
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (!hasRequiredTaskParams()) {}
		
		//Boolean if script was inputted as text and must be deleted after use.
		Boolean markForDelete = false;
		String errorProperty = new String("Error");
		Map<String, String> keyValuePairs = getTaskEntries(TYPE_PROPERTY);
		final String antScriptPath = getTaskParameterAsString("antScriptPath");
		final String antScriptText = getTaskParameterAsString("antScriptText");
		final String target = getTaskParameterAsString("target");
		final String outputParameter = getValueFromScope("outputParameter", (String)null, true);
		
		// Exactly one source is accepted: setting both, or leaving both blank, fails before any
		// file or Ant project is created.
		if (!StringUtils.isBlank(antScriptPath) && !StringUtils.isBlank(antScriptText)) {
			throw new RapidDeployBusinessException("Only one of antScriptText or antScriptPath should be included.");
		}
		if (StringUtils.isBlank(antScriptPath) && StringUtils.isBlank(antScriptText)) {
			throw new RapidDeployBusinessException("One of antScriptText or antScriptPath must be set.");
		}
		
		File buildFile = null;
		
		// Inline text is written to a temporary file because the Ant helper parses from a File;
		// the flag makes that file get deleted after a successful run.
		if(!StringUtils.isBlank(antScriptText)) {
			buildFile = collectScriptRunnerInput(antScriptText);
			markForDelete = true;
			
		} else {
			buildFile = new File(antScriptPath);			
		}
		
		Project p = new Project();
		// Ant reads the build file location from ant.file, so it is set before parsing; init then
		// loads Ant's built-in task and type definitions that the parse relies on.
		p.setUserProperty("ant.file", buildFile.getAbsolutePath());
		p.fireBuildStarted();
		p.init();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		p.addReference("ant.projectHelper", helper);
		if (buildFile != null) {
			helper.parse(p, buildFile);
		}
		
		log.info("Setting logger...");
		Log4jListener consoleLogger = new Log4jListener();
		// The listener is attached after parsing, so only the target execution below is routed to
		// it, not messages emitted while the script was parsed.
		p.addBuildListener(consoleLogger);

		for (String key : keyValuePairs.keySet()) {
			p.setProperty(key , keyValuePairs.get(key));
		}

		try {
			// A null, empty or whitespace-only target, for example "  ", runs the script's default
			// target instead.
			if (target != null && !"".equals(target.trim())) {
				 p.executeTarget(target);
			} else {
				p.executeTarget(p.getDefaultTarget());
			}
			p.fireBuildFinished(null);
		} catch (Exception e) {
			log.error("Chmod failed",e);
			log.error("Task Error: "+p.getProperty(errorProperty));
            p.fireBuildFinished(e);
			throw new RapidDeployException(e);
		}
		
		// When an output parameter name is given, the text of the build file that ran, whether
		// inline or on disk, is stored under that name in the job parameters.
		if(StringUtils.isNotBlank(outputParameter)){
			getJobParams().put(outputParameter, FileServices.readFileAsString(buildFile));
		}
		
		if(markForDelete){
			FileServices.delete(buildFile);
		}
	}
	
	/**
	 * The value of outputParameter is a job-parameter name, used as a key at the end of runTask
	 * rather than as script data.
	 */
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList(new String[] { "outputParameter" });
	}

	/**
	 * Writes the given Ant script text to a new file in the temporary directory
	 * 
	 * @param antScriptText
	 *            content of the Ant script
	 * @return the created script file
	 * @throws IOException 
	 */
	protected File collectScriptRunnerInput(String antScriptText) throws IOException{
		
		// The file is created empty and then filled; the existence check below fails the task if
		// the file is missing after writing.
		File lscriptFile = createEmptyScriptFile(generateFileName(), getTmpDir());
		File scriptFile = createScriptWithGivenContent(lscriptFile, antScriptText);
		
		if(!scriptFile.exists()){
			throw new RapidDeployException("ERRROR: Script with given content has not been created");
		}
		
		return scriptFile;
	}
	
	protected File createScriptWithGivenContent(File scriptFile, String contents) throws FileNotFoundException, IOException {
		FileServices.setContents(scriptFile, contents);
		return scriptFile;
	}
	
	/**
	 * The result of createNewFile is not checked, so an existing file of the same name would be
	 * reused; the random UUID name makes such a clash unlikely.
	 */
	protected File createEmptyScriptFile(String fileName, String scriptLocation) throws IOException {
		File scriptFile = new File(scriptLocation, fileName);
		scriptFile.createNewFile();
		return scriptFile;
	}
	
	/**
	 * The name is a fresh random UUID followed by the extension field, giving something like
	 * "<uuid>.xml".
	 */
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
