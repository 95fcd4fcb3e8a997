/*
 * Runs each script that an Ant fileset matches under a target directory, passing the same
 * arguments, environment and expected exit code to every run, and joins all of their output. The
 * constructor registers targetDir and filesetIncludes as required parameters. runTask reads them
 * through a scope lookup and checks that the directory exists. It then builds the fileset with
 * FileServices, scans it for matching files and hands each one to LocalScriptRunnerTaskCore. If
 * outputParameter names a job parameter, the combined output is stored under that name.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.core.LocalScriptRunnerTaskCore;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

@SuppressWarnings("rawtypes")
public class ExecuteScriptTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(ExecuteScriptTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public ExecuteScriptTask() {
		getRequiredTaskParams().add("targetDir");
		getRequiredTaskParams().add("filesetIncludes");
	}
    
    @Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        if (hasRequiredTaskParams()) {
        	String outputParameter = getTaskParameterAsString("outputParameter");
    	    String scriptArgs = getTaskParameterAsString("scriptArgs");
    	    String targetDir = getValueFromScope("targetDir", (String) null, true);
    	    String filesetIncludes = getValueFromScope("filesetIncludes", (String) null, true);
    	    String filesetExcludes = getValueFromScope("filesetExcludes", (String) null, true);
    	    
    	    Integer integersuccessCode = 0;
    	    try{
    	    	// A missing or non-numeric successCode makes Integer.valueOf throw, and the empty
    	    	// catch keeps the default of 0. For example, "abc" gives 0.
    	    	integersuccessCode = Integer.valueOf(getTaskParameterAsString("successCode"));
    	    } catch (Exception e) {
    	    	
    	    }
    	    
    	    File targetDirFile = null;
    	    if (!StringUtils.isBlank(targetDir)) {
    	        targetDirFile = new File(targetDir);
    		}
    	        	    
    	    // The isBlank test comes first and short-circuits, so targetDirFile is never
    	    // dereferenced while it is still null.
    	    if(StringUtils.isBlank(targetDir) || !targetDirFile.isDirectory() || StringUtils.isBlank(filesetIncludes)) {
    	    	throw new RapidDeployBusinessException("targetDir must be set, must exist and you must include a fileset.");
    	    }
    	    if(integersuccessCode == null) integersuccessCode = 0;
    	    if(scriptArgs == null) scriptArgs = "";
    	    
    	    FileSet fs = FileServices.createFileSet(targetDirFile, filesetIncludes, filesetExcludes);
    	    
    	    String commandOutput;
    	    StringBuffer allOutput = new StringBuffer();
    	    
    	    // DirectoryScanner needs an Ant Project, so a fresh one is supplied. The file names it
    	    // returns are relative to targetDir, which is why the next line prefixes targetDir to
    	    // each one.
    	    String[] inclFiles = fs.getDirectoryScanner(new Project()).getIncludedFiles();
    	    for(String file : inclFiles) {
    	    	File theScript = new File(targetDir + File.separatorChar + file);
    	    	log.debug("Running Script File: " + theScript.getAbsolutePath());
    	    	commandOutput = LocalScriptRunnerTaskCore.runScriptWithResponse(
    	                theScript.getAbsolutePath(),
    	                scriptArgs,
    	                getArchiveRoot(),
    	                prepareEnvironmentVariables(),
    	                integersuccessCode,
    	                this.getMaskedPasswordLog());
    	    	// Outputs are appended with no separator, so scripts that print "a" and "b" give
    	    	// "ab".
    	    	allOutput.append(commandOutput);
    	    }
            if (StringUtils.isNotBlank(outputParameter)) {
                getJobParams().put(outputParameter, allOutput.toString());
            }
        }
    }
    
    /**
     * Every script receives the task's variable entries as its environment.
     */
    protected Map<String,String> prepareEnvironmentVariables() {
		return getTaskEntries(TYPE_VARIABLE);
	}
    
	@Override
    public List<String> getParamsIgnoredInReplacement() {
		// Need to exclude this from replacement
    	return Arrays.asList("outputParameter");
    }
}
