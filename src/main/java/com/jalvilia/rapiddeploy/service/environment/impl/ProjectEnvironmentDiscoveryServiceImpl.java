package com.jalvilia.rapiddeploy.service.environment.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.service.dictionary.DataDictionaryService;
import com.jalvilia.rapiddeploy.service.environment.ProjectEnvironmentDiscoveryService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes a target's new configuration files into the project's data dictionary: discovers the
 * dictionary entries the project's files use and stores them.
 */
@Named("projectEnvironmentDiscoveryService")
public class ProjectEnvironmentDiscoveryServiceImpl implements ProjectEnvironmentDiscoveryService {

	private static final Log log = LogFactory.getLog(ProjectEnvironmentDiscoveryServiceImpl.class);

	@Inject
	private DataDictionaryService dataDictionaryService;

	@Override
	public void discoverSingleTarget(String targetName, Project project, List<Message> msgs) {
		if (log.isDebugEnabled()) {
			log.debug("Discover target [" + targetName + "] of project [" + project.getName() + "]");
		}
		Collection<DictionaryEntry> entries = dataDictionaryService.retrieveAllEntries(project);
		msgs.addAll(dataDictionaryService.discoverEntries(project, entries, false));
		if (!Message.hasAnyError(msgs)) {
			msgs.addAll(dataDictionaryService.updateEntries(project.getName(), entries));
		}
	}
}
