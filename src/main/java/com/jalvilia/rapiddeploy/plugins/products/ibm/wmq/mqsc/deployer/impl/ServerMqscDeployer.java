/*
 * Runs an MQSC input file through runmqsc, with a -w wait timeout, against the target queue
 * manager. It builds one shell command line that pipes the file in and redirects output to a file,
 * then passes the expected exit code to the inherited deployment step.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.impl;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerMqscDeployer extends AbstractMqscDeployer {
    private static final Log logger = LogFactory.getLog(ServerMqscDeployer.class);

    public ServerMqscDeployer(Integer deploymentMethod) {
        super(deploymentMethod);
        logger.info("Deploying MQ using runmqsc indirectly via Default Queue Manager");
    }

    @Override
    public void deploy() throws RapidDeployException {
        String catFile = getCatFile();
        String qmgr = getQmgr();
        String inputFile = getInputFile();
        String outputFile = getOutputFile();
        String timeout = getTimeout();

        Integer successCode = 0;
        String zOsParms = " ";
        // On z/OS runmqsc also gets -x, and the expected success code becomes 10 instead of 0; the
        // spaces around each option keep the command arguments apart.
        if (getIsZos()) {
            zOsParms = " -x ";
            successCode = 10;
        }

        clearCommands();
        setExecutable(getExecutableShell());
        addCommandArgument(getExecutableShellArg());
        addCommandArgument(catFile + " " + inputFile + " | runmqsc -w " + timeout + zOsParms + qmgr + " > " + outputFile);

        logger.info("MQSC File " + inputFile + " to be deployed against " + qmgr + ":\n");

        executeDeployment(inputFile, outputFile, successCode);
    }
}
