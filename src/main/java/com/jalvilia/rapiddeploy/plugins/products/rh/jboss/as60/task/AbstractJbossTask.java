/*
 * Base for the JBoss tasks. Typed getters read each setting from the task scope by key and fall
 * back to a fixed default. The path getters convert separators to the current platform with
 * FilenameUtils. The shared jmxHelper is queried through isStarted, isInShutdown and isShutdown.
 * Each of these passes the hostname, the port from getAdminPort and the username and password
 * getters, so subclasses only choose the interval and retry count. The polling loops sleep
 * interval seconds between attempts and log each retry at debug level. They report failure at
 * error level before returning false.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.task;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.server.JbossJmxHelper;

import org.apache.commons.io.FilenameUtils;

public abstract class AbstractJbossTask extends AbstractDeploymentTask {

	protected static final String TEMPLATE_PATH = "templatePath";
	protected static final String ADMIN_PORT = "adminPort";

    protected static final String PORT = "port";
    protected static final String INSTALLATION_PATH = "installationPath";
    protected static final String BINDINGS = "bindings";
    protected static final String PROPERTY_FILE_PATH = "propertyFilePath";
    protected static final String SERVICE_BINDING_SET = "serviceBindingSet";
    protected static final String INSTANCE = "instance";
    protected static final String INTERVAL = "interval";
    protected static final String RETRIES = "retries";

    protected static final String USERNAME = "username";
	protected static final String PASSWORD = "password";

	protected static final String EXIT_STRING = "exitString";
	protected static final String CLIENT_JAR_FILE_PATH = "clientJarFilePath";
	protected static final String UNDEPLOY = "undeploy";
	protected static final String RELATIVE_SERVER_DIR = "relativeServerDirectory";
	protected static final String FILE_PATH = "filePath";
	protected static final String OVERWRITE_PROFILE = "overwriteProfile";

	/**
	 * One helper per task instance, used by the polling methods here and by subclasses that build
	 * the start command or send shutdown.
	 */
	protected JbossJmxHelper jmxHelper = new JbossJmxHelper();

    /**
     * Reads the value stored under PORT, defaulting to 1099; every JMX call in these tasks
     * connects to this port.
     */
    protected Integer getAdminPort() {
		return getValueFromScope(PORT, 1099, true);
    }

    protected String getBindings() {
		return getValueFromScope(BINDINGS, "0.0.0.0", true);
    }
    protected String getPropertyFilePath() {
		return getValueFromScope(PROPERTY_FILE_PATH, "", true);
    }
    protected String getServiceBindingSet() {
		return getValueFromScope(SERVICE_BINDING_SET, "ports-default", true);
    }
    public String getInstance() {
		return getValueFromScope(INSTANCE, "all", true);
    }
    protected Integer getInterval() {
		return getValueFromScope(INTERVAL, 5, true);
    }
    protected Integer getRetries() {
		return getValueFromScope(RETRIES, 10, true);
    }

    protected String getUsername() {
		return getValueFromScope(USERNAME, "admin", true);
	}
	protected String getPassword() {
		return getValueFromScope(PASSWORD, "admin", true);
	}
	protected String getExitString() {
		return getValueFromScope(EXIT_STRING, "] Started in ", true);
	}
	protected String getInstallPath() {
		// The default is built from sep, so with "/" it is /jalvilia/apps/jboss.
		// separatorsToSystem then rewrites either "/" or "\" to the platform separator, so values
		// written in either style work.
		return FilenameUtils.separatorsToSystem(getValueFromScope(INSTALLATION_PATH, sep + "jalvilia" + sep + "apps" + sep + "jboss", true));
	}
    protected String getClientJarFilePath() {
		// The default depends on getInstallPath, so an install path of /opt/jb yields
		// /opt/jb/client/jbossall-client.jar unless clientJarFilePath is set.
		return FilenameUtils.separatorsToSystem(getValueFromScope(CLIENT_JAR_FILE_PATH, getInstallPath() + sep + "client" + sep + "jbossall-client.jar", true));
    }
	protected Boolean getUndeploy() {
		return getValueFromScope(UNDEPLOY, false, true);
	}
	protected String getRelativeServerDirectory() {
		// When unset, falls back to the whole install path.
		return FilenameUtils.separatorsToSystem(getValueFromScope(RELATIVE_SERVER_DIR, getInstallPath(), true));
	}
	protected String getFilePath() {
		return FilenameUtils.separatorsToSystem(getValueFromScope(FILE_PATH, sep + "j2ee" + sep + "test.xml", true));
	}
	protected Boolean getOverwriteProfile() {
		return getValueFromScope(OVERWRITE_PROFILE, false, true);
	}
	protected String getTemplatePath() {
		return FilenameUtils.separatorsToSystem(getValueFromScope(TEMPLATE_PATH, sep + "j2ee" + sep + "config" + sep + "template", true));
	}

	/**
	 * Makes up to retries JMX checks and returns true on the first success. Any exception from the
	 * helper counts as a failed attempt and is logged at debug level. A sleep of interval seconds
	 * follows every failed attempt, including the last, so interval 5 and retries 10 waits about
	 * 50 seconds before returning false. With retries 0 the loop is skipped and the result is
	 * false at once.
	 */
	protected boolean isStarted(int interval, int retries) {
		for (int i = 0; i < retries; i++) {
			try {
				if (jmxHelper.isStarted(getHostname(), getAdminPort(), getUsername(), getPassword()))
					return true;
			} catch (Exception e) {
				getLog().debug("Task [ " + this.getClass().getSimpleName() + " ]...Couldn't connect to JMX listener on port " + getAdminPort() + ", error: " + e.getClass().getName() + ":" + e.getMessage() + ", retrying...");
			}
			try {
				// An interrupt during the sleep is caught and the loop carries on with the next
				// retry.
				Thread.sleep(interval * 1000);
			} catch (InterruptedException e) {
			}
			getLog().debug("Task [ " + this.getClass().getSimpleName() + " ]...Retry number " + Integer.toString(i) + "...");
		}
		getLog().error("Task [ " + this.getClass().getSimpleName() + " ]...JBoss hasn't started or the JMX connector is not up...");
		getLog().error("Task [ " + this.getClass().getSimpleName() + " ]...Gave up after " + Integer.toString(retries) + " attempts...");
		return false;
	}

	/**
	 * A single check. A connection error is treated as not shutting down, so an unreachable server
	 * reads as stopped.
	 */
	protected boolean isInShutdown() {
		try {
			if (jmxHelper.isInShutdown(getHostname(), getAdminPort(), getUsername(), getPassword()))
				return true;
		} catch (Exception e) {
			getLog().debug("Task [ " + this.getClass().getSimpleName() + " ]...Couldn't connect to JMX listener on port " + getAdminPort() + ", error: " + e.getClass().getName() + ":" + e.getMessage() + ", server is stopped.");
		}
		return false;
	}

	/**
	 * Polls isInShutdown up to retries times and returns true as soon as it reports false, which
	 * includes a server that cannot be reached at all. Otherwise it sleeps interval seconds per
	 * attempt and returns false after the last one; retries 0 returns false without checking.
	 */
	protected boolean isShutdown(int interval, int retries) {
		for (int i = 0; i < retries; i++) {
			if (!isInShutdown())
				return true;
			try {
				Thread.sleep(interval * 1000);
			} catch (InterruptedException e) {
			}
			getLog().debug("Task [ " + this.getClass().getSimpleName() + " ]...Server is still shutting down. Retry number " + Integer.toString(i) + "...");
		}
		getLog().error("Task [ " + this.getClass().getSimpleName() + " ]...JBoss hasn't shutdown...");
		getLog().error("Task [ " + this.getClass().getSimpleName() + " ]...Gave up after " + Integer.toString(retries) + " attempts...");
		return false;
	}
}
