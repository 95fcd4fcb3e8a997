/*
 * Serves security settings kept in the Security object from Security.getCurrentInstance() rather
 * than in JPA tables: roles, project groups and environment types, plus the fixed permission
 * catalogue in Permissions.ALL_CATEGORIES. Overloads that take a Security work on that instance;
 * the others fetch the current one and wrap failures in RapidDeployException, except not-found
 * results, which pass through. Save and delete methods change the current instance's collections
 * and then call writeFile. Role lookups can fill a role's permission, environment type and project
 * group objects from its stored ids and names.
 */
package com.jalvilia.rapiddeploy.repository.security.impl;

import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.PermissionCategory;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

@Named("securityRepository")
public class SecurityRepositoryImpl implements SecurityRepository, Serializable {

	/** Serial Version UID. */
	private static final long serialVersionUID = -8822994549408161003L;
	
	private static final Log log = LogFactory.getLog(SecurityRepositoryImpl.class);


	/* Public Methods */

	@Override
	public Security checkSecurity() {
		if (log.isDebugEnabled()) {
			log.debug("checkSecurity");
		}
		// Returns null when the file is missing or loading fails; a load failure also backs up the
		// file, and a failed backup is only logged.
		if (getSecurityFile().exists()) {
			try {
				Security security = Security.getCurrentInstance();
				if (log.isDebugEnabled()) {
					log.debug("Security Check OK!");
				}
				return security;
			} catch (Exception e) {
				log.warn("Security Checking FAILED, ERROR [" + e.getMessage() + "].", e);
				try {
					FileServices.backup(getSecurityFile());
				} catch (IOException e1) {
					log.warn("Security File Backup FAILED, ERROR [" + e1.getMessage() + "].", e1);

				}
			}
		} else {
			log.warn("Security Checking FAILED, security file [" + getSecurityFile().getAbsolutePath() + "] does not exist.");
		}

		return null;
	}

	@Override
	public List<PermissionCategory> findPermissionCategories() {
		// Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
		// remove entries.
		return Arrays.asList(Permissions.ALL_CATEGORIES);
	}

	@Override
	public List<Permission> findPermissionsByCategory(String categoryName) {
		for (PermissionCategory category : Permissions.ALL_CATEGORIES) {
			if (category.getName().equals(categoryName)) {
				return category.getPermissions();
			}
		}
		// Reached only when no category name equals the argument; the 1 is the expected result
		// size.
		throw new EmptyResultDataAccessException("Security Permission Category not found for id [" + categoryName + "]", 1);
	}

	@Override
	public List<Permission> findAllPermissions() {
		List<Permission> permissions = new ArrayList<>();
		for (PermissionCategory category : Permissions.ALL_CATEGORIES) {
			permissions.addAll(category.getPermissions());
		}
		return permissions;
	}

	@Override
	public List<Role> findRoles(boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups) {
		try {
			return findRoles(Security.getCurrentInstance(), fetchPermissions, fetchEnvTypes, fetchProjectGroups);
		} catch (Exception e) {
			throw new RapidDeployException("Error on loading security data", e);
		}
	}

	@Override
	public List<Role> findRoles(Security security, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups) {
		// Only the list is new; the Role objects are shared with the Security instance, so filling
		// below changes them there too.
		List<Role> roles = new ArrayList<>(security.getRoles());
		if (fetchPermissions || fetchEnvTypes || fetchProjectGroups) {
			for (Role role : roles) {
				// Filling happens only while the collection is empty, so a filled role is not
				// scanned again. Each permission id walks a freshly built list of all permissions;
				// ids with no match add nothing.
				if (fetchPermissions && role.getPermissions().isEmpty()) { // to fill
					for (String permissionId : role.getPermissionIds()) {
						for (Permission permission : findAllPermissions()) {
							if (permission.getId().equals(permissionId)) {
								role.getPermissions().add(permission);
							}
						}
					}
				}
				// Environment types are matched by name against the given Security, not the
				// current instance.
				if (fetchEnvTypes && role.getEnvTypes().isEmpty()) { // to fill
					for (String envTypeName : role.getEnvTypeNames()) {
						for (EnvType envType : security.getEnvTypes()) {
							if (envType.getName().equals(envTypeName)) {
								role.getEnvTypes().add(envType);
							}
						}
					}
				}
				// Project groups are filled the same way, matched by name against the given
				// Security.
				if (fetchProjectGroups && role.getProjectGroups().isEmpty()) { // to fill
					for (String projectGroupName : role.getProjectGroupNames()) {
						for (ProjectGroup projectGroup : security.getProjectGroups()) {
							if (projectGroup.getName().equals(projectGroupName)) {
								role.getProjectGroups().add(projectGroup);
							}
						}
					}
				}
			}
		}
		return roles;
	}

