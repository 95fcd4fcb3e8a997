/*
 * Stops JBoss through JMX. After loading the client jar, it sends shutdown, waits 2.5 seconds,
 * then polls until the server no longer reports shutting down. A poll that gives up, or any
 * exception such as a connection error on shutdown, throws only when failOnError is set; otherwise
 * it is logged. A client jar that cannot be loaded always fails the task.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StopJbossTask extends AbstractJbossTask {
	
	private static final Log log = LogFactory.getLog(StopJbossTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (loadClientJarOntoClassPath("org.jboss.security.client.JBossSecurityClient", getClientJarFilePath())) {
			try {
				getLog().info("Task [ " + getTaskName() + " ]...About to attempt to stop the JBoss instance...");
				jmxHelper.shutdown(getHostname(), getAdminPort(), getUsername(), getPassword());
				getLog().info("Task [ " + getTaskName() + " ]...JBoss is stutting down...");
				// A fixed 2.5-second pause before the first poll.
				Thread.sleep(2500);
				getLog().info("Task [ " + getTaskName() + " ]...Testing if JBoss is shutdown...");
				if (!isShutdown(getInterval(), getRetries())) {
					getLog().error("Task [ " + getTaskName() + " ]...JBoss has not shutdown, please investigate...");
					// With failOnError, the exception thrown here is caught by the handler below,
					// logged again and rethrown.
					if (getFailOnError())
						throw new RapidDeployException("JBoss won't stop");
					getLog().warn("JBoss won't stop");
				} else
					getLog().info("Task [ " + getTaskName() + " ]...JBoss has now STOPPED...");
			} catch (Exception e) {
				getLog().warn(e.getMessage());
				getLog().error("Task [ " + getTaskName() + " ]...JBoss is not started or there is a configuration error.");
				if (getFailOnError())
					throw e;
			}
		} else {
			getLog().error("Task [ " + getTaskName() + " ]...Could not load jar file [" + getClientJarFilePath() + "] onto the classpath.  Ending task.");
			throw new RapidDeployException("Could not load jar file [" + getClientJarFilePath() + "] onto the classpath.");
		}
	}
}
