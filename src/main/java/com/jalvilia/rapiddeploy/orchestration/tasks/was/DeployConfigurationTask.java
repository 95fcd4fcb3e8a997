/*
 * Imports a WebSphere configuration described by an XML template over JMX. runTask loads the task
 * properties and runs the inherited init, then resolves TEMPLATE_XML_FILE against the archive root
 * and checks that it can be read. It calls enterQueue with the admin port, then parses the
 * template into ConfigurationData, opens an AdminClient from the fields set by init, and passes
 * both to WebSphereJmxImport.putConfiguration. leaveQueue runs in a finally block.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.jmx.outbound.was.WebSphereJmxImport;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeployConfigurationTask extends AbstractJmxDeployTask {

    private static final Log log = LogFactory.getLog(DeployConfigurationTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    Session session = new Session();

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // loadProperties must come first because init reads the properties it fills.
        if (loadProperties()) {

            super.init();

            /*
            * First: grab the xml template file for import into the server.
            */
            String templateXmlFilePath = PropertyUtils.getString("TEMPLATE_XML_FILE", properties);

            // The template path is required and taken relative to the archive root;
            // "config/node.xml" resolves to that root followed by config/node.xml.
            if (templateXmlFilePath == null) {
                throw new RapidDeployException("The TEMPLATE_XML_FILE property cannot be null. Please set this property in the ");
            }

            File templateXmlFile = new File(getArchiveRoot() + sep + templateXmlFilePath);
            if (!templateXmlFile.canRead()) {
                throw new RapidDeployException("The file " + templateXmlFile.getAbsolutePath() + " cannot be read.");
            }

            getLog().info("Task [ " + getTaskName() + " ]...Importing configuration via JMX from template " + templateXmlFile.getAbsolutePath() + "...");
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with user          \t\t: " + this.username + "...");
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with SOAP.CLIENT.PROPS   : " + this.soapClientPropsPath + "...");
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with LIBPATH     \t\t: " + System.getProperty("java.library.path"));
            getLog().info("Task [ " + getTaskName() + " ]...Initiating JMX deployment with CLASSPATH   \t\t: " + System.getProperty("java.class.path"));

            // leaveQueue in the finally block below pairs with this call, so it runs whether
            // parsing, connecting or importing throws.
            enterQueue(this.adminPort.toString(), 30000);

            try {
                // The template is parsed before a connection is opened, so a malformed file fails
                // without contacting the server.
                ConfigurationData configurationData = XMLFileToObjectReader.xmlToObject(ConfigurationData.class, templateXmlFile);
                getLog().debug("ConfigurationData: " + configurationData.getNode());

                // All connection values come from the fields set by init, with defaults applied
                // inside getAdminClient.
                AdminClient adminClient = getAdminClient(hostname, adminPort.toString(), soapClientPropsPath, keyStorePath,
                        trustStorePath, keyStorePassword, trustStorePassword, username, password);

                WebSphereJmxImport webSphereJmxImport = new WebSphereJmxImport();
                webSphereJmxImport.putConfiguration(getDefaultUser(), adminClient, configurationData);


            } finally {
                leaveQueue();
            }
        }

    }


}
