/*
 * Builds the current user's profile page: a table of the user's groups, plus roles and permissions
 * gathered from every group. Security details are loaded only if the user object lacks them. Roles
 * and permissions are collected into sorted sets, so a role or permission reached through several
 * groups or roles is listed once. refreshUserSecurity reruns the same build after a security
 * refresh, and the page title marks super users.
 */
package com.jalvilia.rapiddeploy.web.managedbean.security;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.security.SecurityUtil;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("aboutMeBean")
@Scope(value="view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AboutMeBean extends AbstractBackingBean {
	private static final long serialVersionUID = -1014703625895983886L;
	private UserDetail user;
	private ArrayListLazyDataModel<Group> groups;
	private ArrayListLazyDataModel<Role> roles;
	private ArrayListLazyDataModel<Permission> permissions;
	
	@Override
	protected void init() {
		setUser(getCurrentUser());
		setGroups(new ArrayListLazyDataModel<Group>("about-me-groups", getUser().getGroups()));
		
		// Load the user's security only when it is not yet set.
		if (getUser().getSecurity() == null) {
			getUser().setSecurity(getSecurityService().getCurrentUserSecurity());
		}
		
		// The set orders roles by name and treats equal names as one element, so a role granted
		// through two groups is listed once.
		Set<Role> roles = new TreeSet<Role>(new Comparator<Role>() {
			public int compare(Role o1, Role o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		// Sorted by category name and then by permission name; anything comparing equal to an
		// entry already held is dropped, so a permission shared by two roles appears once.
		Set<Permission> permissions = new TreeSet<Permission>(new Comparator<Permission>() {
			public int compare(Permission o1, Permission o2) {
				if (!o1.getCategory().equals(o2.getCategory())) {
					return o1.getCategory().getName().compareTo(o2.getCategory().getName());
				} else {
					return o1.getName().compareTo(o2.getName());
				}
			}
		});

		for (Group group : getUser().getGroups()) {
			for (Role role : getSecurityService().findRolesBySecurityGroup(group.getName(), true, false, false, true)) {
				roles.add(role);
				
				for (Permission permission : role.getPermissions()) {
					permissions.add(permission);
				}
			}
		}

		setRoles(new ArrayListLazyDataModel<Role>("about-me-roles", roles));
		setPermissions(new ArrayListLazyDataModel<Permission>("about-me-permisions", permissions));
	}

	public UserDetail getUser() {
		return user;
	}

	public void setUser(UserDetail myUser) {
		this.user = myUser;
	}

	public ArrayListLazyDataModel<Group> getGroups() {
		return groups;
	}

	public void setGroups(ArrayListLazyDataModel<Group> groups) {
		this.groups = groups;
	}

	public ArrayListLazyDataModel<Role> getRoles() {
		return roles;
	}

	public void setRoles(ArrayListLazyDataModel<Role> roles) {
		this.roles = roles;
	}

	public ArrayListLazyDataModel<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(ArrayListLazyDataModel<Permission> permissions) {
		this.permissions = permissions;
	}
	
	public void refreshUserSecurity() {
		SecurityUtil.refreshUserSecurity();
		// Running init again rebuilds the user and all three tables after the refresh.
		init();
	}
	
	public String getTitle() {
		// Only super users get the suffixed title; everyone else sees the plain one.
		if(SecurityUtil.isSuperUser()) {
			return "About Me (Super User)";
		} else {
			return "About Me";
		}
	}
}
