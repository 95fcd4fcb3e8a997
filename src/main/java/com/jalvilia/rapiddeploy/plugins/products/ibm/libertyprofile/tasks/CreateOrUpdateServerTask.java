/*
 * Creates a Liberty server by running the installation's server script with the create action,
 * then writes a generated server.xml built from the task parameters. runTask copies every
 * parameter into instance fields, and deployServerXmlConfigFile reads those fields, so it may only
 * run after that step. A script failure whose message contains 'already exists' is taken to mean
 * the server exists. The file is then regenerated whatever the template, so the run becomes an
 * update.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.domain.Application;
import com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.domain.FeatureManager;
import com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.domain.HttpEndpoint;
import com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.domain.Server;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to create a server in a WebSphere Liberty Profile installation, or to rewrite its server.xml if the server already exists.
 * 
 *
 */
public class CreateOrUpdateServerTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(CreateOrUpdateServerTask.class);

    /**
     * These fields are filled from task parameters at the start of runTask and read later by
     * deployServerXmlConfigFile.
     */
    String wlpUserDir;
    String wlpInstallDir;
    String serverName;
    String hostname;
    String httpPort;
    String httpsPort;
    String featureList;
    String appLocation;
    String appContextRoot;

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
        // If hasRequiredTaskParams returns false, the whole body is skipped and the task ends
        // without error.
        if (hasRequiredTaskParams()) {
            wlpUserDir = getTaskParameterAsString("wlpUserDir");
            wlpInstallDir = getTaskParameterAsString("wlpInstallDir");
            serverName = getTaskParameterAsString("serverName");
            hostname = getTaskParameterAsString("hostname");
            httpPort = getTaskParameterAsString("httpPort");
            httpsPort = getTaskParameterAsString("httpsPort");
            featureList = getTaskParameterAsString("featureList");
            appLocation = getTaskParameterAsString("appLocation");
            appContextRoot = getTaskParameterAsString("appContextRoot");

            // The empty default means no --template option is passed, and the generated server.xml
            // is written after creation.
            String template = getValueFromScope("template", "", true);

            // The install dir is switched to forward slashes and the user dir to the platform
            // separator before either is checked.
            wlpInstallDir = FilenameUtils.separatorsToUnix(wlpInstallDir);
            wlpUserDir = FilenameUtils.separatorsToSystem(wlpUserDir);

            if (StringUtils.isBlank(wlpInstallDir)) {
                throw new RapidDeployException("The WebSphere Liberty Profile installation directory property (wlp.install.dir) must be set. Please set this property.");
            }

            final File wlpRootFolder = new File(wlpInstallDir);

            if (!wlpRootFolder.exists()) {
                throw new RapidDeployException("The WebSphere Liberty Profile installation directory (" + wlpRootFolder.getAbsolutePath() + ") does not exist.");
            }

            String scriptPath;

            // The script is server.bat under bin on Windows and server elsewhere; on other systems
            // the installation tree also has its mode changed.
            if (isWindows()) {
                scriptPath = OsUtils.deriveFilePathFromPath(wlpRootFolder, "bin", "server.bat");
            } else {
                scriptPath = OsUtils.deriveFilePathFromPath(wlpRootFolder, "bin", "server");
                FileServices.changeModeUnix(wlpInstallDir, 755, false);
            }

            if (scriptPath == null) {
                throw new RapidDeployException("No server script found for WebSphere Liberty Profile path: " + wlpInstallDir);
            }

            // Grab ScriptPath folder
            final String scriptDirectory = new File(scriptPath).getParent();

            // The shell gets three elements: the shell, its command switch, and the whole command
            // line as one string, with the nohup path from OsUtils in front outside Windows.
            final ArrayList<String> commandExtension = new ArrayList<String>();
            commandExtension.add(OsUtils.getCommandShell());
            commandExtension.add(OsUtils.getCommandShellSwitch());

            // Create server command
            final StringBuilder sb = new StringBuilder();
            // The script path is quoted so a path with spaces stays one word. For example, a
            // script at /opt/wlp/bin/server with server s1 and template t gives
            // "/opt/wlp/bin/server" create s1 --template=t.
            sb.append("\"" + scriptPath + "\" create ");

            sb.append(serverName);

            if (StringUtils.isNotBlank(template)) {
                sb.append(" ");
                sb.append("--template=" + template);
            }

            if (isNotWindows()) {
                commandExtension.add(OsUtils.getUnixExecutablePath("nohup") + " " + sb.toString());
            } else {
                commandExtension.add(sb.toString());
            }

            try {
                // Run the command in the correct script directory
                LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).run(commandExtension.toArray(new String[commandExtension.size()]), false, getTaskEntries(TYPE_VARIABLE),
                        scriptDirectory);

                // Deploy config file if no template is specified (configs are in template)
                if (StringUtils.isBlank(template)) {
                    // This runs only when the create command returned without an exception. With a
                    // template, the configuration it produced is left as created.
                    deployServerXmlConfigFile();
                }
            } catch (Exception e) {
                // Any failure without 'already exists' in its message is rethrown unchanged.
                if (e.getMessage().contains("already exists")) {
                    this.getLog().debug(e.getMessage());
                    this.getLog().info("Server already exists, updating server.xml configuration file...");
                    deployServerXmlConfigFile();
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Builds a Server with one endpoint, the feature list and one application from the fields set
     * by runTask, then marshals it to the named server's server.xml. Every failure, including the
     * checks below, is logged and rethrown as a RapidDeployException carrying the original
     * message.
     */
    private void deployServerXmlConfigFile() throws Exception {
        try {
            // Validate wlp user dir is set
            if (StringUtils.isBlank(wlpUserDir)) {
                throw new RapidDeployException("The WebSphere Liberty Profile user directory property (wlp.user.dir) must be set. Please set this property.");
            }

            final File wlpUserDirFolder = new File(wlpUserDir);

            // Validate wlp user dir exists
            if (!wlpUserDirFolder.exists()) {
                throw new RapidDeployException("The WebSphere Liberty Profile user directory (" + wlpUserDirFolder.getAbsolutePath() + ") does not exist.");
            }

            FileServices.changeModeUnix(wlpUserDir, 755, false);
            // The path is the user dir, servers, the server name and server.xml, joined with sep.
            // The file must already exist, so the server must have been created earlier.
            final File destServerXmlFile = new File(wlpUserDir + sep + "servers" + sep + serverName + sep + "server.xml");

            // Validate server.xml exists
            if (!destServerXmlFile.exists()) {
                throw new RapidDeployException("The server.xml file does not exist in the server folder [" + destServerXmlFile.getAbsolutePath() + "].");
            }

            this.getLog().debug("Creating server.xml file...");

            // Create server
            final Server server = new Server();
            final HttpEndpoint endpoint = new HttpEndpoint();

            endpoint.setHost(hostname);
            // Both ports must parse as shorts: a blank, non-numeric or out-of-range value (above
            // 32767) throws and ends in the catch below.
            endpoint.setHttpPort(Short.parseShort(httpPort));
            endpoint.setHttpsPort(Short.parseShort(httpsPort));
            endpoint.setId("defaultHttpEndpoint");

            final FeatureManager feats = new FeatureManager();

            // Each comma-separated entry is trimmed and added in order, so 'servlet-3.1, jsp-2.3'
            // yields two feature elements.
            final String[] featureSplit = featureList.split(",");
            for (final String feat : featureSplit) {
                feats.getFeature().add(feat.trim());
            }

            final Application app = new Application();
            app.setContextRoot(appContextRoot);
            app.setLocation(appLocation);

            server.getApplication().add(app);
            server.getHttpEndpoint().add(endpoint);
            server.setFeatureManager(feats);

            // Write server to file.
            this.getLog().debug("Created file: \n" + server);
            ObjectToXMLFileWriter.objectToXml(server, destServerXmlFile);
        } catch (Exception e) {
            this.getLog().error("Unable to copy the server.xml configuration file from the deployment package.");
            throw new RapidDeployException("Unable to deploy server.xml configuration file: " + e.getMessage());
        }
    }
}