	@Override
	public Role loadRole(String roleName, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups) {
		try {
			return loadRole(Security.getCurrentInstance(), roleName, fetchPermissions, fetchEnvTypes, fetchProjectGroups);
		} catch (final EmptyResultDataAccessException e) {
			// Not-found is rethrown unchanged so callers can tell it apart from load failures,
			// which are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RapidDeployException("Error on loading security data", e);
		}
	}

	@Override
	public Role loadRole(Security security, String roleName, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups) {
		Collection<Role> roles = security.getRoles();
		for (Role role : roles) {
			// The first role with an equal name is filled under the same rules as findRoles and
			// returned.
			if (role.getName().equals(roleName)) {
				if (fetchPermissions && role.getPermissions().isEmpty()) { // to fill
					for (String permissionId : role.getPermissionIds()) {
						for (Permission permission : findAllPermissions()) {
							if (permission.getId().equals(permissionId)) {
								role.getPermissions().add(permission);
							}
						}
					}
				}
				if (fetchEnvTypes && role.getEnvTypes().isEmpty()) { // to fill
					for (String envTypeName : role.getEnvTypeNames()) {
						for (EnvType envType : security.getEnvTypes()) {
							if (envType.getName().equals(envTypeName)) {
								role.getEnvTypes().add(envType);
							}
						}
					}
				}
				if (fetchProjectGroups && role.getProjectGroups().isEmpty()) { // to fill
					for (String projectGroupName : role.getProjectGroupNames()) {
						for (ProjectGroup projectGroup : security.getProjectGroups()) {
							if (projectGroup.getName().equals(projectGroupName)) {
								role.getProjectGroups().add(projectGroup);
							}
						}
					}
				}
				return role;
			}
		}
		throw new EmptyResultDataAccessException("Security Role not found for id [" + roleName + "]", 1);
	}

	@Override
	public void saveRole(Role role) {
		Security security = Security.getCurrentInstance();
		// Remove then add replaces an equal role with the passed object, or simply adds it when
		// none matches; writeFile then persists the whole Security.
		security.getRoles().remove(role);
		security.getRoles().add(role);
		security.writeFile();
	}

	@Override
	public void deleteRole(Role role) {
		Security security = Security.getCurrentInstance();
		// The file is written only when a role was actually removed; otherwise nothing is saved
		// and not-found is thrown.
		if (security.getRoles().remove(role)) {
			security.writeFile();
		} else {
			throw new EmptyResultDataAccessException("Security Role not found for name [" + role.getName() + "]", 1);
		}
	}

	@Override
	public List<ProjectGroup> findProjGroups() {
		try {
			return findProjGroups(Security.getCurrentInstance());
		} catch (Exception e) {
			throw new RapidDeployException("Error on loading security data", e);
		}
	}

	@Override
	public List<ProjectGroup> findProjGroups(Security security) {
		return new ArrayList<>(security.getProjectGroups());
	}

	@Override
	public List<ProjectGroup> findProjGroups(String projectName) {
		try {
			return findProjGroups(Security.getCurrentInstance(), projectName);
		} catch (Exception e) {
			throw new RapidDeployException("Error on loading security data", e);
		}
	}

	@Override
	public List<ProjectGroup> findProjGroups(Security security, String projectName) {
		List<ProjectGroup> projectGroups = new ArrayList<>();
		for (ProjectGroup projectGroup : findProjGroups(security)) {
			// A project group is included when its project list contains the exact project name.
			if (projectGroup.getProjects().contains(projectName)) {
				projectGroups.add(projectGroup);
			}
		}
		return projectGroups;
	}

