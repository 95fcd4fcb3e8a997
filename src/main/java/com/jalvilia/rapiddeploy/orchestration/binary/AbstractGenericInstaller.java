/*
 * Abstract base for installers that turn a parameter map into a list of package or executable
 * paths under an archive root and run them through LocalScriptRunner. getPackages resolves the
 * paths from a comma-separated parameter or from a list file, and the install, uninstall and
 * multi-install entry points split that list and build one command per entry or per directory
 * group. The commandArguments list, executable and installMode are shared mutable state: each
 * command clears the list, fills it, then runs it, and installMode must be set before getPackages
 * or isPackageInstalled run because they call equalsIgnoreCase on it.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractGenericInstaller implements InstallerExecutable {
	protected static final Log log = LogFactory.getLog(AbstractGenericInstaller.class);
	
	protected static final String UPDATE_PREFIX = "update";
	/**
	 * A package whose parent directory name starts with this is routed to runAparScript instead of
	 * the subclass install hook.
	 */
	protected static final String APAR_PREFIX = "apar";

	/**
	 * Set to true by installPackagesMultiInstall and never reset in this class, so it stays true
	 * for later calls on the same instance.
	 */
	protected boolean multiInstall = false;

	/**
	 * Shared argument buffer for the next command; clearCommands empties it before each command is
	 * built, and executeCommand puts the executable at its head.
	 */
	LinkedList<String> commandArguments = new LinkedList<String>();
	String executable;
	String startingDirectory;
	Map<String, String> environmentVariables;
	String installSwitch;
	String updateSwitch;
	String uninstallSwitch;
	String rootPathSwitch;
	String silentInstallFileSwitch;
	String logSwitch;
	String installationLog;

	/**
	 * The default* fields hold paths relative to archiveRoot used when a key is absent, while the
	 * param* fields hold the keys looked up in the params map.
	 */
	String defaultListfileRelativePath;
	String defaultUninstallListfileRelativePath;
	String defaultPackageRelativePath;
	String paramPackageNames;
	String paramListfileRelativePath;
	String paramPackageRelativePath;
	
	/**
	 * "execute" skips getValidPackages and sends groups to runExecuteCommand; "uninstall" makes
	 * the base isPackageInstalled return true.
	 */
	String installMode;
	
	protected SystemsAdministerable systemsAdministerable;

	public abstract SystemsAdministerable getAdministrator();
	
	public LinkedList<String> getCommandArguments() {
		return commandArguments;
	}

	public void setCommandArguments(LinkedList<String> commandArguments) {
		this.commandArguments = commandArguments;
	}
	
	public void setInstallMode(String installMode) {
		this.installMode = installMode;
	}
	
	public String getInstallMode() {
		return this.installMode;
	}
	
	public String getExecutable() {
		return executable;
	}

	public void setExecutable(String executable) {
		this.executable = executable;
	}

	@Override
	public String getStartingDirectory() {
		return startingDirectory;
	}

	public void setStartingDirectory(String startingDirectory) {
		this.startingDirectory = startingDirectory;
	}

	@Override
	public void addCommandArgument(String argument) {
		//Add an argument to the command we will eventually execute
		if (argument != null && argument.length() > 0) {
			commandArguments.add(argument);
		}
	}

	public void clearCommands() {
		commandArguments.clear();
	}

	@Override
	public String executeCommand() throws CommandExecutionException, CommandInvocationException {
		// addFirst changes the shared list, so calling this twice without clearCommands puts the
		// executable at the head twice.
		commandArguments.addFirst(executable);	//Add the executable to the beginning of the commands

		// Send the string command to the ScriptRunner.
		return(LocalScriptRunner.getInstance(log).run(commandArguments.toArray(new String[commandArguments.size()]), true, environmentVariables, startingDirectory));
	}
	
	/**
	 * Runs the list unchanged, so the first argument must already be the program to run, as
	 * setPrimaryInstall and unSetPrimaryInstall arrange.
	 */
	public String executeCommandWithExecutable() throws CommandExecutionException, CommandInvocationException {
		// Send the string command to the ScriptRunner.
		return(LocalScriptRunner.getInstance(log).run(commandArguments.toArray(new String[commandArguments.size()]), true, environmentVariables, startingDirectory));
	}

	protected void setDefaultListFileRelativePath(String defaultListfileRelativePath) {
		this.defaultListfileRelativePath = defaultListfileRelativePath;
	}

	protected void setDefaultUninstallListFileRelativePath(String defaultUninstallListfileRelativePath) {
		this.defaultUninstallListfileRelativePath = defaultUninstallListfileRelativePath;
	}

	protected void setDefaultPackageRelativePath(String defaultPackageRelativePath) {
		this.defaultPackageRelativePath = defaultPackageRelativePath;
	}

	protected void setParamPackageNames(String paramPackageNames) {
		this.paramPackageNames = paramPackageNames;
	}

	protected void setParamListFileRelativePath(String paramListfileRelativePath) {
		this.paramListfileRelativePath = paramListfileRelativePath;
	}

	protected void setParamPackageRelativePath(String paramPackageRelativePath) {
		this.paramPackageRelativePath = paramPackageRelativePath;
	}

	protected String getDefaultListFileRelativePath() {
		return defaultListfileRelativePath;
	}

	protected String getDefaultUninstallListFileRelativePath() {
		return defaultUninstallListfileRelativePath;
	}
	
	protected String getDefaultPackageRelativePath() {
		return defaultPackageRelativePath;
	}
	
	protected String getParamPackageNames() {
		return paramPackageNames;
	}
	
	protected String getParamListFileRelativePath() {
		return paramListfileRelativePath;
	}
	
	protected String getParamPackageRelativePath() {
		return paramPackageRelativePath;
	}

	@Override
	public String getInstallSwitch() {
		return installSwitch;
	}

	public void setInstallSwitch(String installSwitch) {
		this.installSwitch = installSwitch;
	}
	
	@Override
	public String getUninstallSwitch() {
		return uninstallSwitch;
	}

	public void setUninstallSwitch(String uninstallSwitch) {
		this.uninstallSwitch = uninstallSwitch;
	}

	public Map<String, String> getEnvironmentVariables() {
		return environmentVariables;
	}

	public void setEnvironmentVariables(Map<String, String> environmentVariables) {
		this.environmentVariables = environmentVariables;
	}
	
	@Override
	public String getUpdateSwitch() {
		return updateSwitch;
	}
	
	@Override
	public void setUpdateSwitch(String updateSwitch) {
		this.updateSwitch = updateSwitch;
	}

	@Override
	public String getRootPathSwitch() {
		return rootPathSwitch;
	}

	@Override
	public void setRootPathSwitch(String rootPathSwitch) {
		this.rootPathSwitch = rootPathSwitch;
	}

	@Override
	public String getSilentInstallFileSwitch() {
		return silentInstallFileSwitch;
	}

	@Override
	public void setSilentInstallFileSwitch(String silentInstallFileSwitch) {
		this.silentInstallFileSwitch = silentInstallFileSwitch;
	}

	public void setInstallationLog(String installationLog){
		this.installationLog=installationLog;
	}

	public String getInstallationLog(){
		return this.installationLog;
	}

	public void setLogSwitch(String logSwitch){
		this.logSwitch = logSwitch;
	}

	@Override
	public String getLogSwitch(){
		return this.logSwitch;
	}


	public String getFilesetDirectory(Map<String,String> params){
		return null;
	}
	
	/**
	 * Builds a comma-terminated list of full paths. For example, with archiveRoot "/arc", no
	 * package-path key, default path "pkgs" and names "a.bin,b.bin", the result before validation
	 * is "/arc/pkgs/a.bin,/arc/pkgs/b.bin,"; callers split on commas, and split drops the trailing
	 * empty entry.
	 */
	protected String getPackages(Map<String, String> params, Boolean install) throws Exception {
		
		String packagePath = params.get(getParamPackageRelativePath());
		String packageListfilePath = params.get(getParamListFileRelativePath());
		String packageNames = params.get(getParamPackageNames());
		String archiveRoot = params.get("archiveRoot");
		if (log.isDebugEnabled()) log.debug("Archive Root: " + archiveRoot);
		
		String fullyQualifiedPackageNames;
		
		// A path given in params is still treated as relative to archiveRoot, just like the
		// default.
		if (packagePath == null) {
			packagePath = archiveRoot+File.separator+getDefaultPackageRelativePath();
			log.info(getParamPackageRelativePath() + " not found in orchestration file - using default path: "+packagePath);
		} else {
			packagePath = archiveRoot+File.separator+packagePath;
			log.info(getParamPackageRelativePath() + " found in orchestration file: "+packagePath);
		}
		
		if (packageListfilePath == null) {
			packageListfilePath = archiveRoot+File.separator+getDefaultListFileRelativePath();
			log.info(getParamListFileRelativePath()  + " not found in orchestration file - using default path: "+packageListfilePath);
		} else {
			packageListfilePath = archiveRoot+File.separator+packageListfilePath;
			log.info(getParamListFileRelativePath()  + " found in orchestration file: "+packageListfilePath);
		}
		
		//If there are no package names specified we need to attempt
		//to read the names from the list file.
		fullyQualifiedPackageNames="";
		String line;
		// With no names parameter, the list file must exist, or an Exception naming both sources
		// is thrown.
		if (packageNames == null) {
			log.info("Parameter " + getParamPackageNames() + " not found: checking for listfile " + packageListfilePath);
			if (!new File(packageListfilePath).exists()) {
				throw new Exception("No " + getParamPackageNames() + " parameter found, or listfile "+packageListfilePath+" - exiting...");
			}
			packageNames="";
			log.info("Found listfile: " + packageListfilePath + " - reading...");
			try {
				BufferedReader br = new BufferedReader(new FileReader(packageListfilePath));
				try {
					while ((line = br.readLine()) != null) {
						// Empty lines and lines starting with "#" after trimming are skipped;
						// every other line is appended untrimmed, one path per line.
						if (line.length() > 0 && !line.trim().startsWith("#")) {
							log.info("Found entry: " + line + " in listfile.");
							fullyQualifiedPackageNames += packagePath+File.separator+line+",";
						}
					}
				} finally {
					IOUtils.closeQuietly(br);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new Exception("Error Reading " + packageListfilePath + " - exiting...");
			}
		} else {
			log.info("Found parameter: "+getParamPackageNames() + " - getting packages");
			String[] packages;
			if (packageNames.contains(",")) {
				packages = packageNames.split(",");
			} else {
				packages = new String[]{packageNames};
			}
			for (String packageFile : packages) {
				fullyQualifiedPackageNames +=  packagePath + File.separator + packageFile+",";
			}
		}
		
		String validPackages=null;
		// Execute mode lists runnable entries that are not packages to check, so the
		// installed-state filter is bypassed.
		if(this.installMode.equalsIgnoreCase("execute")){
			validPackages=fullyQualifiedPackageNames;
		}
		else{
			validPackages=getValidPackages(fullyQualifiedPackageNames, install);
		}
		
		// An empty result means the filter removed everything; the message depends on whether an
		// install or an uninstall was asked for.
		if  (validPackages.equals("")) {
			if (install) {
				throw new Exception("No packages specified to install which aren't already installed or nothing specified to execute");
			} else {
				throw new Exception("No packages specified to uninstall which are present on this server or nothing specified to execute");
			}
		}
		return validPackages;
	}
	
	/**
	 * The base accepts every entry unchanged; a subclass can override this to drop packages that
	 * are already installed (install) or absent (uninstall).
	 */
	protected String getValidPackages(String packageFiles, Boolean install) throws Exception {
		//This method needs to be implemented in the actual scripts, otherwise we assume
		//the packages are correct
		return(packageFiles);
	}
	
	@Override
	public String installPackages(Map<String, String> params) throws CommandExecutionException, CommandInvocationException, Exception {

		String fullyQualifiedPackageNames;
		fullyQualifiedPackageNames =  getPackages(params, true);

		log.info("The following packages will be installed as they are not on the server: ");
		log.info(fullyQualifiedPackageNames);

		//Now all the packages are in one string separated by comas, put it into an array we can work on.
		String[] files = fullyQualifiedPackageNames.split(",");
		String subdir1 = "";
		String subdir2 = "";
		String subdirPackages = "";
		for (int i=0; i<files.length; i++) {
			Boolean newSubdir = false;
			subdir1 = (new File(files[i])).getParent();
			// The last entry always closes the current batch, so no collected packages are left
			// unprocessed.
			if (i+1 != files.length) {
				subdir2 = (new File(files[i+1])).getParent();
				if (!subdir2.equals(subdir1)) {
					newSubdir = true;
				}
			} else {
				newSubdir = true;
			}
			subdirPackages += files[i] + ",";
			if (newSubdir) {
				// Clearing here keeps arguments from the previous batch out of the next command.
				clearCommands();
				if(this.installMode.equalsIgnoreCase("execute")){
					this.runExecuteCommand(subdirPackages);
				}else if (!(new File(subdir1)).getName().startsWith(APAR_PREFIX)) {
					this.runInstallCommand(params, subdirPackages);
				} else {
					this.runAparScript(subdirPackages);
				}
				subdirPackages = "";
			}
		}
		return fullyQualifiedPackageNames;
	}

	@Override
	public String installPackagesMultiInstall(String installerPath, Map<String, String> params) throws CommandExecutionException, CommandInvocationException, Exception {

		multiInstall = true;
		
		String fullyQualifiedPackageNames;
		
		// Same resolution and batching as installPackages, except that non-apar batches go to
		// runMultiInstanceInstallCommand along with installerPath.
		fullyQualifiedPackageNames =  getPackages(params, true);

		log.info("The following packages will be installed: ");
		log.info(fullyQualifiedPackageNames);

		//Now all the packages are in one string separated by comas, put it into an array we can work on.
		String[] files = fullyQualifiedPackageNames.split(",");
		String subdir1 = "";
		String subdir2 = "";
		String subdirPackages = "";
		for (int i=0; i<files.length; i++) {
			Boolean newSubdir = false;
			subdir1 = (new File(files[i])).getParent();
			if (i+1 != files.length) {
				subdir2 = (new File(files[i+1])).getParent();
				if (!subdir2.equals(subdir1)) {
					newSubdir = true;
				}
			} else {
				newSubdir = true;
			}
			subdirPackages += files[i] + ",";
			if (newSubdir) {
				clearCommands();
				if(this.installMode.equalsIgnoreCase("execute")){
					this.runExecuteCommand(subdirPackages);
				}else if (!(new File(subdir1)).getName().startsWith(APAR_PREFIX)) {
					this.runMultiInstanceInstallCommand(installerPath, params, subdirPackages);
				} else {
					this.runAparScript(subdirPackages);
				}
				subdirPackages = "";
			}
		}
		return fullyQualifiedPackageNames;
	}
	
	@Override
	public void unSetPrimaryInstall(String installerPath, Map<String, String> params, String installationName, String installationPath) throws CommandExecutionException, CommandInvocationException, Exception {
		
		clearCommands();
		
		if (installationPath != null) {
			addCommandArgument(installerPath+File.separatorChar+"bin"+File.separatorChar+"setmqinst");
			addCommandArgument("-x");
			addCommandArgument("-p");
			addCommandArgument(installationPath);
		} else {
			if (installationName == null) {
				throw new Exception("Error: Trying to Unset the Primary Install, no parameter or resource has been set up for 'primaryInstallPathToUnset' or 'primaryInstallNameToUnset'.");
			}
			addCommandArgument(installerPath+File.separatorChar+"bin"+File.separatorChar+"setmqinst");
			addCommandArgument("-x");
			addCommandArgument("-n");
			addCommandArgument(installationName);
		}
		log.info("Running the following command: ");
		log.info(commandArguments);
		// The tool path is the first argument rather than the executable field, hence the variant
		// that runs the list as it stands.
		executeCommandWithExecutable();
	}
	
	@Override
	public void setPrimaryInstall(String installerPath, Map<String, String> params) throws CommandExecutionException, CommandInvocationException, Exception {
		
		clearCommands();
		// Builds "<installerPath>/bin/setmqinst -i -p <installerPath>" to mark the installation at
		// installerPath.
		addCommandArgument(installerPath+File.separatorChar+"bin"+File.separatorChar+"setmqinst");
		addCommandArgument("-i");
		addCommandArgument("-p");
		addCommandArgument(installerPath);
		
		log.info("Running the following command: ");
		log.info(commandArguments);
		executeCommandWithExecutable();
	}
	
	@Override
	public void installUsingExecutable(Map<String, String> params) throws Exception {
		
		String[] packages;
		
		// Execute mode makes getPackages skip the installed-state filter; the mode is then left as
		// "install" after this method returns.
		this.setInstallMode("execute");
		String fullyQualifiedPackageNames = this.getPackages(params, true);
		packages = fullyQualifiedPackageNames.split(",");
		
		this.setInstallMode("install");
		String packageListfilePath = params.get(getParamListFileRelativePath());
		
		if (packageListfilePath == null) {
			packageListfilePath = params.get("archiveRoot")+File.separator+getDefaultListFileRelativePath();
			log.info(getParamListFileRelativePath() + " not found in orchestration file - using default path: "+packageListfilePath);
		} else {
			packageListfilePath = params.get("archiveRoot")+File.separator+packageListfilePath;
			log.info(getParamListFileRelativePath() + " found in orchestration file: "+packageListfilePath);
		}
		// Response files are resolved against the directory that holds the list file, not against
		// the package directory.
		String responseFileDir = (new File(packageListfilePath)).getParent();
		
		for (String packageFile : packages) {
			clearCommands();
			
			// Entries containing "responseFile=" are checked first. For example,
			// "/arc/pkgs/setup.bin responseFile=resp.txt" runs "/arc/pkgs/setup.bin" with
			// "-options <listDir>/resp.txt -silent"; trim removes the space left before the
			// marker.
			if(packageFile.contains("responseFile=")){
				String[] executableAndResponseFile = packageFile.split("responseFile=");
				// On Windows the canonical path is wrapped in quotes so that paths containing
				// spaces stay a single program name.
				if (this.isWindows()){
					setExecutable("\"" + (new File(executableAndResponseFile[0])).getCanonicalPath().trim() + "\"");
				} else {
					setExecutable((new File(executableAndResponseFile[0])).getCanonicalPath().trim());
				}
				
				addCommandArgument("-options");
				addCommandArgument(responseFileDir + File.separator + (new File(executableAndResponseFile[1])));
				addCommandArgument("-silent");
				log.info("Running the " + getExecutable() + " command for packages in the, with the following parameters: ");
				log.info(commandArguments);
				executeCommand();
			}
			else if(packageFile.contains(" -")){
				String executable = packageFile.substring(0, packageFile.indexOf(" -"));
				String executableParams = packageFile.substring(packageFile.indexOf(" -"), packageFile.length());
				
				if (this.isWindows()){
					setExecutable("\"" + (new File(executable)).getCanonicalPath().trim() + "\"");
				}
				else{
					setExecutable((new File(executable)).getCanonicalPath().trim());
				}
				
				StringTokenizer st = new StringTokenizer(executableParams, " ");
				Boolean nextArgRespFile = false;
				while (st.hasMoreTokens()) {
					String argument = st.nextToken();
					if(nextArgRespFile){
						argument = responseFileDir + File.separator + argument;
						addCommandArgument(argument);
						nextArgRespFile=false;
					}
					else if(argument.equalsIgnoreCase("-f")){
						nextArgRespFile=true;
						addCommandArgument(argument);
					}
					else{
						addCommandArgument(argument);
					}
					log.debug("Adding argument=" + argument);
				}
				
				log.info("Running the " + getExecutable() + " command for packages in the, with the following parameters: ");
				log.info(commandArguments);
				executeCommand();
			}
			else{
				if (this.isWindows()){
					setExecutable("\"" + (new File(packageFile)).getCanonicalPath().trim() + "\"");
				} else {
					setExecutable((new File(packageFile)).getCanonicalPath().trim());
				}
				// A plain entry with no parameters is run with "-silent" as its only argument.
				addCommandArgument("-silent");
				log.info("Running the " + getExecutable() + " command for packages in the, with the following parameters: ");
				log.info(commandArguments);
				executeCommand();
			}
		}
	}
	
	@Override
	public void uninstallUsingExecutable(Map<String, String> params) throws Exception {
		
		String[] binaryPaths;
		
		this.setInstallMode("execute");
		// Resolves the entries in execute mode, so nothing is filtered out; the empty-list error
		// message therefore mentions installing. The mode is left as "uninstall" afterwards.
		String fullyQualifiedBinaryPaths = this.getPackages(params, true);
		binaryPaths = fullyQualifiedBinaryPaths.split(",");
		
		this.setInstallMode("uninstall");
		String packageListfilePath = params.get(getParamListFileRelativePath());
		
		if (packageListfilePath == null) {
			packageListfilePath = params.get("archiveRoot")+File.separator+getDefaultListFileRelativePath();
			log.info(getParamListFileRelativePath() + " not found in orchestration file - using default path: "+packageListfilePath);
		} else {
			packageListfilePath = params.get("archiveRoot")+File.separator+packageListfilePath;
			log.info(getParamListFileRelativePath() + " found in orchestration file: "+packageListfilePath);
		}
		
		String mainDir = (new File(packageListfilePath)).getParent();
		
		for (String binaryPath : binaryPaths) {
			clearCommands();
			
			log.debug("binaryPath="+binaryPath);
			log.debug("mainDir="+mainDir);
			// The entry already carries the archive root and package directory, so it is
			// resolved as it stands.
			String uninstallExecutableWithParams = (new File(binaryPath)).getCanonicalPath().toString();
			log.debug("uninstallExecutableWithParams="+uninstallExecutableWithParams);
			String executable = null;
			String executableParams = null;
			// The program is split from its parameters at the first " -". When there are
			// parameters, they replace the default "-silent" entirely.
			if(uninstallExecutableWithParams.contains(" -")){
				executable=uninstallExecutableWithParams.substring(0, uninstallExecutableWithParams.indexOf(" -"));
				log.debug("executable="+executable);
				executableParams=uninstallExecutableWithParams.substring(uninstallExecutableWithParams.indexOf(" -"), uninstallExecutableWithParams.length());
				log.debug("executableParams="+executableParams);
			}
			else{
				executable=uninstallExecutableWithParams;
			}
			
			// Windows quoting is added around the already canonical path; unlike the install path,
			// no extra trim is applied.
			if (this.isWindows()){
				setExecutable("\"" + executable + "\"");
			} else {
				setExecutable(executable);
			}
			
			if(executableParams == null){
				addCommandArgument("-silent");
			}else{
				StringTokenizer st = new StringTokenizer(executableParams, " ");
				while (st.hasMoreTokens()) {
					String argument = st.nextToken();
					addCommandArgument(argument);
					log.debug("Adding argument=" + argument);
				}
			}
			log.info("Running the " + getExecutable() + ", with the following parameters: ");
			log.info(commandArguments);
			executeCommand();
		}
	}

	/**
	 * Each entry is made absolute and run on its own with no environment or starting directory;
	 * entries whose file does not exist are skipped without any log message.
	 */
	public void runAparScript(String fullyQualifiedPackageNames) throws Exception {
		String[] packages;
		if (fullyQualifiedPackageNames.contains(",")) {
			packages = fullyQualifiedPackageNames.split(",");
		} else {
			packages = new String[]{fullyQualifiedPackageNames};
		}
		
		for (String packageFile : packages) {
			File aparScript = new File(new File(packageFile).getAbsolutePath());
			if (aparScript.exists()) {
				LinkedList<String> commandArguments = new LinkedList<String>();
				commandArguments.add(aparScript.getPath());
				
				log.info("Running apar: " + aparScript + ".....");
				LocalScriptRunner.getInstance(log).run(commandArguments.toArray(new String[commandArguments.size()]), true, null , null);
			}
		}
	}
	
	/**
	 * The base answers true only in uninstall mode, so every listed package counts as present for
	 * removal and as absent for installation.
	 */
	protected Boolean isPackageInstalled(String packageFile) throws Exception {
		
		//This method should be overriden by the relevant script to check if the package is installed or not.
		//If it isn't then assume we are uninstalling only and we uninstall all packages provided.
		if (installMode.equalsIgnoreCase("uninstall")) return(true);
		return(false);
	}
	
	/**
	 * Each entry is one command line split on single spaces. For example, "/arc/run/go.sh -a b"
	 * runs "/arc/run/go.sh" with "-a" and "b", starting in "/arc/run".
	 */
	public void runExecuteCommand(String fullyQualifiedPackageNames) throws Exception {
		String[] packages;
		if (fullyQualifiedPackageNames.contains(",")) {
			packages = fullyQualifiedPackageNames.split(",");
		} else {
			packages = new String[]{fullyQualifiedPackageNames};
		}
		
		for (String packageFile : packages) {
			// A local list is used, so the shared commandArguments field is left untouched.
			LinkedList<String> commandArguments = new LinkedList<String>();
			String[] args=packageFile.split(" ");
			int counter=0;
			String startingDirectory=null;
			File executeScript=null;
			for(String arg : args){
				if(counter == 0){
					executeScript = new File((new File(arg).getAbsolutePath()));
					commandArguments.add(executeScript.getPath());
					// The starting directory is taken from the first token as written, up to its
					// last separator; a first token with no separator makes substring(0, -1)
					// throw.
					startingDirectory=arg.substring(0, arg.lastIndexOf(File.separatorChar));
				}
				else{
					commandArguments.add(arg);
				}
				counter++;
			}
			
			// A missing script only logs a warning, and the loop continues with the next entry.
			if (executeScript.exists()) {
				log.info("Running Execute Script: " + commandArguments.toString() + ".....");
				LocalScriptRunner.getInstance(log).run(commandArguments.toArray(new String[commandArguments.size()]), true, null, startingDirectory);
				
			} else {
				log.info("WARNING Execute Script: " + executeScript + " does not exist in directory " + startingDirectory + ".....");
			}
		}
	}
	
	
	/**
	 * The base runs nothing and returns null; installPackages ignores the returned value.
	 */
	public String runInstallCommand(Map<String, String> params, String subdirPackages) throws Exception, CommandExecutionException, CommandInvocationException {
		
		return(null);
	}
	
	/**
	 * The base runs nothing and returns null; installPackagesMultiInstall ignores the returned
	 * value.
	 */
	public String runMultiInstanceInstallCommand(String installerPath, Map<String, String> params, String subdirPackages) throws Exception, CommandExecutionException, CommandInvocationException {
		
		return(null);
	}
	
	@Override
	public void uninstallExisting(Map<String, String> params, String searchString, String binaryVersion) throws CommandExecutionException, CommandInvocationException {
		
		if (binaryVersion != null) {
			// replaceAll treats binaryVersion as a regex replacement, so a "$" or "\" in the
			// version would be interpreted rather than copied; every occurrence of "VERSION" is
			// replaced.
			String uninstallListFile = getDefaultUninstallListFileRelativePath().replaceAll("VERSION", binaryVersion);
			
			log.info("Uninstalling using listfile: "+uninstallListFile);
			String originalDefaultListFileRelativePath = getDefaultListFileRelativePath();
			String originalParamListFileRelativePath = getParamListFileRelativePath();
			String originalParamPackageName = getParamPackageNames();
			String originalMode = getInstallMode();
			// The path settings and mode are swapped temporarily. Clearing the param keys to ""
			// makes the lookups fall through to the swapped default list file, unless params has a
			// key "".
			setDefaultListFileRelativePath(uninstallListFile);
			setParamListFileRelativePath("");
			setParamPackageNames("");
			setInstallMode("uninstall");

			//Uninstall the current installed version
			try {
				uninstallPackages(params);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			
			//Set the parameters back to their original state
			setDefaultListFileRelativePath(originalDefaultListFileRelativePath);
			setParamListFileRelativePath(originalParamListFileRelativePath);
			setParamPackageNames(originalParamPackageName);
			setInstallMode(originalMode);
		} else {
			log.info("No binary version specified so not uninstalling existing version.");
		}
	}


	/**
	 * Delegates to OsUtils; isWindows below decides whether executable paths are quoted.
	 */
	public String getOsName() {
		return OsUtils.getOsName();
	}

	public boolean isWindows() {
		return OsUtils.isWindows();
	}
	
	@Override
	public String installPackage(String packagePath, Map<String, String> params, boolean installMode) throws Exception {
		return(null);
	}
}
