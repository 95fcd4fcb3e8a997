/*
 * Runs one deployment job against a remote server over SSH on a background thread. The public
 * constructor copies the job request into final fields, finds the project's orchestration,
 * dictionary and log settings files, and writes a header into the job log file. It then builds an
 * OrchestrationDeploymentCommandList that receives this runner, and construction fails unless the
 * orchestration file is readable. begin() starts a thread that runs run(): it prepares a cloud
 * instance when one is configured, executes the command list against the shared ProgressMonitor
 * and broadcasts a final JobStatus to subscribers. cancel() stops the SshExec and locks that
 * monitor from another thread, and resume() deletes the remote job lock file over SSH.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.job;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.JobVariable;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.exceptions.PackageNoFoundException;
import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.JschTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.commands.AbstractSshCommandList;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.commands.OrchestrationDeploymentCommandList;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.helper.SshHelper;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentCommandHelper;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.exec.AltRunnerType;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts as the job command, the thread body and a lifecycle subject, and it also subscribes to
 * itself.
 */
public class DeploymentSshRunner implements Runnable, JobCommand, SubjectDeploymentLifeCycle {

    private static final Log log = LogFactory.getLog(DeploymentSshRunner.class);

    /**
     * Job log file: it receives the header in the constructor, cloud preparation messages and
     * error details, and it is passed to SshHelper.secureExecute by resume().
     */
    private File fileToWriteTo;
    /**
     * Set only by begin(), so cancel() skips the join when the job was never started.
     */
    private Thread executionThread;
    private final Integer jobId;
    private final String jobUser;
    private final Project project;
    private final Environment environment;
    private final Server server;
    private final String applicationName;
    private final DeploymentPackage deploymentPackage;
    private final BatchDefinition batchDefinition;
    private final DataDictionary dataDictionary;
    private final Collection<JobVariable> variables;

    /**
     * Not final because prepareCloudInstance may replace it with the host name reported by the
     * cloud provider, and resume() later reads the replaced value.
     */
    private String hostname;
    private TransportCredentials transportCredentials;
    /**
     * Created in the constructor; cancel() tells whichever instance is current to stop, so
     * replacing it through setMyexec changes what cancel() affects.
     */
    private SshExec myexec;

    private File orchestrationFile;
    private File dictionaryFile;
    private File log4jFile;
    /**
     * Shared between the running thread, which passes it to execute, and cancel(), which locks it;
     * a ProgressLockedException escaping execute is reported as CANCELLED.
     */
    private final ProgressMonitor progressMonitor = new ProgressMonitor();

    /**
     * Assigned only by createSshCommand during construction; run() and resume() both depend on it
     * being set.
     */
    AbstractSshCommandList abstractSshCommandList;
    private JschTransportDomain jschTransportDomain;

    /**
     * Filled in the constructor with this runner; lookups use equals, so the same subscriber is
     * held once.
     */
    private final List<SubjectDeploymentLifeCycle> subscribers = new ArrayList<SubjectDeploymentLifeCycle>();

    /**
     * Unpacks the job handler and its request into the private constructor; the request's user
     * name is passed twice, once as the job user and once as the user printed in the log header,
     * and the application name arrives as the configuration.
     */
    public DeploymentSshRunner(DeploymentJobHandler job, JschTransportDomain jschTransportDomain) throws CommandInvocationException, PackageNoFoundException {
        this(job.getGlobalConfig(),
                job.getJobRequestId(),
                job.getJobRequest().getUserName(),
                job.getProject(),
                job.getServer(),
                job.getEnvironment(),
                job.getJobRequest().getApplicationName(),
                job.getJobRequest().getServerHostName(),
                job.getJobRequest().getUserName(),
                job.getJobRequest().getVersion(),
                job.getJobPackage(),
                job.getJobRequest().getTransportCredentials(),
                job.getJobRequest().getLogfile(),
                job.getJobRequest().getBatchDefinition(),
                job.getJobRequest().getDataDictionary(),
                job.getJobRequest().getJobVariables(),
                jschTransportDomain);
    }

