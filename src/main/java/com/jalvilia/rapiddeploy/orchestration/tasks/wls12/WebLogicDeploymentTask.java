/*
 * Runs one WebLogic implementation step through WLST against the current server, environment and
 * application. runTask reads its task parameters and takes optional trust-keystore settings from
 * the task's property entries. It picks the Python entry script, writes the pyArea text to a
 * temporary config file and assembles one java weblogic.WLST command. On Windows the command is
 * passed as an argument list headed by setWLSEnv.cmd; elsewhere it is written to a temporary shell
 * script that sources setWLSEnv.sh and is launched through the shell with nohup. The run happens
 * between enterQueue and leaveQueue for the environment, and the shell script is deleted
 * afterwards.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains the logic to run the WebLogic deployment task.
 *
 */
public class WebLogicDeploymentTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(WebLogicDeploymentTask.class);

    /**
     * Classpath folders copied into the archive root when no custom script path is given: scripts
     * land under py and templates under py/templates.
     */
    private static final String SCRIPTS_DIR = "com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/scripts/py";
    private static final String TEMPLATES_DIR = "com/jalvilia/rapiddeploy/plugins/products/oracle/weblogic12/templates/py";

    /**
     * Filled only when the task has property entries; otherwise they keep the value they already
     * hold, which is null on a fresh instance.
     */
    private String trustKeyStoreFileName = null;
    private String trustKeyStoreType = null;
    private String trustKeyStorePassPhrase = null;

    public WebLogicDeploymentTask() {
        super();
        getRequiredTaskParams().add("webLogicImplementationStep");
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        // If hasRequiredTaskParams reports false, nothing below runs and no exception is raised
        // here.
        if (hasRequiredTaskParams()) {

            String pyArea = getTaskParameterAsString("pyArea");
            String wlsInstallDir = getTaskParameterAsString("wlsInstallDir");
            String wlsDeploymentsPath = getTaskParameterAsString("wlsDeploymentsPath");
            String wlsLibrariesPath = getTaskParameterAsString("wlsLibrariesPath");
            String pyScriptsFunctionRelativePath = getTaskParameterAsString("pyScriptsFunctionRelativePath");
            String pyScriptsProjectPropertiesRelativePath = getTaskParameterAsString("pyScriptsProjectPropertiesRelativePath");
            String webLogicImplementationStep = getTaskParameterAsString("webLogicImplementationStep");
            String javaPath = getTaskParameterAsString("javaPath");

            // Only the install directory is checked, because every later step builds the setWLSEnv
            // path from it.
            if (StringUtils.isBlank(wlsInstallDir)) {
                throw new RapidDeployException("The Installation Path (WLS_HOME) parameter must be set in the environment configuration!");
            }

            Map<String, String> configurationProperties = getTaskEntries(TYPE_PROPERTY);

            if (configurationProperties != null && !configurationProperties.isEmpty()) {

                trustKeyStoreFileName = configurationProperties.get("TRUST_KEYSTORE");
                trustKeyStoreType = configurationProperties.get("TRUST_KEYSTORE_TYPE");
                trustKeyStorePassPhrase = configurationProperties.get("TRUST_KEYSTORE_PASSPHRASE");

            } else {
                log.info("No task properties have been set for this task.");
            }

            File pyScriptsFunctionFile;

            // A custom entry script is resolved against the archive root after trimming, so a
            // value of " py/Custom.py " becomes archiveRoot/py/Custom.py.
            if (StringUtils.isNotBlank(pyScriptsFunctionRelativePath)) {

                pyScriptsFunctionFile = new File(getArchiveRoot() + File.separatorChar + pyScriptsFunctionRelativePath.trim());

            } else {

                Map<String, String> jarLocations = new HashMap<String, String>();
                jarLocations.put(SCRIPTS_DIR, "py");
                jarLocations.put(TEMPLATES_DIR, "py/templates");

                // Copies the bundled scripts and templates out of the jar first, because
                // py/SetupWebLogic.py only exists in the archive root after this copy.
                FileServices.moveJarResourcesToArchive(this.getClass(), jarLocations, this.getArchiveRoot());

                pyScriptsFunctionFile = new File(getArchiveRoot() + File.separatorChar + "py/SetupWebLogic.py");

            }

            // The random UUID prefix gives each run its own file name in the shared temp
            // directory; the file holds the pyArea text and its path is the last WLST argument.
            File envConfigFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_envConfig.py");

            FileServices.addContents(envConfigFile, pyArea);

            ArrayList<String> commandExtension = new ArrayList<String>();

            // Created in both branches but only written on non-Windows hosts, so the exists()
            // check before deletion finds nothing on Windows.
            File tempWlsFile = new File(getTmpDir() + File.separatorChar + UUID.randomUUID() + "_tmpWlsCmdFile.sh");

            // For wlsInstallDir "/opt/wls " the trimmed result is "/opt/wls/server/bin/", and the
            // branch below appends the environment script name.
            String envCmd = new String(wlsInstallDir.trim() + sep + "server" + sep + "bin" + File.separatorChar);

            if (isWindows()) {
                envCmd = envCmd + "setWLSEnv.cmd";
                commandExtension.add(envCmd);
                // The separator token sits between the env script and the java command in the
                // argument list.
                commandExtension.add(getCommandSeparator());

                if(StringUtils.isBlank(javaPath)){
                    commandExtension.add(getJavaExecutable());
                } else {
                    commandExtension.add(javaPath);
                }

                if (StringUtils.isNotBlank(trustKeyStoreFileName)) {
                    commandExtension.add("-Dweblogic.security.TrustKeyStore=CustomTrust");
                    commandExtension.add("-Dweblogic.security.CustomTrustKeyStoreFileName=" + trustKeyStoreFileName.trim());
                    if (StringUtils.isNotBlank(trustKeyStoreType)) {
                        commandExtension.add("-Dweblogic.security.CustomTrustKeyStoreType=" + trustKeyStoreType.trim());
                    }
                    if (StringUtils.isNotBlank(trustKeyStorePassPhrase)) {
                        commandExtension.add("-Dweblogic.security.CustomTrustKeyStorePassPhrase=" + trustKeyStorePassPhrase.trim());
                    }
                }

                // WLST arguments are positional: script, archive root, "config", step, deployments
                // path, server, environment, application, libraries path, project properties path,
                // env config file; the shell branch must keep the same order.
                commandExtension.add("weblogic.WLST");
                commandExtension.add(pyScriptsFunctionFile.getAbsolutePath());
                commandExtension.add(getArchiveRoot());
                commandExtension.add("config");
                commandExtension.add(webLogicImplementationStep);
                commandExtension.add(wlsDeploymentsPath);
                commandExtension.add(getServer());
                commandExtension.add(getEnvironment());
                commandExtension.add(getApplication());
                commandExtension.add(wlsLibrariesPath);
                // A blank properties path becomes a literal pair of double quotes, so the slot
                // stays filled and the env config file stays in its position.
                commandExtension.add(StringUtils.isBlank(pyScriptsProjectPropertiesRelativePath) ? "\"\"" : pyScriptsProjectPropertiesRelativePath);
                commandExtension.add(envConfigFile.getAbsolutePath());

            } else {
                // Sourcing with "." puts the variables from setWLSEnv.sh into the same shell that
                // then runs java.
                envCmd = ". " + envCmd + "setWLSEnv.sh";

                // The script has two lines: the env sourcing line, then the whole java command
                // joined by spaces.
                StringBuffer commandFile = new StringBuffer();

                commandFile.append(envCmd).append(nl);

                if(StringUtils.isBlank(javaPath)){
                    commandFile.append(getJavaExecutable()).append(" ");
                } else {
                    commandFile.append(javaPath).append(" ");
                }

                if (StringUtils.isNotBlank(trustKeyStoreFileName)) {
                    commandFile.append("-Dweblogic.security.TrustKeyStore=CustomTrust").append(" ");
                    commandFile.append("-Dweblogic.security.CustomTrustKeyStoreFileName=" + trustKeyStoreFileName.trim()).append(" ");
                    if (StringUtils.isNotBlank(trustKeyStoreType)) {
                        commandFile.append("-Dweblogic.security.CustomTrustKeyStoreType=" + trustKeyStoreType.trim()).append(" ");
                    }
                    if (StringUtils.isNotBlank(trustKeyStorePassPhrase)) {
                        commandFile.append("-Dweblogic.security.CustomTrustKeyStorePassPhrase=" + trustKeyStorePassPhrase.trim()).append(" ");
                    }
                }

                commandFile.append("weblogic.WLST").append(" ");
                commandFile.append(pyScriptsFunctionFile.getAbsolutePath()).append(" ");
                commandFile.append(getArchiveRoot()).append(" ");
                commandFile.append("config").append(" ");
                commandFile.append(webLogicImplementationStep).append(" ");
                commandFile.append(wlsDeploymentsPath).append(" ");
                commandFile.append(getServer()).append(" ");
                commandFile.append(getEnvironment()).append(" ");
                commandFile.append(getApplication()).append(" ");
                commandFile.append(wlsLibrariesPath).append(" ");
                commandFile.append(StringUtils.isBlank(pyScriptsProjectPropertiesRelativePath) ? "\"\"" : pyScriptsProjectPropertiesRelativePath).append(" ");
                commandFile.append(envConfigFile.getAbsolutePath()).append(nl);

                tempWlsFile.createNewFile();
                // The shell is given its switch, a nohup call on the quoted canonical script path,
                // and the script path again as a further argument.
                commandExtension.add(OsUtils.getCommandShell());
                commandExtension.add(OsUtils.getCommandShellSwitch());
                commandExtension.add(OsUtils.getUnixExecutablePath("nohup") + " \"" + tempWlsFile.getCanonicalPath() + "\"");
                commandExtension.add(tempWlsFile.getCanonicalPath());

                FileServices.setContents(tempWlsFile, commandFile.toString());
                // The content is written before the executable bit is set, and the script must be
                // executable for nohup to start it directly.
                tempWlsFile.setExecutable(true);

            }

            // The queue for this environment is entered before the run and left in the finally
            // block, so a failing run still releases it.
            this.enterQueue(getEnvironment(), 30000);

            try {

                LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commandExtension.toArray(new String[commandExtension.size()]), true, getTaskEntries(TYPE_VARIABLE), getArchiveRoot(), "WebLogic Normal Termination");

            } finally {
                this.leaveQueue();
            }

            // This cleanup is reached only when the runner returns normally; an exception from the
            // run leaves the script in the temp directory.
            if (tempWlsFile.exists()) {
                getLog().info("Delete: " + tempWlsFile.getAbsolutePath());
                FileServices.delete(tempWlsFile);
            }

        }

    }

}
