/*
 * Extends the shared command list for deployments that run on a remote agent. It pushes plugin and
 * task jars and their missing dependencies to the target and registers each on the remote
 * classpath. It also uploads the orchestration, dictionary, log4j, job data and package files,
 * runs the assembled command text, and pulls job variables back afterwards. Every step goes
 * through the DeploymentRemoteRunner held here, tags each remote call with this instance's UUID,
 * and appends progress lines to the runner's output file when one is set.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.commands;

import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.RemoteRunnable;
import com.jalvilia.rapiddeploy.domain.job.JobTransferObject;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.Add2ClasspathClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.DeleteObjectClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RemoteSendable;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveDirectoryClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveStreamClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.job.DeploymentRemoteRunner;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentCommandHelper;
import com.jalvilia.rapiddeploy.service.deploy.commands.AbstractCommandList;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class for an Remote Command list.
 */

public abstract class AbstractRemoteCommandList extends AbstractCommandList implements RemoteRunnable {

	/**
	 * Built from getClass(), so messages carry the concrete subclass's name.
	 */
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Source of the project, server, host, transport domain, output file and copy clients used by
	 * every step.
	 */
	DeploymentRemoteRunner deploymentRemoteRunner;

	/**
	 * Text collected through addCommand and sent as one command by runRemoteCommand.
	 */
	StringBuffer deploymentCommand;

	/**
	 * A random id per instance, passed as the request id to every remote client call made here.
	 */
	UUID uuid = UUID.randomUUID();

	/**
	 * The command buffer starts empty, so addCommand can append at once.
	 */
	public AbstractRemoteCommandList(DeploymentRemoteRunner deploymentRemoteRunner) {
		this.deploymentCommand = new StringBuffer();
		
		this.deploymentRemoteRunner = deploymentRemoteRunner;
	}
	
	/**
	 * Each classpath entry gets an equal share of the parent monitor. Only files that
	 * RapidDeployFileServices recognises as plugin or task jars are copied; any other file only
	 * gets a notice in the output file asking for manual install.
	 */
	public void copyJarsToTarget(ProgressMonitor pm) throws CommandInvocationException, CommandExecutionException {
		RemoteSendable copyClient = null;

		if (log.isDebugEnabled())
			log.debug("Copy jar files to target.");
		
		ClasspathEntry[] classPathFiles = ProjectFilesHelper.getClassPathEntries(deploymentRemoteRunner.getProject(),
				true);
		
		// For example, 4 entries give each child 25; with 0 entries the loop never runs and 100 is
		// unused.
		float childPercentage = classPathFiles.length > 0 ? (float) 100 / classPathFiles.length : (float) 100;
		
		// The remote jar list is fetched once, before the loop. Jars copied during this run are
		// not added to it.
		Set<String> remoteJarFileNames = getRemoteJarFileNames();
		
		for (ClasspathEntry classpathEntry : classPathFiles) {
			ProgressMonitor childpm = pm.createChild(childPercentage);
			
			File file = classpathEntry.getFile();
			
			if (log.isDebugEnabled())
				log.debug("Copy jar to target: " + file.getAbsolutePath());

			addContents("\nFile Transfer, Starting file copy: " + file.getAbsolutePath() + "\n");
			// The child monitor moves 25 before the transfer, 20 more before dependencies, then
			// gets a 50 sub-monitor for them; completed() closes whatever is left.
			childpm.increase(25);
			
			if (RapidDeployFileServices.isPluginOrTaskJarFile(file)) {
			
				// The remote path comes from the jar's bare file name, resolved against the server
				// with a false flag.
				String remoteFilePath = DeploymentCommandHelper.getRemoteFilePath(deploymentRemoteRunner.getServer(), file.getName(), false, this);
			
				copyClient = deploymentRemoteRunner.createCopyClient();
				copyClient.setLocalFilePath(file.getAbsolutePath());
				copyClient.setRemoteFilePath(remoteFilePath);
				
				// Registration on the remote classpath and the dependency copy happen only when
				// sendStream reports true. Otherwise the jar is just logged as skipped.
				if (copyClient.sendStream(true, getUuid())) {
	
					if (log.isDebugEnabled())
						log.debug("Copy jar to target done: " + file.getAbsolutePath());
	
					if (log.isDebugEnabled())
						log.debug("Add jar to target classpath: " + file.getAbsolutePath());
					
					// A fresh client per jar points the agent at the path the jar was just written
					// to.
					Add2ClasspathClient add2ClasspathClient = new Add2ClasspathClient(deploymentRemoteRunner.getHostname(),
							deploymentRemoteRunner.getJBossRemotingTransportDomain(), remoteFilePath, 
							deploymentRemoteRunner.getFileToWriteTo());
					add2ClasspathClient.addRemoteFile2Classpath(true, getUuid());
					
					if (log.isDebugEnabled())
						log.debug("Add jar to target classpath done: " + file.getAbsolutePath());
					
					List<File> dependencies = classpathEntry.getDependencies();
					
					if (CollectionUtils.isNotEmpty(dependencies)) {
						childpm.increase(20);
						copyDependenciesToTarget(remoteJarFileNames, dependencies, childpm.createChild(50));
					}
					
				} else {
					if (log.isDebugEnabled())
						log.debug("Copy jar to target skipped: " + file.getAbsolutePath());
				}
				
			} else {
				if (log.isDebugEnabled())
					log.debug("Copy jar to target skipped: " + file.getAbsolutePath() + " is NOT RapidDeploy library.");
				
				addContents("File is NOT a RapidDeploy plugin nor tasks library. It will not be automatically copied and installed on target preventing unforeseen issues. Please install this file manually into the remote agent.\n");
			}
			// Runs for copied, failed and non-library files alike, so each entry uses up its
			// share.
			childpm.completed();
		}
		pm.completed();
	}

