/*
 * Writes the inline script text from scriptToRun to a new file with a random UUID name, runs that
 * file through LocalScriptRunnerTaskCore, and deletes it afterwards. The file goes into
 * scriptBaseDir, or into the temp directory if that is not set. collectScriptRunnerInput must run
 * first, because it fills the fields that runTask then reads. The finally block deletes scriptFile
 * whenever it is set, even if the script run throws.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.core.LocalScriptRunnerTaskCore;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("rawtypes")
public class RunDefinedScriptTask extends AbstractDeploymentTask {

	/**
	 * generateFileName picks between these two extensions based on isNotWindows().
	 */
	protected static String LINUX_SCRIPT_EXTENSION = ".sh";
	protected static String WINDOWS_SCRIPT_EXTENSION = ".bat";
	
	/**
	 * These fields are filled by collectScriptRunnerInput and read by runTask in the same run.
	 */
	private String scriptPath;
	private String scriptArgs;
	private Integer successCode;
	private String outputParameter;
	private File scriptFile;

	
	public RunDefinedScriptTask() {
		getRequiredTaskParams().add("scriptToRun");
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameters) throws Throwable {
		
		if(hasRequiredTaskParams()) {
			
		    try {
		        collectScriptRunnerInput();
	
                String commandOutput = LocalScriptRunnerTaskCore.runScriptWithResponse(scriptPath, scriptArgs, getArchiveRoot(), prepareEnvironmentVariables(), successCode,
                        this.getMaskedPasswordLog());
		        if (StringUtils.isNotBlank(outputParameter)) {
		            getJobParams().put(outputParameter, commandOutput);
		        }
		        if (getLog().isDebugEnabled()) {
		            getLog().debug("OutputParameter " + outputParameter + " is: " + commandOutput);
		        }
		    } finally {
		        // scriptFile is still null if input collection failed before assigning it.
		        if (scriptFile != null) {
		            FileServices.delete(scriptFile, false);
		        }
		    }
		}
	    
	}
	
	protected void collectScriptRunnerInput() throws IOException {
		
		String lscriptToRun = getTaskParameterAsString("scriptToRun");
		// If scriptBaseDir is not given, the task's temp directory is used.
		String lscriptBaseDir = getTaskParameter("scriptBaseDir", getTmpDir());
		
		// The file is created empty first, and the script text is then written into it.
		File lscriptFile = createEmptyScriptFile(generateFileName(), lscriptBaseDir);
		scriptFile = createScriptWithGivenContent(lscriptFile, lscriptToRun);
		// This guards against the write leaving no file on disk before the runner is given its
		// path.
		if(!scriptFile.exists()) {
			throw new RapidDeployException("ERRROR: Script with given content has not been created");
		}
	    String lscriptArgs = getTaskParameterAsString("scriptArgs");
	    Integer lintegersuccessCode = 0;
	    try{
            // A missing or non-integer successCode makes Integer.valueOf throw, and the empty
            // catch keeps 0.
            lintegersuccessCode = Integer.valueOf(getTaskParameterAsString("successCode"));
        } catch (Exception e) {
        	
        }
	    
	    if(lintegersuccessCode == null) lintegersuccessCode = 0;
	    if(lscriptArgs == null) lscriptArgs = "";
	    
	    this.scriptPath = scriptFile.getAbsolutePath();
	    this.successCode = lintegersuccessCode;
	    this.scriptArgs = lscriptArgs;
	    this.outputParameter = getTaskParameterAsString("outputParameter");
	}
	
    protected File createScriptWithGivenContent(File scriptFile, String contents) throws FileNotFoundException, IOException {
        FileServices.setContents(scriptFile, contents);
        return scriptFile;
    }
    
    protected File createEmptyScriptFile(String fileName, String scriptLocation) throws IOException {
        File scriptFile = new File(scriptLocation, fileName);
        // createNewFile returns false if the file already exists, and that result is ignored. The
        // random UUID name makes such a clash unlikely.
        scriptFile.createNewFile();
        return scriptFile;
    }

    protected String generateFileName() {
        // On non-Windows hosts the result looks like "<uuid>.sh"; on Windows it ends in ".bat".
        String randomName = UUID.randomUUID().toString();
        StringBuilder fileNameBuilder = new StringBuilder(randomName);
        if (isNotWindows()){
            fileNameBuilder.append(LINUX_SCRIPT_EXTENSION);
        } else {
            fileNameBuilder.append(WINDOWS_SCRIPT_EXTENSION);
        }
        return fileNameBuilder.toString();
    }
    

    protected Map<String,String> prepareEnvironmentVariables() {
        Map<String,String> environmentVariables =  getTaskEntries(TYPE_VARIABLE);
        // A null or empty entry map is replaced by a new empty HashMap, so the runner always
        // receives a map.
        return environmentVariables != null && !environmentVariables.isEmpty() ? environmentVariables : new HashMap<String,String>();
        
    }
    
	/**
	 * outputParameter holds the name of the job parameter to write. Excluding it from replacement
	 * keeps that name exactly as configured.
	 */
	@Override
    public List<String> getParamsIgnoredInReplacement() {
		// Need to exclude this from replacement
    	return Arrays.asList("outputParameter");
    }
	
}
