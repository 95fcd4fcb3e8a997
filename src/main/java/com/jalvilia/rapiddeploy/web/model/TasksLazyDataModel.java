/*
 * Exposes the registered tasks as the backing list of a list-based lazy model, reading the
 * registry through Tasks.getTaskRegistry on every getDataList call.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.Tasks;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TasksLazyDataModel extends AbstractListLazyDataModel<Task> {
	private static final long serialVersionUID = 6186763161256602688L;
	private static final Log log = LogFactory.getLog(TasksLazyDataModel.class);

	public TasksLazyDataModel(final String dataModelId) {
		super(dataModelId);
	}

	@Override
	protected List<Task> getDataList() {
		return getTasksMeta().getTask();
	}

	private Tasks getTasksMeta() {
		try {
			return Tasks.getTaskRegistry();
		} catch (final IOException e) {
			log.error(e.getMessage(), e);
		}
		return new Tasks();
	}
}
