/*
 * Windows administrator that treats every user, group and root check as satisfied: each Boolean
 * query here returns true, the creation and kernel-parameter calls do nothing, and directory
 * ownership is always reported as mqm:mqm. getDefaultMQInstallPath is the one method that inspects
 * the machine.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import java.io.File;

public class WindowsAdministrator extends AbstractAdministrator {

	@Override
	public Boolean isRoot() {
		return true;
	}
	
	@Override
	public Boolean userExists(String user) {
		return true;
	}

	@Override
	public void createUser(String user) {
	}

	@Override
	public void createUserBelongingToGroup(String user, String group) throws Exception {
	}

	@Override
	public Boolean groupExists(String group) {
		return true;
	}

	@Override
	public void createGroup(String group) {
	}

	@Override
	public Boolean userBelongsToGroup(String user, String group) {
		return true;
	}

	@Override
	public void addGroupToUser(String user, String group) {
	}

	@Override
	public String getDirectoryOwnership(String directory) {
		return "mqm:mqm";
	}
	
	@Override
	public void checkMQKernelParams() throws Exception {
		
	}

	@Override
	public void checkKernelParam(String kernelParam) throws Exception {

	}
	
	@Override
	public String getDefaultMQInstallPath() throws Exception {
		String defaultPath = "C:\\Program Files\\IBM\\WebSphere MQ";
		/* Checks for both the 32-bit and 64-bit windows directories */
		if (!(new File(defaultPath).isDirectory())) {
			defaultPath = "C:\\Program Files (x86)\\IBM\\WebSphere MQ";
		}
		return defaultPath;
	}

	@Override
	public String[] getGroupUsers(String group) throws Exception {
		return null;
	}

	@Override
	public String getUsersHomeDirectory(String user) throws Exception {
		return null;
	}
}
