package com.jalvilia.rapiddeploy.service.security.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.constants.SecurityConstants;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;
import com.jalvilia.rapiddeploy.exceptions.AllowedNodesLicenseException;
import com.jalvilia.rapiddeploy.exceptions.LicenseException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.license.Constants;
import com.jalvilia.rapiddeploy.license.LicenseManager;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.security.GroupRoleRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.compress.ZipArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * The security document (roles, env types, project groups), the current user's rights, system information and
 * maintenance, telemetry and the licence, whose checks are LicenseManager's.
 */
@Named("securityService")
public class SecurityServiceImpl extends AbstractService implements SecurityService {

	private static final Log log = LogFactory.getLog(SecurityServiceImpl.class);

	private static final String TELEMETRY_FILE = ".telemetry";
	private static final String TELEMETRY_ACCEPTED = "accepted";
	private static final String VERSION_KEY = "Implementation-Version";

	@Inject
	private GroupRoleRepository groupRoleRepository;

	@Inject
	private EnvironmentRepository environmentRepository;

	@Inject
	private ServerRepository serverRepository;

	// -- current user

	@Override
	public Security getCurrentUserSecurity() {
		UserDetail user = loadCurrentUser();
		return user == null ? new Security() : loadUserSecurity(user.getUsername());
	}

	@Override
	public void reloadCurrentUserSecurity() {
		UserDetail user = loadCurrentUser();
		if (user != null) {
			user.setSecurity(loadUserSecurity(user.getUsername()));
		}
	}

	@Override
	public boolean isCurrentUserAuthorized(Permission permission) {
		return isAuthorized(loadCurrentUser(), null, null, permission.getId());
	}

	@Override
	public boolean isCurrentUserAuthorized(Project project, Environment environment, Permission permission) {
		return isAuthorized(loadCurrentUser(), project != null ? project.getName() : null,
				environment != null ? environment.getEnvTypeName() : null, permission.getId());
	}

	@Override
	public boolean isCurrentUserAuthorized(String projectName, String envTypeName, Permission permission) {
		return isAuthorized(loadCurrentUser(), projectName, envTypeName, permission.getId());
	}

	@Override
	public boolean isCurrentUserAuthorized(String projectName, String envTypeName, String permissionId) {
		return isAuthorized(loadCurrentUser(), projectName, envTypeName, permissionId);
	}

	// -- roles (the security document is read on each call, so no result is cached)

	@Override
	public List<Role> findAllRoles(boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups, boolean cacheable) {
		return securityRepository.findRoles(fetchPermissions, fetchEnvTypes, fetchProjectGroups);
	}

	@Override
	public List<String> findAllRoleNames(boolean cacheable) {
		List<String> names = new ArrayList<>();
		for (Role role : securityRepository.findRoles(false, false, false)) {
			names.add(role.getName());
		}
		return names;
	}

	@Override
	public Role loadRole(String name, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups, boolean cacheable) {
		return securityRepository.loadRole(name, fetchPermissions, fetchEnvTypes, fetchProjectGroups);
	}

	@Override
	public List<Role> findRolesBySecurityGroup(String groupName, boolean fetchPermissions, boolean fetchEnvTypes,
			boolean fetchProjectGroups, boolean cacheable) {
		List<String> roleNames = groupRoleNames(groupName);
		return findRoles(role -> roleNames.contains(role.getName()), fetchPermissions, fetchEnvTypes, fetchProjectGroups);
	}

	@Override
	public List<Role> findRolesByProjectGroup(String projectGroupName, boolean fetchPermissions, boolean fetchEnvTypes,
			boolean fetchProjectGroups, boolean cacheable) {
		return findRoles(role -> role.getProjectGroupNames().contains(projectGroupName), fetchPermissions, fetchEnvTypes,
				fetchProjectGroups);
	}

	@Override
	public List<Role> findRolesByEnvTypep(String envTypeName, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups,
			boolean cacheable) {
		return findRoles(role -> role.getEnvTypeNames().contains(envTypeName), fetchPermissions, fetchEnvTypes, fetchProjectGroups);
	}

