package com.jalvilia.rapiddeploy.repository.security;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Runs in a transaction that still commits when any Exception escapes, because of noRollbackFor.
 */
@Transactional(noRollbackFor = Exception.class)
public interface GroupRepository extends JpaBase<Group> {
	/**
	 * Add a group to the database
	 * @param group - the new group to add
	 * @throws UniqueNameException
	 */
	public void insertGroup(Group group) throws UniqueNameException;

    /**
     * Check if a group name exists
     * @param groupName - name of group to check
     * @throws UniqueNameException
     */
	public void checkGroupName(String groupName) throws UniqueNameException;

	/**
	 * When checkIsEnabled is true only enabled groups are returned.
	 */
	public List<Group> findAll(boolean checkIsEnabled);

	/**
	 * Return list of group names. Useful for databinding labels to UI
	 *
	 * @return - list of group names
	 */
	public List<String> findAllGroups();

	/**
	 * Retrieve all users in a group. If groups gets deleted or renamed, look here.
	 * @param groupName - group to search on
	 * @return - list of users (username only)
	 */
	public List<String> findUsersInGroup(String groupName, boolean checkIsEnabled);

	/**
	 * fetchUsers also loads the users of each group; checkIsEnabled restricts the result to enabled groups.
	 */
	public List<Group> findGroupsByUserName(String username, boolean fetchUsers, boolean checkIsEnabled);

	public List<String> findGroupNamesByUserName(String username);

	/**
	 * Looks up a single group by its exact name, optionally loading its users.
	 */
	public Group loadGroupByName(String name, boolean fetchUsers);

	public void addUserToGroup(UserDetail userDetail, String groupName);

	public void deleteUserFromGroups(UserDetail userDetail);

	public void deleteUserFromGroup(UserDetail userDetail, String groupName);

	public List<Group> findGroupsBySourceType(SourceType sourceType);

	public List<String> findProjectNames(String secGroup);

	/**
	 * Returns the number of project-group rows that were deleted for the given security group.
	 */
	public int deleteProjectGroups(String secGroup);

	public List<Group> findGroupsByRoleName(String roleName);

}
