package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractSnapshotTask;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.Domain;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.JBossServer;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.ServerInfo;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for the JBoss EAP / WildFly tasks: the server that the task parameters describe (the same
 * parameters that JBossCliTask hands to its child process), archive expansion and the snapshot of
 * the installation.
 */
public abstract class AbstractJBossTask extends AbstractSnapshotTask {

	@Override
	public String getEnvironmentProductType() {
		return "JBoss EAP domain";
	}

	/**
	 * The server of the task parameters; standaloneServer defaults to true, a domain server gets a
	 * new Domain. checkDirs makes the installation directories be checked.
	 */
	protected JBossServer getJBossServer(boolean checkDirs) {
		boolean standalone = BooleanUtils.getSafeValue(StringUtils.defaultIfBlank(getParameter("standaloneServer"), "true"));
		ServerInfo serverInfo = new ServerInfo(checkDirs, getParameter("javaHome"), getParameter("jbossHome"), standalone,
				getParameter("hostname"), getParameter("port"), getParameter("username"), getParameter("password"),
				getParameter("jbossBaseDir"), getParameter("jbossModulesDir"), getParameter("jbossBundlesDir"),
				getTaskParameterAsString("jvmArgs"), getParameter("serverConfig"), getParameter("jbossSocketBindingPortOffset"),
				standalone ? null : new Domain(), getParameter("productName"), getParameter("productVersion"),
				getParameter("releaseVersion"), getParameter("jbossBindAddressMgmt"), getParameter("jbossBindAddress"),
				getParameter("jbossUnsecuredBindAddress"), getParameter("jbossDefaultMulticastAddress"),
				getParameter("jbossMessagingGroupAddress"), getParameter("jbossMessagingGroupPort"),
				getParameter("jbossServerLogDir"));
		return standalone ? JBossServer.createStandaloneServer(serverInfo) : JBossServer.createDomainServer(serverInfo);
	}

	/** The log4j file of the job (its "log4j" argument), or null. */
	protected File getLog4JFile() {
		String log4j = getJobParameter("log4j");
		return StringUtils.isBlank(log4j) ? null : new File(log4j);
	}

	/** Expands the archive of the given type into the directory. */
	protected void doZipUnzip(ArchiveType type, File archive, File directory) {
		FileServices.expandFile(archive, directory, type.name());
	}

	private String getParameter(String name) {
		return StringUtils.trimToNull(getTaskParameterAsString(name));
	}
}
