/*
 * Builds and runs the remote Java command that performs a deployment over SSH. execute first
 * checks that this is a Java deployment, then copies the jars, dictionary, orchestration, log4j,
 * job data and package files to the target, and then runs the command. The job data file is
 * fetched back from the target even when a step fails. createSshCommand fills the shared
 * deploymentCommand buffer, switching between Windows and Unix shell syntax on the server's
 * product. quoteArgument escapes free-text values for whichever quote character
 * deploymentCmdQuotes holds.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.commands;

import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.job.DeploymentSshRunner;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Main Deployment SSH Command
 */
public class OrchestrationDeploymentCommandList extends AbstractSshCommandList  {


    public OrchestrationDeploymentCommandList(DeploymentSshRunner deploymentSshRunner) throws CommandInvocationException {
       super(deploymentSshRunner);
    }

    /**
     * Deployment Command-exec
     */
    @Override
    public void execute(ProgressMonitor pm) throws CommandInvocationException, CommandExecutionException, CommandTerminationException, CommandTimeoutException {
        // The message is logged before the Java check, so it also appears for deployments that
        // copy nothing.
        if (log.isDebugEnabled()) {
            log.debug("Copy files to target.");
        }
        // Non-Java deployments skip copying and execution, and return without calling
        // pm.completed().
        if (!isJavaDeployment()) {
            return;
        }
        // The child weights add up to 80 (15 + 5×5 + 40), and the remote command takes the largest
        // share. The copies come first because the command reads those files from the build store.
        try {
            //15%
            copyJarsToTarget(pm.createChild(15));
            //5%
            copyDictionaryFileToTarget(pm.createChild(5));
            //5%
            copyOrchestrationFileToTarget(pm.createChild(5));
            //5%
            copyLog4JToTarget(pm.createChild(5));
            //5%
            copyJobDataToTarget(pm.createChild(5));
            //5%
            copyPackageToTarget(pm.createChild(5));
            //40%
            runSshCommand(pm.createChild(40));
            // Reached only if every copy and the command succeed; any exception skips it.
            pm.completed();
        } finally {
            // Runs on success and on failure, so job data written on the target before an error is
            // still brought back.
            retrieveJobDataFromTarget();
        }
    }