    /**
     * Every failure, including any Throwable, leaves as a CommandInvocationException whose message
     * is the log file path, or null if the failure came before that path was chosen.
     */
    private DeploymentSshRunner(GlobalConfig globalConfig, Integer jobId, String jobUser,
                                Project project, Server server, Environment environment, String configuration,
                                String hostname, String userName, String version,
                                DeploymentPackage deploymentPackage,
                                TransportCredentials transportCredentials,
                                String logFileName,
                                BatchDefinition batchDefinition,
                                DataDictionary dataDictionary,
                                Collection<JobVariable> variables,
                                JschTransportDomain jschTransportDomain) throws CommandInvocationException {
        this.jobId = jobId;
        this.jobUser = jobUser;
        this.project = project;
        this.server = server;
        this.environment = environment;
        this.applicationName = configuration;
        this.deploymentPackage = deploymentPackage;
        this.batchDefinition = batchDefinition;
        this.dataDictionary = dataDictionary;
        this.variables = variables;
        this.transportCredentials = transportCredentials;
        // Stays null until the log path is decided, which is why the exception messages below can
        // be null.
        String deploymentLogFileAsString = null;
        try {
            if (log.isDebugEnabled())
                log.debug("Deployment is using remote SSH.");

            this.jschTransportDomain = jschTransportDomain;

            // Missing project files are only warned about here, but a missing or unreadable
            // orchestration file still makes createSshCommand fail at the end of this constructor.
            orchestrationFile = ProjectFilesHelper.getOrchestrationFile(this.project);
            if (!orchestrationFile.exists() && log.isWarnEnabled())
                log.warn("Orchestration File: " + orchestrationFile.getAbsolutePath() + " does not exist on the file system.");

            dictionaryFile = ProjectFilesHelper.getDictionaryFile(this.project);
            if (!dictionaryFile.exists() && log.isWarnEnabled())
                log.warn("Dictionary File: " + dictionaryFile.getAbsolutePath() + " does not exist on the file system.");

            log4jFile = ProjectFilesHelper.getLog4JFile(this.project);
            if (!log4jFile.exists() && log.isWarnEnabled())
                log.warn("Log Settings File: " + log4jFile.getAbsolutePath() + " does not exist on the file system.");

            // Safe to call here because the subscriber list is initialised at its declaration,
            // before the constructor body runs; this makes broadcasts reach the no-op
            // executionFinished.
            this.addSubscriber(this);

            myexec = new SshExec();

            // A non-blank log file name from the request wins; null, empty or whitespace-only
            // names fall back to a path built from project, server and global config.
            if (StringUtils.isNotBlank(logFileName)) {
                deploymentLogFileAsString = logFileName;
            } else {
                deploymentLogFileAsString = ProjectFilesHelper.constructJobLogFilePath(this.project, this.server, globalConfig);
            }
            this.fileToWriteTo = new File(deploymentLogFileAsString);

            this.hostname = hostname;

            StringBuilder sb = new StringBuilder();
            sb.append("Initiating RapidDeploy deployment via SSH at: ");
            sb.append(Calendar.getInstance().getTime());

            sb.append("\n\n");
            sb.append("------------------------------------").append("\n");
            sb.append("Job #:           ").append(this.jobId).append("\n");
            sb.append("Runner Hostname:  ");
            // Failing to resolve the local host is not fatal: the header just shows "Unknown" and
            // the warning is logged.
            try {
                sb.append(OsUtils.getHostname())
                        .append(" (")
                        .append(OsUtils.getHostAddress())
                        .append(")"
                        );
            } catch (UnknownHostException e) {
                log.warn(e.getMessage(), e);
                sb.append("Unknown");
            }
            sb.append("\n");
            // The null checks print "null" in the header for missing objects instead of failing.
            sb.append("Project:           ").append(this.project != null ? this.project.getName() : "null").append("\n");
            sb.append("Host:              ").append(this.hostname).append("\n");
            sb.append("Server:            ").append(this.server != null ? this.server.getDisplayname() : "null").append("\n");
            sb.append("Installation:      ").append(this.environment != null ? this.environment.getName() : "null").append("\n");
            sb.append("Configuration:     ").append(this.applicationName).append("\n");
            sb.append("User:              ").append(userName).append("\n");
            sb.append("Version:           ").append(version).append("\n");
            sb.append("------------------------------------").append("\n");

            // The file is created if absent before the header is appended; the command list is
            // only built after the header, so a log exists even when createSshCommand then throws.
            FileUtils.touch(fileToWriteTo);
            FileServices.addContents(fileToWriteTo, sb.toString());

            // Create the object now
            createSshCommand();

        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException since it is a subclass; both
            // log the path and rethrow.
            log.error("Could not find log file: " + deploymentLogFileAsString);
            log.error(e.getMessage(), e);
            throw new CommandInvocationException(deploymentLogFileAsString, e);
        } catch (IOException e) {
            log.error("Could not create log file: " + deploymentLogFileAsString);
            log.error(e.getMessage(), e);
            throw new CommandInvocationException(deploymentLogFileAsString, e);
        } catch (Throwable e) {
            // Also catches the CommandInvocationException from createSshCommand and wraps it once
            // more with the log path as message.
            throw new CommandInvocationException(deploymentLogFileAsString, e);
        }
    }

