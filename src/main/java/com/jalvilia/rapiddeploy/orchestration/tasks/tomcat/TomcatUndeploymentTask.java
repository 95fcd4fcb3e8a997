/*
 * Undeploys a WAR from Tomcat as a control task: runs only when the required parameters, including
 * warFileName, are present, then passes task parameters and the archive root to a TomcatUndeployer
 * that is injected or created on first use.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.tomcat;

import com.jalvilia.rapiddeploy.orchestration.apache.common.TomcatUndeployer;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TomcatUndeploymentTask extends AbstractControlTask
{

	private static final Log log = LogFactory
			.getLog(TomcatUndeploymentTask.class);
	private TomcatUndeployer tomcatUndeployer;

	@Override
	protected Log getLog()
	{
		return log;
	}

	public TomcatUndeploymentTask()
	{
		super();
		getRequiredTaskParams().add("warFileName");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable
	{

		// If this check fails, runTask returns without undeploying and without throwing.
		if (hasRequiredTaskParams())
		{

			// Boolean.valueOf is true only for "true" in any case, so an absent failOnError means
			// false.
			Boolean failOnError = Boolean
					.valueOf(getTaskParameterAsString("failOnError"));
			String warFileName = getTaskParameterAsString("warFileName");
			String archiveRoot = getArchiveRoot();
			String username = getTaskParameterAsString("username");
			String password = getTaskParameterAsString("password");
			String url = getTaskParameterAsString("adminUrl");

			// The argument order is warFileName, username, url, failOnError, password,
			// archiveRoot, which differs from the order of the locals above.
			this.getTomcatUndeployer().undeployTomcatApp(warFileName,
					username, url, failOnError, password, archiveRoot);

		}

	}

	public void setTomcatUndeployer(TomcatUndeployer tomcatUndeployer)
	{
		this.tomcatUndeployer = tomcatUndeployer;
	}

	public TomcatUndeployer getTomcatUndeployer()
	{
		// Lazily creates a default undeployer if none was injected.
		if (this.tomcatUndeployer == null)
		{
			this.tomcatUndeployer = new TomcatUndeployer();
		}
		return this.tomcatUndeployer;
	}

}
