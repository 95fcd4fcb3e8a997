/*
 * Builds queue manager repositories for WMQ deployments, either from flat configuration properties
 * or from XML given as a file or a string. The properties path reads the queue manager names and
 * mqsc locations, builds each QueueManager from its per-name keys, and fills each folder with the
 * mqsc files a file-system location finds. The XML paths store the parsed repository in the
 * qmgrRepository field and then complete it in loadQmgrDetails. That method reads the field, so
 * the assignment must come first.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.config;

import com.jalvilia.rapiddeploy.domain.wmq.OverrideProperty;
import com.jalvilia.rapiddeploy.domain.wmq.QmgrRepository;
import com.jalvilia.rapiddeploy.domain.wmq.QueueManager;
import com.jalvilia.rapiddeploy.domain.wmq.WMQFolder;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.location.FileSystemMqscFileLocation;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.location.MqscFileLocation;
import com.jalvilia.rapiddeploy.utilities.config.FactoryContext;
import com.jalvilia.rapiddeploy.utilities.config.MainFactory;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WMQ specific factory for creating objects.
 */

public class WMQFactoryContext extends FactoryContext {

    private static final Log logger = LogFactory.getLog(WMQFactoryContext.class);
    /**
     * Holds the repository from the most recent XML load. The properties overload builds its own
     * local repository and leaves this field untouched.
     */
    private QmgrRepository qmgrRepository;

    public WMQFactoryContext(Properties configuration, MainFactory mainFactory) {
        super(configuration, mainFactory);
        this.qmgrRepository = new QmgrRepository();
    }

    public QmgrRepository createQmgrRepository() {
        // The linked set drops repeated names but keeps first-seen order, so queue managers are
        // created, and later deployed, in configuration order.
        LinkedHashSet<String> qmgrNames =
                new LinkedHashSet<String>(PropertyUtils.getStringList(WMQProperties.PROPERTY_QMGR_NAMES, configuration));

        if (qmgrNames.isEmpty()) {
            throw new RapidDeployException("No queue managers specified.");
        }

        logger.debug("Found configuration for queue managers with the names: " + qmgrNames);

        // Unlike the names, the locations go into an unordered set, and the same set is handed to
        // every queue manager.
        Set<String> mqscFileLocationIndicators =
                new HashSet<String>(PropertyUtils.getStringList(WMQProperties.PROPERTY_MQSC_FILE_LOCATIONS,
                        configuration));

        if (mqscFileLocationIndicators.isEmpty()) {
            throw new RapidDeployException("Unable to find mqsc files. No mqsc file locations specified.");
        }

        QmgrRepository qmgrRepository = new QmgrRepository();

        // Loop over each queue manager name.
        for (String qmgrName : qmgrNames) {
            QueueManager qmgr = createQueueManager(qmgrName, mqscFileLocationIndicators);

            logger.debug("Created queue manager: " + qmgr);


            // Add generated mqsc files into the folders.
            for (WMQFolder folderName : qmgr.getFolders()) {
                // Each folder's mqsc file list is replaced by what a file-system location finds
                // for this queue manager and folder.
                folderName.setMqscFiles(createMqscFileLocation(qmgr, folderName).getMqscFiles());
            }

            qmgrRepository.addQmgr(qmgr);

        }

        return qmgrRepository;
    }

    /**
     * A FileNotFoundException is logged and replaced by a RapidDeployException that names the
     * file. A null parse result is reported as no queue manager specified.
     */
    public QmgrRepository createQmgrRepository(File qmgrReposXmlFile) {
        try {


            qmgrRepository = XMLFileToObjectReader.xmlToObject(QmgrRepository.class, qmgrReposXmlFile,
                    true);

            if (qmgrRepository == null) {
                throw new RapidDeployException("No queue manager specified.");
            }

            logger.debug("Loaded Queue Manager Repository: " + qmgrRepository.toString());


            loadQmgrDetails();

        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
            throw new RapidDeployException("Unable to load the queue manager configuration from file: " + qmgrReposXmlFile + ".");
        }

        return qmgrRepository;

    }


    /**
     * Follows the same flow as the file overload but has no file-not-found handling. The field is
     * overwritten before the null check, so a failed parse leaves it null.
     */
    public QmgrRepository createQmgrRepository(String qmgrReposXmlString) {

        qmgrRepository =
                XMLFileToObjectReader.xmlToObject(QmgrRepository.class, qmgrReposXmlString);

        if (qmgrRepository == null) {
            throw new RapidDeployException("No queue managers specified.");
        }

        logger.debug("Loaded Queue Manager Repository: " + qmgrRepository.toString());


        loadQmgrDetails();


        return qmgrRepository;
    }


    private void loadQmgrDetails() {
        // Loop over each queue manager name.
        for (QueueManager qmgr : qmgrRepository.getQmgrs()) {

            // A missing root folder defaults to the physical queue manager name, whereas the
            // properties path defaults it to the configured name.
            if (qmgr.getRootFolder() == null) {
                logger.debug("WARNING: Root folder <rootFolder> not set in queueManagerRepository assuming the same as the physical queue manager name: " + qmgr.getQmgrPhysicalName());
                qmgr.setRootFolder(qmgr.getQmgrPhysicalName());
            }

            // The whole repository, including the changes made so far, is serialised to XML on
            // every pass of the loop for the debug line.
            String xml = ObjectToXMLFileWriter.objectToXml(qmgrRepository, true);

            logger.debug("XML>>" + xml + "<<XML");

            // Add generated mqsc files into the folders.
            if (qmgr.getFolders() != null) {
                // A queue manager without folders is left without mqsc files rather than failing.
                for (WMQFolder wmqFolder : qmgr.getFolders()) {
                    wmqFolder.setMqscFiles(createMqscFileLocation(qmgr, wmqFolder).getMqscFiles());
                }
            }

        }

    }


