/*
 * Changes a cluster's state by running wsadmin with a Jython function library, a profile of
 * defaults, and a per-run profile generated here. The generated profile sets cellName, nodeName
 * and clusterName and a flag named after the operation. The function and defaults files are copied
 * from the classpath into temporary files unless paths relative to the archive root are given. The
 * command line optionally carries remote connection options. The run happens between enterQueue
 * and leaveQueue, and the generated profile is deleted afterwards.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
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

public class WebSphereClusterStateChangeTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(WebSphereClusterStateChangeTask.class);

    private static final String FUNCTION_FILE = "websphere_functions.py";
    private static final String PROFILE_FILE = "websphere_profile_defaults.py";
    private static final String WAS_DM_HOME = "WAS_DM_HOME";

    //Checksum function file
    private static final String CKS_FUNCTION_FILE = "org/omg/xmi/websphere_functions.py.crc32";

    @Override
    protected Log getLog() {
        return log;
    }

    public WebSphereClusterStateChangeTask() {
        getRequiredTaskParams().add("operation");
        getRequiredTaskParams().add("cellName");
        getRequiredTaskParams().add("nodeName");
        getRequiredTaskParams().add("clusterName");
    }

    /**
     * Runs the task.
     *
     * @param jobParameterMap The map for parameters used by the job.
     * @throws Throwable      if there's a problem.
     */
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        // When a required parameter is missing, nothing runs and no exception is thrown.
        if (hasRequiredTaskParams()) {

            File pyScriptsFunctionFile;
            File pyScriptsDefaultProfileFile;
            String wasDmHome = getTaskParameterAsString("wasDmHome");
            String wsadminPath = getTaskParameterAsString("wsadminPath");
            String operationToPerform = getTaskParameterAsString("operation");
            String cellName = getTaskParameterAsString("cellName");
            String nodeName = getTaskParameterAsString("nodeName");
            String clusterName = getTaskParameterAsString("clusterName");
            String pyScriptsDefaultProfileRelativePath = getTaskParameterAsString("pyScriptsDefaultProfileRelativePath");
            String pyScriptsFunctionRelativePath = getTaskParameterAsString("pyScriptsFunctionRelativePath");

            if (StringUtils.isBlank(pyScriptsFunctionRelativePath)) {
                InputStream pyFunctionStream = getClass().getClassLoader().getResourceAsStream(FUNCTION_FILE);
                pyScriptsFunctionFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpFunction.py");
                // The bundled library is copied to a UUID-named file because wsadmin is given a
                // filesystem path, not a classpath resource.
                FileServices.copy(pyFunctionStream, pyScriptsFunctionFile, true);

                //Compare the checksum of the copied function file with the embedded checksum, if present
                getLog().info("Load CKS...");
                InputStream pyScriptsCksFunctionStream = getClass().getClassLoader().getResourceAsStream(CKS_FUNCTION_FILE);

                // The comparison runs only when the checksum resource exists and both strings are
                // non-blank. A mismatch aborts before wsadmin is started.
                if (pyScriptsCksFunctionStream != null) {
                    String expectedCks = FileServices.getCRC32CheckSum(pyScriptsFunctionFile.getAbsolutePath());
                    String actualCks = FileServices.streamToString(pyScriptsCksFunctionStream);
                    getLog().info("Loaded CKS: Actual: " + actualCks + " Expected: " + expectedCks);
                    if (StringUtils.isNotBlank(expectedCks) && StringUtils.isNotBlank(actualCks)
                            && !expectedCks.equals(actualCks)) {
                        throw new Exception("Invalid jython file. The jython functions file found is corrupted or incompatible with this version of RapidDeploy.");
                    }
                }
                getLog().info("Load CKS Completed successfully.");
            } else {
                pyScriptsFunctionFile = new File(getArchiveRoot() + File.separatorChar + pyScriptsFunctionRelativePath);
            }
            // This check applies to both the copied file and the archive-relative file.
            if (!pyScriptsFunctionFile.canRead()) {
                throw new RuntimeException("Cannot read: " + pyScriptsFunctionFile);
            }

            if (StringUtils.isBlank(pyScriptsDefaultProfileRelativePath)) {
                InputStream pyDefaultsStream = getClass().getClassLoader().getResourceAsStream(PROFILE_FILE);
                pyScriptsDefaultProfileFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpDefaults.py");
                FileServices.copy(pyDefaultsStream, pyScriptsDefaultProfileFile, true);
            } else {
                pyScriptsDefaultProfileFile = new File(getArchiveRoot() + File.separatorChar + pyScriptsDefaultProfileRelativePath);
            }
            if (!pyScriptsDefaultProfileFile.canRead()) {
                throw new RuntimeException("Cannot read: " + pyScriptsDefaultProfileFile);
            }

            // The generated profile gets a UUID-based name, so concurrent runs do not overwrite
            // each other's settings.
            File tempPyFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpProfile.py");
            StringBuffer commandFile = new StringBuffer();
            commandFile.append("cellName = \"" + cellName + "\"" + nl);
            commandFile.append("nodeName = \"" + nodeName + "\"" + nl);
            commandFile.append("clusterName = \"" + clusterName + "\"" + nl);
            // The operation name becomes a variable name. For example, "start" produces
            // startCluster = "true", which the functions file can test.
            commandFile.append(operationToPerform + "Cluster = \"true\"" + nl);

            FileServices.addContents(tempPyFile, commandFile.toString());

            ArrayList<String> command = new ArrayList<String>();
            if (StringUtils.isNotBlank(wsadminPath)) {
                // An explicit wsadminPath wins. Otherwise the path is wasDmHome + "/bin/wsadmin."
                // plus the platform script extension, converted to the system separator.
                command.add(FilenameUtils.separatorsToSystem(wsadminPath));
            } else {
                command.add(FilenameUtils.separatorsToSystem(wasDmHome + "/bin/wsadmin." + OsUtils.getScriptExtension()));
            }
            command.add("-lang");
            command.add("jython");

            // Subclasses can override the hook below to add "-usejython21 true".
            if (isUseJython21Compatibility()) {
                command.add("-usejython21");
                command.add("true");
            }

            String conntype = getValueFromScope("conntype", "LOCAL", true);
            String userid = getValueFromScope("username", "", true);
            String password = getValueFromScope("password", "", true);
            String host = getTaskParameter("hostname");
            // The port defaults to "0". A non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            Integer port = Integer.valueOf(this.getTaskParameter("port", "0"));

            // Remote options are added only when host, user and password are all non-blank and
            // conntype is not LOCAL. An IPC connection names its host with -ipchost, and every
            // other type uses -host.
            if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(userid) && StringUtils.isNotBlank(password) && !"LOCAL".equals(conntype)) {
                command.add("-conntype");
                command.add(conntype);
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
            // wsadmin runs each -profile script before the -f script, so the defaults and
            // generated variables are defined when the functions file runs.
            command.add("-f");
            command.add(pyScriptsFunctionFile.getAbsolutePath());
            command.add("-profile");
            command.add(pyScriptsDefaultProfileFile.getAbsolutePath());

            // On Windows the generated profile path is quoted so a path with spaces stays one
            // argument.
            if (isWindows()) {
                command.add("-profile");
                command.add("\"" + tempPyFile.getAbsolutePath() + "\"");
            } else {
                command.add("-profile");
                command.add(tempPyFile.getAbsolutePath());
            }

            Map<String, String> environmentVariables = getTaskEntries(TYPE_VARIABLE);

            // A WAS_DM_HOME already supplied in the task variables takes precedence over the
            // wasDmHome parameter.
            if (!environmentVariables.containsKey(WAS_DM_HOME)) {
                environmentVariables.put(WAS_DM_HOME, wasDmHome);
            }

            getLog().info("Performing operation: " + operationToPerform + " on: " + clusterName);
            enterQueue(getDeploymentArchiveName(), 30000);
            // leaveQueue is in a finally block, so the queue entry is released even when wsadmin
            // fails.
            try {
                LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(command.toArray(new String[command.size()]), true, environmentVariables, getArchiveRoot());
            } finally {
                leaveQueue();
            }

            getLog().info("Delete: " + tempPyFile.getAbsolutePath());
            // Deletion happens only after a run that did not throw, because an exception from the
            // run skips this line.
            FileServices.delete(tempPyFile);

        }
    }

    /**
     * Returns false here, so "-usejython21" is added only by subclasses that override this method.
     */
    protected boolean isUseJython21Compatibility() {
        return false;
    }
}
