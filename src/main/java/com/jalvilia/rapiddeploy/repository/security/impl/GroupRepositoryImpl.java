/*
 * Stores and queries security groups through JPA, using the JpaBaseImpl helpers for criteria
 * queries, inserts, saves and lookups by id, with the group name as the id. Finders select groups
 * by enabled flag, member username, role name or source type, and two native SQL statements read
 * and clear a group's rows in GROUP_PROJECTS. Name ordering compares lowercased names unless
 * isDB2() is true, in which case the raw column is sorted. Several finders touch lazy collections
 * before returning so callers can read them later. Membership changes load the group, change its
 * user collection and save it.
 */
package com.jalvilia.rapiddeploy.repository.security.impl;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole_;
import com.jalvilia.rapiddeploy.domain.security.Group_;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.UserDetail_;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.security.GroupRepository;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.persistence.Tuple;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("groupRepository")
public class GroupRepositoryImpl extends JpaBaseImpl<Group> implements GroupRepository {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1144672931074591304L;

	private static final Log log = LogFactory.getLog(GroupRepositoryImpl.class);

	@Inject
	protected GlobalConfig globalConfig;

	/*
	 ************************* Public Methods *************************
	 */
	@Override
	public void insertGroup(Group group) throws UniqueNameException {
		if (log.isDebugEnabled()) {
			log.debug("insertGroup");
		}
		// The name check runs first, so a duplicate name raises UniqueNameException and insert is
		// never reached.
		checkGroupName(group.getName());
		insert(group);
	}

	@Override
	public void checkGroupName(String name) throws UniqueNameException {
		// Any non-null result for the name means it is already taken.
		Group group = findById(name, true);
		if (group != null) {
			throw new UniqueNameException("The name: " + name + " already exists.");
		}
	}

	@Override
	public List<Group> findAll(boolean checkIsEnabled) {

		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Group> query = builder.createQuery(Group.class);
		Root<Group> group = query.from(Group.class);
		query.select(group);
		// With checkIsEnabled false no where clause is added and every group is returned.
		if (checkIsEnabled) {
			query.where(builder.equal(group.get(Group_.enabled), Boolean.TRUE));
		}
		// Outside DB2 both sides are lowercased, so "admin" sorts before "Beta"; on DB2 the stored
		// case decides the order.
		query.orderBy(
				isDB2() ? builder.asc(group.get(Group_.name)) : builder.asc(builder.lower(group.get(Group_.name))));
		return doInJpaForList(query);

	}

	@Override
	public List<String> findAllGroups() {

		// The same alias string labels the tuple element and reads it back below, so the two must
		// stay equal.
		String name = "name";
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Tuple> query = builder.createTupleQuery();
		Root<Group> group = query.from(Group.class);
		query.select(
				builder.tuple(
						group.get(Group_.name).alias(name)
		)
		).orderBy(
				isDB2() ? builder.asc(group.get(Group_.name)) : builder.asc(builder.lower(group.get(Group_.name))));

		List<String> groupNames = new ArrayList<>();
		for (Tuple tuple : doInJpaForTupleList(query)) {
			groupNames.add(tuple.get(name, String.class));
		}
		return groupNames;

	}

	@Override
	public List<String> findUsersInGroup(String groupName, boolean checkIsEnabled) {
		List<String> groupUserNames = new ArrayList<>();
		Group group = findById(groupName);
		// A disabled group yields an empty list when checkIsEnabled is set; otherwise its users
		// are walked.
		if (!checkIsEnabled || group.isEnabled()) {
			for (UserDetail user : group.getUsers()) {
				// Disabled members are skipped only when checkIsEnabled is set.
				if (checkIsEnabled && !user.isEnabled()) {
					continue;
				}
				groupUserNames.add(user.getUsername());
			}
		}
		return groupUserNames;

	}

	@Override
	public List<Group> findGroupsByUserName(String username, boolean fetchUsers, boolean checkIsEnabled) {
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Group> query = builder.createQuery(Group.class);
		Root<Group> root = query.from(Group.class);
		Predicate enabledClause = builder.equal(root.get(Group_.enabled), Boolean.TRUE);
		// Keeps groups joined to a member whose username equals the argument; with checkIsEnabled
		// the enabled clause is ANDed on.
		Predicate userClause = builder.equal(root.join(Group_.users, JoinType.LEFT).get(UserDetail_.username), username);
		query.select(root).where(checkIsEnabled ? builder.and(enabledClause, userClause) : userClause)
				.orderBy(builder.asc(isDB2() ? root.get(Group_.name) : builder.lower(root.get(Group_.name))));
		List<Group> groups = doInJpaForList(query);
		if (CollectionUtils.isNotEmpty(groups)) {
			for (Group group : groups) {
				// needed to validate "lazy load" :
				CollectionUtils.isNotEmpty(group.getRoles());
				// The isNotEmpty results are discarded; the calls exist only to initialize roles,
				// and users when fetchUsers is set, before the list leaves the repository.
				if (fetchUsers) {
					CollectionUtils.isNotEmpty(group.getUsers());
				}
			}
		}
		return groups;

	}

