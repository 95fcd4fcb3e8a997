package com.jalvilia.rapiddeploy.repository.security;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Transaction commits even when an exception escapes, because noRollbackFor covers every
 * Exception.
 */
@Transactional(noRollbackFor = Exception.class)
public interface GroupRoleRepository extends JpaBase<GroupRole> {
	/**
	 * Update groups Roles for passed in group with the Roles being passed in
	 * @param securityGroup - security group whose Roles need updating
	 * @param Roles - list of group Roles to assign to security group
	 */
	public void updateRoles(Group securityGroup, java.util.List<String> Roles);

	/**
	 * Retrieve all roles by security group name
	 * @param securityGroup - group name to obtain roles for
	 * @return returns list of roles
	 */
	public List<GroupRole> findRolesBySecurityGroup(String securityGroup);
}