	@Override
	public List<Role> findRolesByPermission(String permissionId, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups,
			boolean cacheable) {
		return findRoles(role -> role.getPermissionIds().contains(permissionId), fetchPermissions, fetchEnvTypes, fetchProjectGroups);
	}

	private List<Role> findRoles(Predicate<Role> filter, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups) {
		List<Role> roles = securityRepository.findRoles(fetchPermissions, fetchEnvTypes, fetchProjectGroups);
		roles.removeIf(filter.negate());
		return roles;
	}

	private List<String> groupRoleNames(String groupName) {
		List<String> names = new ArrayList<>();
		for (GroupRole groupRole : groupRoleRepository.findRolesBySecurityGroup(groupName)) {
			names.add(groupRole.getRoleName());
		}
		return names;
	}

	@Override
	public List<Message> createRole(String name, boolean global, String help, List<String> permissionIds, List<String> securityGroupNames,
			List<String> projectGroupNames, List<String> envTypeNames) {
		String action = "Create Role";
		List<Message> msgs = new ArrayList<>();
		if (findAllRoleNames(false).contains(name)) {
			msgs.add(new Message(Severity.ERROR, action, "The role [" + name + "] already exists."));
			return msgs;
		}
		Role role = new Role();
		role.setName(name);
		saveRole(role, global, help, permissionIds, securityGroupNames, projectGroupNames, envTypeNames);
		msgs.add(new Message(Severity.INFO, action, "Role [" + name + "] was created."));
		return msgs;
	}

	@Override
	public List<Message> updateRole(String name, boolean global, String help, List<String> permissionIds, List<String> securityGroupNames,
			List<String> projectGroupNames, List<String> envTypeNames) {
		String action = "Update Role";
		List<Message> msgs = new ArrayList<>();
		saveRole(securityRepository.loadRole(name, false, false, false), global, help, permissionIds, securityGroupNames,
				projectGroupNames, envTypeNames);
		msgs.add(new Message(Severity.INFO, action, "Role [" + name + "] was updated."));
		return msgs;
	}

	private void saveRole(Role role, boolean global, String help, List<String> permissionIds, List<String> securityGroupNames,
			List<String> projectGroupNames, List<String> envTypeNames) {
		role.setGlobal(global);
		role.setHelp(help);
		replace(role.getPermissionIds(), permissionIds);
		replace(role.getProjectGroupNames(), projectGroupNames);
		replace(role.getEnvTypeNames(), envTypeNames);
		securityRepository.saveRole(role);
		setRoleGroups(role.getName(), securityGroupNames);
	}

	/**
	 * The role ends held by exactly the named security groups.
	 */
	private void setRoleGroups(String roleName, List<String> securityGroupNames) {
		for (Group group : groupRepository.findGroupsByRoleName(roleName)) {
			if (!securityGroupNames.contains(group.getName())) {
				List<String> roles = groupRoleNames(group.getName());
				roles.remove(roleName);
				groupRoleRepository.updateRoles(group, roles);
			}
		}
		for (String groupName : securityGroupNames) {
			List<String> roles = groupRoleNames(groupName);
			if (!roles.contains(roleName)) {
				roles.add(roleName);
				groupRoleRepository.updateRoles(groupRepository.loadGroupByName(groupName, false), roles);
			}
		}
	}

	private static void replace(List<String> target, List<String> values) {
		target.clear();
		target.addAll(values);
	}

	@Override
	public List<Message> deleteRole(String name) {
		String action = "Delete Role";
		List<Message> msgs = new ArrayList<>();
		securityRepository.deleteRole(securityRepository.loadRole(name, false, false, false));
		setRoleGroups(name, new ArrayList<String>());
		msgs.add(new Message(Severity.INFO, action, "Role [" + name + "] was deleted."));
		return msgs;
	}

	@Override
	public List<Permission> findAllPermissions() {
		return securityRepository.findAllPermissions();
	}

