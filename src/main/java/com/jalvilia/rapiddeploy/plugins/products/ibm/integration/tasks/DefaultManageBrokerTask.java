/*
 * Runs one manage operation, held in maintainOperation, against integration nodes; whether
 * templateFile is set picks one of two paths. Without a template it walks brokersList, asks the
 * subclass's setBrokerInformation for each node's XML, and makes a separate factory, handler and
 * manageBroker call per node. With a template it makes a single call whose configuration points at
 * the template file under the archive's data root. The subclass hook loadResource runs first so it
 * can fill the fields through the setters.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.IntegrationNodeFactoryContext;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.IntegrationNodeManagerHandler;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.IntegrationNodeManagerHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.exec.ClassPathHacker;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DefaultManageBrokerTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(DefaultManageBrokerTask.class);
    private String maintainOperation;
    private String templateFile;
    private String[] brokersList;
    private String maintainDataRootRelativePath;

    /**
     * Subclass hook, called first in runTask so that the setters can fill the fields before they
     * are read.
     */
    protected abstract void loadResource() throws Exception;

    @Override
    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

        loadResource();

        String brokerXmlObject;

        // Only null chooses the per-broker path; an empty string still takes the template branch.
        // On the per-broker path brokersList must be non-null, or the for-each throws
        // NullPointerException.
        if (templateFile == null) {

            for (String broker : brokersList) {

                log.debug("Processing integration node: " + broker);
                // The subclass builds the XML for this one node name; it becomes
                // PROPERTY_XML_CONFIG_STRING below.
                brokerXmlObject = setBrokerInformation(broker);

                log.info("Performing an integration Manage Operation...");

                // ClassPathHacker.addFile runs again on each loop pass, once per broker, whenever
                // the parameter is set.
                final String integrationApiPath = getTaskParameterAsString("integrationApiPath");
                if (org.apache.commons.lang.StringUtils.isNotBlank(integrationApiPath)) {
                    ClassPathHacker.addFile(integrationApiPath);
                }

                final Properties configuration = new Properties();
                configuration.put("PROPERTY_XML_CONFIG_STRING", brokerXmlObject);
                final IntegrationNodeFactoryContext factoryContext = new IntegrationNodeFactoryContext(configuration, null);
                // A fresh factory and handler per broker, so each manageBroker call sees only that
                // node's XML configuration.
                final IntegrationNodeManagerHandlerFactory managerFactory = new IntegrationNodeManagerHandlerFactory();
                managerFactory.init(factoryContext);
                final IntegrationNodeManagerHandler manager = managerFactory.createInstance();
                // The same operation is sent to every node in the list, in list order; an
                // exception from one node ends the loop.
                final String[] manageBrokerParms = new String[]{"-action", maintainOperation};
                manager.manageBroker(manageBrokerParms);
            }

        } else {

            log.info("Performing an integration Manage Operation with a template file...");

            final String integrationApiPath = getTaskParameterAsString("integrationApiPath");
            if (StringUtils.isNotBlank(integrationApiPath)) {
                ClassPathHacker.addFile(integrationApiPath);
            }

            final Properties configuration = new Properties();
            // The bare template file name is passed alongside the full path built on the next
            // line.
            configuration.put("integration.template.file", templateFile);
            // Path is archive root, relative data root and template name, joined by the platform
            // separator: "/arch", "data" and "t.xml" give "/arch/data/t.xml" on Unix.
            configuration.put("PROPERTY_XML_CONFIG_FILE", getArchiveRoot() + File.separatorChar + maintainDataRootRelativePath + File.separatorChar + templateFile);
            final IntegrationNodeFactoryContext factoryContext = new IntegrationNodeFactoryContext(configuration, null);

            final IntegrationNodeManagerHandlerFactory managerFactory = new IntegrationNodeManagerHandlerFactory();
            managerFactory.init(factoryContext);
            final IntegrationNodeManagerHandler manager = managerFactory.createInstance();
            final String[] manageBrokerParms = new String[]{"-action", maintainOperation};
            manager.manageBroker(manageBrokerParms);

        }
    }

    /**
     * Contract: return the XML configuration string for the named node; runTask passes it inline
     * to the factory context.
     */
    protected abstract String setBrokerInformation(String broker) throws Exception;

    public void setMaintainOperation(String maintainOperation) {
        this.maintainOperation = maintainOperation;
    }

    public void setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
    }

    public void setBrokersList(String[] brokersList) {
        this.brokersList = brokersList;
    }

    public void setMaintainDataRootRelativePath(String maintainDataRootRelativePath) {
        this.maintainDataRootRelativePath = maintainDataRootRelativePath;
    }
}
