/*
 * Runs a WebSphere application edition rollout through wsadmin Jython. The constructor registers
 * nine required parameters, and runTask proceeds only when they are present. It always copies the
 * bundled function script and default profile to UUID-named temp files and checks the two numeric
 * options. It writes a profile that sets `rolloutAppEdition` and the rollout settings as quoted
 * Jython strings. It then builds a wsadmin command with a filtered classpath and runs it under a
 * queue keyed by the application name, with an environment made up only of WAS_DM_HOME and an
 * empty LIBPATH.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebSphereEditionRolloutTask extends AbstractDeploymentTask {
    /**
     * Logger handed to the base class through getLog() so inherited logging is tagged with this
     * task.
     */
    private static final Log log = LogFactory.getLog(WebSphereEditionRolloutTask.class);
    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Both script names refer to bundled classpath resources; this task offers no parameter to use
     * archive files instead.
     */
    private static final String FUNCTION_FILE = "websphere_functions.py";
    private static final String PROFILE_FILE = "websphere_profile_defaults.py";

    /**
     * Registers the parameters that hasRequiredTaskParams() checks before runTask does any work.
     */
    public WebSphereEditionRolloutTask() {
        super();

        getRequiredTaskParams().add("wasDeploymentManagerHome");
        getRequiredTaskParams().add("cellName");
        getRequiredTaskParams().add("nodeName");
        getRequiredTaskParams().add("appName");

        getRequiredTaskParams().add("rolloutEdition");
        getRequiredTaskParams().add("rolloutStrategy");
        getRequiredTaskParams().add("resetStrategy");
        getRequiredTaskParams().add("groupSize");
        getRequiredTaskParams().add("drainageInterval");

    }

    /**
     * Unlike the deployment task, this method uses no checksum check, task variables, connection
     * options, pyArea or project profile. Only the generated flag file is deleted afterwards.
     */
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if(hasRequiredTaskParams()) {
            String wasDeploymentManagerHome = getTaskParameterAsString("wasDeploymentManagerHome");
            String cellName = getTaskParameterAsString("cellName");
            String nodeName = getTaskParameterAsString("nodeName");
            String appName = getTaskParameterAsString("appName");

            String rolloutStrategy = getTaskParameterAsString("rolloutStrategy");
            String resetStrategy = getTaskParameterAsString("resetStrategy");

            // Both values stay strings, and a blank value passes the check unchanged, so it is
            // later written as an empty quoted string.
            String groupSize = getIntegerOption("groupSize");
            String drainageInterval = getIntegerOption("drainageInterval");
            String rolloutEdition = getTaskParameterAsString("rolloutEdition");

            String archiveRoot = getArchiveRoot();
            // Setup WAS environment
            Map<String, String> environmentVariables = new HashMap<String, String>();
            // The environment is built fresh rather than from task variables, and LIBPATH is
            // explicitly set to an empty string for the wsadmin process.
            environmentVariables.put("WAS_DM_HOME", wasDeploymentManagerHome);
            environmentVariables.put("LIBPATH", "");

            // Copy the default profile script
            InputStream pyDefaultsStream = getClass().getClassLoader().getResourceAsStream(PROFILE_FILE);
            // Each copy gets a UUID prefix so parallel runs do not overwrite each other's temp
            // files.
            File pyScriptsDefaultProfileFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpDefaults.py");
            FileServices.copy(pyDefaultsStream, pyScriptsDefaultProfileFile, true);

            //get the default functions file
            InputStream pyFunctionStream = getClass().getClassLoader().getResourceAsStream(FUNCTION_FILE);
            File pyScriptsFunctionFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpFunction.py");
            FileServices.copy(pyFunctionStream, pyScriptsFunctionFile, true);

            // Check it is readable.
            if (!pyScriptsFunctionFile.canRead()) {
                throw new RapidDeployException("Cannot read: " + pyScriptsFunctionFile);
            }

            // Check it is readable. Jython properties
            if (!pyScriptsDefaultProfileFile.canRead()) {
                throw new RapidDeployException("Cannot read: " + pyScriptsDefaultProfileFile);
            }

            // The OS name is only logged; the platform choice below uses isWindows().
            String osName = new String(System.getProperty("os.name"));
            getLog().info("OS Name is: " + osName);
            String classPath = System.getProperty("java.class.path");

            // Create the command to run
            ArrayList<String> commandExtension = new ArrayList<String>();
            // Check to ensure the library is available
            String libDir = archiveRoot + File.separatorChar + "lib";
            // Optional extra jar under the archive's lib directory, added to the classpath only
            // when it can be read.
            File domainObjLibFile = new File(libDir + File.separatorChar + "rd_urllib.jar");

            String wsadminScriptPath = wasDeploymentManagerHome + "/bin/wsadmin.";

            // The launcher extension is fixed here as bat or sh instead of being taken from
            // OsUtils.
            if (isWindows()) {
                wsadminScriptPath += "bat";
            } else {
                wsadminScriptPath += "sh";
            }
            commandExtension.add(wsadminScriptPath);

            if(classPath != null) {
                // The full list is split before classPath is cut down, so every entry is still
                // checked. The checks are independent, so an entry matching several fragments is
                // appended more than once. For example "a.jar:commons-io.jar" keeps "a.jar" and
                // then appends "commons-io.jar".
                String[] classPathList = classPath.split(OsUtils.getPathSeparator());
                // Keep only the first entry; a single-entry classpath has no separator
                int firstSeparator = classPath.indexOf(OsUtils.getPathSeparator());
                if (firstSeparator >= 0) {
                    classPath = classPath.substring(0, firstSeparator);
                }

                for( String pathEntry : classPathList ) {
                    if(pathEntry.contains("rapiddeploy-domain")){
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if(pathEntry.contains("rapiddeploy-utilities")){
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if(pathEntry.contains("rapiddeploy-exceptions")){
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if(pathEntry.contains("commons")){
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if(pathEntry.contains("hibernate-")){
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if(pathEntry.contains("log4j-")){
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if(pathEntry.contains("org.springframework.security.core-")){
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                }
                // This jar is appended only inside the non-null classpath branch, so it is skipped
                // when java.class.path is null.
                if (domainObjLibFile.canRead()) {
                    classPath += OsUtils.getPathSeparator() + libDir + File.separatorChar + "rd_urllib.jar";
                }

                commandExtension.add("-wsadmin_classpath");
                commandExtension.add(classPath);
            }

            commandExtension.add("-lang");
            commandExtension.add("jython");

//        Add Jython 2.1 compatibility if requested
            if(isUseJython21Compatibility()){
                commandExtension.add("-usejython21");
                commandExtension.add("true");
            }

            commandExtension.add("-f");
            commandExtension.add(pyScriptsFunctionFile.getAbsolutePath());

            commandExtension.add("-profile");
            commandExtension.add(pyScriptsDefaultProfileFile.getAbsolutePath());

            // The literal "default" means the edition takes the deployment archive name.
            if (rolloutEdition.equals("default")) {
                rolloutEdition = getDeploymentArchiveName();
            }
            File tempPyFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpProfile.py");
            // setContents starts the file fresh and each addContents appends one line. Each value
            // is inserted verbatim between double quotes, e.g. groupSize "2" becomes groupSize =
            // "2".
            FileServices.setContents(tempPyFile,"rolloutAppEdition = \"true\"" + nl);
            FileServices.addContents(tempPyFile,"cellName = \"" + cellName + "\"" + nl);
            FileServices.addContents(tempPyFile,"nodeName = \"" + nodeName + "\"" + nl);
            FileServices.addContents(tempPyFile,"appName = \"" + appName + "\"" + nl);
            FileServices.addContents(tempPyFile,"rolloutEdition = \"" + rolloutEdition + "\"" + nl);
            FileServices.addContents(tempPyFile,"rolloutStrategy = \"" + rolloutStrategy + "\"" + nl);
            FileServices.addContents(tempPyFile,"resetStrategy = \"" + resetStrategy + "\"" + nl);
            FileServices.addContents(tempPyFile,"groupSize = \"" + groupSize + "\"" + nl);
            FileServices.addContents(tempPyFile,"drainageInterval = \"" + drainageInterval + "\"" + nl);

            // Only this last profile path is quoted on Windows, as in the deployment task.
            if( isWindows() ){
                commandExtension.add("-profile");
                commandExtension.add("\"" + tempPyFile.getAbsolutePath() + "\"");
            }else {
                commandExtension.add("-profile");
                commandExtension.add(tempPyFile.getAbsolutePath());
            }

            //Deploy
            getLog().info("Performing WebSphere Edition Rollout...");
            //Enter Queue
            enterQueue(appName, 30000);
            // The queue is keyed by appName here, and leaveQueue in finally releases it even when
            // the run throws.
            try {
                LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commandExtension.toArray(new String[commandExtension.size()]), true, environmentVariables, archiveRoot);
            } finally {
                //Leave Queue
                leaveQueue();
            }

            // Only the flag file is deleted, and only when run() returned without throwing.
            getLog().info("Delete: " + tempPyFile.getAbsolutePath());
            FileServices.delete(tempPyFile, false);
        }
    }

    /**
     * Returns the raw string after validation. Blank values pass through, and
     * StringUtils.isNumeric accepts only Unicode digits, so "10" passes while "-5", "1.5" or "ten"
     * throw RapidDeployException.
     */
    private String getIntegerOption(String optionName) {
        String optionValue = getTaskParameterAsString(optionName);
        if (StringUtils.isNotBlank(optionValue) && !StringUtils.isNumeric(optionValue)) {
            throw new RapidDeployException("Option [" + optionName + "] is not a numeric value [" + optionValue + "]");
        }
        return optionValue;
    }

//  Override this method to change Jython version
    protected boolean isUseJython21Compatibility(){
        // Returning false leaves -usejython21 off; subclasses override this to turn it on.
        return false;
    }
}
