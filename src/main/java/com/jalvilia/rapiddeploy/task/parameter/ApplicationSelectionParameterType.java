/*
 * Offers autocomplete for application names. These are the child nodes of the environment named by
 * the task's environment parameter, under the server named by its server parameter, in the project
 * named by its project parameter. The list is cached and rebuilt only when one of those three
 * names differs from the copies kept in the inherited fields, so a change to any upstream
 * selection refreshes the suggestions.
 */
package com.jalvilia.rapiddeploy.task.parameter;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.service.deploy.NodeFileReader;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Used to provide the application name selection in tasks.
 */
public class ApplicationSelectionParameterType extends AbstractRDSelectionParameterType {

	private static final long serialVersionUID = -1110638887262204478L;

	private static final Log log = LogFactory.getLog(ApplicationSelectionParameterType.class);

	private List<String> applicationNames = null;

	@Override
	public List<String> complete(final String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}

		// The copy matters because CollectionUtils.filter removes non-matching elements in place;
		// filtering the cached list directly would lose names for later queries.
		List<String> applicationNames = new ArrayList<>(getApplicationNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(applicationNames, new StartWithPredicate(query));
		}
		return applicationNames;
	}

	private List<String> getApplicationNames() {
		String taskProjectName = getTaskParameterValue(PROJECT_PARAMETER_NAME);
		String taskServerName = getTaskParameterValue(SERVER_PARAMETER_NAME);
		String taskEnvironmentName = getTaskParameterValue(ENVIRONMENT_PARAMETER_NAME);

		// Strings.CS compares case-sensitively and treats two nulls as equal, so a parameter that
		// stays unset keeps the cache.
		if (applicationNames == null || !Strings.CS.equals(taskProjectName, projectName) || !Strings.CS.equals(taskServerName, serverName)
				|| !Strings.CS.equals(taskEnvironmentName, environmentName)) {
			// The fields are updated before loading, so a failed load stays cached as an empty or
			// partial list until a selection changes.
			projectName = taskProjectName;
			serverName = taskServerName;
			environmentName = taskEnvironmentName;

			applicationNames = new ArrayList<>();
			// All three names must be non-blank; otherwise the cache stays an empty list and
			// complete suggests nothing.
			if (StringUtils.isNotBlank(projectName) && StringUtils.isNotBlank(serverName) && StringUtils.isNotBlank(environmentName)) {
				try {
					Project project = getProjectService().loadProjectByName(projectName, false, true, false);
					List<SelectableNode> serverNodes = NodeFileReader.listNodes(project);
					if (CollectionUtils.isNotEmpty(serverNodes)) {
						// keeps looking at further matching servers until one holds the environment
						foundServer: for (SelectableNode serverNode : serverNodes) {
							if (Strings.CS.equals(serverNode.getSelectableNodeName(), serverName)
									&& CollectionUtils.isNotEmpty(serverNode.getChildren())) {
								for (SelectableNode envNode : serverNode.getChildren()) {
									if (Strings.CS.equals(envNode.getSelectableNodeName(), environmentName)) {
										if (CollectionUtils.isNotEmpty(envNode.getChildren())) {
											for (SelectableNode appNode : envNode.getChildren()) {
												if (StringUtils.isNotBlank(appNode.getSelectableNodeName())) {
													applicationNames.add(appNode.getSelectableNodeName());
												}
											}
										}
										// Breaks even when the matching environment has no
										// applications, so a later server with the same name is
										// not consulted.
										break foundServer;
									}
								}
							}
						}
					}
				} catch (EmptyResultDataAccessException e) {
					// A project that cannot be found logs only a warning and leaves the list
					// empty.
					log.warn(e.getMessage());
				} catch (Exception e) {
					// Any other failure is logged with its stack trace, and the list keeps
					// whatever names were collected before the failure.
					log.error(e.getMessage(), e);
				}
			}
		}
		return applicationNames;
	}

}
