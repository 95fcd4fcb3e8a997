package com.jalvilia.rapiddeploy.service.plugin.template;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntry;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntryType;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base of the template plugins, which turn their plugin data into a project's configuration: the
 * fields become data dictionary entries (@@key@@, the key carrying the suffix of a copied
 * section), saved in the project's dictionary as they are made, environment variables (NAME=VALUE lines) become variable entries of the orchestration
 * tasks.
 */
public abstract class AbstractTemplateHandler<T> extends AbstractPluginHandler<T> implements IPluginTemplate {

	private static final long serialVersionUID = 1L;

	protected static final String newline = System.getProperty("line.separator");

	private DataDictionary dictionary;
	private final Properties environmentData = new Properties();

	protected void populateDictionaryData(String key, String value, String fieldConcatenator) {
		String entryKey = "@@" + key + StringUtils.defaultString(fieldConcatenator) + "@@";
		DictionaryEntry entry = getDictionary().getEntry(entryKey);
		if (entry == null) {
			getDictionary().getEntries().add(new DictionaryEntry(entryKey, value, EntryType.STRING, false, null));
		} else {
			entry.update(entryKey, value, entry.getExternalValue(), entry.getType(), entry.isEncrypted(), entry.isExternal(), entry.getHelpText());
		}
		ProjectFilesHelper.writeFile(getProject(), new File(getDictionary().getFilePath()), getDictionary().toString().getBytes(StandardCharsets.UTF_8));
	}

	private DataDictionary getDictionary() {
		if (dictionary == null) {
			File file = ProjectFilesHelper.getDictionaryFile(getProject());
			dictionary = file.isFile() ? DataDictionary.load(file.getAbsolutePath()) : new DataDictionary(file.getAbsolutePath());
		}
		return dictionary;
	}

	protected void populateEnvironmentData(InputStream environmentData) throws IOException {
		try (InputStream in = environmentData) {
			populateEnvironmentData(IOUtils.toString(in, StandardCharsets.UTF_8), null);
		}
	}

	/**
	 * Adds NAME=VALUE lines; with a concatenator, the copy suffix _1 in them becomes it.
	 */
	protected void populateEnvironmentData(String environmentData, String fieldConcatenator) {
		String data = fieldConcatenator == null ? environmentData : environmentData.replace("_1", fieldConcatenator);
		try {
			this.environmentData.load(new StringReader(data.replace("\\", "\\\\").replace(":", "\\:")));
		} catch (IOException e) {
			throw new RapidDeployException("Unable to read the environment data: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds the environment variables as variable entries to every task of the orchestration.
	 */
	protected void populateTaskVariables(StringBuffer orchestrationData) {
		if (environmentData.isEmpty()) {
			return;
		}
		try {
			MvBatchDefinition orchestration = TemplateOrchestrationManager.readOrchestration(orchestrationData.toString());
			for (MvTask task : orchestration.getMvTasks().getTask()) {
				for (String name : environmentData.stringPropertyNames()) {
					MvEntry entry = new MvEntry();
					entry.setName(name);
					entry.setValue(environmentData.getProperty(name));
					entry.setType(MvEntryType.VARIABLE);
					task.getEntry().add(entry);
				}
			}
			orchestrationData.setLength(0);
			orchestrationData.append(TemplateOrchestrationManager.writeOrchestration(orchestration));
		} catch (XMLToObjectException e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	/**
	 * Adds the project's orchestration file (the dictionary entries are saved as they are made).
	 */
	protected void attachOrchestrationConfig(Map<File, InputStream> configuration) throws IOException {
		configuration.put(ProjectFilesHelper.getOrchestrationFile(getProject()), getOrchestrationStream());
	}

	/**
	 * The orchestration of the project; by default the one it has.
	 */
	protected InputStream getOrchestrationStream() throws IOException {
		return new FileInputStream(ProjectFilesHelper.getOrchestrationFile(getProject()));
	}
}
