package com.jalvilia.rapiddeploy.service.plugin.migration.project;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginProjectMigration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryResource;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base of the project migration plugins. The files of a project exported by an older release are
 * unpacked under the project root; the plugin finds the orchestration, reads it and the data
 * dictionary, adds the placeholders the orchestration uses (variables) as dictionary entries and
 * declares the targets (configurations) the entries have values for. The migrated orchestration
 * and dictionary are handed on in the project, which the import writes into the new project.
 */
public abstract class AbstractProjectMigrationHandler<T> extends AbstractPluginHandler<T> implements IPluginProjectMigration {

	private static final long serialVersionUID = 1L;
	private static final String SUMMARY = "Project Migration";

	private File projectRoot;
	private BatchDefinition orchestration;
	private String orchestrationFileName;
	private String orchestrationXml;
	private DataDictionary dictionary;

	@Override
	public PluginType getPluginType() {
		return PluginType.projectMigration;
	}

	@Override
	public String getPluginVersion() {
		return "5.2.0";
	}

	public void setProjectRoot(File projectRoot) {
		this.projectRoot = projectRoot;
	}

	/**
	 * The first XML file under the project root that names the task class; null when none does.
	 */
	protected File findOrchestrationFile(String taskClassName) throws IOException {
		List<File> files = new ArrayList<File>(FileUtils.listFiles(projectRoot, new String[] { "xml" }, true));
		files.sort(null);
		for (File file : files) {
			if (FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(taskClassName)) {
				return file;
			}
		}
		return null;
	}

	protected void migrateOrchestration(File orchestrationFile, List<Message> msgs) throws IOException {
		orchestrationXml = FileUtils.readFileToString(orchestrationFile, StandardCharsets.UTF_8);
		orchestration = BatchDefinition.newInstance(orchestrationXml);
		orchestrationFileName = orchestrationFile.getName();
		msgs.add(new Message(Severity.INFO, SUMMARY, "INFO: Orchestration [" + orchestrationFileName + "] read with "
				+ orchestration.getMvTasks().getTask().size() + " tasks."));
	}

	protected void migrateDataDictionary(List<Message> msgs) {
		dictionary = ProjectFilesHelper.getDictionary(projectRoot.getAbsolutePath());
		msgs.add(new Message(Severity.INFO, SUMMARY, "INFO: Data dictionary read with " + dictionary.getEntries().size() + " entries."));
	}

	/**
	 * Adds the placeholders of the orchestration that the dictionary lacks.
	 */
	protected void migrateVariables(List<Message> msgs) {
		Pattern placeholder = Pattern.compile(Pattern.quote(PropertyCache.getProperty("data.dictionary.delim.start")) + "["
				+ PropertyCache.getProperty("data.dictionary.allowed.characters") + "]+" + Pattern.quote(PropertyCache.getProperty("data.dictionary.delim.end")));
		int added = 0;
		for (Matcher matcher = placeholder.matcher(StringUtils.defaultString(orchestrationXml)); matcher.find();) {
			if (dictionary.getEntry(matcher.group()) == null) {
				dictionary.getEntries().add(new DictionaryEntry(matcher.group(), null, EntryType.STRING, false, null));
				added++;
			}
		}
		msgs.add(new Message(Severity.INFO, SUMMARY, "INFO: " + added + " variables of the orchestration added to the data dictionary."));
	}

	/**
	 * Declares the targets (server.environment.application) the entries have values for.
	 */
	protected void migrateConfigurations(List<Message> msgs) {
		int added = 0;
		for (DictionaryEntry entry : dictionary.getEntries()) {
			for (EntryResource resource : entry.getResources()) {
				if (StringUtils.countMatches(resource.getId(), '.') == 2 && !dictionary.hasTarget(resource.getId())) {
					dictionary.addTarget(resource.getId());
					added++;
				}
			}
		}
		msgs.add(new Message(Severity.INFO, SUMMARY, "INFO: " + added + " targets declared."));
	}

	protected void saveMigration(List<Message> msgs) {
		if (getProject() == null) {
			throw new RapidDeployException("No project to migrate into.");
		}
		Orchestration migrated = new Orchestration();
		migrated.setBatchDefinition(orchestration);
		getProject().setOrchestration(migrated);
		getProject().setOrchestrationFileName(orchestrationFileName);
		getProject().setDataDictionary(dictionary);
		msgs.add(new Message(Severity.INFO, SUMMARY, "INFO: Project [" + getProject().getName() + "] migrated."));
	}
}
