package com.jalvilia.rapiddeploy.plugins.transport.jsch.commands;

import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SshRunnable;
import com.jalvilia.rapiddeploy.domain.job.JobTransferObject;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.helper.SshHelper;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.job.DeploymentSshRunner;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentCommandHelper;
import com.jalvilia.rapiddeploy.service.deploy.commands.AbstractCommandList;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.exec.AltRunnerType;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * The abstract AbstractSshCommandList class implements SshRunnable.
 * This class contains the common SSH actions required for a deployment
 * (copying files to the target, building and running the remote command);
 * the actual deployment command is created by the subclasses.
 * 
 *
 */
public abstract class AbstractSshCommandList extends AbstractCommandList implements SshRunnable {
	
	/**
	 * The log is named after the runtime subclass, not this abstract class.
	 */
	protected Log log = LogFactory.getLog(getClass());
	

	/** The Deployment SSH running parameters. */
	DeploymentSshRunner deploymentSshRunner;
	
	/** The Deployment command. */
	StringBuffer deploymentCommand;
	
	/** copied files to target */
	Set<String> deploymentFilesList;
	
	/** 
	 * quote character used to wrap the deployment command; switched to a single
	 * quote when the alternate runner command contains an unbalanced double quote.
	 */
	String deploymentCmdQuotes = "\"";

	
	/** Creates a new instance of AbstractSshCommandList.
	 * @param deploymentSshRunner
	 * @throws CommandInvocationException */
	public AbstractSshCommandList(final DeploymentSshRunner deploymentSshRunner) throws CommandInvocationException {
		// The command buffer and the set of copied remote paths both start empty; the set ignores
		// duplicate paths.
		deploymentCommand = new StringBuffer();
		deploymentFilesList = new HashSet<String>();
		this.deploymentSshRunner = deploymentSshRunner;
	}

/*
 * begin getter and setters
 */
	public StringBuffer getDeploymentCommand() {
		return deploymentCommand;
	}


	public void setDeploymentCommand(StringBuffer deploymentCommand) {
		this.deploymentCommand = deploymentCommand;
	}

	/**
	 * Commands are appended without a separator, so callers must supply their own spacing and
	 * terminators.
	 */
	public void addCommand(String command) {
		this.deploymentCommand.append(command);
	}

	public DeploymentSshRunner getDeploymentSshRunner() {
		return deploymentSshRunner;
	}


	public void setDeploymentSshRunner(DeploymentSshRunner deploymentSshRunner) {
		this.deploymentSshRunner = deploymentSshRunner;
	}
/*
 * end getters and setters
 */