	/**
	 * Copies a jar's dependency files that the target does not already have, then registers each
	 * one on the remote classpath.
	 */
	private void copyDependenciesToTarget(Set<String> remoteJarFileNames, List<File> dependencyFiles, ProgressMonitor pm)
			throws CommandInvocationException, CommandExecutionException {

		RemoteSendable copyClient = null;

		if (log.isDebugEnabled())
			log.debug("Copy dependencies files to target.");

		// For example, 2 dependencies give 50 each. An empty list is never passed, because the
		// caller checks isNotEmpty first.
		float childPercentage = (float) dependencyFiles.size() > 0? (float) 100 / dependencyFiles.size() : (float)100;
		for (File dependecyFile : dependencyFiles) {

			if (log.isDebugEnabled())
				log.debug("Copy dependency to target: " + dependecyFile.getAbsolutePath());

			// The match is on the bare file name only, so a dependency is skipped whenever any
			// remote jar has the same name.
			if (!remoteJarFileNames.contains(dependecyFile.getName())) {
				// Child monitors exist only for files being copied. Skipped files use no share,
				// and pm.completed() at the end closes the rest.
				ProgressMonitor childpm = pm.createChild(childPercentage);
	
				addContents("File Transfer, Starting file copy: " + dependecyFile.getAbsolutePath());
				childpm.increase(25);
				
				String dependencyRemoteFilePath = DeploymentCommandHelper.getRemoteFilePath(deploymentRemoteRunner.getServer(),
						dependecyFile.getName(), false, this);
				
				copyClient = deploymentRemoteRunner.createCopyClient();
				copyClient.setLocalFilePath(dependecyFile.getAbsolutePath());
				copyClient.setRemoteFilePath(dependencyRemoteFilePath);
	
				if (copyClient.sendStream(true, getUuid())) {
					if (log.isDebugEnabled())
						log.debug("Copy dependency to target done: " + dependecyFile.getAbsolutePath());
	
					// Together with the increase before sending, a successful copy reports 50
					// before completed().
					childpm.increase(25);
					
					if (log.isDebugEnabled())
						log.debug("Add dependency to target classpath: " + dependecyFile.getAbsolutePath());
					
					Add2ClasspathClient add2ClasspathClient = new Add2ClasspathClient(deploymentRemoteRunner.getHostname(),
							deploymentRemoteRunner.getJBossRemotingTransportDomain(), dependencyRemoteFilePath, 
							deploymentRemoteRunner.getFileToWriteTo());
					add2ClasspathClient.addRemoteFile2Classpath(true, getUuid());
					
					if (log.isDebugEnabled())
						log.debug("Add dependency to target classpath done: " + dependecyFile.getAbsolutePath());
				} else {
					if (log.isDebugEnabled())
						log.debug("Copy dependency to target skipped: " + dependecyFile.getAbsolutePath());
				}
				// Runs whether or not sendStream succeeded, so each copied dependency closes its
				// child.
				childpm.completed();
			} else {
				if (log.isDebugEnabled())
					log.debug("Dependency already exist on target : " + dependecyFile.getAbsolutePath());
			}
		}
		
		pm.completed();
	}
	