	@Override
	public List<String> findGroupNamesByUserName(String username) {

		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<String> query = builder.createQuery(String.class);
		Root<Group> group = query.from(Group.class);
		Predicate userClause = builder.equal(group.join(Group_.users, JoinType.LEFT).get(UserDetail_.username), username);
		// distinct collapses repeated join rows so each group name is returned once.
		query.select(group.get(Group_.name)).distinct(true);
		query.where(userClause);

		return doInJpaForStringList(query);

	}

	@Override
	public Group loadGroupByName(String groupName, boolean fetchUsers) {

		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Group> query = builder.createQuery(Group.class);
		Root<Group> root = query.from(Group.class);
		query.select(root).where(builder.equal(root.get(Group_.name), groupName));
		Group group = doInJpaForSingleResult(query);
		// needed to validate "lazy load" :
		CollectionUtils.isNotEmpty(group.getRoles());
		if (fetchUsers) {
			CollectionUtils.isNotEmpty(group.getUsers());
		}
		return group;

	}

	@Override
	public void addUserToGroup(UserDetail user, String groupName) {

		Group group = findById(groupName);
		// The membership change is made on the entity and only becomes persistent through the save
		// that follows.
		group.addUser(user);
		save(group);

	}

	@Override
	public void deleteUserFromGroup(UserDetail user, String groupName) {

		Group group = findById(groupName);
		group.deleteUser(user);
		save(group);

	}

	@Override
	public void deleteUserFromGroups(UserDetail user) {

		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Group> query = builder.createQuery(Group.class);
		Root<Group> group = query.from(Group.class);
		// Matches groups by the member's username, not by entity identity; distinct keeps each
		// group once.
		query.select(group).distinct(true).where(builder.equal(group.join(Group_.users, JoinType.LEFT).get(UserDetail_.username), user.getUsername()));

		List<Group> groups = doInJpaForList(query);
		for (Group groupWithProject : groups) {
			// remove relies on UserDetail equality; a group is saved only when something was
			// actually removed.
			if (groupWithProject.getUsers().remove(user)) {
				save(groupWithProject);
			}
		}

	}

	@Override
	public List<Group> findGroupsBySourceType(SourceType sourceType) {

		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Group> query = builder.createQuery(Group.class);
		Root<Group> group = query.from(Group.class);
		query.select(group).where(builder.equal(group.get(Group_.sourceType), sourceType));
		return doInJpaForList(query);

	}

	@Override
	public List<String> findProjectNames(String groupName) {
		try {
			// The group name is bound to positional parameter ?1. Any failure is logged as a
			// warning and an empty list is returned, so callers cannot tell a failure from a group
			// with no projects.
			return doInJpaForStringList(createNativeQuery("SELECT PROJECT_NAME FROM GROUP_PROJECTS WHERE GROUP_NAME = ?1", groupName));
		} catch (Exception e) {
			log.warn(e.getMessage());
			return new ArrayList<>();
		}
	}

	@Override
	public int deleteProjectGroups(String groupName) {
		try {
			// Returns the number of deleted rows, or 0 after a logged failure.
			return doInJpaExecuteUpdate(createNativeQuery("DELETE FROM GROUP_PROJECTS WHERE GROUP_NAME = ?1", groupName));
		} catch (Exception e) {
			log.warn(e.getMessage());
			return 0;
		}
	}

	@Override
	public List<Group> findGroupsByRoleName(String roleName) {

		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Group> query = builder.createQuery(Group.class);
		Root<Group> root = query.from(Group.class);
		// Filters groups through a join to their roles on the role name; roles are then
		// initialized as in the other finders.
		query.select(root).where(builder.equal(root.join(Group_.roles, JoinType.LEFT).get(GroupRole_.roleName), roleName));
		List<Group> groups = doInJpaForList(query);
		if (CollectionUtils.isNotEmpty(groups)) {
			for (Group group : groups) {
				// needed to validate "lazy load" :
				CollectionUtils.isNotEmpty(group.getRoles());
			}
		}
		return groups;

	}

}