	/**
	 * Local method used to retrieve all the environment variables needed to be used on the server and
	 * prepares the set (Windows) or export commands.
	 * 
	 * @return the string containing the set or export commands.
	 */
	protected String getServerEnvironmentVariables() {

		final StringBuffer buffer = new StringBuffer();
		
		final Server server = this.deploymentSshRunner.getServer();
		// if the server OS is Windows
		if (server.getProduct() != null && server.getProduct().equalsIgnoreCase(OsType.WINDOWS.toString())) {
			// get all the variables of this server and generate set commands for them
			if (CollectionUtils.isNotEmpty(server.getEnvironmentProperties())) {
				for (final EnvironmentProperty prop : server.getEnvironmentProperties()) {
					// Each entry ends with && so the command appended after it runs only if the
					// set succeeds; key A with value 1 gives ` set A="1" &&`.
					buffer.append(" set ").append(prop.getKey()).append("=\"").append(prop.getValue()).append("\" &&");
				}
			}
		}
		else {
			if (CollectionUtils.isNotEmpty(server.getEnvironmentProperties())) {
				for (final EnvironmentProperty prop : server.getEnvironmentProperties()) {
					// Each entry ends with ; so the next command follows; key A with value 1 gives
					// ` export A="1";`. No properties produce an empty string.
					buffer.append(" export ").append(prop.getKey()).append("=\"").append(prop.getValue()).append("\";");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * appends Alt Runner Prefix Command To DeploymentCommand buffer.
	 */
	public void appendAltRunnerPrefixCommand() {

        /*
        * if alternate runner configured, we need to insert the name of the alternate runner.
         */
		if (AltRunnerType.valueOf(getDeploymentSshRunner().getJschTransportDomain().getAltRunnerType()) != AltRunnerType.NONE) {

			// The runner name is lower-cased and followed by a space, and the prefix parameters
			// follow it directly with no separator.
			String altRunnerCommand = getDeploymentSshRunner().getJschTransportDomain().getAltRunnerType().toLowerCase() + " ";
			
			if (StringUtils.isNotBlank(getDeploymentSshRunner().getJschTransportDomain().getAltRunnerPreFixParameters())) {
				altRunnerCommand = altRunnerCommand + getDeploymentSshRunner().getJschTransportDomain().getAltRunnerPreFixParameters();
			}

            /*
            * if the command leaves a double quote open, the deployment command
            * must be wrapped with single quotes instead.
			 */
			deploymentCmdQuotes = ((StringUtils.countMatches(altRunnerCommand, "\"") % 2 == 0) ? "\"" : "'");
			// For prefix parameters such as -c " the quote count is 1, which is odd, so the
			// deployment command is wrapped in single quotes.
			addCommand(altRunnerCommand);

		}
	}

	/**
	 * appends command to chmod the copied files.
	 */

	public void appendChmodCommand(){
		// chmod is only added for non-Windows servers, and a null product skips it as well.
		if(deploymentSshRunner.getServer().getProduct() != null &&
				!deploymentSshRunner.getServer().getProduct().equalsIgnoreCase(OsType.WINDOWS.toString())){
			Integer chmod = getDeploymentSshRunner().getJschTransportDomain().getChmodRdFiles();
			String chmodCommand = "if [[ -x /bin/chmod ]];  then /bin/chmod PERMISSIONCODE  \"FILEPATH\"; " +
					"elif [[ -x /usr/bin/chmod ]]; then /usr/bin/chmod PERMISSIONCODE \"FILEPATH\"; " +
					"elif [[ -x /sbin/chmod ]]; then /sbin/chmod PERMISSIONCODE \"FILEPATH\"; " +
					"elif [[ -x /usr/sbin/chmod ]]; then /usr/sbin/chmod PERMISSIONCODE \"FILEPATH\"; " +
					"elif [[ -x /usr/local/bin/chmod ]]; then /usr/local/bin/chmod PERMISSIONCODE \"FILEPATH\"; " +
					"elif [[ -x /usr/local/sbin/chmod ]]; then /usr/local/sbin/chmod PERMISSIONCODE \"FILEPATH\"; " +
					"else chmod  PERMISSIONCODE  \"FILEPATH\"; fi";
			// The Integer's decimal digits are used as the mode text, and values outside 1 to 777
			// skip the chmod entirely; 755 becomes "755" and 44 is padded to "044".
			if(chmod != null && chmod <= 777 && chmod > 0 && StringUtils.isNotBlank(chmodCommand)){
				String permission = String.format("%03d", chmod);
				chmodCommand = chmodCommand.replaceAll("PERMISSIONCODE", permission);
				// Each path is quoted separately because the template already wraps FILEPATH in
				// quotes; for paths a and b the join yields "a" "b". Only paths already in
				// deploymentFilesList are covered, so this must run after the copy steps that fill
				// it.
				chmodCommand = chmodCommand.replaceAll("FILEPATH", StringUtils.join(deploymentFilesList, "\" \""));
				// The trailing " ; " ends the chmod statement so the next appended command runs as
				// a separate shell statement.
				chmodCommand = chmodCommand + " ; ";
				addCommand(chmodCommand);
			}
		}
	}

	/**
	 * appends Alt Runner Suffix Command To DeploymentCommand buffer.
	 */
	public void appendAltRunnerSuffixCommand() {

        /*
        * if alternate runner configured, we need to add the alternate runner's suffix parameters.
         */
		if (AltRunnerType.valueOf(getDeploymentSshRunner().getJschTransportDomain().getAltRunnerType()) != AltRunnerType.NONE) {
			// Suffix parameters are only added when a runner is configured, which matches the
			// prefix step.
			if (StringUtils.isNotBlank(getDeploymentSshRunner().getJschTransportDomain().getAltRunnerSuffixParameters())) {
				addCommand(getDeploymentSshRunner().getJschTransportDomain().getAltRunnerSuffixParameters());
			}
		}
	}

	/**
	 * Copies all the jar files required for the orchestration server to run,
	 * together with their dependencies.
	 * 
	 * @throws CommandInvocationException 
	 * @throws CommandExecutionException 
	 * @throws CommandTerminationException 
	 * @throws CommandTimeoutException 
	 */
	public void copyJarsToTarget(final ProgressMonitor pm) throws CommandInvocationException, CommandExecutionException, CommandTerminationException, CommandTimeoutException {

		ClasspathEntry[] classPathFiles = ProjectFilesHelper.getClassPathEntries(this.deploymentSshRunner.getProject(), true);
		// Each classpath entry gets an equal share of the progress; 4 entries give 25 each. The
		// 100 fallback avoids dividing by zero when the list is empty.
		float childPercentage = classPathFiles.length > 0 ? (100f/classPathFiles.length) : 100f;

        /*
        * loop on the classpath files relative to that project
         */
		for (final ClasspathEntry classpathEntry : classPathFiles) {
			// A new list per entry means one secureCopy call per classpath entry, covering the jar
			// and any dependencies not yet sent.
			List<SshExec.ScpFileEntry> filesToCopy = new ArrayList<SshExec.ScpFileEntry>();
			// create a progress child with the percentage of the file
			final ProgressMonitor childpm = pm.createChild(childPercentage);
			final File file = classpathEntry.getFile();

			if (log.isDebugEnabled()) {
				log.debug("Copy jar to target: " + file.getAbsolutePath());
			}

			addContents("\nFile Transfer, Starting file copy: " + file.getAbsolutePath() + "\n");

			// set child progress to 25%
			childpm.increase(25F);

			// copy the jar file
			final String remoteFilePath = DeploymentCommandHelper.getRemoteFilePath(this.deploymentSshRunner.getServer(), file.getName(), false, this);
			filesToCopy.add(new SshExec.ScpFileEntry(file.getAbsolutePath(), remoteFilePath));
			// The jar path is recorded without a check; the set keeps a single copy if it is added
			// again.
			deploymentFilesList.add(remoteFilePath);

			//dependencies
			List<File> dependencyFiles = classpathEntry.getDependencies();

			if(CollectionUtils.isNotEmpty(dependencyFiles)){
				for (File dependecyFile : dependencyFiles) {
					String dependecyRemoteFilePath = DeploymentCommandHelper.getRemoteFilePath(this.deploymentSshRunner.getServer(), dependecyFile.getName(), false, this);
					// Dependencies shared by several entries are copied only once, because their
					// remote path is already recorded in the set.
					if(!deploymentFilesList.contains(dependecyRemoteFilePath)){
						if (log.isDebugEnabled()) {
							log.debug("Copy dependency to target: " + dependecyFile.getAbsolutePath());
						}
						filesToCopy.add(new SshExec.ScpFileEntry(dependecyFile.getAbsolutePath(), dependecyRemoteFilePath));
						deploymentFilesList.add(dependecyRemoteFilePath);
					}
				}
			}

			//increase child progress by 15%
			childpm.increase(15f);

			SshHelper.secureCopy(this.deploymentSshRunner.getMyexec(), this.deploymentSshRunner.getJschTransportDomain(), this.deploymentSshRunner.getHostname(), filesToCopy,
					this.deploymentSshRunner.getFileToWriteTo(), null, true, this.getTransportCredentials());

			// set child progress to 100%
			childpm.completed();
		}

		// set progress to 100%
		pm.completed();
	}

	/**
	 * Local method to copy the orchestration file over. this file is already prepared with the necessary
	 * changes specific to this environment and server.
	 * 
	 * @throws CommandInvocationException 
	 * @throws CommandExecutionException 
	 */
	public void copyOrchestrationFileToTarget(final ProgressMonitor pm) throws CommandInvocationException, CommandExecutionException {
		if (log.isDebugEnabled()) {
			log.debug("Copy config file to target: " + this.deploymentSshRunner.getOrchestrationFile().getName());
		}

		File tempOrchestrationFile = null;
		try {
			// The file that is copied is the populated temporary file, not getOrchestrationFile
			// itself.
			tempOrchestrationFile = super.populateDictionaryFile(this.deploymentSshRunner.getProject(), this.deploymentSshRunner.getServer(), this.deploymentSshRunner.getEnvironment(), this.deploymentSshRunner.getApplicationName(),
					this.deploymentSshRunner.getDeploymentPackage(), this.deploymentSshRunner.getBatchDefinition(), this.deploymentSshRunner.getDataDictionary(), deploymentSshRunner.getJobId());

			addContents("File Transfer, Starting file copy: " + this.deploymentSshRunner.getOrchestrationFile().getAbsolutePath());

			// set child progress to 25%
			pm.increase(25F);

			SshHelper.secureCopy(this.deploymentSshRunner.getMyexec(), this.deploymentSshRunner.getJschTransportDomain(), this.deploymentSshRunner.getHostname(), tempOrchestrationFile.getAbsolutePath(),
					this.getRemoteOrchestrationFilePath(), this.deploymentSshRunner.getFileToWriteTo(), null, false, this.getTransportCredentials());

			// The path is recorded only after the copy returns, so chmod covers only files that
			// were transferred.
			deploymentFilesList.add(this.getRemoteOrchestrationFilePath());
			// set progress to 100%
			pm.completed();

			if (log.isDebugEnabled()) {
				log.debug("Copy config file to target done: " + this.deploymentSshRunner.getOrchestrationFile().getName());
			}
		}
		finally {
			// The temporary file is removed even if the copy fails.
			if(tempOrchestrationFile != null) {
				tempOrchestrationFile.delete();
			}
		}
	}




	/**
	 * Local method to copy the dictionary file over. this file is prepared from the
	 * project's data dictionary before being copied.
	 * 
	 * @throws CommandInvocationException 
	 * @throws CommandExecutionException 
	 */
	public void copyDictionaryFileToTarget(final ProgressMonitor pm) throws CommandInvocationException, CommandExecutionException {
		if (log.isDebugEnabled()) {
			log.debug("Copy config files to target: " + this.deploymentSshRunner.getDictionaryFile().getAbsolutePath());
		}

		File tempDictionaryFile = null;
		try {
			tempDictionaryFile = prepareDictionaryFile(this.deploymentSshRunner.getProject(), this.deploymentSshRunner.getDataDictionary(), this.deploymentSshRunner.getFileToWriteTo());

			addContents("File Transfer, Starting file copy: " + this.deploymentSshRunner.getDictionaryFile().getAbsolutePath());

			// set child progress to 25%
			pm.increase(25F);

			SshHelper.secureCopy(this.deploymentSshRunner.getMyexec(), this.deploymentSshRunner.getJschTransportDomain(), this.deploymentSshRunner.getHostname(), tempDictionaryFile.getAbsolutePath(),
					this.getRemoteDictionaryFilePath(), this.deploymentSshRunner.getFileToWriteTo(), null, false, this.getTransportCredentials());

			deploymentFilesList.add(this.getRemoteDictionaryFilePath());
			// set progress to 100%
			pm.completed();

			if (log.isDebugEnabled()) {
				log.debug("Copy config file to target done: " + this.deploymentSshRunner.getDictionaryFile().getName());
			}
		}
		finally {
			// The prepared temporary file is removed even if the copy fails.
			if(tempDictionaryFile != null) {
				tempDictionaryFile.delete();
			}
		}
	}




	
	/**
	 * Local method used to retrieve the orchestration file path on the server.
	 * 
	 * @return the orchestration file path
	 */
	protected String getRemoteOrchestrationFilePath() {
		return DeploymentCommandHelper.getRemoteFilePath(this.deploymentSshRunner.getServer(), this.deploymentSshRunner.getOrchestrationFile().getName(), true, this);
	}

	protected String getRemoteDictionaryFilePath() {
		return DeploymentCommandHelper.getRemoteFilePath(this.deploymentSshRunner.getServer(), this.deploymentSshRunner.getDictionaryFile().getName(), true, this);
	}



	/**
	 * Copies the Log4J file to the Target server
	 * 
	 * 
	 * @throws CommandInvocationException 
	 * @throws CommandExecutionException 
	 */
	public void copyLog4JToTarget(final ProgressMonitor pm) throws CommandInvocationException, CommandExecutionException {
		if (log.isDebugEnabled()) {
			log.debug("Copy log4j file to target: " + this.deploymentSshRunner.getLog4jFile().getAbsolutePath());
		}

		addContents("File Transfer, Starting file copy: " + this.deploymentSshRunner.getLog4jFile().getAbsolutePath());

		// set progress to 25%
		pm.increase(25F);

		// copy the log4j
		SshHelper.secureCopy(this.deploymentSshRunner.getMyexec(), this.deploymentSshRunner.getJschTransportDomain(), this.deploymentSshRunner.getHostname(),
				this.deploymentSshRunner.getLog4jFile().getAbsolutePath(), this.getRemoteLog4jFilePath(), this.deploymentSshRunner.getFileToWriteTo(), null, false, this.getTransportCredentials());

		deploymentFilesList.add(this.getRemoteLog4jFilePath());
		// set progress to 100%
		pm.completed();

		if (log.isDebugEnabled()) {
			log.debug("Copy log4j file to target done: " + this.deploymentSshRunner.getLog4jFile().getAbsolutePath());
		}
	}


	/**
	 * Local method to retrieve the path for the log4j file.
	 * 
	 * 
	 * @return the path to where the log4j File is located.
	 */
	protected String getRemoteLog4jFilePath() {
		return DeploymentCommandHelper.getRemoteFilePath(this.deploymentSshRunner.getServer(), this.deploymentSshRunner.getLog4jFile().getName(), true, this);
	}

	/**
	 * Copy job variables to target
	 * 
	 * @param pm
	 * 
	 * @throws CommandExecutionException
	 */
	public void copyJobDataToTarget(final ProgressMonitor pm) throws CommandExecutionException {
		if (log.isDebugEnabled()) {
			log.debug("Copy Job data to target.");
		}

		File tempJobDataFile = null;
		try {
			// Only the unique name from createTempFile is kept; the empty file is removed before
			// the object is written to that path.
			tempJobDataFile = File.createTempFile("tmp", "job-data");
			tempJobDataFile.delete();

			JobTransferObject jobTO = new JobTransferObject();
			jobTO.setJobVariables(this.deploymentSshRunner.getVariables());

			FileServices.writeObject(tempJobDataFile, jobTO);

			addContents("Copying Job Data to target.");

			// set progress to 25%
			pm.increase(25F);

			// copy the job data
			SshHelper.secureCopy(this.deploymentSshRunner.getMyexec(), this.deploymentSshRunner.getJschTransportDomain(), this.deploymentSshRunner.getHostname(),
					tempJobDataFile.getAbsolutePath(), this.getRemoteJobDataFilePath(), this.deploymentSshRunner.getFileToWriteTo(), null, false, this.getTransportCredentials());

			deploymentFilesList.add(this.getRemoteJobDataFilePath());
			// set progress to 100%
			pm.completed();

			if (log.isDebugEnabled()) {
				log.debug("Copy Job data to target is done.");
			}
		}
		catch (CommandExecutionException e) {
			throw e;
		}
		catch (Exception e) {
			throw new CommandExecutionException(e.getMessage(), e);
		}
		finally {
			// deleteQuietly also accepts null, which covers a failure in createTempFile.
			FileUtils.deleteQuietly(tempJobDataFile);
		}
	}

	/**
	 * Retrieve job variables from target
	 * 
	 * @throws CommandExecutionException
	 */
	public void retrieveJobDataFromTarget() throws CommandExecutionException {
		if (log.isDebugEnabled()) {
			log.debug("Retrieve Job data from target.");
		}

		File tempJobDataFile = null;
		try {

			final String remoteJobDataFilePath = getRemoteJobDataFilePath();
			// Separators are converted first so getName splits correctly whichever separator style
			// the remote path uses.
			final String jobDataFileName = new File(FilenameUtils.separatorsToSystem(remoteJobDataFilePath)).getName();

			tempJobDataFile = new File(OsUtils.getTmpDir() + File.separator + jobDataFileName);

			if (tempJobDataFile.getParentFile() != null) {
				tempJobDataFile.getParentFile().mkdirs();
			}

			// An existing local copy is read instead of fetching it again; it is deleted in the
			// finally block either way.
			if (!tempJobDataFile.exists()) {
				addContents("Retrieving Job Data from target.");
				// copy the job data
				SshHelper.secureGet(this.deploymentSshRunner.getMyexec(), this.deploymentSshRunner.getJschTransportDomain(), this.deploymentSshRunner.getHostname(),
						remoteJobDataFilePath, tempJobDataFile.getAbsolutePath(), this.deploymentSshRunner.getFileToWriteTo(), null, false);
			}
			else {
				addContents("Job Data already exist.");
			}

			Object readObject = FileServices.readObject(tempJobDataFile);
			// The runner's variables are replaced only when the file holds a JobTransferObject;
			// otherwise they are left unchanged.
			if (readObject instanceof JobTransferObject) {
				final JobTransferObject jobTO = (JobTransferObject) readObject;
				this.deploymentSshRunner.getVariables().clear();
				this.deploymentSshRunner.getVariables().addAll(jobTO.getJobVariables());
			}

			if (log.isDebugEnabled()) {
				log.debug("Retrieved Job data from target is done.");
			}

			addContents("Deleting Job Data in target.");
			StringBuilder sshCommand = new StringBuilder();

			// The remote file is removed only after it has been read; a null product falls through
			// to rm -f.
			if (this.deploymentSshRunner.getServer().getProduct() != null && this.deploymentSshRunner.getServer().getProduct().equalsIgnoreCase(OsType.WINDOWS.toString())) {
				sshCommand.append("del /F \"");
			}
			else {
				sshCommand.append("rm -f \"");
			}
			sshCommand.append(remoteJobDataFilePath).append("\"");

			// delete the job data from target
			SshHelper.secureExecute(this.deploymentSshRunner.getMyexec(), this.deploymentSshRunner.getJschTransportDomain(), this.deploymentSshRunner.getHostname(), sshCommand.toString(), null);

			if (log.isDebugEnabled()) {
				log.debug("Deleting Job data in target is done.");
			}

		}
		catch (Throwable e) {
			addContents("ERROR on retrieving Job Data from target: [" + e.getMessage() + "]");
			log.error(e.getMessage(), e);
		}
		finally {
			FileUtils.deleteQuietly(tempJobDataFile);
		}
	}

	/**
	 * Get remote path where the job data will be copied
	 * 
	 * @return the job data path
	 */
	protected String getRemoteJobDataFilePath() {
		// The fixed name "job-data" is shared by the copy, retrieve and delete steps, so they all
		// address the same remote file.
		return DeploymentCommandHelper.getRemoteFilePath(this.deploymentSshRunner.getServer(), "job-data", true, this);
	}

	/**
	 * Copies the Package file to the server
	 * 
	 * @throws CommandInvocationException 
	 * @throws CommandExecutionException 
	 */
	public void copyPackageToTarget(final ProgressMonitor pm) throws CommandInvocationException, CommandExecutionException {
		if (log.isDebugEnabled()) {
			log.debug("Copy package to target: " + this.deploymentSshRunner.getDeploymentPackage().getPackageFile());
		}
		addContents("File Transfer, Starting file copy: " + this.deploymentSshRunner.getDeploymentPackage().getPackageFile());

		// set progress to 25%
		pm.increase(25F);

		SshHelper.secureCopy(this.deploymentSshRunner.getMyexec(), this.deploymentSshRunner.getJschTransportDomain(), this.deploymentSshRunner.getHostname(),
				this.deploymentSshRunner.getDeploymentPackage().getPackageFile(), this.getRemotePackageFilePath(), this.deploymentSshRunner.getFileToWriteTo(), null, true, this.getTransportCredentials());

		deploymentFilesList.add(this.getRemotePackageFilePath());
		// set progress to 100%
		pm.completed();
		if (log.isDebugEnabled()) {
			log.debug("Copy package to target done: " + this.deploymentSshRunner.getDeploymentPackage().getPackageFile());
		}
	}

	/**
	 * Get the package path
	 * 
	 * @return the path for the package file
	 */
	protected String getRemotePackageFilePath() {
		// Whether the package uses the remote temp location is taken from the transport setting,
		// while the config files always pass true.
		return DeploymentCommandHelper.getRemoteFilePath(this.deploymentSshRunner.getServer(), this.deploymentSshRunner.getDeploymentPackage().getPackageFileName(),
				this.deploymentSshRunner.getJschTransportDomain().isRemoteTempPackage(), this);
	}


	/**
	 * execute the deployment command.
	 * 
	 * @param pm
	 * @throws CommandInvocationException 
	 * @throws CommandExecutionException 
	 * @throws CommandTerminationException 
	 * @throws CommandTimeoutException 
	 */
	public void runSshCommand(final ProgressMonitor pm) throws CommandInvocationException, CommandExecutionException, CommandTerminationException, CommandTimeoutException {

		if (log.isDebugEnabled()) {
			log.debug("Run remote exec.");
		}
		pm.increase(10F );
		
		// The command is built immediately before it is sent, and the whole buffer goes out as one
		// string.
		this.createSshCommand();

		SshHelper.secureExecute(this.deploymentSshRunner.getFileToWriteTo(), this.deploymentSshRunner.getMyexec(), this.deploymentSshRunner.getJschTransportDomain(), this.deploymentSshRunner.getHostname(),
				this.getDeploymentCommand().toString(), null, this.getTransportCredentials());

		pm.completed();
	}




	/**
	 * Local helper method to check whether this is a java deployment or
	 * a shell command is to be executed instead.
	 * 
	 * 
	 * @return true if the orchestration file is found.
	 */
	protected boolean isJavaDeployment() {
		// A missing or unreadable orchestration file both count as a non-Java deployment.
		if (this.deploymentSshRunner.getOrchestrationFile().canRead()) {
			return true;
		}        
		log.error("Please check you have an orchestration file to copy!");
		return false;
	}
	
	/**
	 * Get the job lock file
	 * 
	 * @return the job lock file
	 */
	protected String getRemoteJobLockFile() {
		return DeploymentCommandHelper.getRemoteJobLockFilePath(this.deploymentSshRunner.getServer(), this.deploymentSshRunner.getJobId(), this);
	}

	protected TransportCredentials getTransportCredentials() {
		// Credentials are looked up once and cached on the runner. If no transport handler is
		// found, null is returned and the lookup is repeated on the next call.
		if (this.deploymentSshRunner.getTransportCredentials() == null) {
			AbstractTransportHandler<?> transportHandler = TransportHandlerFactory.getTransportImpl(deploymentSshRunner.getServer());
			if (transportHandler != null) {
				deploymentSshRunner.setTransportCredentials(transportHandler.getTransportCredentials());
			}
		}
		return this.deploymentSshRunner.getTransportCredentials();
	}

	private void addContents(String appendString) {
		// Without an output file the messages are dropped. Write failures are only logged, so
		// reporting never aborts a transfer.
		if (this.deploymentSshRunner.getFileToWriteTo() != null) {
			try {
				FileServices.addContents(this.deploymentSshRunner.getFileToWriteTo(), appendString);
			}
			catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