	/**
	 * Asks the agent for "*.jar" entries with an empty directory argument and keeps only their
	 * base names, dropping blank lines. Any failure is logged as a warning, and the set gathered
	 * so far (often empty) is returned, so the dependency check then copies every dependency.
	 */
	private Set<String> getRemoteJarFileNames() {
		Set<String> remoteFiles = new HashSet<String>();
		try {
			RetrieveDirectoryClient directoryClient = null;
			directoryClient = new RetrieveDirectoryClient(deploymentRemoteRunner.getHostname(),
					deploymentRemoteRunner.getJBossRemotingTransportDomain(), null, "", "*.jar", null, null);
			for (String strfile : directoryClient.listRemoteDirectory(true, getUuid())) {
				if (StringUtils.isNotBlank(strfile)) {
					File file = new File(strfile);
					remoteFiles.add(file.getName());
				}
			}
		} catch (Exception e) {
			log.warn(e.getMessage());
		}
		return remoteFiles;
	}

	/**
	 * copies the job description and environment file to the remote system
	 * 
	 * @throws CommandExecutionException
	 */
	public void copyOrchestrationFileToTarget(ProgressMonitor pm) throws CommandExecutionException {
		// The dictionary-populated copy is what gets sent. The progress line still names the
		// runner's orchestration file.
		if (log.isDebugEnabled())
			log.debug("Copy config files to target: " + deploymentRemoteRunner.getOrchestrationFile().getAbsolutePath());

		File tempOrchestrationFile = null;
		try {
			// Builds a temporary file from the runner's project, server, environment, application,
			// package, batch, dictionary and job id, using the superclass's
			// populateDictionaryFile.
			tempOrchestrationFile = super.populateDictionaryFile(deploymentRemoteRunner.getProject(), deploymentRemoteRunner.getServer(),
					deploymentRemoteRunner.getEnvironment(), deploymentRemoteRunner.getApplicationName(), deploymentRemoteRunner.getDeploymentPackage(),
					deploymentRemoteRunner.getBatchDefinition(), deploymentRemoteRunner.getDataDictionary(), deploymentRemoteRunner.getJobId());

			RemoteSendable copyClient = deploymentRemoteRunner.createCopyClient();
			copyClient.setLocalFilePath(tempOrchestrationFile.getAbsolutePath());
			copyClient.setRemoteFilePath(getRemoteOrchestrationFilePath());

			addContents("File Transfer, Starting file copy: " + deploymentRemoteRunner.getOrchestrationFile().getAbsolutePath());
			pm.increase(25);
			
			// The boolean returned by sendStream is not checked here.
			copyClient.sendStream(false, getUuid());
			
			pm.completed();
			
			if (log.isDebugEnabled())
				log.debug("Copy config files to target done: " + deploymentRemoteRunner.getOrchestrationFile().getAbsolutePath());
		} finally {
			// Removes the local temporary file even when the send throws.
			if (tempOrchestrationFile != null)
				tempOrchestrationFile.delete();
		}
	}

