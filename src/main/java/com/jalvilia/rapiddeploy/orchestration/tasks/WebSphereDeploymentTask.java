/*
 * Builds and runs a wsadmin Jython command that configures a WebSphere cell from task parameters.
 * The function script and default profile come either from bundled classpath resources, which are
 * copied to uniquely named temp files, or from paths under the archive root. A generated profile
 * holds one `= "true"` line per enabled install flag, and an optional profile holds the inline
 * `pyArea` text. These files are passed to wsadmin in a fixed order, together with a trimmed copy
 * of this JVM's classpath and any remote connection options. The run is wrapped in
 * enterQueue/leaveQueue, and only the temp files this method created are deleted afterwards.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebSphereDeploymentTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(WebSphereDeploymentTask.class);
    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Classpath resource name of the bundled Jython function library, used when no relative path
     * to one is given.
     */
    private static final String FUNCTION_FILE = "websphere_functions.py";
    /**
     * Classpath resource name of the bundled default profile, used when no relative path to one is
     * given.
     */
    private static final String PROFILE_FILE = "websphere_profile_defaults.py";
    /**
     * Environment variable name under which the WebSphere home reaches the wsadmin process.
     */
    private static final String WAS_DM_HOME = "WAS_DM_HOME";
    /**
     * Companion classpath resource whose text is compared with the CRC32 of the copied function
     * file; its path is the function file name plus a ".crc32" suffix.
     */
    private static final String CKS_FUNCTION_FILE = "org/omg/xmi/"+FUNCTION_FILE+".crc32";

    /**
     * Does nothing unless hasRequiredTaskParams() passes. Otherwise it resolves the script files,
     * writes the flag profile, assembles the wsadmin argument list, runs it under the deployment
     * queue, and then deletes the temp files.
     */
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if(hasRequiredTaskParams()) {
            String pyArea = getTaskParameterAsString("pyArea");
            String wasDmHome = getTaskParameterAsString("wasDmHome");
            String wsadminPath = getTaskParameterAsString("wsadminPath");
            String pyScriptsFunctionRelativePath = getTaskParameterAsString("pyScriptsFunctionRelativePath");
            String pyScriptsDefaultProfileRelativePath = getTaskParameterAsString("pyScriptsDefaultProfileRelativePath");
            String pyScriptsProjectProfileRelativePath = getTaskParameterAsString("pyScriptsProjectProfileRelativePath");
            // Each install flag is parsed from its string parameter and is later used directly as
            // an if condition.
            Boolean installApp = BooleanUtils.getSafeValue(getTaskParameterAsString("installApp"));
            Boolean installCluster = BooleanUtils.getSafeValue(getTaskParameterAsString("installCluster"));
            Boolean installJMS = BooleanUtils.getSafeValue(getTaskParameterAsString("installJMS"));
            Boolean installJDBC = BooleanUtils.getSafeValue(getTaskParameterAsString("installJDBC"));
            Boolean installResourceAdapters = BooleanUtils.getSafeValue(getTaskParameterAsString("installResourceAdapters"));
            Boolean installVirtualHosts = BooleanUtils.getSafeValue(getTaskParameterAsString("installVirtualHosts"));
            Boolean installServer = BooleanUtils.getSafeValue(getTaskParameterAsString("installServer"));
            Boolean installObjectCache = BooleanUtils.getSafeValue(getTaskParameterAsString("installObjectCache"));
            Boolean installWorkManager = BooleanUtils.getSafeValue(getTaskParameterAsString("installWorkManager"));
            Boolean installSharedLibs = BooleanUtils.getSafeValue(getTaskParameterAsString("installSharedLibs"));
            Boolean installReplicationDomain = BooleanUtils.getSafeValue(getTaskParameterAsString("installReplicationDomain"));
            Boolean installNSBinding = BooleanUtils.getSafeValue(getTaskParameterAsString("installNSBinding"));
            Boolean installREProvider = BooleanUtils.getSafeValue(getTaskParameterAsString("installREProvider"));
            Boolean installWebServer = BooleanUtils.getSafeValue(getTaskParameterAsString("installWebServer"));
            Boolean installSchedulers = BooleanUtils.getSafeValue(getTaskParameterAsString("installSchedulers"));

            File pyScriptsFunctionFile = null;
            // A blank relative path selects the bundled resource, and the random UUID prefix keeps
            // concurrent runs from writing to the same temp file.
            if(StringUtils.isBlank(pyScriptsFunctionRelativePath)) {
                InputStream pyFunctionStream = getClass().getClassLoader().getResourceAsStream(FUNCTION_FILE);
                pyScriptsFunctionFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpFunction.py");
                FileServices.copy(pyFunctionStream, pyScriptsFunctionFile, true);

                getLog().info("Load CKS...");
                // The checksum resource is optional; when it is absent the copied function file is
                // used without any comparison.
                InputStream pyCksFunctionStream = getClass().getClassLoader().getResourceAsStream(CKS_FUNCTION_FILE);
                if (pyCksFunctionStream != null) {
                    String expectedCks = FileServices.getCRC32CheckSum(pyScriptsFunctionFile.getAbsolutePath());
                    String actualCks = FileServices.streamToString(pyCksFunctionStream);
                    getLog().info("Loaded CKS: Actual: " + actualCks + " Expected: " + expectedCks);
                    // Fails only when both checksums are non-blank and differ, so a blank value on
                    // either side skips the check.
                    if (StringUtils.isNotBlank(expectedCks) && StringUtils.isNotBlank(actualCks) && !expectedCks.equals(actualCks)) {
                        throw new Exception("Invalid jython file. The jython functions file found is corrupted or incompatible with this version of RapidDeploy.");
                    }
                }
                getLog().info("Load CKS Completed successfully.");
            }else{
                // A caller-supplied file is read in place under the archive root and is never
                // deleted by this task.
                pyScriptsFunctionFile = new File(getArchiveRoot() + File.separatorChar + pyScriptsFunctionRelativePath);
            }

            // canRead() is false both for a missing file and for an unreadable one, so the same
            // message covers both cases.
            if (!pyScriptsFunctionFile.canRead()) throw new RuntimeException("Cannot read: " + pyScriptsFunctionFile);

            File pyScriptsDefaultProfileFile = null;
            if(StringUtils.isBlank(pyScriptsDefaultProfileRelativePath)) {
                InputStream pyDefaultsStream = getClass().getClassLoader().getResourceAsStream(PROFILE_FILE);
                pyScriptsDefaultProfileFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpDefaults.py");
                FileServices.copy(pyDefaultsStream, pyScriptsDefaultProfileFile, true);
            }else{
                pyScriptsDefaultProfileFile = new File(getArchiveRoot() + File.separatorChar + pyScriptsDefaultProfileRelativePath);
            }

            if(!pyScriptsDefaultProfileFile.canRead())throw new RuntimeException("Cannot read: " + pyScriptsDefaultProfileFile);

            File pyScriptsProjectProfileFile = null;
            // The project profile is optional, but when a path is given the file must be readable.
            if(StringUtils.isNotBlank(pyScriptsProjectProfileRelativePath)) {
                pyScriptsProjectProfileFile = new File(getArchiveRoot() + File.separatorChar + pyScriptsProjectProfileRelativePath);
                if (!pyScriptsProjectProfileFile.canRead())
                    throw new RuntimeException("Cannot read: " + pyScriptsProjectProfileFile);
            }

            File pyAreaFile = null;
            // Inline pyArea text takes priority and is written to its own temp profile.
            if(StringUtils.isNotBlank(pyArea)) {
                pyAreaFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_envProfile.py");
                FileServices.addContents(pyAreaFile, pyArea);
            }else if(pyScriptsProjectProfileFile == null || (pyScriptsProjectProfileFile != null && !pyScriptsProjectProfileFile.exists())){
                throw new RapidDeployException("No Jython configuration was provided. Please provide either a configuration in the 'pyArea' parameter or a path to a profile file in the 'pyScriptsProjectProfileFile' parameter.");
            }

            File tempPyFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpProfile.py");

            StringBuffer commandFile = new StringBuffer();
            // Cluster installation also enables server creation and WAS variables, so
            // installServer can be written twice when both flags are set.
            if(installCluster) {
                commandFile.append("installCluster = \"true\"" + nl);
                commandFile.append("installServer = \"true\"" + nl);
                commandFile.append("setWasVariables = \"true\"" + nl);
            }
            if(installApp) commandFile.append("installApp = \"true\"" + nl);
            // One JMS flag expands into four separate MQ switches: queue and topic connection
            // factories, queues and topics.
            if(installJMS) {
                commandFile.append("installMqQueueConnectionFactory = \"true\"" + nl);
                commandFile.append("installMqTopicConnectionFactory = \"true\"" + nl);
                commandFile.append("installMqQueue = \"true\"" + nl);
                commandFile.append("installMqTopic = \"true\"" + nl);
            }
            if(installJDBC) commandFile.append("installJdbc = \"true\"" + nl);
            if(installVirtualHosts) commandFile.append("installVirtualHost = \"true\"" + nl);
            if(installResourceAdapters) commandFile.append("installResourceAdapter = \"true\"" + nl);
            if(installServer) commandFile.append("installServer = \"true\"" + nl);
            if(installObjectCache) commandFile.append("installObjectCache = \"true\"" + nl);
            if(installWorkManager) commandFile.append("installWorkManager = \"true\"" + nl);
            if(installSharedLibs) commandFile.append("installSharedLibs = \"true\"" + nl);
            if(installReplicationDomain) commandFile.append("installReplicationDomain = \"true\"" + nl);
            if(installNSBinding) commandFile.append("installNSBinding = \"true\"" + nl);
            if(installREProvider) commandFile.append("installREProvider = \"true\"" + nl);
            if(installWebServer) commandFile.append("installWebServer = \"true\"" + nl);
            if(installSchedulers) commandFile.append("installSchedulers = \"true\"" + nl);
            // The flag profile is written even when no flag is set, so it can be empty but is
            // always passed to wsadmin.
            FileServices.addContents(tempPyFile, commandFile.toString());

            ArrayList<String> command = new ArrayList<String>();

//          If wsadminPath is there use wsadminPath else wasDmHome
            if(StringUtils.isNotBlank(wsadminPath)){
                // An explicit wsadmin path wins and is used as given, apart from separator
                // conversion.
                command.add(FilenameUtils.separatorsToSystem(wsadminPath));
            }else {
                // Otherwise the launcher is derived from wasDmHome, e.g. wasDmHome "/opt/was" on
                // Unix gives "/opt/was/bin/wsadmin.<ext>", where the extension comes from OsUtils.
                command.add(FilenameUtils.separatorsToSystem(wasDmHome + "/bin/wsadmin." + OsUtils.getScriptExtension()));
            }

            String classPath = System.getProperty("java.class.path");
            if(classPath != null) {
                // The full list is split before classPath is cut down, so the loop still sees
                // every original entry.
                String[] classPathList = classPath.split(OsUtils.getPathSeparator());
                // Keep only the first entry; a single-entry classpath has no separator
                int firstSeparator = classPath.indexOf(OsUtils.getPathSeparator());
                if (firstSeparator >= 0) {
                    classPath = classPath.substring(0, firstSeparator);
                }

                // The checks are independent ifs, so an entry matching several fragments (for
                // example one containing both "commons" and "log4j-") is appended once per match.
                // The first entry is appended again if it matches. For example
                // "a.jar:commons-io.jar:x.jar" becomes "a.jar:commons-io.jar".
                for (String pathEntry : classPathList) {
                    if (pathEntry.contains("rapiddeploy-domain")) {
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("rapiddeploy-utilities")) {
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("rapiddeploy-exceptions")) {
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("commons")) {
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("hibernate-")) {
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("log4j-")) {
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("org.springframework.security.core-")) {
                        classPath = classPath + OsUtils.getPathSeparator() + pathEntry;
                    }
                }
                // When java.class.path is null the -wsadmin_classpath option is left out entirely.
                command.add("-wsadmin_classpath");
                command.add(classPath);
            }
            command.add("-lang");
            command.add("jython");
//          Add Jython 2.1 compatibility if requested
            if(isUseJython21Compatibility()){
                // Only subclasses that override the hook below get this option.
                command.add("-usejython21");
                command.add("true");
            }

            // The connection type defaults to LOCAL, and credentials default to empty strings.
            String conntype = getValueFromScope("conntype", "LOCAL", true);
            String userid = getValueFromScope("username", "", true);
            String password = getValueFromScope("password", "", true);
            String host = getTaskParameter("hostname");
            // The port defaults to "0"; a non-numeric value makes Integer.valueOf throw
            // NumberFormatException before wsadmin starts.
            Integer port = Integer.valueOf(getTaskParameter("port", "0"));
            // Connection options are added only when host, user and password are all non-blank and
            // the type is not LOCAL; if any is missing, none of them are passed.
            if ((StringUtils.isNotBlank(host)) && (StringUtils.isNotBlank(userid)) && (StringUtils.isNotBlank(password)) && (!"LOCAL".equals(conntype))) {
                command.add("-conntype");
                command.add(conntype);
                // IPC connections name their host with -ipchost, while every other type uses
                // -host.
                if ("IPC".equals(conntype)) {
                    command.add("-ipchost");
                    command.add(host);
                } else {
                    command.add("-host");
                    command.add(host);
                }
                command.add("-port");
                command.add(port.toString());
                command.add("-user");
                command.add(userid);
                command.add("-password");
                command.add(password);
            }

            // Profiles are passed in this order: bundled or supplied defaults, project profile,
            // flag file, and the pyArea file last.
            command.add("-f");
            command.add(pyScriptsFunctionFile.getAbsolutePath());
            command.add("-profile");
            command.add(pyScriptsDefaultProfileFile.getAbsolutePath());
            if(pyScriptsProjectProfileFile != null){
                command.add("-profile");
                command.add(pyScriptsProjectProfileFile.getAbsolutePath());
            }
            // Only the flag file path is wrapped in quotes on Windows; the other paths are passed
            // unquoted.
            if (isWindows()) {
                command.add("-profile");
                command.add("\"" + tempPyFile.getAbsolutePath() + "\"");
            } else {
                command.add("-profile");
                command.add(tempPyFile.getAbsolutePath());
            }
            if(pyAreaFile != null){
                command.add("-profile");
                command.add(pyAreaFile.getAbsolutePath());
            }

            // The environment starts from the task's variable entries, and WAS_DM_HOME is filled
            // in only when no variable already defines it, so an explicit entry wins.
            Map<String, String> environmentVariables = getTaskEntries(TYPE_VARIABLE);
            if (!environmentVariables.containsKey(WAS_DM_HOME)) {
                environmentVariables.put(WAS_DM_HOME, wasDmHome);
            }

            getLog().info("Performing WebSphere Deployment...");
            //Enter Queue
            enterQueue(getDeploymentArchiveName(), 30000);
            // leaveQueue runs in finally so the queue slot taken just above is released even if
            // the script run throws.
            try {
                LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(command.toArray(new String[command.size()]), true, environmentVariables, getArchiveRoot());
            } finally {
                //Leave Queue
                leaveQueue();
            }

            // Cleanup runs only after run() returns normally. Only the bundled copies made by this
            // method are removed, never files under the archive root.
            if(StringUtils.isBlank(pyScriptsFunctionRelativePath)) {
                getLog().info("Delete: " + pyScriptsFunctionFile.getAbsolutePath());
                FileServices.delete(pyScriptsFunctionFile, false);
            }
            if(StringUtils.isBlank(pyScriptsDefaultProfileRelativePath)) {
                getLog().info("Delete: " + pyScriptsDefaultProfileFile.getAbsolutePath());
                FileServices.delete(pyScriptsDefaultProfileFile, false);
            }
            // tempPyFile is always assigned above, so this branch is always taken.
            if(tempPyFile != null) {
                getLog().info("Delete: " + tempPyFile.getAbsolutePath());
                FileServices.delete(tempPyFile, false);
            }
            if(pyAreaFile != null) {
                getLog().info("Delete: " + pyAreaFile.getAbsolutePath());
                FileServices.delete(pyAreaFile, false);
            }
        }
    }

//  Override this method to change Jython version
    protected boolean isUseJython21Compatibility(){
        // By default the -usejython21 option is not added.
        return false;
    }
}
