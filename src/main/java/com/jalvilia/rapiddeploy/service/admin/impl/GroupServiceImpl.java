package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.security.GroupRoleRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SortOrder;

import org.springframework.dao.EmptyResultDataAccessException;

/**
 * The security groups over the group repositories. A group's roles are names of roles of the security
 * document; the env types of that document list the groups that approve deployments and configuration
 * changes on them.
 */
@Named("groupService")
public class GroupServiceImpl extends AbstractService implements GroupService {

	@Inject
	private GroupRoleRepository groupRoleRepository;

	@Override
	public List<Group> findAll() {
		return groupRepository.findAll(false);
	}

	@Override
	public List<String> listGroups() {
		return groupRepository.findAllGroups();
	}

	@Override
	public Group loadGroupByName(String name, boolean fetchUsers) {
		return groupRepository.loadGroupByName(name, fetchUsers);
	}

	@Override
	public String loadGroupByNameAsXML(String name) {
		return ObjectToXMLFileWriter.objectToXml(groupRepository.loadGroupByName(name, true));
	}

	@Override
	public List<Group> getGroupsByUserName(String username, boolean fetchUsers, boolean checkEnabled) {
		return groupRepository.findGroupsByUserName(username, fetchUsers, checkEnabled);
	}

	@Override
	public List<Group> findAllByRoleName(String roleName) {
		return groupRepository.findGroupsByRoleName(roleName);
	}

	@Override
	public List<Group> loadDeploymentApprovalGroups(EnvType envType) {
		return loadGroups(envType.getDeploymentApprovalGroups());
	}

	@Override
	public List<Group> loadConfigurationApprovalGroups(EnvType envType) {
		return loadGroups(envType.getConfigurationApprovalGroups());
	}

	private List<Group> loadGroups(List<String> names) {
		List<Group> groups = new ArrayList<>();
		for (String name : names) {
			Group group = groupRepository.findById(name, true);
			if (group != null) {
				groups.add(group);
			}
		}
		return groups;
	}

	@Override
	public List<Message> createGroup(Group group, List<String> roleNames, List<String> userNames,
			List<String> deploymentApprovalEnvTypeNames, List<String> configurationApprovalEnvTypeNames) {
		return createGroup(group.getName(), group.getDescription(), group.isEnabled(), userNames, roleNames,
				deploymentApprovalEnvTypeNames, configurationApprovalEnvTypeNames);
	}

	/**
	 * Null env type lists leave the approvals of the env types as they are.
	 */
	@Override
	public List<Message> createGroup(String name, String description, boolean enabled, List<String> userNames, List<String> roleNames,
			List<String> deploymentApprovalEnvTypeNames, List<String> configurationApprovalEnvTypeNames) {
		String action = "Create Group";
		List<Message> msgs = new ArrayList<>();
		msgs.addAll(checkRoles(action, roleNames));
		if (!msgs.isEmpty()) {
			return msgs;
		}
		checkUsers(userNames);
		Group group = new Group();
		group.setName(name);
		group.setDescription(description);
		group.setEnabled(enabled);
		try {
			groupRepository.insertGroup(group);
		} catch (UniqueNameException e) {
			msgs.add(new Message(Severity.ERROR, action, e.getMessage()));
			return msgs;
		}
		saveMembers(group, userNames, roleNames, deploymentApprovalEnvTypeNames, configurationApprovalEnvTypeNames);
		msgs.add(new Message(Severity.INFO, action, "Group [" + name + "] was created."));
		return msgs;
	}

	@Override
	public List<Message> updateGroup(Group group, List<String> roleNames, List<String> userNames,
			List<String> deploymentApprovalEnvTypeNames, List<String> configurationApprovalEnvTypeNames) {
		return updateGroup(group.getName(), group.getDescription(), group.isEnabled(), userNames, roleNames,
				deploymentApprovalEnvTypeNames, configurationApprovalEnvTypeNames);
	}

	/**
	 * The group ends with exactly the given users and roles.
	 */
	@Override
	public List<Message> updateGroup(String name, String description, boolean enabled, List<String> userNames, List<String> roleNames,
			List<String> deploymentApprovalEnvTypeNames, List<String> configurationApprovalEnvTypeNames) {
		String action = "Update Group";
		List<Message> msgs = new ArrayList<>();
		msgs.addAll(checkRoles(action, roleNames));
		if (!msgs.isEmpty()) {
			return msgs;
		}
		checkUsers(userNames);
		Group group = groupRepository.loadGroupByName(name, false);
		group.setDescription(description);
		group.setEnabled(enabled);
		groupRepository.save(group);
		saveMembers(group, userNames, roleNames, deploymentApprovalEnvTypeNames, configurationApprovalEnvTypeNames);
		msgs.add(new Message(Severity.INFO, action, "Group [" + name + "] was updated."));
		return msgs;
	}

