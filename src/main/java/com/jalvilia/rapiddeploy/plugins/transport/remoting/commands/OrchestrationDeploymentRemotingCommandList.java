/*
 * Drives a full orchestration deployment to one remote target through the runner it was built
 * with. execute copies the jars, dictionary, orchestration, log4j, job-data and package files to
 * the target, then runs the remote command, and always tries to fetch job data back afterwards.
 * createRemoteCommand fills the inherited deploymentCommand buffer with key=value arguments that
 * point at the remote copies of those same files.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.commands;

import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.job.DeploymentRemoteRunner;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;

public class OrchestrationDeploymentRemotingCommandList extends AbstractRemoteCommandList 
{

    /**
     * The runner supplies the server, project, environment, job and file details that both execute
     * and createRemoteCommand read through the inherited deploymentRemoteRunner field; it is
     * handed straight to the superclass.
     */
    public OrchestrationDeploymentRemotingCommandList(final DeploymentRemoteRunner deploymentRemoteRunner)
    {
        super(deploymentRemoteRunner);
    }

    @Override
    public void execute(ProgressMonitor pm) throws CommandInvocationException, CommandExecutionException, CommandTerminationException, CommandTimeoutException
    {
        try
        {
            // Child progress weights are 15 for the jars, 5 for each of the five file copies and
            // 40 for the remote run, 80 units in all. The copies come first because the command
            // arguments name the remote paths these files are copied to.
            copyJarsToTarget(pm.createChild(15));
            copyDictionaryFileToTarget(pm.createChild(5));
            copyOrchestrationFileToTarget(pm.createChild(5));
            copyLog4JFileToTarget(pm.createChild(5));
            copyJobDataToTarget(pm.createChild(5));
            copyPackageToTarget(pm.createChild(5));
            runRemoteCommand(pm.createChild(40));
            // Reached only if every copy and the remote run return without throwing.
            pm.completed();
        }
        finally
        {
            // In finally so job data is pulled back from the target even when a copy or the remote
            // run throws.
            retrieveJobDataFromTarget();
        }
    }
    
    private boolean isJavaDeployment()
    {
        if (deploymentRemoteRunner.getOrchestrationFile().canRead()) 
        {
            return true;
        }
        else
        {
            log.error("Please check you have an orchestration file to copy!");
            return false;
        }
    }
    
    /**
     * Build the remote command string as space separated key=value pairs.
     */
    @Override
    public void createRemoteCommand()
    {
        // A fresh buffer on each call, so calling it twice rebuilds the command instead of
        // appending to the earlier one.
        this.deploymentCommand = new StringBuffer();
        
        // A null product is treated as non-Windows; the two branches differ only in their debug
        // message.
        if (this.deploymentRemoteRunner.getServer().getProduct() != null && this.deploymentRemoteRunner.getServer().getProduct().equalsIgnoreCase(OsType.WINDOWS.toString()))
        {
            if(log.isDebugEnabled())
            {
                log.debug("Deployment is using Windows style.");
            }
        }
        else
        {
            if(log.isDebugEnabled())
            {
                log.debug("Deployment is using Unix style.");
            }
        }

        // File paths are wrapped in double quotes so a path with spaces stays one value, while
        // name, job-id, job-user, server, targetHostname, environment and application go in
        // unquoted. Every pair ends with a space except job-data, giving a string such as
        // definition="/r/o.xml" dictionary="/r/d.xml" ... job-data="/r/j.dat".
        this.deploymentCommand.append("definition").append("=").append("\"").append(getRemoteOrchestrationFilePath()).append("\"").append(" ");
        this.deploymentCommand.append("dictionary").append("=").append("\"").append(getRemoteDictionaryFilePath()).append("\"").append(" ");
        this.deploymentCommand.append("log4j").append("=").append("\"").append(getRemoteLog4jFilePath()).append("\"").append(" ");
        this.deploymentCommand.append("name").append("=").append(deploymentRemoteRunner.getProject().getName()).append(" ");
        this.deploymentCommand.append("job-id").append("=").append(this.deploymentRemoteRunner.getJobId()).append(" ");
        this.deploymentCommand.append("job-user").append("=").append(this.deploymentRemoteRunner.getJobUser()).append(" ");
        this.deploymentCommand.append("server").append("=").append(deploymentRemoteRunner.getServer().getDisplayname()).append(" ");
        this.deploymentCommand.append("targetHostname").append("=").append(deploymentRemoteRunner.getHostname()).append(" ");
        this.deploymentCommand.append("environment").append("=").append(this.deploymentRemoteRunner.getEnvironment().getName()).append(" ");
        this.deploymentCommand.append("application").append("=").append(this.deploymentRemoteRunner.getApplicationName()).append(" ");
        this.deploymentCommand.append("deployFile").append("=").append("\"").append(getRemotePackageFilePath()).append("\"").append(" ");
        this.deploymentCommand.append("taskflowLock").append("=").append("\"").append(getRemoteJobLockFile()).append("\"").append(" ");
        this.deploymentCommand.append("job-data").append("=").append("\"").append(getRemoteJobDataFilePath()).append("\"");

        if(log.isDebugEnabled())
        {
            log.debug("Remote deploy Command: " + deploymentCommand.toString());
        }
    }
}
