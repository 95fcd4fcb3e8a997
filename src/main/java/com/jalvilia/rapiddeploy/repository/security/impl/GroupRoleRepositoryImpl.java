/*
 * Keeps a group's stored GroupRole rows in step with a list of enabled role names, and reads those
 * rows by group name. updateRoles builds the desired roles, takes set differences against the
 * stored ones, deletes and inserts only the changed rows, and mirrors each change on the Group
 * object.
 */
package com.jalvilia.rapiddeploy.repository.security.impl;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.domain.security.GroupRoleId;
import com.jalvilia.rapiddeploy.domain.security.GroupRole_;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.security.GroupRoleRepository;

import jakarta.inject.Named;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("groupRoleRepository")
public class GroupRoleRepositoryImpl extends JpaBaseImpl<GroupRole> implements GroupRoleRepository {

	private static final Log log = LogFactory.getLog(GroupRoleRepositoryImpl.class);

	/** Serial Version UID. */
	private static final long serialVersionUID = -5398817838629819506L;


	/* Public Methods */

	@Override
	public void updateRoles(Group group, List<String> enabledRoles) {
		if (log.isDebugEnabled()) {
			log.debug("updateRoles");
		}
		List<GroupRole> roles = new ArrayList<>();
		for (String roleName : enabledRoles) {
			// Set differences below depend on GroupRole equality matching these new objects to
			// stored ones with the same group and role name.
			roles.add(new GroupRole(group.getName(), roleName));
		}

		// the find current
		List<GroupRole> currentRoles =  findRolesBySecurityGroup(group.getName());
		// to validate exclusions
		Set<GroupRole> rolesToDelete = new HashSet<>(currentRoles);
		// Example: stored {A, B} and enabled [B, C] give rolesToDelete {A}; B is untouched.
		rolesToDelete.removeAll(roles);
		for (GroupRole role : rolesToDelete) {
			// Each deletion removes the row by its composite id and also drops the role from the
			// group's in-memory collection.
			deleteById(new GroupRoleId(role));
			group.deleteRole(role);
		}
		if (log.isDebugEnabled()) {
			log.debug("Deleted Roles:" + rolesToDelete);
		}

		// to validate additions
		Set<GroupRole> rolesToInsert = new HashSet<>(roles);
		// Continuing the example, rolesToInsert is {C}, which is inserted and added to the group.
		rolesToInsert.removeAll(currentRoles);
		for (GroupRole role : rolesToInsert) {
			insert(role);
			group.addRole(role);
		}
		if (log.isDebugEnabled()) {
			log.debug("Added Roles:" + rolesToInsert);
		}
	}

	@Override
	public List<GroupRole> findRolesBySecurityGroup(String groupName) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<GroupRole> query = builder.createQuery(GroupRole.class);
		Root<GroupRole> groupRole = query.from(GroupRole.class);
		// distinct drops repeated rows for the same group and role.
		query.select(groupRole).distinct(true).where(builder.equal(groupRole.get(GroupRole_.groupName), groupName));
		return doInJpaForList(query);
	}

}