	/**
	 * Sends a dictionary file prepared from the project and data dictionary, then deletes the
	 * local temporary copy in the finally block.
	 */
	public void copyDictionaryFileToTarget(ProgressMonitor pm) throws CommandExecutionException {
		if (log.isDebugEnabled())
			log.debug("Copy config files to target: " + deploymentRemoteRunner.getDictionaryFile().getAbsolutePath());

		File tempDictionaryFile = null;
		try {
			tempDictionaryFile = prepareDictionaryFile(deploymentRemoteRunner.getProject(),
					deploymentRemoteRunner.getDataDictionary(), deploymentRemoteRunner.getFileToWriteTo());
	
			RemoteSendable copyClient = deploymentRemoteRunner.createCopyClient();
			copyClient.setLocalFilePath(tempDictionaryFile.getAbsolutePath());
			copyClient.setRemoteFilePath(getRemoteDictionaryFilePath());
	
			addContents("File Transfer, Starting file copy: " + deploymentRemoteRunner.getDictionaryFile().getAbsolutePath());
			pm.increase(25);
			
			// The boolean returned by sendStream is ignored here too.
			copyClient.sendStream(false, getUuid());
			
			pm.completed();
			if (log.isDebugEnabled())
				log.debug("Copy config files to target done: " + deploymentRemoteRunner.getDictionaryFile().getAbsolutePath());
		} finally {
			if (tempDictionaryFile != null)
				tempDictionaryFile.delete();
		}
	}

	/**
	 * Resolves the target path with the flag set to true, where jar paths pass false.
	 */
	protected String getRemoteOrchestrationFilePath() {
		return DeploymentCommandHelper.getRemoteFilePath(deploymentRemoteRunner.getServer(), deploymentRemoteRunner.getOrchestrationFile().getName(), true, this);
	}

	protected String getRemoteDictionaryFilePath() {
		return DeploymentCommandHelper.getRemoteFilePath(deploymentRemoteRunner.getServer(), deploymentRemoteRunner.getDictionaryFile().getName(), true, this);
	}

	/**
	 * Sends the runner's log4j file as it is, with no temporary copy.
	 */
	public void copyLog4JFileToTarget(ProgressMonitor pm) throws CommandExecutionException {
		if (log.isDebugEnabled())
			log.debug("Copy log4j file to target: " + deploymentRemoteRunner.getLog4jFile().getAbsolutePath());

		RemoteSendable copyClient = deploymentRemoteRunner.createCopyClient();
		copyClient.setLocalFilePath(deploymentRemoteRunner.getLog4jFile().getAbsolutePath());
		copyClient.setRemoteFilePath(getRemoteLog4jFilePath());

		addContents("File Transfer, Starting file copy: " + deploymentRemoteRunner.getLog4jFile().getAbsolutePath());
		pm.increase(25);
		
		copyClient.sendStream(false, getUuid());

		pm.completed();
		
		if (log.isDebugEnabled())
			log.debug("Copy log4j file to target done: " + deploymentRemoteRunner.getLog4jFile().getAbsolutePath());
	}

	protected String getRemoteLog4jFilePath() {
		return DeploymentCommandHelper.getRemoteFilePath(deploymentRemoteRunner.getServer(), deploymentRemoteRunner.getLog4jFile().getName(), true, this);
	}

	/**
	 * copies the job data to the server
	 * 
	 * @throws CommandExecutionException
	 */
	public void copyJobDataToTarget(ProgressMonitor pm) throws CommandExecutionException {
		if (log.isDebugEnabled())
			log.debug("Copy Job data to target.");

		File tempJobDataFile = null;

		try {
			
			RemoteSendable copyClient = deploymentRemoteRunner.createCopyClient();
			
			// createTempFile only supplies a unique path. The empty file is deleted so that
			// writeObject creates it afresh.
			tempJobDataFile = File.createTempFile("tmp", "job-data");
			tempJobDataFile.delete();
	
			JobTransferObject jobTO = new JobTransferObject();
			// Only the runner's variables travel to the target, wrapped in a JobTransferObject.
			jobTO.setJobVariables(deploymentRemoteRunner.getVariables());
			
			FileServices.writeObject(tempJobDataFile, jobTO);
	
			copyClient.setLocalFilePath(tempJobDataFile.getAbsolutePath());
			copyClient.setRemoteFilePath(getRemoteJobDataFilePath());
	
			addContents("Copying Job Data to target.");
			pm.increase(25);
	
			copyClient.sendStream(false, getUuid());
	
			pm.completed();
			
			if (log.isDebugEnabled())
				log.debug("Copy Job data to target is done.");
			
		} catch (CommandExecutionException e) {
			// Passed on unchanged, so it is not wrapped a second time below.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as an IOException from createTempFile or writeObject,
			// becomes a CommandExecutionException that keeps the cause.
			throw new CommandExecutionException(e.getMessage(), e);
		} finally {
			// deleteQuietly accepts null, which covers a failure before the temporary file was
			// created.
			FileUtils.deleteQuietly(tempJobDataFile);
		}
		

	}
	