	// -- environment types

	@Override
	public List<EnvType> findAllEnvTypes(boolean cacheable) {
		return securityRepository.findEnvTypes();
	}

	@Override
	public List<EnvType> findEnvTypesByDeploymentApprovalGroup(String groupName, boolean cacheable) {
		List<EnvType> envTypes = securityRepository.findEnvTypes();
		envTypes.removeIf(envType -> !envType.getDeploymentApprovalGroups().contains(groupName));
		return envTypes;
	}

	@Override
	public List<EnvType> findEnvTypesByConfigurationApprovalGroup(String groupName, boolean cacheable) {
		List<EnvType> envTypes = securityRepository.findEnvTypes();
		envTypes.removeIf(envType -> !envType.getConfigurationApprovalGroups().contains(groupName));
		return envTypes;
	}

	@Override
	public List<Message> createEnvType(String name, boolean live, List<Integer> environmentIds, List<String> roleNames,
			List<String> deploymentApprovalGroupNames, List<String> configurationApprovalGroupNames) {
		String action = "Create Environment Type";
		List<Message> msgs = new ArrayList<>();
		for (EnvType envType : securityRepository.findEnvTypes()) {
			if (envType.getName().equals(name)) {
				msgs.add(new Message(Severity.ERROR, action, "The environment type [" + name + "] already exists."));
				return msgs;
			}
		}
		EnvType envType = new EnvType();
		envType.setName(name);
		saveEnvType(envType, live, environmentIds, roleNames, deploymentApprovalGroupNames, configurationApprovalGroupNames);
		msgs.add(new Message(Severity.INFO, action, "Environment type [" + name + "] was created."));
		return msgs;
	}

	@Override
	public List<Message> updateEnvType(String name, boolean live, List<Integer> environmentIds, List<String> roleNames,
			List<String> deploymentApprovalGroupNames, List<String> configurationApprovalGroupNames) {
		String action = "Update Environment Type";
		List<Message> msgs = new ArrayList<>();
		saveEnvType(securityRepository.loadEnvType(name), live, environmentIds, roleNames, deploymentApprovalGroupNames,
				configurationApprovalGroupNames);
		msgs.add(new Message(Severity.INFO, action, "Environment type [" + name + "] was updated."));
		return msgs;
	}

	/**
	 * The env type ends with exactly the given environments (by id), roles and approving groups.
	 */
	private void saveEnvType(EnvType envType, boolean live, List<Integer> environmentIds, List<String> roleNames,
			List<String> deploymentApprovalGroupNames, List<String> configurationApprovalGroupNames) {
		envType.setLive(live);
		replace(envType.getDeploymentApprovalGroups(), deploymentApprovalGroupNames);
		replace(envType.getConfigurationApprovalGroups(), configurationApprovalGroupNames);
		securityRepository.saveEnvType(envType);
		for (Role role : securityRepository.findRoles(false, false, false)) {
			if (setMember(role.getEnvTypeNames(), envType.getName(), roleNames.contains(role.getName()))) {
				securityRepository.saveRole(role);
			}
		}
		for (Environment environment : environmentRepository.loadEnvironmentsByEnvType(envType)) {
			if (!environmentIds.contains(environment.getId())) {
				environment.setEnvTypeName(null);
				environmentRepository.save(environment);
			}
		}
		for (Integer id : environmentIds) {
			Environment environment = environmentRepository.loadEnvironmentById(id);
			if (!envType.getName().equals(environment.getEnvTypeName())) {
				environment.setEnvTypeName(envType.getName());
				environmentRepository.save(environment);
			}
		}
	}

	private static boolean setMember(List<String> names, String name, boolean member) {
		if (member) {
			return !names.contains(name) && names.add(name);
		}
		return names.remove(name);
	}

