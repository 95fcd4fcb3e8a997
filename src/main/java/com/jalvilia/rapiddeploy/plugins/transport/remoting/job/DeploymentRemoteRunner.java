/*
 * Runs one deployment job on its own thread. The public constructor pulls the job details from the
 * handler, and the private one stores them, resolves the project's orchestration, dictionary and
 * logging files, and writes a header to the job log file. It then builds the command list, which
 * receives this runner. begin starts a thread that runs run: for a cloud-backed server it first
 * prepares the instance, which may replace the hostname, then executes the command list against
 * the shared progress monitor and broadcasts a final status to subscribers. Clients capture the
 * hostname when they are created, and cancel stops the invocation client, locks the monitor and
 * waits briefly for the thread.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.job;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.JobVariable;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.exceptions.PackageNoFoundException;
import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.CommandInvocationClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.CopyObjectClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.DeleteObjectClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RemoteSendable;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.StreamingClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.commands.AbstractRemoteCommandList;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.commands.OrchestrationDeploymentRemotingCommandList;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentCommandHelper;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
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
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves as the job command, the thread body and a lifecycle subscriber; the constructor registers
 * the instance as its own first subscriber, and every lifecycle callback on it does nothing.
 */
public class DeploymentRemoteRunner implements Runnable, JobCommand, SubjectDeploymentLifeCycle
{
	private static final Log log = LogFactory.getLog(DeploymentRemoteRunner.class);

	/**
	 * Job log file: the header, cloud steps, error reports and every client created here all
	 * append to it.
	 */
	private File fileToWriteTo;

	/**
	 * Set only by begin; while it is null, cancel skips the join.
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
	 * Not final because prepareCloudInstance replaces it when the cloud provider reports a
	 * different host name.
	 */
	private String hostname;

	/**
	 * Created lazily by getInvocationExecutor; cancel stops and disconnects it only if the command
	 * list has already asked for it.
	 */
	private CommandInvocationClient invocationExecutor;

	private File orchestrationFile;

	private File dictionaryFile;

	private File log4jFile;

	/**
	 * Shared with the command list through progressMonitor(); cancel locks it, and run receives
	 * that as a ProgressLockedException and reports CANCELLED.
	 */
	private final ProgressMonitor progressMonitor = new ProgressMonitor();

	/**
	 * Built at the end of the constructor; run executes it and resume uses it to locate the remote
	 * lock file.
	 */
	AbstractRemoteCommandList abstractRemoteCommandList;

	private JBossRemotingTransportDomain jBossRemotingTransportDomain;

	/**
	 * Kept in insertion order with no duplicates, so broadcastExecutionFinishedEvent reaches this
	 * runner first, then other subscribers in the order they were added.
	 */
	private final List<SubjectDeploymentLifeCycle> subscribers = new ArrayList<SubjectDeploymentLifeCycle>();

	/**
	 * The job user and the reported user both come from the request's user name, and the target
	 * host is the request's server host name.
	 */
	public DeploymentRemoteRunner(DeploymentJobHandler job, JBossRemotingTransportDomain jBossRemotingTransportDomain) throws CommandInvocationException, PackageNoFoundException
	{
		this(job.getGlobalConfig(),//
				job.getJobRequestId(), //
				job.getJobRequest().getUserName(), //
				job.getProject(), //
				job.getServer(), //
				job.getEnvironment(), //
				job.getJobRequest().getApplicationName(), //
				job.getJobRequest().getServerHostName(), //
				job.getJobRequest().getUserName(), //
				job.getJobRequest().getVersion(), job.getJobPackage(), //
				job.getJobRequest().getLogfile(), //
				job.getJobRequest().getBatchDefinition(), //
				job.getJobRequest().getDataDictionary(), //
				job.getJobRequest().getJobData().getVariables(), //
				jBossRemotingTransportDomain);
	}