	/**
	 * Retrieves the job data described by the {@link JobTransferObject} class
	 * from the target, updates the job variables with it and deletes it on the target.
	 * Errors are logged and not rethrown.
	 * 
	 * @throws CommandExecutionException
	 */
	public void retrieveJobDataFromTarget() throws CommandExecutionException {
		if (log.isDebugEnabled())
			log.debug("Retrieve Job data from target.");

		File tempJobDataFile = null;

		try {

			String remoteJobDataFilePath = getRemoteJobDataFilePath();
			
			// Converts the separators to the local style first, so getName returns the last
			// segment whichever separator style the remote path uses.
			String jobDataFileName = new File(FilenameUtils.separatorsToSystem(remoteJobDataFilePath)).getName();
			
			// The local copy sits in the OS temp directory under the same name as the remote file.
			tempJobDataFile = new File(OsUtils.getTmpDir()+File.separator+jobDataFileName);
			
			if (tempJobDataFile.getParentFile() != null) 
				tempJobDataFile.getParentFile().mkdirs();

			// If a local file with that name already exists, it is read as it is and nothing is
			// downloaded.
			if (!tempJobDataFile.exists()) {
				
				addContents("Retrieving Job Data from target.");
				
				RetrieveStreamClient retrieveStreamClient = new RetrieveStreamClient(deploymentRemoteRunner.getHostname(), 
						deploymentRemoteRunner.getJBossRemotingTransportDomain(), tempJobDataFile.getAbsolutePath(), 
						getRemoteJobDataFilePath(), deploymentRemoteRunner.getFileToWriteTo());
				retrieveStreamClient.getStream(false, getUuid());
				
			} else {
				addContents("Job Data already exist.");
			}

			Object readObject = FileServices.readObject(tempJobDataFile);

			// When the file holds anything else, the variables are left untouched, yet the remote
			// file is still deleted below.
			if (readObject instanceof JobTransferObject) {
				JobTransferObject jobTO = (JobTransferObject) readObject;
				// Clearing first means the target's list replaces the local one entirely rather
				// than being merged into it.
				deploymentRemoteRunner.getVariables().clear();
				deploymentRemoteRunner.getVariables().addAll(jobTO.getJobVariables());
			}
			
			if (log.isDebugEnabled())
				log.debug("Retrieved Job data from target is done.");

			addContents("Deleting Job Data in target.");
			
			DeleteObjectClient deleteObjectClient = new DeleteObjectClient(deploymentRemoteRunner.getHostname(), 
					deploymentRemoteRunner.getJBossRemotingTransportDomain(), getRemoteJobDataFilePath(), 
					deploymentRemoteRunner.getFileToWriteTo());
			deleteObjectClient.deleteRemoteFile(false, getUuid());

			if (log.isDebugEnabled())
				log.debug("Deleting Job data in target is done.");

		} catch (Throwable e) {
			// Any failure, including errors from the delete step, ends up only in the output file
			// and the log.
			addContents("ERROR on retrieving Job Data from target: ["+e.getMessage()+"]");
			log.error(e.getMessage(), e);
		} finally {
			// The local copy is always removed, so the next call downloads again.
			FileUtils.deleteQuietly(tempJobDataFile);
		}

	}

