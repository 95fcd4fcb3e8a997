/*
 * Runs an MQSC input file through runmqsc directly against the target queue manager. It builds one
 * shell command that pipes the file in and redirects output to a file, then hands it to the
 * inherited deployment step. z/OS targets throw an exception instead.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.impl;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalMqscDeployer extends AbstractMqscDeployer {
    private static final Log logger = LogFactory.getLog(LocalMqscDeployer.class);

    public LocalMqscDeployer(Integer deploymentMethod) {
        super(deploymentMethod);
        logger.info("Deploying MQ using runmqsc directly against the target Queue Manager");
    }

    @Override
    public void deploy() throws RapidDeployException {
        String catFile = getCatFile();
        String qmgr = getQmgr();
        String inputFile = getInputFile();
        String outputFile = getOutputFile();

        if (getIsZos()) {
            throw new RapidDeployException("Running mqsc in local mode is not supported on zOS.");
        }

        clearCommands();
        setExecutable(getExecutableShell());
        addCommandArgument(getExecutableShellArg());
        // The pipe and redirection work only because the whole pipeline is a single argument,
        // interpreted by the shell executable set just above.
        addCommandArgument(catFile + " " + inputFile + " | runmqsc " + qmgr + " > " + outputFile);

        logger.info("MQSC File " + inputFile + " to be deployed against " + qmgr + ":\n");

        executeDeployment(inputFile, outputFile);
    }
}
