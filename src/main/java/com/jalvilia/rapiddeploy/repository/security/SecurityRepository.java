package com.jalvilia.rapiddeploy.repository.security;

import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.PermissionCategory;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;

import java.util.List;

/**
 * Reads and writes the security model (roles, project groups, environment types, permissions) held
 * in a Security object.
 */
public interface SecurityRepository {

	/**
	 * Returns the current Security model.
	 */
	public Security checkSecurity();

	/**
	 * Find all of the {@link PermissionCategory}(s) that exist in our deployment
	 * 
	 * @return - list of {@link PermissionCategory}
	 */
	public List<PermissionCategory> findPermissionCategories();

	public List<Permission> findPermissionsByCategory(String category);

	/**
	 * Find all the {@link Permission}(s) that exist in our deployment
	 * 
	 * @return - list of {@link Permission}
	 */
	public List<Permission> findAllPermissions();

	/**
	 * Retrieve all the {@link Role}(s) that exist
	 * 
	 * @return - list of {@link Role}
	 */
	public List<Role> findRoles(boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups);

	/**
	 * Overloads that take a Security object read from that instance rather than loading it again.
	 */
	public List<Role> findRoles(Security security, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups);

	/**
	 * The three booleans choose which associations are filled in: permissions, environment types
	 * and project groups.
	 */
	public Role loadRole(String name, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups);

	public Role loadRole(Security security, String name, boolean fetchPermissions, boolean fetchEnvTypes, boolean fetchProjectGroups);

	public void saveRole(Role role);

	public void deleteRole(Role role);

	public List<ProjectGroup> findProjGroups();

	/**
	 * Restricts the result to the project groups that hold the named project.
	 */
	public List<ProjectGroup> findProjGroups(String projectName);

	public List<ProjectGroup> findProjGroups(Security security);
	
	public List<ProjectGroup> findProjGroups(Security security, String projectName);
	
	public ProjectGroup loadProjGroup(String name);
	
	public ProjectGroup loadProjGroup(Security security, String name);

	public void saveProjGroup(ProjectGroup projectGroup);

	public void deleteProjGroup(ProjectGroup projectGroup);

	public List<EnvType> findEnvTypes();

	public List<EnvType> findEnvTypes(Security security);

	public EnvType loadEnvType(String name);

	public EnvType loadEnvType(Security security, String name);

	public void saveEnvType(EnvType envType);

	public void deleteEnvType(EnvType envType);

	public Security loadSecurity();
}
