package com.jalvilia.rapiddeploy.service.environment.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentPromotionService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sets one data dictionary variable of a project target, written through the project's SCM or
 * straight into the dictionary file.
 */
@Named("environmentPromotionService")
@Transactional
public class EnvironmentPromotionServiceImpl implements EnvironmentPromotionService {

	@Inject
	private ProjectRepository projectRepository;

	@Override
	public List<Message> createOrUpdateDataDictionaryVariable(String projectName, String serverName, String environmentName,
			String applicationName, String key, String value, boolean encrypt) {
		return createOrUpdate(projectName, serverName, environmentName, applicationName, key, value, encrypt, true);
	}

	@Override
	public List<Message> createOrUpdateDataDictionaryVariableNoSCM(String projectName, String serverName, String environmentName,
			String applicationName, String key, String value, boolean encrypt) {
		return createOrUpdate(projectName, serverName, environmentName, applicationName, key, value, encrypt, false);
	}

	/**
	 * Sets the target's value of the entry, creating the entry (encrypted on request) when the
	 * dictionary has none of that key.
	 */
	private List<Message> createOrUpdate(String projectName, String serverName, String environmentName, String applicationName, String key,
			String value, boolean encrypt, boolean scm) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Data Dictionary Variable";
		Project project = projectRepository.loadProjectByName(projectName);
		String targetName = ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName);
		DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
		if (StringUtils.isBlank(key)) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: No variable key given."));
			return msgs;
		}
		if (!dictionary.hasTarget(targetName)) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: Target [" + targetName + "] not found in project [" + projectName + "]."));
			return msgs;
		}
		DictionaryEntry entry = dictionary.getEntry(key);
		boolean created = entry == null;
		if (created) {
			entry = new DictionaryEntry(key, null, EntryType.STRING, encrypt, null);
			dictionary.getEntries().add(entry);
		} else if (encrypt && !entry.isEncrypted()) {
			entry.update(key, entry.getValue(), entry.getExternalValue(), entry.getType(), true, entry.isExternal(), entry.getHelpText());
		}
		if (entry.isPassword() || entry.isEncrypted()) {
			entry.setMaskedValue(value, targetName);
		} else {
			entry.setValue(value, targetName);
		}
		if (scm) {
			ProjectFilesHelper.writeFile(project, ProjectFilesHelper.getDictionaryFile(project), dictionary.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			dictionary.writeFile();
		}
		msgs.add(new Message(Severity.INFO, summary, "INFO: Variable [" + key + "] " + (created ? "created" : "updated") + " for target ["
				+ targetName + "] of project [" + projectName + "]."));
		return msgs;
	}
}
