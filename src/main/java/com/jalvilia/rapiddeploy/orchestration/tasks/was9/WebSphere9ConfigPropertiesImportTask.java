/*
 * Subclasses AbstractConfigPropertiesTask with the type "import", its simple class name, its own
 * logger and a true answer to isUseJython21Compatibility. runTask passes the job parameters to the
 * parent unchanged.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was9;

import com.jalvilia.rapiddeploy.orchestration.tasks.was.AbstractConfigPropertiesTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebSphere9ConfigPropertiesImportTask extends AbstractConfigPropertiesTask {

	private static String TYPE = "import";
	/**
	 * Computed per instance from the runtime class, so a subclass of this task would report its
	 * own simple name.
	 */
	private final String CLASS_NAME = this.getClass().getSimpleName();

	private static final Log log = LogFactory.getLog(WebSphere9ConfigPropertiesImportTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		super.runTask(jobParameterMap);
	}


	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected String getClassName() {
		return CLASS_NAME;
	}

	@Override
	protected boolean isUseJython21Compatibility() {
		return true;
	}


}
