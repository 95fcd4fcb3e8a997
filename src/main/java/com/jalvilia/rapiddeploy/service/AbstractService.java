package com.jalvilia.rapiddeploy.service;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.domain.security.xml.Security;
import com.jalvilia.rapiddeploy.repository.security.GroupRepository;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Base of the services and the REST controllers: the logged-in user and the permission rule.
 * <p>
 * A user holds the roles of its enabled groups; a role grants the permissions it lists. A permission that is
 * checked per project is granted on the projects of the role's project groups, one checked per environment
 * type on the role's env types; a global role grants its permissions everywhere. A null project or env type
 * name does not restrict the check. The super user holds every permission.
 */
public abstract class AbstractService {

	private static final Log log = LogFactory.getLog(AbstractService.class);

	@Inject
	@Named("authenticationManager")
	private AuthenticationManager authenticationManager;

	@Inject
	protected UserDetailRepository userDetailRepository;

	@Inject
	protected GroupRepository groupRepository;

	@Inject
	protected SecurityRepository securityRepository;

	@Inject
	private GlobalConfig globalConfig;

	/**
	 * Authenticates the user as the form login does and makes it the current user of this thread.
	 */
	protected void login(String username, String password) {
		Authentication authentication = authenticationManager.authenticate(
				UsernamePasswordAuthenticationToken.unauthenticated(username, password));
		SecurityContextHolder.getContext().setAuthentication(authentication);
		if (log.isDebugEnabled()) {
			log.debug("Logged in [" + authentication.getName() + "]");
		}
	}

	public void logout() {
		SecurityContextHolder.clearContext();
	}

	/**
	 * The logged-in user, or null when nobody is logged in.
	 */
	public UserDetail loadCurrentUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
			return null;
		}
		if (authentication.getPrincipal() instanceof UserDetail) {
			return (UserDetail) authentication.getPrincipal();
		}
		return userDetailRepository.loadUserDetailByUsername(authentication.getName(), true);
	}

	protected boolean isAuthorized(UserDetail user, String projectName, String envTypeName, String permissionId) {
		if (user == null) {
			return false;
		}
		if (isSuperUser(user)) {
			return true;
		}
		if (user.getSecurity() == null) {
			user.setSecurity(loadUserSecurity(user.getUsername()));
		}
		Permission permission = null;
		for (Permission known : securityRepository.findAllPermissions()) {
			if (known.getId().equals(permissionId)) {
				permission = known;
			}
		}
		for (Role role : user.getSecurity().getRoles()) {
			if (!role.getPermissionIds().contains(permissionId)) {
				continue;
			}
			if (role.isGlobal()) {
				return true;
			}
			boolean projectAllowed = projectName == null || permission == null || !permission.isCheckProject()
					|| inProjectGroups(role, projectName);
			boolean envTypeAllowed = envTypeName == null || permission == null || !permission.isCheckType()
					|| role.getEnvTypeNames().contains(envTypeName);
			if (projectAllowed && envTypeAllowed) {
				return true;
			}
		}
		return false;
	}

	private boolean inProjectGroups(Role role, String projectName) {
		for (ProjectGroup projectGroup : role.getProjectGroups()) {
			if (projectGroup.getProjects().contains(projectName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The security document cut down to the roles of the user's enabled groups, with their permissions,
	 * env types and project groups filled in.
	 */
	protected Security loadUserSecurity(String username) {
		Set<String> roleNames = new HashSet<>();
		for (Group group : groupRepository.findGroupsByUserName(username, false, true)) {
			for (GroupRole groupRole : group.getRoles()) {
				roleNames.add(groupRole.getRoleName());
			}
		}
		Security document = securityRepository.loadSecurity();
		Security security = new Security();
		for (Role role : securityRepository.findRoles(document, true, true, true)) {
			if (roleNames.contains(role.getName())) {
				security.getRoles().add(role);
			}
		}
		security.getEnvTypes().addAll(document.getEnvTypes());
		security.getProjectGroups().addAll(document.getProjectGroups());
		return security;
	}

	protected boolean isSuperUser(UserDetail user) {
		return user != null && getGlobalConfig().getSuperUserName().equalsIgnoreCase(user.getUsername());
	}

	public GlobalConfig getGlobalConfig() {
		return globalConfig;
	}
}
