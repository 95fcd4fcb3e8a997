package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

/**
 * The security groups: their users, their roles and the environment types they approve for.
 */
public interface GroupService {

	public List<Group> findAll();

	public List<String> listGroups();

	public Group loadGroupByName(String name, boolean fetchUsers);

	public String loadGroupByNameAsXML(String name);

	public List<Group> getGroupsByUserName(String username, boolean fetchUsers, boolean checkEnabled);

	public List<Group> findAllByRoleName(String roleName);

	public List<Group> loadDeploymentApprovalGroups(EnvType envType);

	public List<Group> loadConfigurationApprovalGroups(EnvType envType);

	public List<Message> createGroup(Group group, List<String> roleNames, List<String> userNames, List<String> deploymentApprovalEnvTypeNames,
			List<String> configurationApprovalEnvTypeNames);

	public List<Message> createGroup(String name, String description, boolean enabled, List<String> userNames, List<String> roleNames,
			List<String> deploymentApprovalEnvTypeNames, List<String> configurationApprovalEnvTypeNames);

	public List<Message> updateGroup(Group group, List<String> roleNames, List<String> userNames, List<String> deploymentApprovalEnvTypeNames,
			List<String> configurationApprovalEnvTypeNames);

	public List<Message> updateGroup(String name, String description, boolean enabled, List<String> userNames, List<String> roleNames,
			List<String> deploymentApprovalEnvTypeNames, List<String> configurationApprovalEnvTypeNames);

	public List<Message> deleteGroup(String name);

	public List<Message> addRolesToGroup(String name, List<String> roleNames);

	public List<Message> removeRolesFromGroup(String name, List<String> roleNames);

	public List<Message> addUsersToGroup(String name, List<String> userNames);

	public List<Message> removeUsersFromGroup(String name, List<String> userNames);

	public List<Group> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	public List<Group> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams);

	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams);

	public Group fetchEntry(String rowKey);
}
