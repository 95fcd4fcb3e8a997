/*
 * Offers autocomplete for server names, which are the top-level nodes that NodeFileReader lists
 * for the project named by the task's project parameter. The list is cached and reloaded only when
 * the selected project changes, and complete filters a copy.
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

/**
 * Used to provide the server name selection in tasks.
 */
public class ServerSelectionParameterType extends AbstractRDSelectionParameterType {

	private static final long serialVersionUID = -1110638887262204478L;

	private static final Log log = LogFactory.getLog(ServerSelectionParameterType.class);

	private List<String> serverNames = null;

	@Override
	public List<String> complete(final String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}

		// Filtering this copy keeps the cached names available for later queries.
		List<String> serverNames = new ArrayList<>(getServerNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(serverNames, new StartWithPredicate(query));
		}
		return serverNames;
	}

	private List<String> getServerNames() {
		String taskProjectName = getTaskParameterValue(PROJECT_PARAMETER_NAME);

		// projectName is updated before loading, so a failed load stays cached as an empty list
		// until the project changes.
		if (serverNames == null || !Strings.CS.equals(taskProjectName, projectName)) {
			projectName = taskProjectName;
			serverNames = new ArrayList<String>();
			if (StringUtils.isNotBlank(projectName)) {
				try {
					Project project = getProjectService().loadProjectByName(projectName, false, true, false);
					List<SelectableNode> serverNodes = NodeFileReader.listNodes(project);
					if (CollectionUtils.isNotEmpty(serverNodes)) {
						for (SelectableNode serverNode : serverNodes) {
							// Blank names are skipped. Nodes sharing a name each add an entry, so
							// the list can hold duplicates in node order.
							if (StringUtils.isNotBlank(serverNode.getSelectableNodeName())) {
								serverNames.add(serverNode.getSelectableNodeName());
							}
						}
					}
				} catch (Exception e) {
					// Every exception, including a project that cannot be found, is logged at
					// error level with its stack trace, leaving the servers gathered so far.
					log.error(e.getMessage(), e);
				}
			}
		}
		return serverNames;
	}

}
