/*
 * Runs a wsadmin Jython script that works on WebSphere configuration properties of the kind named
 * by the subclass's getType. When the required parameters are present, runTask chooses the
 * function script, either the bundled configProps.py copied to a temporary file or a file under
 * the archive root. It then writes a second temporary script that assigns Python variables from
 * task parameters, and builds a wsadmin command that loads the function script with -f and the
 * variables script with -profile. The command runs in the archive root, and the temporary files
 * are deleted once the run returns. Subclasses supply getType and getClassName and may turn on
 * Jython 2.1 compatibility.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractConfigPropertiesTask extends AbstractDeploymentTask {
    /**
     * Classpath resource name of the bundled function script, used when no
     * pyScriptsFunctionRelativePath is given.
     */
    private static final String FUNCTION_FILE = "configProps.py";

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        // Without the required parameters the method returns without doing anything.
        if (hasRequiredTaskParams()) {
            String wsadminPath = getTaskParameterAsString("wsadminPath");
            String lpyScriptsFunctionRelativePath = getTaskParameterAsString("pyScriptsFunctionRelativePath");

            String configData = getTaskParameterAsString("configData");
            String exportFilePath = getTaskParameterAsString("exportFile");

            String reportFile = getTaskParameterAsString("reportFile");
            
            String options = getTaskParameterAsString("options");
            String filterMechanism = getTaskParameterAsString("filterMechanism");
            String selectedSubTypes = getTaskParameterAsString("selectedSubTypes");
            
            // A missing debug parameter, or anything other than "true" in any letter case, gives
            // false.
            Boolean debug = Boolean.valueOf(getTaskParameterAsString("debug"));

            File pyScriptsFunctionFile = null;
            // The bundled script is copied to a UUID-named file in the temp directory, so runs
            // sharing that directory do not overwrite each other's copies.
            if (StringUtils.isBlank(lpyScriptsFunctionRelativePath)) {
                InputStream pyFunctionStream = this.getClass().getClassLoader().getResourceAsStream(FUNCTION_FILE);
                pyScriptsFunctionFile = new File(getTmpDir() + sep + UUID.randomUUID() + "_tmpFunction.py");
                FileServices.copy(pyFunctionStream, pyScriptsFunctionFile, true);
            } else {
                pyScriptsFunctionFile = new File(getArchiveRoot() + sep + lpyScriptsFunctionRelativePath);
            }

            // Readability is checked for both sources before any command is built.
            if (!pyScriptsFunctionFile.canRead()) {
                throw new RuntimeException("Cannot read: " + pyScriptsFunctionFile);
            }

            File tempPyFile = new File(getTmpDir() + sep + UUID.randomUUID() + "_tmpProfile.py");

            StringBuffer commandFile = new StringBuffer();
            // Each line is a Python assignment read through -profile; for getType "server" and
            // debug true the first lines are type = "server" and debug = 1.
            commandFile.append("type = \"" + getType() + "\"" + nl);

            int debugval = debug ? 1 : 0;
            commandFile.append("debug = " + debugval + nl);

            
            // Blank parameters are written as empty string literals, so the function script always
            // sees every variable defined.
            if (StringUtils.isNotBlank(configData)) {
                commandFile.append("configData = \"" + configData.trim() + "\"" + nl);
            } else {
                commandFile.append("configData = \"\"" + nl);
            }
            
            if (StringUtils.isNotBlank(exportFilePath)) {
            // Backslashes are turned into slashes before the absolute test; a relative
            // "exports\out.xml" with archive root /work becomes "/work/exports/out.xml".
            File exportFile = new File(FilenameUtils.separatorsToUnix(exportFilePath.trim()));
                if(exportFile.isAbsolute()) {
                    commandFile.append("exportFile = \"" + FilenameUtils.separatorsToUnix(exportFile.getAbsolutePath()) + "\"" + nl);   
                }
                else {
                    commandFile.append("exportFile = \"" + FilenameUtils.separatorsToUnix(getArchiveRoot() + sep + exportFilePath.trim()) + "\"" + nl);
                }
            } else {
                commandFile.append("exportFile = \"\"" + nl);
            }
            
            // A given report path is used as written, not resolved against the archive root;
            // otherwise a log-file name built from the temp directory and task name is used.
            if (StringUtils.isNotBlank(reportFile)) {
            commandFile.append("reportFile = \"" + FilenameUtils.separatorsToUnix(reportFile.trim()) + "\"" + nl);
            } else {
            commandFile.append("reportFile = \"" + FilenameUtils.separatorsToUnix(FileServices.createLogFileName(getTmpDir(), getTaskName())) + "\"" + nl);
            }
            
            if (StringUtils.isNotBlank(options)) {
            commandFile.append("options = \"" + options.trim() + "\"" + nl);
            } else {
            commandFile.append("options = \"\"" + nl);
            }
            
            if (StringUtils.isNotBlank(filterMechanism)) {
            commandFile.append("filterMechanism = \"" + filterMechanism.trim() + "\"" + nl);
            } else {
            commandFile.append("filterMechanism = \"\"" + nl);
            }
            
            if (StringUtils.isNotBlank(selectedSubTypes)) {
                commandFile.append("selectedSubTypes = \"" + selectedSubTypes.trim() + "\"" + nl);
                } else {
                commandFile.append("selectedSubTypes = \"\"" + nl);
            }
            
            FileServices.addContents(tempPyFile, commandFile.toString());

            ArrayList<String> command = new ArrayList<String>();
            command.add(wsadminPath);
            command.add("-lang");
            command.add("jython");
            if(isUseJython21Compatibility()){
                command.add("-usejython21");
                command.add("true");
            }


            // conntype defaults to LOCAL, and username and password default to empty strings.
            String conntype = getValueFromScope("conntype", "LOCAL", true);
            String userid = getValueFromScope("username", "", true);
            String password = getValueFromScope("password", "", true);

            String host = getTaskParameter("hostname");
            // The port defaults to "0"; a non-numeric port parameter makes Integer.valueOf throw
            // NumberFormatException before anything runs.
            Integer port = Integer.valueOf(getTaskParameter("port", "0"));

            // Connection arguments are added only when host, user and password are all non-blank
            // and conntype is not LOCAL; otherwise wsadmin starts with none of these options.
            if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(userid) && StringUtils.isNotBlank(password) &&
                    !"LOCAL".equals(conntype)) {
                command.add("-conntype");
                command.add(conntype);
                // IPC connections take the host through -ipchost; every other connection type uses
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

            command.add("-f");
            command.add(pyScriptsFunctionFile.getAbsolutePath());

            if (isWindows()) {
                command.add("-profile");
                command.add("\"" + tempPyFile.getAbsolutePath() + "\"");
            } else {
                command.add("-profile");
                command.add(tempPyFile.getAbsolutePath());
            }

            getLog().info("Performing WebSphere Properties action...");

            try {

                // The command runs with the archive root as working directory and the task's
                // TYPE_VARIABLE entries passed in.
                LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(command.toArray(new String[command.size()]), true, getTaskEntries(TYPE_VARIABLE), getArchiveRoot());

            } finally {

                // In debug mode the report is logged even if the run threw, but only when
                // reportFile was given; a report at the generated default name is not echoed.
                if (debug && reportFile!=null && 
                        !reportFile.trim().equals("")) {
                	File reportFileAsFile =  new File(reportFile);
                	if(reportFileAsFile.canRead()){
                		getLog().info(FileServices.readFileAsString(reportFileAsFile));
                	}
                }

            }

            getLog().info("Delete: " + tempPyFile.getAbsolutePath());
            CoreTaskHelper.delete(tempPyFile, false);
            // Only the temporary copy of the bundled script is deleted; a function script from the
            // archive is kept.
            if (StringUtils.isBlank(lpyScriptsFunctionRelativePath)) {
                CoreTaskHelper.delete(pyScriptsFunctionFile, false);
            }

        }

    }

    /**
     * Get the type of properties to manipulate such as server, jdbc etc.
     *
     * @return a type for the property
     */
    protected abstract String getType();

    protected abstract String getClassName();
    
    /**
     * Subclasses return true to add "-usejython21 true" to the wsadmin command.
     */
    protected boolean isUseJython21Compatibility(){
        return false;
    }
}
