/*
 * Builds and runs one wsadmin command that applies a WebSphere deployment through Jython scripts,
 * driven entirely by task parameters. runTask collects a functions script, a default profile, an
 * optional task profile, a generated profile of the remaining task parameters and an optional
 * inline pyArea profile, then passes them to wsadmin as -f and ordered -profile arguments. Scripts
 * not supplied by path are copied from classpath resources into the temp directory under random
 * names, and the outer finally deletes only those generated copies. The wsadmin run itself happens
 * inside the deployment queue for the archive, which is always left afterwards.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was.jython;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebSphereGenericDeploymentTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(WebSphereGenericDeploymentTask.class);
    /**
     * Classpath resource copied when no jythonFunctionsFilePath is given; the CKS resource beside
     * it holds the CRC32 text it is checked against.
     */
    private static final String FUNCTION_FILE = "websphere_functions.py";

    private static final String PROFILE_FILE = "websphere_profile_defaults.py";
    private static final String WAS_DM_HOME = "WAS_DM_HOME";

    private static final String CKS_FUNCTION_FILE = "org/omg/xmi/websphere_functions.py.crc32";

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Parameter keys consumed directly by runTask as command settings; they are kept out of the
     * generated resources profile so they do not become Jython variables.
     */
    private final List<String> resourcesExcluded = new ArrayList<String>(Arrays.asList(
            "failOnError",
            "skipOnFailure",
            "pyArea",
            "wasDmHome",
            "wsadminPath",
            "conntype",
            "username",
            "password",
            "hostname",
            "port",
            "jythonFunctionsFilePath",
            "jythonDefaultProfileFilePath",
            "jythonTaskProfileFilePath",
            "wsadminExtraArguments"

    ));

    /**
     * runTask does nothing unless wasDmHome is present, because hasRequiredTaskParams gates the
     * whole body.
     */
    public WebSphereGenericDeploymentTask() {
        getRequiredTaskParams().add("wasDmHome");
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (hasRequiredTaskParams()) {
            String pyArea = getTaskParameterAsString("pyArea");
            String wasDmHome = getTaskParameterAsString("wasDmHome");
            String wsadminPath = getTaskParameterAsString("wsadminPath");
            String wsadminExtraArguments = getTaskParameterAsString("wsadminExtraArguments");


            String jythonFunctionsFilePath = getTaskParameterAsString("jythonFunctionsFilePath");
            String jythonDefaultProfileFilePath = getTaskParameterAsString("jythonDefaultProfileFilePath");
            String jythonTaskProfileFilePath = getTaskParameterAsString("jythonTaskProfileFilePath");


            File pyScriptsFunctionFile = null;
            File pyScriptsDefaultProfileFile = null;
            File tempPyFile = null;
            File lpyFile = null;

            try {
            if (StringUtils.isBlank(jythonFunctionsFilePath)) {

                // Each temp copy gets a fresh UUID prefix so parallel runs sharing the temp
                // directory do not overwrite each other's scripts.
                InputStream pyFunctionStream = this.getClass().getClassLoader().getResourceAsStream(FUNCTION_FILE);
                pyScriptsFunctionFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpFunction.py");
                FileServices.copy(pyFunctionStream, pyScriptsFunctionFile, true);

                // Now check checksum...
                getLog().info("Load CKS...");
                InputStream pyCksFunctionStream = this.getClass().getClassLoader().getResourceAsStream(CKS_FUNCTION_FILE);
                // A missing checksum resource skips verification entirely; only a present resource
                // can fail the run.
                if (pyCksFunctionStream != null) {
                    String expectedCks = FileServices.getCRC32CheckSum(pyScriptsFunctionFile.getAbsolutePath());
                    String actualCks = FileServices.streamToString(pyCksFunctionStream);

                    getLog().info("Loaded CKS: Actual: " + actualCks + " Expected: " + expectedCks);

                    // The run fails only when both checksums are non-blank and differ, so an empty
                    // checksum text never blocks deployment.
                    if (StringUtils.isNotBlank(expectedCks) && StringUtils.isNotBlank(actualCks) && !expectedCks.equals(actualCks)) {
                        throw new Exception("Invalid jython file. The jython functions file found is corrupted or incompatible with this version of RapidDeploy.");
                    }
                }
                getLog().info("Load CKS Completed successfully.");
            } else {
                pyScriptsFunctionFile = new File(jythonFunctionsFilePath);
            }

            // Checked after both branches so a user-supplied path that is missing or unreadable
            // fails before any command is built.
            if (!pyScriptsFunctionFile.canRead()) {
                throw new RuntimeException("Cannot read: " + pyScriptsFunctionFile);
            }

            if (StringUtils.isBlank(jythonDefaultProfileFilePath)) {
                InputStream pyDefaultsStream = this.getClass().getClassLoader().getResourceAsStream(PROFILE_FILE);
                pyScriptsDefaultProfileFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpDefaults.py");
                FileServices.copy(pyDefaultsStream, pyScriptsDefaultProfileFile, true);
            } else {
                pyScriptsDefaultProfileFile = new File(jythonDefaultProfileFilePath);
            }

            if (!pyScriptsDefaultProfileFile.canRead()) {
                throw new RuntimeException("Cannot read: " + pyScriptsDefaultProfileFile);
            }

            // Optional third profile; unlike the first two, it has no bundled fallback and is only
            // added to the command when a path is given.
            File pyScriptsProjectProfileFile = null;

            if (StringUtils.isNotBlank(jythonTaskProfileFilePath)) {
                pyScriptsProjectProfileFile = new File(jythonTaskProfileFilePath);
                if (!pyScriptsProjectProfileFile.canRead()) {
                    throw new RuntimeException("Cannot read: " + pyScriptsProjectProfileFile);
                }
            }

            // Inline Jython from the pyArea parameter is written to its own file so it loads as
            // the last profile, after the generated parameters.
            if (StringUtils.isNotBlank(pyArea)) {
                lpyFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_pyAreaProfile.py");
                FileServices.addContents(lpyFile, pyArea);
            }


            tempPyFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_resourcesProfile.py");
            StringBuffer commandFile = new StringBuffer();
            getLog().debug("Generating temporary profile with parameters:");
            // Each non-excluded parameter becomes one Jython assignment: values that parse as a
            // Java int are written bare, values starting with "[" are written as a list literal,
            // and anything else becomes an escaped double-quoted string.
            for (Map.Entry<String, Object> resource : getTaskParams().entrySet()) {

                if (!resourcesExcluded.contains(resource.getKey())) {
                    String strValue = String.valueOf(resource.getValue());
                    try {
                        // Only the parse result matters; for example "42" gives port = 42, while "
                        // 7 " or "3000000000" throw and fall through to the quoted-string form.
                        Integer.valueOf(strValue);
                        commandFile.append(resource.getKey().trim() + " = " + strValue.trim() + nl);
                        getLog().debug(">>> " + resource.getKey().trim());
                    } catch (NumberFormatException nfe) {
                        if (strValue.startsWith("[")) {
                            // The regex strips every CR and LF character, so a list spread over
                            // several lines becomes one Jython line, e.g. "[a,\n b]" turns into
                            // "[a, b]".
                            commandFile.append(resource.getKey().trim() + " = " + strValue.replaceAll("\r|\n|\r\n", "").trim() + nl);
                            getLog().debug(">>> " + resource.getKey().trim());
                        } else {
                            // A null parameter value arrives here as the text "null" from
                            // String.valueOf and is written as the quoted string "null".
                            String literalValue = escapeJythonString(strValue.trim());
                            commandFile.append(resource.getKey().trim() + " = \"" + literalValue + "\"" + nl);
                            getLog().debug(">>> " + resource.getKey().trim());
                        }
                    }
                }
            }

            getLog().debug("    done!");
            FileServices.addContents(tempPyFile, commandFile.toString());

            ArrayList<String> command = new ArrayList<String>();

            // An explicit wsadminPath wins; otherwise the script under wasDmHome/bin is used with
            // the platform's script extension.
            if (StringUtils.isNotBlank(wsadminPath)) {
                command.add(FilenameUtils.separatorsToSystem(wsadminPath));
            } else {
                command.add(FilenameUtils.separatorsToSystem(wasDmHome + "/bin/wsadmin." + OsUtils.getScriptExtension()));
            }

            // Get classpath from where process is running...
            String classPath = System.getProperty("java.class.path");
            if (classPath != null) {
                // Keeps the first entry of the running JVM's classpath and appends only entries
                // matching the listed names, e.g. "a.jar:commons-io.jar:x.jar" becomes
                // "a.jar:commons-io.jar".
                String[] classPathList = classPath.split(OsUtils.getPathSeparator());
                int firstSeparator = classPath.indexOf(OsUtils.getPathSeparator());
                if (firstSeparator >= 0) {
                    classPath = classPath.substring(0, firstSeparator);
                }
                for (String pathEntry : classPathList) {
                    if (pathEntry.contains("rapiddeploy-domain")) {
                        classPath += OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("rapiddeploy-utilities")) {
                        classPath += OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("rapiddeploy-exceptions")) {
                        classPath += OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("commons")) {
                        classPath += OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("hibernate-")) {
                        classPath += OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("log4j-")) {
                        classPath += OsUtils.getPathSeparator() + pathEntry;
                    }
                    if (pathEntry.contains("org.springframework.security.core-")) {
                        classPath += OsUtils.getPathSeparator() + pathEntry;
                    }
                }

                command.add("-wsadmin_classpath");
                command.add(classPath);
            }

            command.add("-lang");
            command.add("jython");
            if (isUseJython21Compatibility()) {
                command.add("-usejython21");
                command.add("true");
            }

            // Connection settings are looked up through scope with defaults, so an unset conntype
            // means LOCAL and unset credentials are empty.
            String conntype = getValueFromScope("conntype", "LOCAL", true);
            String userid = getValueFromScope("username", "", true);
            String password = getValueFromScope("password", "", true);

            String host = getTaskParameter("hostname");
            // A missing port defaults to "0"; a non-numeric value throws NumberFormatException
            // here before wsadmin is started.
            Integer port = Integer.valueOf(getTaskParameter("port", "0"));

            // Connection flags are added only when host, user and password are all set and
            // conntype is not LOCAL; otherwise wsadmin uses its own connection defaults.
            if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(userid) && StringUtils.isNotBlank(password) && !"LOCAL".equals(conntype)) {
                command.add("-conntype");
                command.add(conntype);
                // IPC connections name the host with -ipchost, every other conntype uses -host.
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

            command.add("-f");
            command.add(pyScriptsFunctionFile.getAbsolutePath());

            // Profiles load in this order: default, task profile, generated parameters, then
            // pyArea, so later profiles can override variables set by earlier ones.
            command.add("-profile");
            command.add(pyScriptsDefaultProfileFile.getAbsolutePath());
            if (pyScriptsProjectProfileFile != null) {
                command.add("-profile");
                command.add(pyScriptsProjectProfileFile.getAbsolutePath());
            }
            // On Windows the generated profile path is wrapped in quotes; the other profile paths
            // are passed unquoted on all platforms.
            if (isWindows()) {
                command.add("-profile");
                command.add("\"" + tempPyFile.getAbsolutePath() + "\"");
            } else {
                command.add("-profile");
                command.add(tempPyFile.getAbsolutePath());
            }
            if (lpyFile != null) {
                command.add("-profile");
                command.add(lpyFile.getAbsolutePath());
            }

            if (StringUtils.isNotBlank(wsadminExtraArguments)) {
                // Extra arguments are split by the script runner's own argument parser and
                // appended after all profiles.
                command.addAll(new ArrayList<String>(Arrays.asList(LocalScriptRunner.getInstance(getMaskedPasswordLog()).prepareCommandArgs(wsadminExtraArguments))));
            }

            Map<String, String> environmentVariables = getTaskEntries(TYPE_VARIABLE);
            // An explicit WAS_DM_HOME variable entry is kept; wasDmHome is only used when no such
            // variable is defined.
            if (!environmentVariables.containsKey(WAS_DM_HOME)) environmentVariables.put(WAS_DM_HOME, wasDmHome);

            getLog().info("Performing WebSphere Deployment...");

            // Deploy queue...
            enterQueue(getDeploymentArchiveName(), 30000);

            try {
                // The run is wrapped so that leaveQueue in the finally releases the queue even
                // when wsadmin fails or throws.
                LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(command.toArray(new String[command.size()]), true, environmentVariables, getArchiveRoot());
            } finally {
                leaveQueue();
            }
            } finally {
            // Files are deleted only when their path parameter was blank, meaning this method
            // created them; user-supplied scripts are never removed.
            if (StringUtils.isBlank(jythonFunctionsFilePath) && pyScriptsFunctionFile != null) {
                getLog().info("Delete: " + pyScriptsFunctionFile.getAbsolutePath());
                FileServices.delete(pyScriptsFunctionFile, false);
            }
            if (StringUtils.isBlank(jythonDefaultProfileFilePath) && pyScriptsDefaultProfileFile != null) {
                getLog().info("Delete: " + pyScriptsDefaultProfileFile.getAbsolutePath());
                FileServices.delete(pyScriptsDefaultProfileFile, false);
            }
            // tempPyFile and lpyFile are always generated here, so a non-null reference is enough
            // to delete them.
            if (tempPyFile != null) {
                getLog().info("Delete: " + tempPyFile.getAbsolutePath());
                FileServices.delete(tempPyFile, false);
            }
            if (lpyFile != null) {
                getLog().info("Delete: " + lpyFile.getAbsolutePath());
                FileServices.delete(lpyFile, false);
            }
            }


        }
    }

    /**
     * Renames each task parameter listed by {@link #getResourcesToAddUnderscore()} to the same name with "_1" appended.
     */
    public void addUnderscoresForResources() {
        // With the default empty list from getResourcesToAddUnderscore this loop does nothing;
        // subclasses supply the names.
        for (String resource : getResourcesToAddUnderscore()) {
            if (getTaskParams().containsKey(resource)) {
                // Resource is there, so convert it to have _1 at the end
                getTaskParams().put(resource + "_1", getTaskParameterAsString(resource));
                // The value is copied under the new key before removal, so reading it with
                // getTaskParameterAsString still sees the original entry.
                getTaskParams().remove(resource);
                getLog().debug("Parameter re-set: " + resource + "_1");
            }
        }
    }

    /**
     * Names of the parameters to be renamed by {@link #addUnderscoresForResources()}; empty by default.
     */
    public List<String> getResourcesToAddUnderscore() {
        return new ArrayList<String>();
    }

    /**
     * Whether wsadmin is started with "-usejython21 true". Subclasses override this to enable it.
     */
    protected boolean isUseJython21Compatibility() {
        return false;
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes and line breaks are not
     * doubled again; for example a"b\c becomes a\"b\\c.
     */
    private static String escapeJythonString(String value) {
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }
}
