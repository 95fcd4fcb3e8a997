package com.jalvilia.rapiddeploy.service.dictionary;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;

import java.util.Collection;
import java.util.List;

public interface DataDictionaryService {

	Collection<DictionaryEntry> retrieveAllEntries(Project project);

	Collection<DictionaryEntry> retrieveAllEntries(String projectName);

	DictionaryEntry retrieveEntry(String projectName, String key);

	Collection<String> retrieveAllTargets(Project project);

	Collection<String> retrieveAllTargets(String projectName);

	List<Message> updateEntries(String projectName, Collection<DictionaryEntry> entries);

	List<Message> updateProjectEntries(Project project);

	List<Message> discoverEntries(Project project, Collection<DictionaryEntry> entries, boolean showDetails);

	List<Message> discoverResourceEntries(Project project, Collection<DictionaryEntry> entries);

	List<Message> discoverDictionaryEntries(Collection<DictionaryEntry> entries);

	List<Message> exportToResource(String resourceName, Collection<DictionaryEntry> entries);
}