	private DeploymentRemoteRunner(GlobalConfig globalConfig, //
			final Integer jobId, //
			final String jobUser,//
			final Project project,//
			final Server server,//
			final Environment environment,//
			final String applicationName,//
			final String hostname,//
			final String userName,//
			final String version,//
			final DeploymentPackage deploymentPackage,//
			final String logFileName,//
			final BatchDefinition batchDefinition,//
			final DataDictionary dataDictionary,//
			final Collection<JobVariable> variables,//
			final JBossRemotingTransportDomain jBossRemotingTransportDomain//
	) throws CommandInvocationException
	{
		this.jobId = jobId;
		this.jobUser = jobUser;
		this.project = project;
		this.server = server;
		this.environment = environment;
		this.applicationName = applicationName;
		this.deploymentPackage = deploymentPackage;
		this.batchDefinition = batchDefinition;
		this.dataDictionary = dataDictionary;
		this.variables = variables;

		// Declared outside the try so every catch can name the file in the wrapped exception; it
		// is still null if the failure happens before the path is chosen.
		String deploymentLogFileAsString = null;
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Deployment is using remoting.");
			}

			this.jBossRemotingTransportDomain = jBossRemotingTransportDomain;

			// initialize

			this.orchestrationFile = ProjectFilesHelper.getOrchestrationFile(project);
			// A missing project file is only logged as a warning, and construction goes on; the
			// same holds for the dictionary and log settings files below.
			if (!this.orchestrationFile.exists())
			{
				if (log.isWarnEnabled())
				{
					log.warn("Orchestration File: " + this.orchestrationFile.getAbsolutePath() + " does not exist on the file system.");
				}
			}

			this.dictionaryFile = ProjectFilesHelper.getDictionaryFile(project);
			if (!this.dictionaryFile.exists())
			{
				if (log.isWarnEnabled())
				{
					log.warn("Dictionary File: " + this.dictionaryFile.getAbsolutePath() + " does not exist on the file system.");
				}
			}

			this.log4jFile = ProjectFilesHelper.getLog4JFile(project);
			if (!this.log4jFile.exists())
			{
				if (log.isWarnEnabled())
				{
					log.warn("Log Settings File: " + this.log4jFile.getAbsolutePath() + " does not exist on the file system.");
				}
			}

			// Registered before anything can fail later on, so the runner is always its own
			// subscriber once construction succeeds.
			this.addSubscriber(this);

			// A non-blank log file name from the request wins; null, empty or whitespace falls
			// back to the path built from project, server and global config.
			deploymentLogFileAsString = StringUtils.isNotBlank(logFileName) ? logFileName : ProjectFilesHelper.constructJobLogFilePath(project, server, globalConfig);

			fileToWriteTo = new File(deploymentLogFileAsString);

			this.hostname = hostname;

			final StringBuilder sb = new StringBuilder();
			sb.append("Initiating RapidDeploy deployment via Remoting at: ");
			sb.append(Calendar.getInstance().getTime());
			sb.append("\n\n------------------------------------\n");
			sb.append("Job #:             ").append(jobId).append("\n");
			sb.append("Runner Hostname:   ");
			// A failed local host lookup does not abort the job; the header just reads "Unknown"
			// for the runner host.
			try
			{
				sb.append(OsUtils.getHostname()).append(" (").append(OsUtils.getHostAddress()).append(")");
			}
			catch (final UnknownHostException e)
			{
				log.warn(e.getMessage(), e);
				sb.append("Unknown");
			}
			sb.append("\n");
			// Project, server and environment print "null" instead of failing when absent, while
			// the host, configuration, user and version print as given.
			sb.append("Project:           ").append(project != null ? project.getName() : "null").append("\n");
			sb.append("Host:              ").append(hostname).append("\n");
			sb.append("Server:            ").append(server != null ? server.getDisplayname() : "null").append("\n");
			sb.append("Installation:      ").append(environment != null ? environment.getName() : "null").append("\n");
			sb.append("Configuration:     ").append(applicationName).append("\n");
			sb.append("User:              ").append(userName).append("\n");
			sb.append("Version:           ").append(version).append("\n");
			sb.append("------------------------------------\n");

			// touch
			FileUtils.touch(fileToWriteTo);
			// write
			FileServices.addContents(fileToWriteTo, sb.toString());

