/*
 * Offers autocomplete for the deployment package names of the project chosen in the task's project
 * parameter, as returned by DeploymentPackageService. The list is cached and reloaded only when
 * the selected project changes, and complete filters a copy of it.
 */
package com.jalvilia.rapiddeploy.task.parameter;

import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to provide the package version selection in tasks.
 */
public class PackageSelectionParameterType extends AbstractRDSelectionParameterType {

	private static final long serialVersionUID = -1110638887262204478L;

	private static final Log log = LogFactory.getLog(PackageSelectionParameterType.class);

	private List<String> versions = null;

	@Override
	public List<String> complete(final String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}

		List<String> versions = new ArrayList<>(getVersions());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(versions, new StartWithPredicate(query));
		}
		return versions;
	}

	private List<String> getVersions() {
		String taskProjectName = getTaskParameterValue(PROJECT_PARAMETER_NAME);

		// The comparison is null-safe and case-sensitive; a blank project yields an empty list.
		if (versions == null || !Strings.CS.equals(taskProjectName, projectName)) {
			projectName = taskProjectName;
			versions = new ArrayList<String>();
			if (StringUtils.isNotBlank(projectName)) {
				try {
					// Any failure is logged and leaves the list empty. Because projectName was
					// already updated, that empty result stays cached until the project changes.
					versions.addAll(getDeploymentPackageService().listDeploymentPackageNames(projectName, false));
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		return versions;
	}

}
