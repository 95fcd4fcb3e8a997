package com.jalvilia.rapiddeploy.service.security;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;
import com.jalvilia.rapiddeploy.exceptions.LicenseException;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Roles, environment types, project groups and permissions (the security document), the current
 * user's rights, system information and maintenance, telemetry and the licence.
 * The fetch flags of the role finders fill in each role's permissions, env types and project groups;
 * the last flag of the finders says whether a cached result may be used.
 */
public interface SecurityService {

	// -- current user

	public UserDetail loadCurrentUser();

	public Security getCurrentUserSecurity();

	public void reloadCurrentUserSecurity();

	public boolean isCurrentUserAuthorized(Permission permission);

	public boolean isCurrentUserAuthorized(Project project, Environment environment, Permission permission);

	public boolean isCurrentUserAuthorized(String projectName, String envTypeName, Permission permission);

	public boolean isCurrentUserAuthorized(String projectName, String envTypeName, String permissionId);

	// -- roles

	public List<Role> findAllRoles(boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups, boolean cacheable);

	public List<String> findAllRoleNames(boolean cacheable);

	public Role loadRole(String name, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups, boolean cacheable);

	public List<Role> findRolesBySecurityGroup(String groupName, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups, boolean cacheable);

	public List<Role> findRolesByProjectGroup(String projectGroupName, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups, boolean cacheable);

	public List<Role> findRolesByEnvTypep(String envTypeName, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups, boolean cacheable);

	public List<Role> findRolesByPermission(String permissionId, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups, boolean cacheable);

	public List<Message> createRole(String name, boolean global, String help, List<String> permissionIds, List<String> securityGroupNames,
			List<String> projectGroupNames, List<String> envTypeNames);

	public List<Message> updateRole(String name, boolean global, String help, List<String> permissionIds, List<String> securityGroupNames,
			List<String> projectGroupNames, List<String> envTypeNames);

	public List<Message> deleteRole(String name);

	public List<Permission> findAllPermissions();

	// -- environment types

	public List<EnvType> findAllEnvTypes(boolean cacheable);

	public List<EnvType> findEnvTypesByDeploymentApprovalGroup(String groupName, boolean cacheable);

	public List<EnvType> findEnvTypesByConfigurationApprovalGroup(String groupName, boolean cacheable);

	public List<Message> createEnvType(String name, boolean live, List<Integer> environmentIds, List<String> roleNames,
			List<String> deploymentApprovalGroupNames, List<String> configurationApprovalGroupNames);

	public List<Message> updateEnvType(String name, boolean live, List<Integer> environmentIds, List<String> roleNames,
			List<String> deploymentApprovalGroupNames, List<String> configurationApprovalGroupNames);

	public List<Message> deleteEnvType(String name);

	// -- project groups

	public List<ProjectGroup> findAllProjectGroups(boolean cacheable);

	public List<Message> createProjectGroup(String name, List<String> projectNames, List<String> roleNames);

	public List<Message> updateProjectGroup(String name, List<String> projectNames, List<String> roleNames);

	public List<Message> deleteProjectGroup(String name);

	public List<Message> addProjectsToProjectGroup(String name, List<String> projectNames);

	public List<Message> removeProjectsFromProjectGroup(String name, List<String> projectNames);

	// -- system

	public List<EnvironmentProperty> getSystemInfo(Map<String, String> manifestDetails, String projectStage);

	public List<EnvironmentProperty> getSystemInfo(Map<String, String> manifestDetails, String projectStage, Date releaseDate);

	public List<EnvironmentProperty> getRapidDeployProperties();

	public File getSystemLogFile();

	public List<Message> doBackup(UserDetail user, String path);

	public List<Message> doRestore(UserDetail user, String path);

	public Date findReleaseDate(Map<String, String> manifestDetails);

	public boolean hasNewReleaseAvailable(Map<String, String> manifestDetails, Date releaseDate);

	public boolean isTelemetryPending(Map<String, String> manifestDetails);

	public void acceptTelemetry();

	public void rejectTelemetry(Map<String, String> manifestDetails);

	// -- licence

	public void checkLicense() throws LicenseException;

	public void submitLicense(String serial, String token, String signature) throws LicenseException;

	public void destroyLicense() throws LicenseException;

	public List<Object> getLicenseShortInfo() throws LicenseException;

	public List<Object> getLicenseExpirationInfo() throws LicenseException;

	public List<EnvironmentProperty> getLicenseInfo(Locale locale) throws LicenseException;

	public List<EnvironmentProperty> getLicenseContactInfo(Locale locale) throws LicenseException;

	public boolean isCommunityLicense();

	public boolean isJalviLiaCloudLicense();
}