	private void saveMembers(Group group, List<String> userNames, List<String> roleNames, List<String> deploymentApprovalEnvTypeNames,
			List<String> configurationApprovalEnvTypeNames) {
		groupRoleRepository.updateRoles(group, roleNames);
		List<String> current = groupRepository.findUsersInGroup(group.getName(), false);
		for (String username : current) {
			if (!userNames.contains(username)) {
				groupRepository.deleteUserFromGroup(userDetailRepository.loadUserDetailByUsername(username, false), group.getName());
			}
		}
		for (String username : userNames) {
			if (!current.contains(username)) {
				groupRepository.addUserToGroup(userDetailRepository.loadUserDetailByUsername(username, false), group.getName());
			}
		}
		if (deploymentApprovalEnvTypeNames != null && configurationApprovalEnvTypeNames != null) {
			for (EnvType envType : securityRepository.findEnvTypes()) {
				boolean changed = setMember(envType.getDeploymentApprovalGroups(), group.getName(),
						deploymentApprovalEnvTypeNames.contains(envType.getName()));
				changed |= setMember(envType.getConfigurationApprovalGroups(), group.getName(),
						configurationApprovalEnvTypeNames.contains(envType.getName()));
				if (changed) {
					securityRepository.saveEnvType(envType);
				}
			}
		}
	}

	private static boolean setMember(List<String> names, String name, boolean member) {
		if (member) {
			return !names.contains(name) && names.add(name);
		}
		return names.remove(name);
	}

	/**
	 * The user repository's not-found error, thrown for the first user name that no user has.
	 */
	private void checkUsers(List<String> userNames) {
		for (String username : userNames) {
			userDetailRepository.loadUserDetailByUsername(username, false);
		}
	}

	/**
	 * The security repository's not-found error for each role name that the security document lacks.
	 */
	private List<Message> checkRoles(String action, List<String> roleNames) {
		List<Message> msgs = new ArrayList<>();
		for (String roleName : roleNames) {
			try {
				securityRepository.loadRole(roleName, false, false, false);
			} catch (EmptyResultDataAccessException e) {
				msgs.add(new Message(Severity.ERROR, action, e.getMessage()));
			}
		}
		return msgs;
	}

	@Override
	public List<Message> deleteGroup(String name) {
		String action = "Delete Group";
		List<Message> msgs = new ArrayList<>();
		Group group = groupRepository.loadGroupByName(name, false);
		for (EnvType envType : securityRepository.findEnvTypes()) {
			if (envType.getDeploymentApprovalGroups().remove(name) | envType.getConfigurationApprovalGroups().remove(name)) {
				securityRepository.saveEnvType(envType);
			}
		}
		groupRepository.deleteProjectGroups(name);
		groupRepository.delete(group);
		msgs.add(new Message(Severity.INFO, action, "Group [" + name + "] was deleted."));
		return msgs;
	}

	@Override
	public List<Message> addRolesToGroup(String name, List<String> roleNames) {
		String action = "Add Roles to Group";
		List<Message> msgs = new ArrayList<>();
		msgs.addAll(checkRoles(action, roleNames));
		if (msgs.isEmpty()) {
			Set<String> roles = roleNames(name);
			roles.addAll(roleNames);
			groupRoleRepository.updateRoles(groupRepository.loadGroupByName(name, false), new ArrayList<>(roles));
			msgs.add(new Message(Severity.INFO, action, "Roles " + roleNames + " were added to the group [" + name + "]."));
		}
		return msgs;
	}

	@Override
	public List<Message> removeRolesFromGroup(String name, List<String> roleNames) {
		String action = "Remove Roles from Group";
		List<Message> msgs = new ArrayList<>();
		Set<String> roles = roleNames(name);
		roles.removeAll(roleNames);
		groupRoleRepository.updateRoles(groupRepository.loadGroupByName(name, false), new ArrayList<>(roles));
		msgs.add(new Message(Severity.INFO, action, "Roles " + roleNames + " were removed from the group [" + name + "]."));
		return msgs;
	}

	private Set<String> roleNames(String groupName) {
		Set<String> names = new LinkedHashSet<>();
		for (GroupRole groupRole : groupRoleRepository.findRolesBySecurityGroup(groupName)) {
			names.add(groupRole.getRoleName());
		}
		return names;
	}

	@Override
	public List<Message> addUsersToGroup(String name, List<String> userNames) {
		String action = "Add Users to Group";
		List<Message> msgs = new ArrayList<>();
		checkUsers(userNames);
		for (String username : userNames) {
			groupRepository.addUserToGroup(userDetailRepository.loadUserDetailByUsername(username, false), name);
		}
		msgs.add(new Message(Severity.INFO, action, "Users " + userNames + " were added to the group [" + name + "]."));
		return msgs;
	}

	@Override
	public List<Message> removeUsersFromGroup(String name, List<String> userNames) {
		String action = "Remove Users from Group";
		List<Message> msgs = new ArrayList<>();
		checkUsers(userNames);
		for (String username : userNames) {
			groupRepository.deleteUserFromGroup(userDetailRepository.loadUserDetailByUsername(username, false), name);
		}
		msgs.add(new Message(Severity.INFO, action, "Users " + userNames + " were removed from the group [" + name + "]."));
		return msgs;
	}

	@Override
	public List<Group> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return groupRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField, joinClause,
				whereClause);
	}

	@Override
	public List<Group> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams) {
		return groupRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField, joinClause,
				whereClause, whereParams);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return groupRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams) {
		return groupRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause, whereParams);
	}

	@Override
	public Group fetchEntry(String rowKey) {
		return groupRepository.loadGroupByName(rowKey, false);
	}
}
