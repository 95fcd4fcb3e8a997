package com.jalvilia.rapiddeploy.service.deploy.commands;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * The steps a transport runs to deploy a job on a target: sending the project files and package, then
 * starting the orchestration runner there.
 */
public abstract class AbstractCommandList {

	/**
	 * The runner's main class, started on the target.
	 */
	protected static final String MAIN_CLASS = PropertyCache.getProperty("deployment.class");

	public abstract void execute(ProgressMonitor pm)
			throws CommandInvocationException, CommandExecutionException, CommandTerminationException, CommandTimeoutException;

	/**
	 * The java command on the target: the managed Java under the remote Java path, else java from the PATH.
	 */
	protected String getJava(Server server, Boolean manageJava, String remoteJavaPath, String quotes) {
		if (BooleanUtils.isTrue(manageJava) && StringUtils.isNotBlank(remoteJavaPath)) {
			return quotes + remoteJavaPath + "/bin/java" + quotes;
		}
		return "java";
	}

	/**
	 * A temporary copy of the job's orchestration (the project's when the job has none) with the
	 * dictionary values of the target server.environment.application in place of their keys, and
	 * the job id and the server's URL (setting rapiddeploy.server.url) that tasks call back with.
	 */
	protected File populateDictionaryFile(Project project, Server server, Environment environment, String applicationName,
			DeploymentPackage deploymentPackage, BatchDefinition batchDefinition, DataDictionary dataDictionary, Integer jobId)
			throws CommandExecutionException {
		try {
			BatchDefinition definition = batchDefinition != null ? batchDefinition
					: BatchDefinition.newInstance(FileUtils.readFileToString(ProjectFilesHelper.getOrchestrationFile(project), StandardCharsets.UTF_8));
			definition.setJobId(jobId);
			definition.setServerUrl(PropertyCache.getProperty("rapiddeploy.server.url"));
			String xml = ObjectToXMLFileWriter.objectToXml(definition);
			DataDictionary dictionary = dataDictionary != null ? dataDictionary : ProjectFilesHelper.getDictionaryQuietly(project);
			if (dictionary != null) {
				String target = ProjectFilesHelper.constructTargetName(server.getDisplayname(), environment.getName(), applicationName);
				for (DictionaryEntry entry : dictionary.getEntries()) {
					String value = entry.getPopulatedValue(target);
					if (value != null) {
						xml = xml.replace(entry.getKey(), StringEscapeUtils.escapeXml10(value));
					}
				}
			}
			File file = File.createTempFile("orchestration-" + jobId + "-", ".xml");
			FileUtils.writeStringToFile(file, xml, StandardCharsets.UTF_8);
			return file;
		} catch (IOException e) {
			throw new CommandExecutionException("Cannot write the orchestration of job " + jobId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * A temporary copy of the job's data dictionary (the project's when the job has none); the job log
	 * says which one.
	 */
	protected File prepareDictionaryFile(Project project, DataDictionary dataDictionary, File logFile) throws CommandExecutionException {
		try {
			File file = File.createTempFile("dictionary-", ".xml");
			if (dataDictionary != null) {
				ObjectToXMLFileWriter.objectToXml(dataDictionary, file);
			} else {
				FileUtils.copyFile(ProjectFilesHelper.getDictionaryFile(project), file);
			}
			if (logFile != null) {
				FileServices.addContents(logFile, "Data dictionary: " + (dataDictionary != null ? "the job's" : ProjectFilesHelper.getDictionaryFile(project).getAbsolutePath()) + "\n");
			}
			return file;
		} catch (IOException e) {
			throw new CommandExecutionException("Cannot write the data dictionary: " + e.getMessage(), e);
		}
	}
}