	@Override
	public List<Message> deleteEnvType(String name) {
		String action = "Delete Environment Type";
		List<Message> msgs = new ArrayList<>();
		EnvType envType = securityRepository.loadEnvType(name);
		saveEnvType(envType, envType.isLive(), new ArrayList<Integer>(), new ArrayList<String>(), envType.getDeploymentApprovalGroups(),
				envType.getConfigurationApprovalGroups());
		securityRepository.deleteEnvType(envType);
		msgs.add(new Message(Severity.INFO, action, "Environment type [" + name + "] was deleted."));
		return msgs;
	}

	// -- project groups

	@Override
	public List<ProjectGroup> findAllProjectGroups(boolean cacheable) {
		return securityRepository.findProjGroups();
	}

	@Override
	public List<Message> createProjectGroup(String name, List<String> projectNames, List<String> roleNames) {
		String action = "Create Project Group";
		List<Message> msgs = new ArrayList<>();
		for (ProjectGroup projectGroup : securityRepository.findProjGroups()) {
			if (projectGroup.getName().equals(name)) {
				msgs.add(new Message(Severity.ERROR, action, "The project group [" + name + "] already exists."));
				return msgs;
			}
		}
		ProjectGroup projectGroup = new ProjectGroup();
		projectGroup.setName(name);
		saveProjectGroup(projectGroup, projectNames, roleNames);
		msgs.add(new Message(Severity.INFO, action, "Project group [" + name + "] was created."));
		return msgs;
	}

	@Override
	public List<Message> updateProjectGroup(String name, List<String> projectNames, List<String> roleNames) {
		String action = "Update Project Group";
		List<Message> msgs = new ArrayList<>();
		saveProjectGroup(securityRepository.loadProjGroup(name), projectNames, roleNames);
		msgs.add(new Message(Severity.INFO, action, "Project group [" + name + "] was updated."));
		return msgs;
	}

	/**
	 * The project group ends with exactly the given projects and roles.
	 */
	private void saveProjectGroup(ProjectGroup projectGroup, List<String> projectNames, List<String> roleNames) {
		replace(projectGroup.getProjects(), projectNames);
		securityRepository.saveProjGroup(projectGroup);
		for (Role role : securityRepository.findRoles(false, false, false)) {
			if (setMember(role.getProjectGroupNames(), projectGroup.getName(), roleNames.contains(role.getName()))) {
				securityRepository.saveRole(role);
			}
		}
	}

	@Override
	public List<Message> deleteProjectGroup(String name) {
		String action = "Delete Project Group";
		List<Message> msgs = new ArrayList<>();
		securityRepository.deleteProjGroup(securityRepository.loadProjGroup(name));
		msgs.add(new Message(Severity.INFO, action, "Project group [" + name + "] was deleted."));
		return msgs;
	}

	@Override
	public List<Message> addProjectsToProjectGroup(String name, List<String> projectNames) {
		String action = "Add Projects to Project Group";
		List<Message> msgs = new ArrayList<>();
		ProjectGroup projectGroup = securityRepository.loadProjGroup(name);
		for (String projectName : projectNames) {
			setMember(projectGroup.getProjects(), projectName, true);
		}
		securityRepository.saveProjGroup(projectGroup);
		msgs.add(new Message(Severity.INFO, action, "Projects " + projectNames + " were added to the project group [" + name + "]."));
		return msgs;
	}

	@Override
	public List<Message> removeProjectsFromProjectGroup(String name, List<String> projectNames) {
		String action = "Remove Projects from Project Group";
		List<Message> msgs = new ArrayList<>();
		ProjectGroup projectGroup = securityRepository.loadProjGroup(name);
		projectGroup.getProjects().removeAll(projectNames);
		securityRepository.saveProjGroup(projectGroup);
		msgs.add(new Message(Severity.INFO, action, "Projects " + projectNames + " were removed from the project group [" + name + "]."));
		return msgs;
	}

	// -- system

	@Override
	public List<EnvironmentProperty> getSystemInfo(Map<String, String> manifestDetails, String projectStage) {
		return getSystemInfo(manifestDetails, projectStage, null);
	}

