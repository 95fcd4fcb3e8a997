/*
 * Runs one custom MQSI command against a single integration node. It builds a one-broker
 * repository, turns it into compact XML and passes that inline to the manager handler factory with
 * the action "bespokeCommand". runTask first calls the subclass hook loadResources, which must
 * fill the command and install-location fields through the setters before setBrokerInformation
 * reads them. It then optionally extends the classpath, creates the factory context and handler,
 * and calls manageBroker once.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.tasks;

import com.jalvilia.rapiddeploy.domain.wmb.Broker;
import com.jalvilia.rapiddeploy.domain.wmb.BrokerRepository;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.IntegrationNodeFactoryContext;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.IntegrationNodeManagerHandler;
import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.IntegrationNodeManagerHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.exec.ClassPathHacker;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BespokeMQSICommandTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(BespokeMQSICommandTask.class);
    /**
     * Value passed after "-action" to manageBroker; it selects the bespoke-command path in the
     * handler.
     */
    private static final String BESPOKE_COMMAND = "bespokeCommand";
    private String maintainBespokeMQSICommand;
    private String maintainBinaryInstallLocation;

    protected abstract void loadResources() throws Exception;

    @Override
    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

        // Must run before setBrokerInformation, which copies maintainBespokeMQSICommand and
        // maintainBinaryInstallLocation into the Broker; if they are still unset here, null goes
        // into the XML.
        loadResources();

        final String brokerXmlObject = setBrokerInformation();

        log.info("Performing an integration MQSI bespoke Command...");

        final String integrationApiPath = getTaskParameterAsString("integrationApiPath");
        // When integrationApiPath is blank or absent, nothing is added and the handler classes
        // must already be on the classpath.
        if (StringUtils.isNotBlank(integrationApiPath)) {
            ClassPathHacker.addFile(integrationApiPath);
        }

        final Properties configuration = new Properties();
        // The broker definition is passed as an inline XML string under this key, not as a file
        // path.
        configuration.put("PROPERTY_XML_CONFIG_STRING", brokerXmlObject);
        final IntegrationNodeFactoryContext factoryContext = new IntegrationNodeFactoryContext(configuration, null);
        final IntegrationNodeManagerHandlerFactory managerFactory = new IntegrationNodeManagerHandlerFactory();
        managerFactory.init(factoryContext);
        final IntegrationNodeManagerHandler manager = managerFactory.createInstance();
        final String[] manageBrokerParms = new String[]{"-action", BESPOKE_COMMAND};
        manager.manageBroker(manageBrokerParms);

    }

    private String setBrokerInformation() throws Exception {
        final Broker broker = new Broker();
        broker.setManageBrokerBespokeCommand(this.maintainBespokeMQSICommand);
        // The version is fixed at "11"; it is not read from any task parameter.
        broker.setVersion("11");
        broker.setBinaryInstallLocation(this.maintainBinaryInstallLocation);
        final BrokerRepository brokerRepository = new BrokerRepository();
        brokerRepository.addBroker(broker);
        // Line breaks and tabs are removed, and each pair of spaces is deleted, so a run of three
        // spaces leaves one: "a   b" becomes "a b". Single spaces inside attribute values survive.
        String xml = ObjectToXMLFileWriter.objectToXml(brokerRepository, true)
                // clean up output.
                .replaceAll("\n", "")
                .replaceAll("\t", "")
                .replaceAll("\r", "")
                .replaceAll("  ", "");
        // Keeps everything from the second '<' onward, so "<?xml ...?><root>" becomes "<root>". If
        // the output has no second '<', indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        xml = xml.substring(xml.indexOf("<", 1));
        return xml;
    }

    public void setMaintainBespokeMQSICommand(String maintainBespokeMQSICommand) {
        this.maintainBespokeMQSICommand = maintainBespokeMQSICommand;
    }

    public void setMaintainBinaryInstallLocation(String maintainBinaryInstallLocation) {
        this.maintainBinaryInstallLocation = maintainBinaryInstallLocation;
    }
}
