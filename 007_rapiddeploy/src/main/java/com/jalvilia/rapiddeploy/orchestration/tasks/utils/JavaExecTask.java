/*
 * Starts a separate Java program through the OS command shell and records its output. runTask
 * requires exactly one of class or jarFile, resolves bin/java under javaHome or
 * OsUtils.getJavaHome(), and refuses a file it cannot execute. It then builds one command line in
 * a fixed order (classpath, Java properties, -jar, class, arguments) and hands it to
 * LocalScriptRunner with the variable entries as environment. Output text goes to the job
 * parameter named by outputParameter and a true or false flag to the one named by outputResult.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaExecTask extends AbstractDeploymentTask {
	
	// Setup logging for this class
	private static final Log log = LogFactory.getLog(JavaExecTask.class);

	@Override
	protected Log getLog() {
		return log;
	}


	/**
	 * Both output names are required because runTask writes the output text and a "true"/"false"
	 * flag under them.
	 */
	public JavaExecTask(){
		super();
		getRequiredTaskParams().add("outputParameter");
		getRequiredTaskParams().add("outputResult");
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {		
		if (!hasRequiredTaskParams()) {}		
		
		final String outputParameter = getTaskParameterAsString("outputParameter");
		final String outputResult = getTaskParameterAsString("outputResult");
		
		final String javaHome = getTaskParameterAsString("javaHome");
		final String clazz = getTaskParameterAsString("class");
		final String jarFile = getTaskParameterAsString("jarFile");
		final String classpath = getTaskParameterAsString("classpath");
		final String javaProperties = getTaskParameterAsString("javaProperties");
		final String arguments = getTaskParameterAsString("arguments");
		
		// Exactly one of class or jarFile must be given, since the command runs either a main
		// class or an executable jar.
		if(StringUtils.isBlank(clazz) && StringUtils.isBlank(jarFile)){
			throw new RapidDeployException("Either a 'class' or 'jarFile' parameter must be entered.");
		}
		if(StringUtils.isNotBlank(clazz) && StringUtils.isNotBlank(jarFile)){
			throw new RapidDeployException("Only one of 'class' or 'jarFile' parameter may be entered.");
		}
		
		String javaExecutable = null;
		File javaExecutableFile = null;
		
		String actuallJavaHome = null;
		// A blank javaHome falls back to OsUtils.getJavaHome(); either way the binary is bin/java
		// under that directory, with ".exe" added on Windows.
		if (StringUtils.isBlank(javaHome)) {
			actuallJavaHome = OsUtils.getJavaHome();
		} else {
			actuallJavaHome = javaHome;
		}
		javaExecutable = getJavaExecutable(actuallJavaHome);
		javaExecutableFile = new File(javaExecutable);
		// canExecute also returns false when the file does not exist, so a wrong javaHome fails
		// here before any process is started.
		if (!javaExecutableFile.canExecute()) {
			throw new RapidDeployException("The file: " + javaExecutableFile.getAbsolutePath() + " is not executable.");
		}
		final ArrayList<String> argsArray = new ArrayList<String>();
        final StringBuffer commandString = new StringBuffer("\"" + javaExecutableFile.getAbsolutePath() + "\"");
        commandString.append(" ");
		
        if(StringUtils.isNotBlank(classpath)) {
        	commandString.append("-classpath ");
        	commandString.append(classpath);
        	commandString.append(" ");
        }
		
		if(StringUtils.isNotBlank(javaProperties)){
			commandString.append(javaProperties);
			commandString.append(" ");
		}

		if(StringUtils.isNotBlank(jarFile)){
			commandString.append("-jar ");
			commandString.append(jarFile);
			commandString.append(" ");
		}
		
		if(StringUtils.isNotBlank(clazz)){
			commandString.append(clazz);
			commandString.append(" ");
		}
		
		if(StringUtils.isNotBlank(arguments)){
			commandString.append(arguments);
			commandString.append(" ");
		}
	
		// The shell, its switch and the whole command line make a three-element argument array, so
		// the shell interprets the command string as a single line.
		argsArray.add(OsUtils.getCommandShell());
		argsArray.add(OsUtils.getCommandShellSwitch());
		argsArray.add(commandString.toString());
		
		try {
			
			// The environment comes from prepareEnvironmentVariables, which never hands back null.
			final String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), 
					true, prepareEnvironmentVariables(),getArchiveRoot(), null);
			
			// Blank output leaves outputParameter unset, but outputResult still becomes "true"
			// once the run returns without throwing.
			if(StringUtils.isNotBlank(commandOutput)){
				getJobParams().put(outputParameter, commandOutput);
			}
			getJobParams().put(outputResult, "true");
		} catch (Exception e) {
			// A failure records "false" before rethrowing, so outputResult is written on both
			// paths.
			getJobParams().put(outputResult, "false");
			throw e;
		}
	}

	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList(new String[] { "outputParameter", "outputResult" });
	}
	
	/**
	 * Example: "/opt/jdk" gives "/opt/jdk/bin/java", and on Windows "C:\jdk" gives
	 * "C:\jdk\bin\java.exe".
	 */
	private String getJavaExecutable(String javaHome) {
		String ext = "";
		if (isWindows()) {
			ext = ".exe";
		}

		return new String(javaHome + File.separatorChar + "bin" + File.separatorChar + "java" + ext);
	}
	
	/**
	 * Variable-type task entries become the process environment; a null or empty result is
	 * replaced by a new empty HashMap.
	 */
	protected Map<String, String> prepareEnvironmentVariables() {
		final Map<String, String> environmentVariables = getTaskEntries(TYPE_VARIABLE);
		if (environmentVariables == null || environmentVariables.isEmpty()) {
			return new HashMap<String, String>();
		}
		return environmentVariables;
	}
}
