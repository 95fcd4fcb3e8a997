/*
 * Offers autocomplete for all project names from ProjectService. They are loaded once per instance
 * on first use, and a copy is filtered by the query prefix.
 */
package com.jalvilia.rapiddeploy.task.parameter;

import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to provide the project name selection in tasks.
 */
public class ProjectSelectionParameterType extends AbstractRDSelectionParameterType {

	private static final long serialVersionUID = -1110638887262204478L;

	private static final Log log = LogFactory.getLog(ProjectSelectionParameterType.class);

	private List<String> projectNames = null;

	@Override
	public List<String> complete(final String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}

		// The copy keeps the cached list intact, since the filter removes elements in place.
		List<String> projectsNames = new ArrayList<>(getProjectNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(projectsNames, new StartWithPredicate(query));
		}
		return projectsNames;
	}

	private List<String> getProjectNames() {
		if (projectNames == null) {
			// No other parameter is involved, so this cache is never refreshed. Projects created
			// after the first load do not appear for this instance.
			projectNames = getProjectService().findAllProjectNames();
		}
		return projectNames;
	}

}