	/**
	 * The fixed name "job-data" makes copyJobDataToTarget and retrieveJobDataFromTarget resolve
	 * the same remote path.
	 */
	protected String getRemoteJobDataFilePath() {
		return DeploymentCommandHelper.getRemoteFilePath(deploymentRemoteRunner.getServer(), "job-data", true, this);
	}

	/**
	 * Sends the package file path stored on the DeploymentPackage, without any local temporary
	 * copy.
	 */
	public void copyPackageToTarget(ProgressMonitor pm) throws CommandExecutionException {
		DeploymentPackage deploymentPackage = deploymentRemoteRunner.getDeploymentPackage();

		if (log.isDebugEnabled())
			log.debug("Copy deployment package file to target: " + deploymentPackage.getPackageFile());

		RemoteSendable copyClient = deploymentRemoteRunner.createCopyClient();
		copyClient.setLocalFilePath(deploymentPackage.getPackageFile());
		copyClient.setRemoteFilePath(getRemotePackageFilePath());

		addContents("File Transfer, Starting file copy: " + deploymentRemoteRunner.getDeploymentPackage().getPackageFile());
		pm.increase(25);
		
		copyClient.sendStream(false, getUuid());
		
		pm.completed();

		if (log.isDebugEnabled())
			log.debug("Copy deployment package file to target done: " + deploymentRemoteRunner.getDeploymentPackage().getPackageFile());

	}

	protected String getRemotePackageFilePath() {
		// Whether the package goes to the temporary location is decided by the transport domain's
		// isRemoteTempPackage setting.
		return DeploymentCommandHelper.getRemoteFilePath(deploymentRemoteRunner.getServer(), deploymentRemoteRunner.getDeploymentPackage().getPackageFileName(),
				deploymentRemoteRunner.getJBossRemotingTransportDomain().isRemoteTempPackage(), this);
	}

	public void runRemoteCommand(ProgressMonitor pm) throws CommandExecutionException, CommandTerminationException, CommandTimeoutException, CommandInvocationException {
		if (log.isDebugEnabled())
			log.debug("Run remote command on target: " + getDeploymentCommand().toString());

		// The monitor moves 10 before the command is built. completed() follows only after the
		// executor returns.
		pm.increase(10);
		
		// Must run before the buffer is read on the next line, which passes the buffer's text to
		// the invocation executor.
		createRemoteCommand();
		
		deploymentRemoteRunner.getInvocationExecutor().runRemoteCommand(getDeploymentCommand().toString(), 
				getUuid(), true);
		
		pm.completed();
	}

	public StringBuffer getDeploymentCommand() {
		return deploymentCommand;
	}

	/**
	 * Replaces the buffer that addCommand appends to and runRemoteCommand sends.
	 */
	public void setDeploymentCommand(StringBuffer deploymentCommand) {
		this.deploymentCommand = deploymentCommand;
	}

	/**
	 * Appends with no separator, so callers supply their own spacing or line breaks.
	 */
	public void addCommand(String command) {
		this.deploymentCommand.append(command);
	}

	public DeploymentRemoteRunner getDeploymentRemoteRunner() {
		return deploymentRemoteRunner;
	}

	public void setDeploymentRemoteRunner(DeploymentRemoteRunner deploymentRemoteRunner) {
		this.deploymentRemoteRunner = deploymentRemoteRunner;
	}

	public UUID getUuid() {
		return uuid;
	}

	/**
	 * All later remote calls from this instance use the new id.
	 */
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	protected String getRemoteJobLockFile() {
		// The lock file path is derived from the server and the runner's job id.
		return DeploymentCommandHelper.getRemoteJobLockFilePath(deploymentRemoteRunner.getServer(), deploymentRemoteRunner.getJobId(), this);
	}
	
	/**
	 * Does nothing without an output file. Write failures are logged and not thrown, so a transfer
	 * step is never aborted by its progress message.
	 */
	private void addContents(String appendString){
		if (deploymentRemoteRunner.getFileToWriteTo() != null){
			try {
				FileServices.addContents(deploymentRemoteRunner.getFileToWriteTo(),appendString);
			} catch (IOException e) {
				log.error(e.getMessage(),e);
			}
		}
	}
}