    /**
     * Null is ignored and an equal subscriber already present is not added again.
     */
    public void addSubscriber(SubjectDeploymentLifeCycle deploymentSubject) {
        if (deploymentSubject == null)
            return;
        if (!subscribers.contains(deploymentSubject))
            subscribers.add(deploymentSubject);//Subscribe
    }

    /**
     * Null and unknown subscribers are ignored.
     */
    public void removeSubscriber(SubjectDeploymentLifeCycle deploymentSubject) {
        if (deploymentSubject == null)
            return;
        if (subscribers.contains(deploymentSubject))
            subscribers.remove(deploymentSubject);//Unsubscribe
    }

    /**
     * Intentionally empty: all setup happens in the constructor.
     */
    public void init() throws CommandInvocationException {

    }

    /**
     * Stops the SSH executor and locks the progress monitor before waiting, so the running command
     * list can notice both. The wait is capped at 6000 ms and the thread is not interrupted, so
     * cancel() can return while the job is still running; an interrupt during the wait is logged
     * and cancel() returns.
     */
    public void cancel() {
        log.debug("Stopping thread");
        if (myexec != null)
            myexec.setKeepRunning(false);
        progressMonitor.lock();
        if (executionThread != null) {
            log.debug("Waiting for thread to stop.");
            try {
                executionThread.join(6000);//wait up to 6 seconds
            } catch (InterruptedException e) {
                log.warn(e.getMessage());
            }
        }
        log.debug("Stopped thread");
    }

    /**
     * Each call creates and starts a new thread named after the job, e.g. job 42 gives
     * "SshRunner-JOBID_42".
     */
    public void begin() {
        // make calls run asynchronous as they are long standing calls (deploys)
        executionThread = new Thread(this, "SshRunner-JOBID_" + getJobId());
        executionThread.start();
    }

    /**
     * Same file as getFileToWriteTo().
     */
    public File logFile() {
        return fileToWriteTo;
    }

