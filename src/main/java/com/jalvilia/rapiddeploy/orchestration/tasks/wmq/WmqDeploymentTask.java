/*
 * Runs an IBM MQ deployment step. It checks its task parameters and the paths they name, loads the
 * configuration properties file, adds the mqsc data location and the optional override file to
 * those properties, and then builds a queue manager repository, an mqsc handler and an action from
 * them. The repository is built before the operation is examined, so every run validates the
 * configuration and gathers the mqsc files. Only the "updateQmgr" operation then does any work.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wmq;

import com.jalvilia.rapiddeploy.domain.wmq.QmgrRepository;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.action.DefaultWMQAction;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.config.WMQFactoryContext;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.config.WMQProperties;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.handler.DefaultMqscHandler;
import com.jalvilia.rapiddeploy.utilities.config.ConfigurationLoader;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WmqDeploymentTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(WmqDeploymentTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Registers the parameter names that hasRequiredTaskParams checks in runTask;
     * searchReplacePropertyFilePath is not among them, so it may be absent.
     */
    public WmqDeploymentTask() {

        getRequiredTaskParams().add("wmqmaintainDataRootRelativePath");
        getRequiredTaskParams().add("wmqmaintainOperation");
        getRequiredTaskParams().add("configurationPropertyFilePath");

    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // Fails before any file is touched when a registered parameter is missing.
        if(!hasRequiredTaskParams())
        {
            getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }

        // Get all our Parameters
        String wmqmaintainDataRootRelativePath =
                getTaskParameterAsString("wmqmaintainDataRootRelativePath");
        String wmqmaintainOperation = getTaskParameterAsString("wmqmaintainOperation");
        String configurationPropertyFilePath = getTaskParameterAsString("configurationPropertyFilePath");
        String searchReplacePropertyFilePath =
                getTaskParameterAsString("searchReplacePropertyFilePath");

        File confFile = new File(configurationPropertyFilePath);

        // try to read configuration from the configurationPropertyFile
        if (!confFile.canRead()) {
            throw new Exception("Cannot read: " + confFile.getAbsolutePath());
        }

        // Check the data root path.
        String wmqmaintainDataRootAbsolutePath =
                getArchiveRoot() + File.separatorChar + wmqmaintainDataRootRelativePath;

        // The relative path is resolved under the archive root, so root "/arch" and "mq/data" give
        // "/arch/mq/data".
        File checkDir = new File(wmqmaintainDataRootAbsolutePath);

        getLog().info("Checking directory: " + checkDir + " exists.");

        if (!checkDir.isDirectory()) {
            throw new Exception("Cannot find directory: " + checkDir.getAbsolutePath());
        }

        getLog().info("Performing an IBM MQ Deployment...");

        // The trailing separator appended below turns "/arch/mq/data" into "/arch/mq/data/".
        // Because the value is put after loading, it replaces any mqsc location the configuration
        // file itself supplied.
        Properties configuration = ConfigurationLoader.getCustomProperties(confFile);

        // Build the mqsc path base on the supplied data root path.
        configuration.put(WMQProperties.PROPERTY_MQSC_FILE_LOCATIONS,
                wmqmaintainDataRootAbsolutePath + File.separatorChar);

        // Use the search/replace properties file as overrides when it is readable.
        if (searchReplacePropertyFilePath != null) {
            File searchReplaceFile = new File(searchReplacePropertyFilePath);
            // A missing or unreadable search/replace file is skipped without any error or log
            // line.
            if (searchReplaceFile.canRead()) {
                configuration.put(WMQProperties.PROPERTY_OVERRIDE_FILE_LOCATION,
                        searchReplaceFile.getAbsolutePath());
            }
        }

        // No main factory is supplied. The puts above must come first, because
        // createQmgrRepository reads the mqsc locations from this same configuration object.
        WMQFactoryContext factoryContext = new WMQFactoryContext(configuration, null);

        QmgrRepository qmgrRepository = factoryContext.createQmgrRepository();

        DefaultMqscHandler mqscHandler = new DefaultMqscHandler(configuration);

        DefaultWMQAction wmqAction = new DefaultWMQAction(qmgrRepository, mqscHandler);


        // Any other operation value falls to the default branch and ends the task without action
        // or error.
        switch (wmqmaintainOperation) {
            case "updateQmgr":
                getLog().debug("Configuration loaded: " + configuration);
                wmqAction.updateQmgr();
                break;

            default:
                break;
        }
    }

}
