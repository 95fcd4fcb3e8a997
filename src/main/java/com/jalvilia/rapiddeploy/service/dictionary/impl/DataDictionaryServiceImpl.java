package com.jalvilia.rapiddeploy.service.dictionary.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.service.admin.impl.ResourceServiceImpl;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.dictionary.DataDictionaryService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.DataDictionaryManager;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * The data dictionary of a project: its entries (keys written as delimited placeholders in the
 * project files), their project and target values, and the external values of the dictionary
 * resources the project uses.
 */
@Named("dataDictionaryService")
@Transactional
public class DataDictionaryServiceImpl implements DataDictionaryService {

	private static final Log log = LogFactory.getLog(DataDictionaryServiceImpl.class);

	@Inject
	private ProjectRepository projectRepository;

	@Override
	public Collection<DictionaryEntry> retrieveAllEntries(Project project) {
		return new ArrayList<DictionaryEntry>(ProjectFilesHelper.loadDictionaryQuietly(project).getEntries());
	}

	@Override
	public Collection<DictionaryEntry> retrieveAllEntries(String projectName) {
		return retrieveAllEntries(projectRepository.loadProjectByName(projectName));
	}

	@Override
	public DictionaryEntry retrieveEntry(String projectName, String key) {
		return ProjectFilesHelper.loadDictionaryQuietly(projectRepository.loadProjectByName(projectName)).getEntry(key);
	}

	@Override
	public Collection<String> retrieveAllTargets(Project project) {
		return new ArrayList<String>(ProjectFilesHelper.loadDictionaryQuietly(project).getTargets());
	}

	@Override
	public Collection<String> retrieveAllTargets(String projectName) {
		return retrieveAllTargets(projectRepository.loadProjectByName(projectName));
	}

	/**
	 * Replaces the entries of the project's dictionary by the given ones; its targets stay.
	 */
	@Override
	public List<Message> updateEntries(String projectName, Collection<DictionaryEntry> entries) {
		Project project = projectRepository.loadProjectByName(projectName);
		DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
		dictionary.getEntries().clear();
		dictionary.getEntries().addAll(entries);
		save(project, dictionary);
		List<Message> msgs = new ArrayList<Message>();
		msgs.add(new Message(Severity.INFO, "Data Dictionary", "INFO: Data dictionary of project [" + projectName + "] saved with "
				+ entries.size() + " entries."));
		return msgs;
	}

	/**
	 * Takes the values of the project's dictionary resources into its dictionary.
	 */
	@Override
	public List<Message> updateProjectEntries(Project project) {
		DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
		List<Message> msgs = discoverResourceEntries(project, dictionary.getEntries());
		if (!Message.hasAnyError(msgs)) {
			save(project, dictionary);
		}
		return msgs;
	}

	/**
	 * Adds to the entries the placeholders found in the project files that they lack.
	 */
	@Override
	public List<Message> discoverEntries(Project project, Collection<DictionaryEntry> entries, boolean showDetails) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Discover Data Dictionary";
		IPluginScm scm = CmHandlerFactory.getCmType(project);
		File dictionaryFile = ProjectFilesHelper.getDictionaryFile(project);
		Pattern placeholder = getPlaceholderPattern();
		Map<String, String> found = new LinkedHashMap<String, String>();
		for (String source : scm.listSources()) {
			File file = new File(scm.getRoot(), source);
			if (file.equals(dictionaryFile)) {
				continue;
			}
			try {
				Matcher matcher = placeholder.matcher(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
				while (matcher.find()) {
					found.putIfAbsent(matcher.group(), source);
				}
			} catch (IOException e) {
				msgs.add(new Message(Severity.WARNING, summary, "WARN: [" + source + "] not read: " + e.getMessage()));
			}
		}
		int added = 0;
		for (Map.Entry<String, String> key : found.entrySet()) {
			if (findEntry(entries, key.getKey()) == null) {
				entries.add(new DictionaryEntry(key.getKey(), null, EntryType.STRING, false, null));
				added++;
				if (showDetails) {
					msgs.add(new Message(Severity.INFO, summary, "INFO: Entry [" + key.getKey() + "] found in [" + key.getValue() + "]."));
				}
			}
		}
		msgs.add(new Message(Severity.INFO, summary, "INFO: " + added + " new entries found in project [" + project.getName() + "]."));
		return msgs;
	}