    // Runnable
    public void run() {
        // Never lets a failure pass silently: every path either broadcasts COMPLETED or goes
        // through handleCommandException, which broadcasts a status and rethrows.
        if (log.isDebugEnabled())
            log.debug("Started running");
        try {
            // Cloud preparation runs before any command so that a changed host name is already in
            // place when the commands execute.
            if (isCloudInstance()) {
                //Create and start (if needed) in the cloud before continue.
                prepareCloudInstance(this.hostname);
            }

            this.abstractSshCommandList.execute(progressMonitor);

            // Marks the monitor complete even if the command list did not.
            progressMonitor.completed();//safety

            // Reached only when execute and the completion call threw nothing.
            this.broadcastExecutionFinishedEvent(JobStatus.COMPLETED);

            if (log.isDebugEnabled())
                log.debug("Thread terminated normally.");

        } catch (CommandExecutionException e) {
            // Exception mapping: execution errors become FAILED, user termination and a locked
            // monitor become CANCELLED, timeouts TIMED_OUT, invocation errors and anything else
            // UNEXECUTABLE.
            StringBuffer msg = new StringBuffer("SSH Command Execution Error (details follow):\n\n");
            handleCommandException(e, JobStatus.FAILED, msg);
        } catch (CommandTerminationException e) {
            StringBuffer msg = new StringBuffer("SSH Command terminated by user (details follow):\n\n");
            handleCommandException(e, JobStatus.CANCELLED, msg);
        } catch (ProgressLockedException e) {
            StringBuffer msg = new StringBuffer("SSH Command Cancelled (details follow):\n\n");
            // The lock exception itself is dropped and a user-termination exception is logged
            // instead, so a cancel() reads as a user stop in the job log.
            handleCommandException(new CommandTerminationException("SSH Command terminated by user."), JobStatus.CANCELLED, msg);
        } catch (CommandTimeoutException e) {
            StringBuffer msg = new StringBuffer("SSH Command timeout error (details follow):\n\n");
            handleCommandException(e, JobStatus.TIMED_OUT, msg);
        } catch (CommandInvocationException e) {
            StringBuffer msg = new StringBuffer("SSH Command Invocation Error (details follow):\n\n");
            handleCommandException(e, JobStatus.UNEXECUTABLE, msg);
        } catch (Throwable e) {
            StringBuffer msg = new StringBuffer("SSH Command Fatal Error (details follow):\n\n");
            handleCommandException(e, JobStatus.UNEXECUTABLE, msg);
        }
    }

    /**
     * Runs up to three steps, each logged to the job file: create the instance and start it, each
     * only if the provider allows it on deployment, then always resolve the current host name.
     */
    private void prepareCloudInstance(String hostname) throws CloudProviderException, Exception {
        if (isCloudInstance()) {
            // A configured plugin name without a loaded handler throws CommandInvocationException,
            // which run() reports as UNEXECUTABLE.
            IPluginCloudProvider cloudProviderHandler = this.server.getCloudProviderHandler();
            //Check created and created instance on deployment for the instance.
            if (cloudProviderHandler == null)
                throw new CommandInvocationException("ERROR, Cloud Provider plugin [" + this.server.getSelectedCloudProviderPluginName() + "] not found.");
            if (cloudProviderHandler.canCreateNewInstanceOnDeployment()) {
                //Create instance if it doesn't exists.
                FileServices.addContents(fileToWriteTo, "Checking and Creating instance in the cloud ...\n");
                // True means a new instance was created; false means it already existed.
                if (cloudProviderHandler.createNewInstanceOnDeployment(hostname)) {
                    FileServices.addContents(fileToWriteTo, "Cloud Instance was created successfully.\n");
                } else
                    FileServices.addContents(fileToWriteTo, "Cloud instance already exist.\n");
            }
            //Check start instance on deployment for the instance.
            if (cloudProviderHandler.canStartInstanceOnDeployment()) {
                //Start instance if it is not started.
                FileServices.addContents(fileToWriteTo, "Checking and Starting instance in the cloud ...\n");
                // True means the instance was started now; false means it was already running.
                if (cloudProviderHandler.startInstanceOnDeployment(hostname)) {
                    FileServices.addContents(fileToWriteTo, "Cloud Instance was started successfully.\n");
                } else
                    FileServices.addContents(fileToWriteTo, "Cloud instance already running.\n");
            }
            //Retrieve Hostname or public ip address from the cloud.
            FileServices.addContents(fileToWriteTo, "Checking target hostname in the cloud...\n");
            String cloudHostName = cloudProviderHandler.getCloudHostName(hostname);
            if (!this.hostname.equals(cloudHostName)) {
                FileServices.addContents(fileToWriteTo, "Cloud Instance Hostname [" + this.hostname + "] was updated to [" + cloudHostName + "].\n");
                this.hostname = cloudHostName;
            }

        }
    }