	@Override
	public List<EnvironmentProperty> getSystemInfo(Map<String, String> manifestDetails, String projectStage, Date releaseDate) {
		Runtime runtime = Runtime.getRuntime();
		List<EnvironmentProperty> info = new ArrayList<>();
		info.add(new EnvironmentProperty("Version", manifestDetails.get(VERSION_KEY)));
		if (releaseDate != null) {
			info.add(new EnvironmentProperty("Release Date", DateFormat.getDateInstance().format(releaseDate)));
		}
		info.add(new EnvironmentProperty("Project Stage", projectStage));
		info.add(new EnvironmentProperty("MV_HOME", OsUtils.getMvHome()));
		info.add(new EnvironmentProperty("Java", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
		info.add(new EnvironmentProperty("Java Home", OsUtils.getJavaHome()));
		info.add(new EnvironmentProperty("Operating System", OsUtils.getOsName() + " " + OsUtils.getOsVersion()));
		info.add(new EnvironmentProperty("Operating System User", OsUtils.getUserName()));
		info.add(new EnvironmentProperty("Processors", String.valueOf(runtime.availableProcessors())));
		info.add(new EnvironmentProperty("Memory (free/total/max MB)",
				runtime.freeMemory() / 1048576 + "/" + runtime.totalMemory() / 1048576 + "/" + runtime.maxMemory() / 1048576));
		info.add(new EnvironmentProperty("Database", PropertyCache.getProperty("rapiddeploy.datasource.url")));
		info.add(new EnvironmentProperty("Active Nodes", String.valueOf(serverRepository.countAllActiveNodes())));
		String license;
		try {
			checkLicense();
			license = "Valid";
		} catch (LicenseException e) {
			license = e.getMessage();
		}
		info.add(new EnvironmentProperty("License", license));
		return info;
	}

	/**
	 * The settings in force, by key; the values of password settings are masked.
	 */
	@Override
	public List<EnvironmentProperty> getRapidDeployProperties() {
		Properties properties = PropertyCache.getProperties();
		List<EnvironmentProperty> list = new ArrayList<>();
		for (String key : new TreeSet<>(properties.stringPropertyNames())) {
			boolean secret = StringUtils.containsAnyIgnoreCase(key, "password", "pwd");
			list.add(new EnvironmentProperty(key, secret ? SecurityConstants.NOT_A_PASSWORD : properties.getProperty(key)));
		}
		return list;
	}

	/**
	 * The file that the root logger writes to, or null when it writes to no file.
	 */
	@Override
	public File getSystemLogFile() {
		Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
		while (appenders.hasMoreElements()) {
			Appender appender = (Appender) appenders.nextElement();
			if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null) {
				return new File(((FileAppender) appender).getFile());
			}
		}
		return null;
	}

	/**
	 * Zips the configuration kept under MV_HOME (all but the users folder, which holds the database and the
	 * licence store, and the backups folder) into a new backup file in the folder.
	 */
	@Override
	public List<Message> doBackup(UserDetail user, String path) {
		String action = "Backup";
		List<Message> msgs = new ArrayList<>();
		File folder = new File(path);
		File backup = new File(folder, "backup-" + getGlobalConfig().createDateForLogName() + ".zip");
		List<File> files = new ArrayList<>();
		File[] children = new File(OsUtils.getMvHome()).listFiles();
		for (File child : children == null ? new File[0] : children) {
			if (!Arrays.asList("users", "backups").contains(child.getName()) && !child.equals(folder)) {
				files.add(child);
			}
		}
		try {
			FileUtils.forceMkdir(folder);
			ZipArchiveFileHelper.createNewZip(backup, files);
			msgs.add(new Message(Severity.INFO, action, "The configuration was backed up to [" + backup.getAbsolutePath() + "]."));
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, action, e.getMessage(), e));
		}
		return msgs;
	}

	/**
	 * Expands a backup (the file, or the newest backup in the folder) over MV_HOME.
	 */
	@Override
	public List<Message> doRestore(UserDetail user, String path) {
		String action = "Restore";
		List<Message> msgs = new ArrayList<>();
		File backup = new File(path);
		if (backup.isDirectory()) {
			File[] backups = backup.listFiles((dir, name) -> name.startsWith("backup-") && name.endsWith(".zip"));
			Arrays.sort(backups == null ? new File[0] : backups);
			backup = backups == null || backups.length == 0 ? null : backups[backups.length - 1];
		}
		if (backup == null || !backup.isFile()) {
			msgs.add(new Message(Severity.ERROR, action, "No backup found at [" + path + "]."));
			return msgs;
		}
		FileServices.expandFile(backup, new File(OsUtils.getMvHome()));
		msgs.add(new Message(Severity.INFO, action, "The configuration was restored from [" + backup.getAbsolutePath() + "]."));
		return msgs;
	}

	/**
	 * The release date that the manifest carries (Release-Date, yyyy-MM-dd), or null.
	 */
	@Override
	public Date findReleaseDate(Map<String, String> manifestDetails) {
		try {
			String date = manifestDetails.get("Release-Date");
			return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(date);
		} catch (ParseException e) {
			log.warn("Unreadable release date: " + e.getMessage());
			return null;
		}
	}

	/**
	 * No release feed is known to this server, so no newer release is ever reported.
	 */
	@Override
	public boolean hasNewReleaseAvailable(Map<String, String> manifestDetails, Date releaseDate) {
		return false;
	}

	/**
	 * The super user's answer is kept in MV_HOME: accepted for good, or rejected for the version then running,
	 * so that it is asked again on the next version.
	 */
	@Override
	public boolean isTelemetryPending(Map<String, String> manifestDetails) {
		File file = getTelemetryFile();
		if (!file.isFile()) {
			return true;
		}
		try {
			String answer = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim();
			return !TELEMETRY_ACCEPTED.equals(answer) && !answer.equals(String.valueOf(manifestDetails.get(VERSION_KEY)));
		} catch (IOException e) {
			throw new RapidDeployException("Cannot read [" + file + "]: " + e.getMessage(), e);
		}
	}

	@Override
	public void acceptTelemetry() {
		writeTelemetry(TELEMETRY_ACCEPTED);
	}

	@Override
	public void rejectTelemetry(Map<String, String> manifestDetails) {
		writeTelemetry(String.valueOf(manifestDetails.get(VERSION_KEY)));
	}

	private void writeTelemetry(String answer) {
		File file = getTelemetryFile();
		try {
			FileUtils.writeStringToFile(file, answer, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RapidDeployException("Cannot write [" + file + "]: " + e.getMessage(), e);
		}
	}

	private File getTelemetryFile() {
		return new File(OsUtils.getMvHome() + File.separator + Constants.USERS + File.separator + OsUtils.getUserName(), TELEMETRY_FILE);
	}

	// -- licence

	/**
	 * Fails when LicenseManager holds no valid licence, and with AllowedNodesLicenseException when more
	 * nodes are active than the licences allow. The current user learns the number of active nodes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void checkLicense() throws LicenseException {
		Map<Object, Object> result = (Map<Object, Object>) license(() -> LicenseManager.getInstance().check());
		Integer allowedNodes = (Integer) result.get(Constants.ALLOWED_NODES);
		int activeNodes = serverRepository.countAllActiveNodes();
		UserDetail user = loadCurrentUser();
		if (user != null) {
			user.setActiveNodes(activeNodes);
		}
		if (allowedNodes != null && activeNodes > allowedNodes) {
			throw new AllowedNodesLicenseException(Constants.LL01);
		}
	}

	@Override
	public void submitLicense(String serial, String token, String signature) throws LicenseException {
		license(() -> LicenseManager.getInstance().submit(serial, token, signature));
	}

	@Override
	public void destroyLicense() throws LicenseException {
		license(() -> LicenseManager.getInstance().destroy());
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Object> getLicenseShortInfo() throws LicenseException {
		return (List<Object>) license(() -> LicenseManager.getInstance().shortInfo());
	}

	/**
	 * The licence that expires first among those still running: its allowed nodes (null: unlimited) and its
	 * expiration date; empty when none runs.
	 */
	@Override
	public List<Object> getLicenseExpirationInfo() throws LicenseException {
		List<Object> info = new ArrayList<>();
		Date now = new Date();
		for (List<Object> module : licenseParts(2)) {
			Date expiration = (Date) module.get(1);
			if (expiration.after(now) && (info.isEmpty() || expiration.before((Date) info.get(1)))) {
				info.clear();
				info.add(StringUtils.isNumeric((String) module.get(5)) ? Integer.valueOf((String) module.get(5)) : null);
				info.add(expiration);
			}
		}
		return info;
	}

	@Override
	public List<EnvironmentProperty> getLicenseInfo(Locale locale) throws LicenseException {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		List<EnvironmentProperty> info = new ArrayList<>();
		List<List<Object>> modules = licenseParts(2);
		List<List<Object>> endUsers = licenseParts(1);
		for (int i = 0; i < modules.size(); i++) {
			List<Object> module = modules.get(i);
			info.add(new EnvironmentProperty("Serial", (String) module.get(0)));
			info.add(new EnvironmentProperty("License Expiration", format.format((Date) module.get(1))));
			info.add(new EnvironmentProperty("Maintenance Expiration", module.get(2) == null ? null : format.format((Date) module.get(2))));
			info.add(new EnvironmentProperty("License Type", (String) module.get(4)));
			info.add(new EnvironmentProperty("Allowed Nodes", (String) module.get(5)));
			info.add(new EnvironmentProperty("Submission Date", module.get(6) == null ? null : format.format((Date) module.get(6))));
			addPerson(info, endUsers.get(i), "Subject Name", "Company Name", "Address", "City", "Country", "Post Code", "Email", "Phone");
		}
		return info;
	}

	@Override
	public List<EnvironmentProperty> getLicenseContactInfo(Locale locale) throws LicenseException {
		List<EnvironmentProperty> info = new ArrayList<>();
		for (List<Object> contact : licenseParts(0)) {
			addPerson(info, contact, "Name", "Address", "City", "Country", "Post Code", "Email", "Phone");
		}
		return info;
	}

	/**
	 * The fields after the serial, under the given keys.
	 */
	private static void addPerson(List<EnvironmentProperty> info, List<Object> person, String... keys) {
		for (int i = 0; i < keys.length; i++) {
			info.add(new EnvironmentProperty(keys[i], (String) person.get(i + 1)));
		}
	}

	/**
	 * One part of each licence of LicenseManager's long info: 0 contact, 1 end user, 2 licensed module.
	 */
	@SuppressWarnings("unchecked")
	private List<List<Object>> licenseParts(int part) throws LicenseException {
		List<List<Object>> parts = new ArrayList<>();
		for (Object license : (List<Object>) license(() -> LicenseManager.getInstance().longInfo())) {
			parts.add((List<Object>) ((List<Object>) license).get(part));
		}
		return parts;
	}

	@Override
	public boolean isCommunityLicense() {
		return Constants.COMMUNITY_CODE.equals(limitCode());
	}

	@Override
	public boolean isJalviLiaCloudLicense() {
		return Constants.JALVILIA_CLOUD_CODE.equals(limitCode());
	}

	private Object limitCode() {
		try {
			return ((Map<?, ?>) license(() -> LicenseManager.getInstance().check())).get(Constants.LIMIT_CODE);
		} catch (LicenseException e) {
			return null;
		}
	}

	private interface LicenseCall {
		Object call() throws Exception;
	}

	/**
	 * Runs a LicenseManager call; its failures other than LicenseException become RapidDeployException.
	 */
	private static Object license(LicenseCall call) throws LicenseException {
		try {
			return call.call();
		} catch (LicenseException e) {
			throw e;
		} catch (Exception e) {
			throw new RapidDeployException("License error: " + e.getMessage(), e);
		}
	}
}