	@Override
	public ProjectGroup loadProjGroup(String projGroupName) {
		try {
			return loadProjGroup(Security.getCurrentInstance(), projGroupName);
		} catch (final EmptyResultDataAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new RapidDeployException("Error on loading security data", e);
		}
	}

	@Override
	public ProjectGroup loadProjGroup(Security security, String projGroupName) {
		Collection<ProjectGroup> projGroups = security.getProjectGroups();
		for (ProjectGroup projGroup : projGroups) {
			if (projGroup.getName().equals(projGroupName)) {
				return projGroup;
			}
		}
		throw new EmptyResultDataAccessException("Project Group not found for id [" + projGroupName + "]", 1);
	}

	@Override
	public void saveProjGroup(ProjectGroup projGroup) {
		Security security = Security.getCurrentInstance();
		security.getProjectGroups().remove(projGroup);
		security.getProjectGroups().add(projGroup);
		security.writeFile();
	}

	@Override
	public void deleteProjGroup(ProjectGroup projGroup) {
		Security security = Security.getCurrentInstance();

		// delete from the role reference
		for (Role role : security.getRoles()) {
			// Role references to the group are dropped first; writeFile runs only if the group
			// itself is then found and removed.
			role.getProjectGroupNames().remove(projGroup.getName());
		}

		if (security.getProjectGroups().remove(projGroup)) {
			security.writeFile();
		} else {
			throw new EmptyResultDataAccessException("Project Group not found for name [" + projGroup.getName() + "]", 1);
		}
	}

	@Override
	public List<EnvType> findEnvTypes() {
		try {
			return findEnvTypes(Security.getCurrentInstance());
		} catch (Exception e) {
			throw new RapidDeployException("Error on loading security data", e);
		}
	}

	@Override
	public List<EnvType> findEnvTypes(Security security) {
		return new ArrayList<>(security.getEnvTypes());
	}

	@Override
	public EnvType loadEnvType(String typeName) {
		try {
			Security security = Security.getCurrentInstance();
			Collection<EnvType> types = security.getEnvTypes();
			for (EnvType type : types) {
				// The lookup is inside the try, so load errors are wrapped, while the not-found
				// exception below is thrown outside it and reaches the caller unwrapped.
				if (type.getName().equals(typeName)) {
					return type;
				}
			}
		} catch (Exception e) {
			throw new RapidDeployException("Error on loading security data", e);
		}
		throw new EmptyResultDataAccessException("Environment not found for name [" + typeName + "]", 1);
	}

	@Override
	public EnvType loadEnvType(Security security, String typeName) {
		Collection<EnvType> types = security.getEnvTypes();
		for (EnvType type : types) {
			if (type.getName().equals(typeName)) {
				return type;
			}
		}
		// new
		EnvType envType = loadEnvType(typeName);
		security.getEnvTypes().add(envType);
		return envType;
	}

	@Override
	public void saveEnvType(EnvType type) {
		Security security = Security.getCurrentInstance();
		// Same replace-by-equality pattern as saveRole, followed by a full write.
		security.getEnvTypes().remove(type);
		security.getEnvTypes().add(type);
		security.writeFile();
	}

	@Override
	public void deleteEnvType(EnvType type) {
		Security security = Security.getCurrentInstance();
		// As with roles, a missing type throws and nothing is written.
		if (security.getEnvTypes().remove(type)) {
			security.writeFile();
		} else {
			throw new EmptyResultDataAccessException("Environment not found for name [" + type.getName() + "]", 1);
		}
	}

	/* Private Methods */

	private File getSecurityFile() {
		// The path is resolved fresh from Security on each call.
		return new File(Security.getSecurityFilePath());
	}

	@Override
	public Security loadSecurity() {
		try {
			return Security.getCurrentInstance();
		} catch (Exception e) {
			// The cause's message is copied into the wrapper message and the cause is kept.
			throw new RapidDeployException("Error loading Security: " + e.getMessage(), e);
		}
	}

}