    @Override
    public void createSshCommand() throws CommandInvocationException {
        try {
            // A fresh buffer on each call, so a rebuild never carries over text from an earlier
            // command.
            deploymentCommand = new StringBuffer();
            // A null product falls through to the Unix branch.
            if ((deploymentSshRunner.getServer().getProduct() !=null) && (deploymentSshRunner.getServer().getProduct()).equalsIgnoreCase(OsType.WINDOWS.toString())) {
                if (log.isDebugEnabled()) {
                    log.debug("Deployment is using Windows style.");
                }
                String buildStoreDir = FileServices.removeLeadingSlashFromWindowsPath(FilenameUtils.separatorsToUnix(deploymentSshRunner.getServer().getBuildStore()));
                // "cd /D" also changes the drive letter, and "&&" runs the rest only if the cd
                // succeeded. The path has forward slashes and no leading slash.
                deploymentCommand.append("cd /D " + "\"" + buildStoreDir + "\"" + " && ");
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Deployment is using Unix style.");
                }
                // Unix chains with ";", so the later steps still run if the cd fails.
                deploymentCommand.append("cd " + "\"" + deploymentSshRunner.getServer().getBuildStore() + "\"" + ";");
            }

            // SET ENV VARIABLES
            String setEnvVariableCmds = getServerEnvironmentVariables();
            if (StringUtils.isNotBlank(setEnvVariableCmds)) {
                deploymentCommand.append(setEnvVariableCmds);
            }

            // The chmod and the alternate-runner prefix are appended before the java executable,
            // so they run ahead of it or wrap it. The matching suffix is appended at the very end.
            appendChmodCommand();
            appendAltRunnerPrefixCommand();

            deploymentCommand.append(" " + getJava(deploymentSshRunner.getServer(), deploymentSshRunner.getJschTransportDomain().isManageJava(), deploymentSshRunner.getJschTransportDomain().getRemoteJavaPath(), deploymentCmdQuotes));

            // log4j gets a file: URL that always uses forward slashes, on Windows as well.
            deploymentCommand.append(" " + "-Dlog4j.configuration=" + deploymentCmdQuotes + "file:" + FilenameUtils.separatorsToUnix(getRemoteLog4jFilePath()) + deploymentCmdQuotes);

            deploymentCommand.append(" " + "-classpath " + deploymentCmdQuotes + ProjectFilesHelper.getClasspath(deploymentSshRunner.getProject()).getClasspathByArchitecture(deploymentSshRunner.getServer()) + deploymentCmdQuotes);

            deploymentCommand.append(" " + MAIN_CLASS);

            deploymentCommand.append(" " + "definition" + "=" + deploymentCmdQuotes + FileServices.removeLeadingSlashFromWindowsPath(FilenameUtils.separatorsToUnix(getRemoteOrchestrationFilePath())) + deploymentCmdQuotes);
            deploymentCommand.append(" " + "dictionary" + "=" + deploymentCmdQuotes + FileServices.removeLeadingSlashFromWindowsPath(FilenameUtils.separatorsToUnix(getRemoteDictionaryFilePath())) + deploymentCmdQuotes);
            deploymentCommand.append(" " + "log4j" + "=" + deploymentCmdQuotes + FileServices.removeLeadingSlashFromWindowsPath(FilenameUtils.separatorsToUnix(getRemoteLog4jFilePath())) + deploymentCmdQuotes);

            // Free-text values such as names and ids go through quoteArgument so that embedded
            // quotes or shell characters stay inside one argument. Path arguments are only wrapped
            // in deploymentCmdQuotes.
            deploymentCommand.append(" " + "name" + "=" + quoteArgument(deploymentSshRunner.getProject().getName()));
            deploymentCommand.append(" " + "job-id" + "=" + quoteArgument(deploymentSshRunner.getJobId()));
            deploymentCommand.append(" " + "job-user" + "=" + quoteArgument(deploymentSshRunner.getJobUser()));
            deploymentCommand.append(" " + "server" + "=" + quoteArgument(deploymentSshRunner.getServer().getDisplayname()));
            deploymentCommand.append(" " + "targetHostname" + "=" + quoteArgument(deploymentSshRunner.getHostname()));
            deploymentCommand.append(" " + "environment" + "=" + quoteArgument(deploymentSshRunner.getEnvironment().getName()));
            deploymentCommand.append(" " + "application" + "=" + quoteArgument(deploymentSshRunner.getApplicationName()));
            deploymentCommand.append(" " + "deployFile" + "=" + deploymentCmdQuotes + FileServices.removeLeadingSlashFromWindowsPath(FilenameUtils.separatorsToUnix(getRemotePackageFilePath())) + deploymentCmdQuotes);

            deploymentCommand.append(" " + "taskflowLock" + "=" + deploymentCmdQuotes + FileServices.removeLeadingSlashFromWindowsPath(FilenameUtils.separatorsToUnix(getRemoteJobLockFile())) + deploymentCmdQuotes);

            deploymentCommand.append(" " + "job-data" + "=" + deploymentCmdQuotes + FileServices.removeLeadingSlashFromWindowsPath(FilenameUtils.separatorsToUnix(getRemoteJobDataFilePath())) + deploymentCmdQuotes);


            appendAltRunnerSuffixCommand();

        } catch (Exception e) {
            log.error("Exception occurred creating the deployment command", e);
            // A CommandInvocationException is rethrown unchanged. Any other exception is wrapped,
            // with its stack trace text in the message.
            if (e instanceof CommandInvocationException) {
                throw (CommandInvocationException) e;
            } else {
                throw new CommandInvocationException("Exception occurred creating the deployment command. " + ExceptionHelper.stack2string(e));
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Remote deploy Command: " + deploymentCommand.toString());
        }
    }

    /**
     * Wraps the value in deploymentCmdQuotes after escaping for that quote. With ' the value
     * O'Brien becomes 'O'\''Brien'. With " on Unix, a"b$c becomes "a\"b\$c". With " on Windows,
     * embedded double quotes are removed. Any other quote value is applied without escaping. A
     * null value becomes the text null.
     */
    private String quoteArgument(Object value) {
        String text = String.valueOf(value);
        String quote = String.valueOf(deploymentCmdQuotes);
        boolean windows = (deploymentSshRunner.getServer().getProduct() != null) && deploymentSshRunner.getServer().getProduct().equalsIgnoreCase(OsType.WINDOWS.toString());
        if ("'".equals(quote)) {
            text = text.replace("'", "'\\''");
        } else if ("\"".equals(quote)) {
            if (windows) {
                text = text.replace("\"", "");
            } else {
                // The backslash is replaced first, so the backslashes added for " $ ` are not
                // doubled again.
                text = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
            }
        }
        return quote + text + quote;
    }

}
