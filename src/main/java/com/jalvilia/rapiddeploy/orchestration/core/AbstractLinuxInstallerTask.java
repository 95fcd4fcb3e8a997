/*
 * Installs packages on Linux by building one shell command: an optional sudo prefix, then a yum or
 * apt-get call for the detected installer. The command is run through the command shell with the
 * archive root as the working directory. The sudo password goes to the process only through the
 * environment from sudoEnvironment, and it is masked in the logged copy of the command. A blank
 * action for the detected installer short-circuits to a fixed message and nothing runs.
 */
package com.jalvilia.rapiddeploy.orchestration.core;

import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractLinuxInstallerTask extends AbstractDeploymentTask{
	private static final Log log = LogFactory.getLog(AbstractLinuxInstallerTask.class);
	/**
	 * A shared sentinel: buildExecutable returns this exact instance, and installPackage detects
	 * it by reference and returns its text.
	 */
	private static final StringBuffer NO_ACTION=new StringBuffer("No action supplied for installer");
	
	@Override
	protected Log getLog() {
		return log;
	}

	protected String installPackage(String packageNameYum,String packageNameApt,String actionRedhat,String actionUbuntu,String sudoPassword,
			Boolean verbose) throws Exception {
		final ArrayList<String> argsArray = new ArrayList<String>();
		StringBuffer commandString =new StringBuffer();
		
		// The sudo prefix is put in the buffer before the installer part is appended.
		commandString=setSudoForNonRootUser(commandString,sudoPassword);
		StringBuffer executable=buildExecutable(packageNameYum,packageNameApt,actionRedhat,actionUbuntu,verbose);
		// A reference comparison is enough, because only the sentinel instance itself can be
		// returned here.
		if(executable==NO_ACTION) {
			getLog().info("Task [ "+ getTaskName() +" ]..."+ NO_ACTION);
			return NO_ACTION.toString();
		}
		commandString.append(executable);

		// the sudo password reaches the shell through the environment, not the command; any copy of
		// it in the package names or actions is still masked before logging
		String loggedCommand=commandString.toString();
		// Those words are quoted in the command, so the quoted form is masked first.
		if(StringUtils.isNotBlank(sudoPassword)) {
			// Masking the quoted form first matters when the password holds a quote. For example,
			// it's appears in the command as 'it'\''s', which the plain replace below would not
			// match.
			loggedCommand=StringUtils.replace(loggedCommand, shellQuote(sudoPassword), "********");
		}
		// With a null or empty password, StringUtils.replace returns the text unchanged.
		loggedCommand=StringUtils.replace(loggedCommand, sudoPassword, "********");
		getLog().info("Task [ "+ getTaskName() +" ]...Initiating Install            : "+ loggedCommand +"...");
		argsArray.add(OsUtils.getCommandShell());
		argsArray.add(OsUtils.getCommandShellSwitch());
		// The whole command is a single shell argument, so the shell itself handles the echo pipe
		// and the quoting.
		argsArray.add(commandString.toString());
		// sudoEnvironment(null, ...) gives either null or a map holding only SUDO_PASSWORD.
		return LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), true,sudoEnvironment(null, sudoPassword),getArchiveRoot(),null);
	}

	private StringBuffer buildExecutable(String packageNameYum,String packageNameApt,String actionRedhat,String actionUbuntu,Boolean verbose) {
		StringBuffer pathAndArgs = new StringBuffer();
		// yum is checked first, then apt-get. If neither is detected, the returned buffer is
		// empty.
		if(OsUtils.isYumInstaller()) {
			if( StringUtils.isBlank(actionRedhat) ) {
				// When no action is given, the shared message buffer is returned and installPackage
				// runs nothing.
				return NO_ACTION;
			}
			pathAndArgs=buildYumExecutable(pathAndArgs,packageNameYum,actionRedhat,verbose);
		}
		if(OsUtils.isAptGetInstaller()) {
			if( StringUtils.isBlank(actionUbuntu) ) {
				return NO_ACTION;
			}
			pathAndArgs=buildAptGetExecutable(pathAndArgs,packageNameApt,actionUbuntu,verbose);
		}
		return pathAndArgs;
	}
	
	private StringBuffer buildYumExecutable(StringBuffer pathAndArgs,String packageName,String action,Boolean verbose) {
		pathAndArgs.append(OsUtils.getUnixExistsPath("yum"));
		pathAndArgs.append(" -y ");
		// verbose is unboxed, so it must be non-null.
		if(verbose) {
			pathAndArgs.append("-v ");
		}
		// With action "install" and package "httpd mod_ssl", this appends: <yum path> -y 'install'
		// 'httpd' 'mod_ssl'
		pathAndArgs.append(shellQuoteWords(action));
		pathAndArgs.append(" ");
		pathAndArgs.append(shellQuoteWords(packageName));
		return pathAndArgs;
	}
	
	private StringBuffer buildAptGetExecutable(StringBuffer pathAndArgs,String packageName,String action,Boolean verbose) {
		pathAndArgs.append(OsUtils.getUnixExistsPath("apt-get"));
		pathAndArgs.append(" -y ");
		if(verbose) {
			// apt-get uses -V for verbose, where yum uses -v.
			pathAndArgs.append("-V ");
		}
		pathAndArgs.append(shellQuoteWords(action));
		pathAndArgs.append(" ");
		pathAndArgs.append(shellQuoteWords(packageName));
		return pathAndArgs;
	}

	private static String shellQuoteWords(String value) {
		// Splits on whitespace. A null value gives null and returns "null"; an empty or blank
		// value gives no words and returns "".
		final String[] words = StringUtils.split(value);
		if(words == null) {
			return String.valueOf(value);
		}
		final StringBuilder quoted = new StringBuilder();
		for(final String word : words) {
			if(quoted.length() > 0) {
				quoted.append(' ');
			}
			quoted.append(shellQuote(word));
		}
		return quoted.toString();
	}

	/**
	 * Same quoting as in AbstractDeploymentTask, where that helper is private and therefore not
	 * visible here.
	 */
	private static String shellQuote(String value) {
		return "'" + StringUtils.replace(value, "'", "'\\''") + "'";
	}
}