			// Built last so the command list, which receives this runner, sees every field already
			// set, including the log file and hostname.
			createRemotingCommand();
		}
		catch (final FileNotFoundException e)
		{
			log.error("Could not find log file: " + deploymentLogFileAsString);
			log.error(e.getMessage(), e);
			throw new CommandInvocationException(deploymentLogFileAsString, e);
		}
		catch (final IOException e)
		{
			log.error("Could not create log file: " + deploymentLogFileAsString);
			log.error(e.getMessage(), e);
			throw new CommandInvocationException(deploymentLogFileAsString, e);
		}
		catch (final Throwable e)
		{
			throw new CommandInvocationException(deploymentLogFileAsString, e);
		}
	}

	/**
	 * Null subscribers are ignored, and one already present by equals is not added twice.
	 */
	public void addSubscriber(SubjectDeploymentLifeCycle subscriber)
	{
		if (subscriber == null)
		{
			return;
		}

		if (!subscribers.contains(subscriber))
		{
			subscribers.add(subscriber);
		}

	}

	public void removeSubscriber(SubjectDeploymentLifeCycle subscriber)
	{
		if (subscriber == null)
		{
			return;
		}

		if (subscribers.contains(subscriber))
		{
			subscribers.remove(subscriber);
		}
	}

	/**
	 * Nothing to do here, since all setup happens in the constructor.
	 */
	@Override
	public void init() throws CommandInvocationException
	{
	}

	/**
	 * Order matters: stopping and disconnecting the client lets a blocked remote call return,
	 * locking the monitor signals the command list, and then join waits at most 6000 ms. If the
	 * thread is still alive after that, cancel returns anyway; an interrupt during the wait is
	 * only logged.
	 */
	@Override
	public void cancel()
	{
		log.debug("Stopping thread");
		if (this.invocationExecutor != null)
		{
			this.invocationExecutor.setKeepRunning(false);
			this.invocationExecutor.disconnect();
		}
		this.progressMonitor.lock();
		if (this.executionThread != null)
		{
			log.debug("Waiting for thread to stop.");
			try
			{
				this.executionThread.join(6 * 1000);
			}
			catch (InterruptedException e)
			{
				log.warn(e.getMessage());
			}
		}
		log.debug("Stopped thread");
	}

	@Override
	public void begin()
	{
		// The thread is named from the job id, so job 42 runs on "RemoteRunner-JOBID_42".
		this.executionThread = new Thread(this, "RemoteRunner-JOBID_" + getJobId());
		executionThread.start();

	}

	@Override
	public File logFile()
	{
		return this.fileToWriteTo;
	}

	@Override
	public void run()
	{
		if (log.isDebugEnabled())
		{
			log.debug("Started running");
		}
		try
		{
			// IF cloud instance, then prepare it and connect
			if (isCloudInstance())
			{
				prepareCloudInstance(hostname);
			}

			abstractRemoteCommandList.execute(progressMonitor);
			// Reached only if execute returns normally; every failure path goes through
			// handleCommandException instead.
			progressMonitor.completed();
			broadcastExecutionFinishedEvent(JobStatus.COMPLETED);
			if (log.isDebugEnabled())
			{
				log.debug("Thread terminated normally.");
			}
		}
		catch (CommandExecutionException e1)
		{
			StringBuffer msg = new StringBuffer("Remoting Command Execution Error (details follow):\n\n");

			this.handleCommandException(e1, JobStatus.FAILED, msg);
		}
		catch (ProgressLockedException e)
		{
			// A lock on the monitor is reported as a user termination, with a new
			// CommandTerminationException so the log shows a terminated-by-user message rather
			// than the lock exception.
			StringBuffer msg = new StringBuffer("Remoting Command Cancelled (details follow):\n\n");

			this.handleCommandException(new CommandTerminationException("Remoting Command terminated by user."), JobStatus.CANCELLED, msg);
		}
		catch (CommandTerminationException e1)
		{
			StringBuffer msg = new StringBuffer("Remoting Command terminated by user (details follow):\n\n");

			this.handleCommandException(e1, JobStatus.CANCELLED, msg);
		}
		catch (CommandTimeoutException e1)
		{
			StringBuffer msg = new StringBuffer("Remoting Command timeout error (details follow):\n\n");

			this.handleCommandException(e1, JobStatus.TIMED_OUT, msg);
		}
		catch (CommandInvocationException e1)
		{
			StringBuffer msg = new StringBuffer("Remoting Command Invocation Error (details follow):\n\n");

			this.handleCommandException(e1, JobStatus.UNEXECUTABLE, msg);
		}
		catch (Throwable e1)
		{
			StringBuffer msg = new StringBuffer("Remoting Command Fatal Error (details follow):\n\n");

			this.handleCommandException(e1, JobStatus.UNEXECUTABLE, msg);
		}
	}

	/**
	 * Each optional step runs only if the provider says it can: create, then start, with the log
	 * noting whether the instance was new or already there. The host name lookup always runs. A
	 * null handler means the named plugin was not found and fails the job as an invocation error.
	 */
	private void prepareCloudInstance(String instanceName) throws CloudProviderException, Exception
	{
		if (isCloudInstance())
		{
			IPluginCloudProvider cloudProviderHandler = server.getCloudProviderHandler();
			if (cloudProviderHandler == null)
			{
				throw new CommandInvocationException("ERROR, Cloud Provider plugin [" + server.getSelectedCloudProviderPluginName() + "] not found.");
			}
			if (cloudProviderHandler.canCreateNewInstanceOnDeployment())
			{
				FileServices.addContents(this.fileToWriteTo, "Checking and Creating instance in the cloud ...\n");
				boolean created = cloudProviderHandler.createNewInstanceOnDeployment(instanceName);
				if (created)
				{
					FileServices.addContents(this.fileToWriteTo, "Cloud Instance was created successfully.\n");
				}
				else
				{
					FileServices.addContents(this.fileToWriteTo, "Cloud instance already exist.\n");
				}
			}
			if (cloudProviderHandler.canStartInstanceOnDeployment())
			{
				FileServices.addContents(this.fileToWriteTo, "Checking and Starting instance in the cloud ...\n");
				boolean started = cloudProviderHandler.startInstanceOnDeployment(instanceName);
				if (started)
				{
					FileServices.addContents(this.fileToWriteTo, "Cloud Instance was started successfully.\n");
				}
				else
				{
					FileServices.addContents(this.fileToWriteTo, "Cloud instance already running.\n");
				}
			}

			FileServices.addContents(this.fileToWriteTo, "Checking target hostname in the cloud...\n");
			// This local variable shadows the field; the field is overwritten only when the
			// provider's name differs, and the change is written to the job log.
			String hostname = cloudProviderHandler.getCloudHostName(instanceName);

			if (!this.hostname.equals(hostname))
			{
				FileServices.addContents(this.fileToWriteTo, "Cloud Instance Hostname [" + this.hostname + "] was updated to [" + hostname + "].\n");
				this.hostname = hostname;
			}
		}
	}

	/**
	 * Counts as cloud only with a server whose selected provider plugin name is non-blank; null,
	 * empty or whitespace names mean a plain host.
	 */
	private boolean isCloudInstance()
	{
		return server != null && StringUtils.isNotBlank(server.getSelectedCloudProviderPluginName());
	}

	/**
	 * Resumes a paused remote job by deleting its lock file on the target host; the path comes
	 * from the server, job id and command list. Each call passes a fresh UUID, and any failure is
	 * rethrown as RapidDeployException.
	 */
	public void resume()
	{
		try
		{
			final String remoteLockFilePath = DeploymentCommandHelper.getRemoteJobLockFilePath(server, jobId, abstractRemoteCommandList);
			final DeleteObjectClient deleteObjectClient = new DeleteObjectClient(hostname, jBossRemotingTransportDomain, remoteLockFilePath, fileToWriteTo);
			deleteObjectClient.deleteRemoteFile(false, UUID.randomUUID());
		}
		catch (Exception e)
		{
			throw new RapidDeployException(e.getMessage(), e);
		}

	}

	/**
	 * Writes the error to the job log, notifies subscribers of the final
	 * status and rethrows the error wrapped in a RuntimeException.
	 */
	private void handleCommandException(Throwable e1, JobStatus status, StringBuffer msg)
	{

		log.error("Remoting Command invocation error: " + e1.toString());
		try
		{
			// The full stack trace follows the caller's header line so the job log holds the
			// details the header promises.
			msg.append(ExceptionHelper.stack2string(e1)).append("\n\n");
			FileServices.addContents(fileToWriteTo, msg.toString());
		}
		catch (FileNotFoundException e)
		{
			log.error(e.getMessage(), e);
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
		broadcastExecutionFinishedEvent(status);
		if (log.isDebugEnabled())
		{
			log.debug("Thread terminated (exception).");
		}
		// Thrown only after the broadcast, so subscribers learn the status before the thread ends.
		throw new RuntimeException(e1);
	}

	/**
	 * Creates the remoting command list that runs the orchestration on the
	 * target host.
	 * 
	 * @throws CommandInvocationException
	 */
	private void createRemotingCommand() throws CommandInvocationException
	{
		// The list receives this runner and takes job data, files, clients and the progress
		// monitor from it.
		abstractRemoteCommandList = new OrchestrationDeploymentRemotingCommandList(this);
	}

	/**
	 * No-op; the runner's self-subscription has no effect of its own.
	 */
	@Override
	public void executionFinished(JobStatus state)
	{
	}

	public void fileChanged(String changes)
	{
	}

	public void fileDeleted()
	{
	}

	public void fileOpened()
	{
	}

	public void readerClosed()
	{
	}

	/**
	 * Send notification to any subscribers that this is done.
	 */
	void broadcastExecutionFinishedEvent(JobStatus state)
	{
		log.debug("Execution finished");
		for (SubjectDeploymentLifeCycle subject : subscribers)
		{
			subject.executionFinished(state);
		}
	}

	/**
	 * Factory for creating clients used for sending files. The client connects
	 * to the host of this job, streaming if the transport prefers it.
	 * 
	 * @throws CommandExecutionException
	 */
	public RemoteSendable createCopyClient() throws CommandExecutionException
	{
		// A new client is made on each call, unlike the cached invocation client, and it targets
		// the hostname current at that moment.
		if (jBossRemotingTransportDomain.isStreamingPreferred())
		{
			return new StreamingClient(hostname, jBossRemotingTransportDomain, null, null, fileToWriteTo);
		}
		return new CopyObjectClient(hostname, jBossRemotingTransportDomain, null, null, fileToWriteTo);
	}

	/**
	 * Returns the client used for invoking commands on the target host of this
	 * job, creating it on first use.
	 * 
	 * @throws CommandExecutionException
	 */
	public CommandInvocationClient getInvocationExecutor() throws CommandExecutionException
	{
		// Once cached, the client keeps the hostname and transport it was created with, even if
		// either changes later.
		if (invocationExecutor == null)
		{
			invocationExecutor = new CommandInvocationClient(hostname, jBossRemotingTransportDomain, null, fileToWriteTo);
		}
		return invocationExecutor;
	}

	public File getLog4jFile()
	{
		return log4jFile;
	}

	public void setLog4jFile(File log4jFile)
	{
		this.log4jFile = log4jFile;
	}

	public File getFileToWriteTo()
	{
		return fileToWriteTo;
	}

	public File getOrchestrationFile()
	{
		return orchestrationFile;
	}

	public void setOrchestrationFile(File orchestrationFile)
	{
		this.orchestrationFile = orchestrationFile;
	}

	public File getDictionaryFile()
	{
		return dictionaryFile;
	}

	public void setDictionaryFile(File dictionaryFile)
	{
		this.dictionaryFile = dictionaryFile;
	}

	/**
	 * Gives the command list the same monitor that cancel locks, so cancellation reaches the
	 * running commands.
	 */
	public ProgressMonitor progressMonitor()
	{
		return this.progressMonitor;
	}

	/**
	 * Clients created after this call use the new transport; the cached invocation client keeps
	 * the one it was built with.
	 */
	public void setJBossRemotingTransportDomain(JBossRemotingTransportDomain jBossRemotingTransportDomain)
	{
		this.jBossRemotingTransportDomain = jBossRemotingTransportDomain;
	}

	public JBossRemotingTransportDomain getJBossRemotingTransportDomain()
	{
		return jBossRemotingTransportDomain;
	}

	public Server getServer()
	{
		return server;
	}

	public Project getProject()
	{
		return project;
	}

	public Environment getEnvironment()
	{
		return environment;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public DeploymentPackage getDeploymentPackage()
	{
		return deploymentPackage;
	}

	public BatchDefinition getBatchDefinition()
	{
		return batchDefinition;
	}

	public DataDictionary getDataDictionary()
	{
		return dataDictionary;
	}

	public Integer getJobId()
	{
		return jobId;
	}

	public String getJobUser()
	{
		return jobUser;
	}

	/**
	 * Never returns null; a missing hostname reads as an empty string.
	 */
	public String getHostname()
	{
		return hostname != null ? hostname : "";
	}

	public Collection<JobVariable> getVariables()
	{
		return variables;
	}

}
