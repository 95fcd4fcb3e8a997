/*
 * Offers autocomplete for environment names, taken from the children of the server named by the
 * task's server parameter in the project named by its project parameter. The list is cached and
 * rebuilt only when the selected project or server differs from the names held in the inherited
 * fields. complete filters a copy, so a query never shrinks the cache.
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
 * Used to provide the environment name selection in tasks.
 */
public class EnvironmentSelectionParameterType extends AbstractRDSelectionParameterType {

	private static final long serialVersionUID = -1110638887262204478L;

	private static final Log log = LogFactory.getLog(EnvironmentSelectionParameterType.class);

	private List<String> environmentNames = null;

	@Override
	public List<String> complete(final String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}

		// Filtering happens on this copy because CollectionUtils.filter removes elements in place.
		List<String> environmentNames = new ArrayList<>(getEnvironmentNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(environmentNames, new StartWithPredicate(query));
		}
		return environmentNames;
	}

	private List<String> getEnvironmentNames() {
		String taskProjectName = getTaskParameterValue(PROJECT_PARAMETER_NAME);
		String taskServerName = getTaskParameterValue(SERVER_PARAMETER_NAME);

		// The comparison is case-sensitive and null-safe; the inherited environmentName field
		// plays no part here.
		if (environmentNames == null || !Strings.CS.equals(taskProjectName, projectName) || !Strings.CS.equals(taskServerName, serverName)) {
			projectName = taskProjectName;
			serverName = taskServerName;

			// The fields are already updated at this point, so a failed load stays cached until
			// the project or server changes.
			environmentNames = new ArrayList<>();
			// Both names must be non-blank; otherwise no environments are offered.
			if (StringUtils.isNotBlank(projectName) && StringUtils.isNotBlank(serverName)) {
				try {
					Project project = getProjectService().loadProjectByName(projectName, false, true, false);
					List<SelectableNode> serverNodes = NodeFileReader.listNodes(project);
					if (CollectionUtils.isNotEmpty(serverNodes)) {
						for (SelectableNode serverNode : serverNodes) {
							if (Strings.CS.equals(serverNode.getSelectableNodeName(), serverName)) {
								if (CollectionUtils.isNotEmpty(serverNode.getChildren())) {
									for (SelectableNode envNode : serverNode.getChildren()) {
										if (StringUtils.isNotBlank(envNode.getSelectableNodeName())) {
											environmentNames.add(envNode.getSelectableNodeName());
										}
									}
								}
								// Stops at the first server node with the matching name, even if
								// it has no environments. Unlike the application lookup, later
								// servers with the same name are never examined.
								break;
							}
						}
					}
				} catch (EmptyResultDataAccessException e) {
					// A project that cannot be found logs a warning and leaves the list empty.
					log.warn(e.getMessage());
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		return environmentNames;
	}

}