	/**
	 * Sets the external values of the entries from the dictionary resources of the project,
	 * adding the entries a resource holds that they lack.
	 */
	@Override
	public List<Message> discoverResourceEntries(Project project, Collection<DictionaryEntry> entries) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Data Dictionary Resources";
		File resourcesFile = new File(ProjectFilesHelper.getResourcesFilePath(project));
		if (!resourcesFile.isFile()) {
			return msgs;
		}
		for (Resource resource : ResourceList.load(resourcesFile.getAbsolutePath()).getResourcesBy(ResourceFormat.Dictionary)) {
			File file = new File(resource.getPath());
			if (file.isDirectory()) {
				file = new File(file, DataDictionaryManager.DEFAULT_FILENAME);
			}
			try {
				for (DictionaryEntry resourceEntry : DataDictionary.load(file.getAbsolutePath()).getEntries()) {
					DictionaryEntry entry = findEntry(entries, resourceEntry.getKey());
					if (entry == null) {
						entry = new DictionaryEntry(resourceEntry.getKey(), null, resourceEntry.getType(), resourceEntry.isEncrypted(),
								resourceEntry.getHelpText());
						entries.add(entry);
					}
					entry.update(entry.getKey(), entry.getValue(), resourceEntry.getBaseValue(), entry.getType(), entry.isEncrypted(), true,
							entry.getHelpText());
				}
			} catch (RapidDeployException e) {
				log.warn(e.getMessage(), e);
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource [" + resource.getName() + "]: " + e.getMessage()));
			}
		}
		return msgs;
	}

	/**
	 * Refuses the entries whose keys are not delimited placeholders.
	 */
	@Override
	public List<Message> discoverDictionaryEntries(Collection<DictionaryEntry> entries) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Discover Data Dictionary";
		Pattern placeholder = getPlaceholderPattern();
		for (DictionaryEntry entry : entries) {
			if (!placeholder.matcher(StringUtils.defaultString(entry.getKey())).matches()) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Entry key [" + entry.getKey() + "] is not a placeholder like "
						+ getStartDelimiter() + "KEY" + getEndDelimiter() + "."));
			}
		}
		if (msgs.isEmpty()) {
			msgs.add(new Message(Severity.INFO, summary, "INFO: " + entries.size() + " valid entries."));
		}
		return msgs;
	}

	/**
	 * A new dictionary resource of the library holding the entries.
	 */
	@Override
	public List<Message> exportToResource(String resourceName, Collection<DictionaryEntry> entries) {
		DataDictionary dictionary = new DataDictionary();
		dictionary.getEntries().addAll(entries);
		return ResourceServiceImpl.addResource(resourceName, ResourceFormat.Dictionary, DataDictionaryManager.DEFAULT_FILENAME, dictionary.toString());
	}

	private static DictionaryEntry findEntry(Collection<DictionaryEntry> entries, String key) {
		for (DictionaryEntry entry : entries) {
			if (key.equals(entry.getKey())) {
				return entry;
			}
		}
		return null;
	}

	private static void save(Project project, DataDictionary dictionary) {
		ProjectFilesHelper.writeFile(project, ProjectFilesHelper.getDictionaryFile(project), dictionary.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String getStartDelimiter() {
		return PropertyCache.getProperty("data.dictionary.delim.start");
	}

	private static String getEndDelimiter() {
		return PropertyCache.getProperty("data.dictionary.delim.end");
	}

	/**
	 * A placeholder: the start delimiter, allowed characters, the end delimiter.
	 */
	private static Pattern getPlaceholderPattern() {
		return Pattern.compile(Pattern.quote(getStartDelimiter()) + "[" + PropertyCache.getProperty("data.dictionary.allowed.characters") + "]+"
				+ Pattern.quote(getEndDelimiter()));
	}
}
