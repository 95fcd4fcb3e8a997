/*
 * Declares the contract for administrator objects. It covers queries about root access, users,
 * groups, directory ownership, home directories, file systems and the MQ installation, plus
 * commands that create users and groups, change ownership, check kernel parameters and run a
 * command line. Every method may throw a checked Exception.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

/**
 * Interface holding all the methods required to perform any systems 
 * administrator tasks like running commands 
 *
 */
public interface SystemsAdministerable {
	
	/**
	 * Queries return Boolean objects, so an implementation can answer null as well as true or
	 * false, and unboxing a null result throws NullPointerException.
	 */
	public Boolean isRoot() throws Exception;
	
	public Boolean userExists(String user) throws Exception;
	
	public void createUser(String user) throws Exception;

	public void createUserBelongingToGroup(String user, String group) throws Exception;

	public Boolean groupExists(String group) throws Exception;

	public void createGroup(String group) throws Exception;

	public Boolean userBelongsToGroup(String user, String group) throws Exception;

	public Boolean userHasPrimaryGroup(String user, String group) throws Exception;

	public void addGroupToUser(String user, String group) throws Exception;
	
	public String getDirectoryOwnership(String directory) throws Exception;

	/**
	 * Takes user and group as separate arguments, while getDirectoryOwnership returns one string;
	 * the Windows administrator returns it in user:group form.
	 */
	public void changeDirectoryOwnership(String directory, String user, String group) throws Exception;
	
	public String getDefaultMQInstallPath() throws Exception;
	
	public String verifyMQInstallation() throws Exception;
	
	public void checkKernelParam(String kernelParam) throws Exception;
	
	public void checkMQKernelParams() throws Exception;
	
	public String getMQversion() throws Exception;
	
	public String dltmqlnk() throws Exception;
	
	public String verifyMQInstallation(String path) throws Exception;

	public String[] getGroupUsers(String group) throws Exception;

	public String getUsersHomeDirectory(String user) throws Exception;
	
	public Boolean fileSystemExists(String fileSystem) throws Exception;
	
	public String runCommand(String fileAndArgs, Boolean log) throws Exception;
}
