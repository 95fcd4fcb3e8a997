package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

/**
 * The users of the server and their group memberships.
 */
public interface UserService {

	public List<UserDetail> findAll();

	public List<String> listUsers();

	public UserDetail loadUserDetailByUsername(String username, boolean fetchGroups);

	public String loadUserAsXML(String username);

	public List<UserDetail> getUsersBySecurityGroup(String groupName, boolean checkEnabled);

	public List<Message> createUser(UserDetail userDetail);

	public List<Message> createUser(UserDetail userDetail, List<String> groupNames);

	public List<Message> updateUser(UserDetail userDetail);

	public List<Message> updateUser(UserDetail userDetail, List<String> groupNames);

	public void updateUserPreferences(UserDetail userDetail);

	public List<Message> deleteUser(String username);

	public List<Message> addUserToGroup(String username, String groupName);

	public List<Message> deleteUserFromGroup(String username, String groupName);

	/** Changes the current user's password; the old one must match. */
	public List<Message> changePasswd(String oldPassword, String newPassword);

	/** As changePasswd, failing with an exception. */
	public void changePassword(String oldPassword, String newPassword);

	public String encodePassword(String rawPassword, UserDetail userDetail);

	public List<UserDetail> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	public List<UserDetail> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams);

	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams);

	public UserDetail fetchEntry(String rowKey);
}