    /**
     * Each key is "wmq.qmgr." plus the configured name plus a suffix. For the name "QM1" it reads
     * "wmq.qmgr.QM1.os", "wmq.qmgr.QM1.connection" and "wmq.qmgr.QM1.folderstoinclude", which are
     * required. The physical name, root folder, deployment mode and version keys fall back to
     * defaults.
     */
    private QueueManager createQueueManager(String qmgrName, Set<String> mqscFileLocationIndicators) {

        final String qmgrOperatingSystemPropertyName = WMQProperties.PROPERTY_QMGR_START +
                qmgrName + WMQProperties.PROPERTY_OS_END;
        final String qmgrPhysicalNamePropertyName = WMQProperties.PROPERTY_QMGR_START +
                qmgrName + WMQProperties.PROPERTY_NAME_END;
        final String folderNameListPropertyName = WMQProperties.PROPERTY_QMGR_START +
                qmgrName + WMQProperties.PROPERTY_FOLDERSTOINCLUDE_END;
        final String connectionNamePropertyName = WMQProperties.PROPERTY_QMGR_START +
                qmgrName + WMQProperties.PROPERTY_CONNECTION_END;
        final String rootFolderPropertyName = WMQProperties.PROPERTY_QMGR_START +
                qmgrName + WMQProperties.PROPERTY_ROOTFOLDER_END;
        final String deploymentModePropertyName = WMQProperties.PROPERTY_QMGR_START +
                qmgrName + WMQProperties.PROPERTY_DEPLOYMENT_MODE_END;
        // wmq.qmgr.<QMGR_NAME>.version
        final String versionPropertyName = WMQProperties.PROPERTY_QMGR_START +
                qmgrName + WMQProperties.PROPERTY_VERSION_END;

        // The timeout key has no queue manager part, so one value, "30" when unset, applies to all
        // queue managers and is passed on as text.
        final String timeoutPropertyName = WMQProperties.PROPERTY_DEPLOYMENT_TIMEOUT;

        // Get Operating System
        String qmgrOperatingSystem = PropertyUtils.getString(qmgrOperatingSystemPropertyName, configuration);
        if (qmgrOperatingSystem.isEmpty()) {
            throw new RapidDeployException("No value found for property " + qmgrOperatingSystemPropertyName);
        }

        // Get connection string property
        String connectionName = PropertyUtils.getString(connectionNamePropertyName, configuration);

        if (connectionName.isEmpty()) {
            throw new RapidDeployException("No value found for property " + connectionNamePropertyName);
        }

        // Get the physical queue manager name, defaulting to the configured name
        String qmgrPhysicalName = PropertyUtils.getString(qmgrPhysicalNamePropertyName, qmgrName, configuration);

        if (qmgrPhysicalName.isEmpty()) {
            throw new RapidDeployException("No value found for property " + qmgrPhysicalNamePropertyName);
        }

        // First let's see if we have a <rootFolder>
        String rootFolderName = PropertyUtils.getString(rootFolderPropertyName, qmgrName, configuration);
        // Get list of folders to process
        List<String> folderNameList = PropertyUtils.getStringList(folderNameListPropertyName, configuration);

        List<WMQFolder> folderNames = new ArrayList<WMQFolder>();

        if (folderNameList.isEmpty()) {
            throw new RapidDeployException("No value found for property " + folderNameListPropertyName);
        } else {
            for (String folderName : folderNameList) {
                // Each folder records the configured name, not the physical name.
                folderNames.add(new WMQFolder(folderName, qmgrName));
            }
        }

        // Get the deployment mode, "default" when not set
        String deploymentMode = PropertyUtils.getString(deploymentModePropertyName, "default", configuration);

        // Get the version number we are targeting; only its first character is used.
        String versionNumber = PropertyUtils.getString(versionPropertyName, "", configuration);

        String timeoutSeconds = PropertyUtils.getString(timeoutPropertyName, "30", configuration);

        // A missing or empty version becomes "default"; otherwise only the first character is
        // kept, so "7.5" becomes "7".
        if (versionNumber.isEmpty()) {
            versionNumber = "default";
        } else {
            versionNumber = versionNumber.substring(0, 1);
        }

        // The overrides are read with a raw get and a cast, so they must be stored in the
        // configuration as a Set object rather than as text. When they are absent, null is passed,
        // and one set instance is shared by all queue managers.
        @SuppressWarnings("unchecked")
        Set<OverrideProperty> ops =
                (Set<OverrideProperty>) configuration.get(WMQProperties.PROPERTY_OVERRIDES);

        return new QueueManager(qmgrName, qmgrPhysicalName, versionNumber, connectionName, folderNames, ops,
                qmgrOperatingSystem, rootFolderName, deploymentMode, mqscFileLocationIndicators, timeoutSeconds);
    }


    /**
     * Always uses the file-system location type. It is called once per folder, and only its mqsc
     * file list is kept.
     */
    private MqscFileLocation createMqscFileLocation(QueueManager qmgr, WMQFolder folderName) {
        return new FileSystemMqscFileLocation(qmgr, folderName);
    }

}