    /**
     * A server with a null or blank cloud provider plugin name is treated as a plain host.
     */
    private boolean isCloudInstance() {
        return this.server != null && StringUtils.isNotBlank(this.server.getSelectedCloudProviderPluginName());
    }

    /**
     * Remove lock file, on the remote server to mark the process as finished.
     */
    public void resume() {
        // Builds: optional lower-cased runner type plus a space, the prefix parameters, the delete
        // command with the quoted lock path, then the suffix parameters. No space is added after
        // the prefix, so it must end with its own separator. Example: a prefix sh -c " holds one
        // double quote, so the path is single-quoted, as in sh -c "rm -f '/tmp/job.lock'", and a
        // suffix " closes the string.
        try {
            String remoteLockFilePath = DeploymentCommandHelper.getRemoteJobLockFilePath(server, jobId, abstractSshCommandList);
            String cmdQuotes = "\"";
            StringBuilder remoteCommand = new StringBuilder();

            // Prefix with the alternative runner, if any
            if (AltRunnerType.valueOf(jschTransportDomain.getAltRunnerType()) != AltRunnerType.NONE) {
                remoteCommand.append(jschTransportDomain.getAltRunnerType().toLowerCase()).append(" ");
                if (StringUtils.isNotBlank(jschTransportDomain.getAltRunnerPreFixParameters())) {
                    remoteCommand.append(jschTransportDomain.getAltRunnerPreFixParameters());
                    cmdQuotes = "\"";
                    // An odd number of double quotes means the prefix leaves one open, so the path
                    // switches to single quotes to avoid closing it early.
                    if (StringUtils.countMatches(jschTransportDomain.getAltRunnerPreFixParameters(), "\"") % 2 != 0) {
                        cmdQuotes = "'";
                    }
                }

            }
            // The server product is compared with the WINDOWS name ignoring case; Windows gets a
            // quiet forced del, every other product rm -f.
            final String JOB_LOCK_FILE_CMD = (server.getProduct().equalsIgnoreCase(OsType.WINDOWS.toString()) ?
                    "del /Q /F " : "rm -f ") //Delete lock file command.
                    + cmdQuotes + remoteLockFilePath + cmdQuotes;

            remoteCommand.append(JOB_LOCK_FILE_CMD);
            if (AltRunnerType.valueOf(jschTransportDomain.getAltRunnerType()) != AltRunnerType.NONE
                    && StringUtils.isNotBlank(jschTransportDomain.getAltRunnerSuffixParameters()))
                remoteCommand.append(jschTransportDomain.getAltRunnerSuffixParameters());

            // Uses the current host name, which may already be the cloud-resolved one. Any
            // failure, including an unknown runner type name rejected by valueOf, becomes an
            // unchecked RapidDeployException.
            SshHelper.secureExecute(getFileToWriteTo(), getMyexec(), jschTransportDomain, getHostname(), remoteCommand.toString(), null, getTransportCredentials());
        } catch (Exception e) {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    /**
     * Appends the message and stack trace to the job log, only logging any I/O error, then
     * broadcasts the status. It always ends by rethrowing as a RuntimeException, so the job thread
     * terminates with that exception after subscribers are told.
     */
    private void handleCommandException(Throwable e1, JobStatus status, StringBuffer msg) {
        log.error("SSH Command invocation error: " + e1.toString());

        try {
            msg.append(ExceptionHelper.stack2string(e1)).append("\n\n");

            FileServices.addContents(
                    this.fileToWriteTo,
                    msg.toString()
            );
        } catch (FileNotFoundException e) {
            log.error(e.getMessage(), e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        broadcastExecutionFinishedEvent(status);
        if (log.isDebugEnabled())
            log.debug("Thread terminated (exception).");
        throw new RuntimeException(e1);
    }

    // Checks whether the job is an orchestration based deployment
    public boolean isJavaDeployment() {
        // If we can read an orchestration file, then we know it's a java based deployment (vs a typed deployment).
        if (this.orchestrationFile.canRead())
            return true;
        return false;
    }

    /**
     * Only orchestration deployments are supported; the command list receives this runner and so
     * shares its log file, executor, monitor and job data.
     */
    private void createSshCommand() throws CommandInvocationException {
        if (this.isJavaDeployment()) {
            this.abstractSshCommandList = new OrchestrationDeploymentCommandList(this);
        } else {
            throw new CommandInvocationException("No Orchestration file found!");
        }
    }

    /**
     * No-op handler; it still receives every broadcast because the constructor subscribes this
     * runner.
     */
    public void executionFinished(JobStatus currentStatus) {
        //Not used in this class.
    }

    /**
     * No-op; file events are not used by this runner.
     */
    public void fileChanged(String contents) {
        //Not used in this class.
    }

    /**
     * No-op lifecycle handler.
     */
    public void fileDeleted() {
        //Not used in this class.
    }

    /**
     * No-op lifecycle handler.
     */
    public void fileOpened() {
        //Not used in this class.
    }

    /**
     * No-op lifecycle handler.
     */
    public void readerClosed() {
        //Not used in this class.
    }

    /**
     * Notifies subscribers in the order they subscribed, including this runner.
     */
    void broadcastExecutionFinishedEvent(JobStatus status) {
        log.debug("Execution finished");
        for (SubjectDeploymentLifeCycle subject : subscribers) {
            subject.executionFinished(status);
        }
    }

    public SshExec getMyexec() {
        return myexec;
    }

    /**
     * Replacing the executor changes which instance cancel() stops.
     */
    public void setMyexec(SshExec myexec) {
        this.myexec = myexec;
    }

    public File getLog4jFile() {
        return log4jFile;
    }

    /**
     * Replaces the log settings file found by the constructor.
     */
    public void setLog4jFile(File log4jFile) {
        this.log4jFile = log4jFile;
    }

    public File getFileToWriteTo() {
        return fileToWriteTo;
    }

    public File getOrchestrationFile() {
        return orchestrationFile;
    }

    /**
     * Changes what isJavaDeployment() reports, but the command list built in the constructor stays
     * in place.
     */
    public void setOrchestrationFile(File orchestrationFile) {
        this.orchestrationFile = orchestrationFile;
    }

    public File getDictionaryFile() {
        return dictionaryFile;
    }

    /**
     * Replaces the dictionary file found by the constructor.
     */
    public void setDictionaryFile(File dictionaryFile) {
        this.dictionaryFile = dictionaryFile;
    }

    /**
     * Same monitor instance for the whole job; cancel() locks it.
     */
    public ProgressMonitor progressMonitor() {
        return progressMonitor;
    }

    public JschTransportDomain getJschTransportDomain() {
        return jschTransportDomain;
    }

    /**
     * resume() reads the runner settings from whatever domain is set when it runs.
     */
    public void setJschTransportDomain(JschTransportDomain jschTransportDomain) {
        this.jschTransportDomain = jschTransportDomain;
    }

    public Server getServer() {
        return server;
    }

    public Project getProject() {
        return project;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public DeploymentPackage getDeploymentPackage() {
        return deploymentPackage;
    }

    public BatchDefinition getBatchDefinition() {
        return batchDefinition;
    }

    public DataDictionary getDataDictionary() {
        return dataDictionary;
    }

    /**
     * resume() passes the current credentials to the SSH call.
     */
    public void setTransportCredentials(TransportCredentials transportCredentials) {
        this.transportCredentials = transportCredentials;
    }

    public TransportCredentials getTransportCredentials() {
        return transportCredentials;
    }

    public Integer getJobId() {
        return jobId;
    }

    public String getJobUser() {
        return jobUser;
    }

    /**
     * After run() has prepared a cloud instance this may be the provider's host name rather than
     * the requested one.
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Job variables from the request, passed through without copying.
     */
    public Collection<JobVariable> getVariables() {
        return variables;
    }
}
