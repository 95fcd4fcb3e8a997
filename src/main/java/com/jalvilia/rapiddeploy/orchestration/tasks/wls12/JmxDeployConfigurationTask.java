/*
 * Imports an XML configuration template into a WebLogic server over JMX. runTask reads the
 * connection parameters and resolves the template under the archive root. While holding the queue
 * slot named by the admin port, it validates the template and passes its text to
 * WebLogicJmxImport, whose setConfiguration applies it. leaveQueue sits in a finally block, so a
 * failed validation or import still frees the slot.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.jmx.outbound.wls.WebLogicJmxImport;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmxDeployConfigurationTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(JmxDeployConfigurationTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        String hostname = getTaskParameter("hostname", getHostname());
        // adminPort defaults to "0". Integer.valueOf later throws NumberFormatException on
        // non-numeric text; because that happens inside the try, the queue is still left.
        String adminPort = getTaskParameter("adminPort", "0");
        String username = getTaskParameterAsString("username");
        String password = getTaskParameterAsString("password");
        String templateXmlFilePath = getTaskParameterAsString("templateFileRelativePath");

        // The File is built before the null check. A null relative path is concatenated as the
        // text "null", so the null case is only reported once inside the queue.
        File templateXmlFile = new File(getArchiveRoot() + sep + templateXmlFilePath);
        getLog().info("Task [ " + getTaskName() + " ]...Importing configuration via JMX from template: " + templateXmlFile.getAbsolutePath() + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX Connection on port            : " + adminPort + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX Connection with user          : " + username + "...");
        String inclusions = "JDBCSystemResource=JDBCResource,JMSSystemResource=JMSResource";

        // Enters the queue before any check, so both validation failures below also pass through
        // the finally and reach leaveQueue.
        enterQueue(String.valueOf(adminPort), 30000);
        try {
            if (templateXmlFilePath == null) {
                throw new RapidDeployException("The TEMPLATE_XML_FILE property cannot be null. Please set this property as a task parameter.");
            }

            // canRead is false for a missing file as well as an unreadable one, so both cases give
            // this message.
            if (!templateXmlFile.canRead()) {
                throw new RapidDeployException("The file " + templateXmlFile.getAbsolutePath() + " cannot be read.");
            }
            //import the template file into the server over JMX
            WebLogicJmxImport webLogicJmxImport = new WebLogicJmxImport(hostname, Integer.valueOf(adminPort), username, password, FileUtils.readFileToString(templateXmlFile, Charset.defaultCharset()), null, "JDBCSystemResource=JDBCResource,JMSSystemResource=JMSResource");
            getLog().info("Task [ " + getTaskName() + " ]...Updating the configuration...");
            // Applies the template text given to the constructor. That text was read with
            // Charset.defaultCharset, so the platform encoding decides how the file's bytes become
            // characters.
            webLogicJmxImport.setConfiguration();
            getLog().info("Task [ " + getTaskName() + " ]...Configuration updated.");
        } finally {
            leaveQueue();
        }
    }

}
