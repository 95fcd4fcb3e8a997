/*
 * Supplies the Solaris variant of the administrator used by the binary orchestration code, built
 * on AbstractAdministrator. The user and group creation calls write an info line through Commons
 * Logging naming the user and group. The default MQ install path is the fixed /opt/mqm, and the
 * remaining overrides return null or have empty bodies.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SolarisAdministrator extends AbstractAdministrator {

	private static final Log log = LogFactory.getLog(SolarisAdministrator.class);
	
	@Override
	public void addGroupToUser(String user, String group) {
		log.info("Adding Group: " + group + " to user: " + user);
	}

	@Override
	public void createGroup(String group) {
		log.info("Creating Group: " + group);
	}

	@Override
	public void createUser(String user) {
		log.info("Creating User: " + user);
	}

	@Override
	public Boolean groupExists(String group) {
		return null;
	}

	@Override
	public Boolean isRoot() {
		return null;
	}

	@Override
	public Boolean userBelongsToGroup(String user, String group) {
		return null;
	}

	@Override
	public Boolean userExists(String user) {
		return null;
	}

	@Override
	public void createUserBelongingToGroup(String user, String group)
			throws Exception {
	}

	@Override
	public String verifyMQInstallation() throws Exception {
		return null;
	}

	@Override
	public String getDirectoryOwnership(String directory) throws Exception {
		return null;
	}

	@Override
	public void checkMQKernelParams() throws Exception {
	}

	@Override
	public void checkKernelParam(String kernelParam) throws Exception {
	}

	@Override
	public String getDefaultMQInstallPath() throws Exception {
		// Returned without looking at the file system, unlike the Windows variant, which probes
		// two directories.
		return "/opt/mqm";
	}

	@Override
	public String[] getGroupUsers(String group) throws Exception {
		return null;
	}

}
