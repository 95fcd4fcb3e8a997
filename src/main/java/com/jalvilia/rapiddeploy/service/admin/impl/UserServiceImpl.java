package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.transaction.annotation.Transactional;

/**
 * The users over the user and group repositories; passwords are stored encoded.
 */
@Named("userService")
public class UserServiceImpl extends AbstractService implements UserService {

	private static final Log log = LogFactory.getLog(UserServiceImpl.class);

	@Override
	public List<UserDetail> findAll() {
		return userDetailRepository.findAll();
	}

	@Override
	public List<String> listUsers() {
		return userDetailRepository.findAllUserNames(true);
	}

	@Override
	public UserDetail loadUserDetailByUsername(String username, boolean fetchGroups) {
		return userDetailRepository.loadUserDetailByUsername(username, fetchGroups);
	}

	/**
	 * In one transaction, so that the members of the user's groups load as they are written.
	 */
	@Override
	@Transactional
	public String loadUserAsXML(String username) {
		return ObjectToXMLFileWriter.objectToXml(userDetailRepository.loadUserDetailByUsername(username, true));
	}

	@Override
	public List<UserDetail> getUsersBySecurityGroup(String groupName, boolean checkEnabled) {
		return userDetailRepository.findUserDetailsInUserGroup(groupName, checkEnabled);
	}

	/**
	 * Creates the user in the groups it names.
	 */
	@Override
	public List<Message> createUser(UserDetail userDetail) {
		List<String> groupNames = new ArrayList<>();
		for (Group group : userDetail.getGroups()) {
			groupNames.add(group.getName());
		}
		return createUser(userDetail, groupNames);
	}

	/**
	 * The given password is the user's clear password; it is stored encoded.
	 */
	@Override
	public List<Message> createUser(UserDetail userDetail, List<String> groupNames) {
		String action = "Create User";
		List<Message> msgs = new ArrayList<>();
		if (StringUtils.isNotEmpty(userDetail.getPassword())) {
			userDetail.setPassword(encodePassword(userDetail.getPassword(), userDetail));
		}
		userDetail.setGroups(new HashSet<Group>());
		try {
			userDetailRepository.insertUser(userDetail);
		} catch (UniqueNameException e) {
			msgs.add(new Message(Severity.ERROR, action, e.getMessage()));
			return msgs;
		}
		for (String groupName : groupNames) {
			groupRepository.addUserToGroup(userDetail, groupName);
		}
		msgs.add(new Message(Severity.INFO, action, "User [" + userDetail.getUsername() + "] was created."));
		return msgs;
	}

	/**
	 * Updates the user's details; its groups stay as they are.
	 */
	@Override
	public List<Message> updateUser(UserDetail userDetail) {
		return updateUser(userDetail, null);
	}

	/**
	 * The password is taken as stored (encoded); a blank one keeps the stored password. With group names
	 * the user ends in exactly those groups.
	 */
	@Override
	public List<Message> updateUser(UserDetail userDetail, List<String> groupNames) {
		String action = "Update User";
		List<Message> msgs = new ArrayList<>();
		UserDetail stored = userDetailRepository.loadUserDetailByUsername(userDetail.getUsername(), false);
		stored.setFirstname(userDetail.getFirstname());
		stored.setLastname(userDetail.getLastname());
		stored.setEmail(userDetail.getEmail());
		stored.setDescription(userDetail.getDescription());
		stored.setEnabled(userDetail.isEnabled());
		if (StringUtils.isNotBlank(userDetail.getPassword())) {
			stored.setPassword(userDetail.getPassword());
		}
		userDetailRepository.updateUser(stored);
		if (groupNames != null) {
			List<String> current = groupRepository.findGroupNamesByUserName(stored.getUsername());
			for (String groupName : current) {
				if (!groupNames.contains(groupName)) {
					groupRepository.deleteUserFromGroup(stored, groupName);
				}
			}
			for (String groupName : groupNames) {
				if (!current.contains(groupName)) {
					groupRepository.addUserToGroup(stored, groupName);
				}
			}
		}
		msgs.add(new Message(Severity.INFO, action, "User [" + stored.getUsername() + "] was updated."));
		return msgs;
	}

	@Override
	public void updateUserPreferences(UserDetail userDetail) {
		UserDetail stored = userDetailRepository.loadUserDetailByUsername(userDetail.getUsername(), false);
		stored.setDateFormat(userDetail.getDateFormat());
		stored.setPageSize(userDetail.getPageSize());
		stored.setTableFilterDelay(userDetail.getTableFilterDelay());
		stored.setLocale(userDetail.getLocale());
		stored.setLayoutName(userDetail.getLayoutName());
		stored.setThemeName(userDetail.getThemeName());
		stored.setFieldsetWidth(userDetail.getFieldsetWidth());
		stored.setFieldsetPosition(userDetail.getFieldsetPosition());
		stored.setAutoRefreshInterval(userDetail.getAutoRefreshInterval());
		stored.setTutorialVersion(userDetail.getTutorialVersion());
		userDetailRepository.updateUser(stored);
	}

	@Override
	public List<Message> deleteUser(String username) {
		String action = "Delete User";
		List<Message> msgs = new ArrayList<>();
		userDetailRepository.deleteUser(userDetailRepository.loadUserDetailByUsername(username, false));
		msgs.add(new Message(Severity.INFO, action, "User [" + username + "] was deleted."));
		return msgs;
	}

	@Override
	public List<Message> addUserToGroup(String username, String groupName) {
		String action = "Add User to Group";
		List<Message> msgs = new ArrayList<>();
		groupRepository.addUserToGroup(userDetailRepository.loadUserDetailByUsername(username, false), groupName);
		msgs.add(new Message(Severity.INFO, action, "User [" + username + "] was added to the group [" + groupName + "]."));
		return msgs;
	}

	@Override
	public List<Message> deleteUserFromGroup(String username, String groupName) {
		String action = "Delete User from Group";
		List<Message> msgs = new ArrayList<>();
		groupRepository.deleteUserFromGroup(userDetailRepository.loadUserDetailByUsername(username, false), groupName);
		msgs.add(new Message(Severity.INFO, action, "User [" + username + "] was removed from the group [" + groupName + "]."));
		return msgs;
	}

	@Override
	public List<Message> changePasswd(String oldPassword, String newPassword) {
		List<Message> msgs = new ArrayList<>();
		try {
			changePassword(oldPassword, newPassword);
			msgs.add(new Message(Severity.INFO, "Change Password", "The password was changed."));
		} catch (RapidDeployException e) {
			msgs.add(new Message(Severity.ERROR, "Change Password", e.getMessage()));
		}
		return msgs;
	}

	/**
	 * The old password is checked by logging the current user in again with it.
	 */
	@Override
	public void changePassword(String oldPassword, String newPassword) {
		UserDetail user = loadCurrentUser();
		if (user == null) {
			throw new RapidDeployException("Nobody is logged in.");
		}
		try {
			login(user.getUsername(), oldPassword);
		} catch (AuthenticationException e) {
			log.warn("Change password of [" + user.getUsername() + "]: " + e.getMessage());
			throw new RapidDeployException("The current password is not correct.");
		}
		userDetailRepository.changePassword(oldPassword, newPassword);
	}

	@Override
	public String encodePassword(String rawPassword, UserDetail userDetail) {
		return userDetailRepository.encodePassword(rawPassword, userDetail);
	}

	@Override
	public List<UserDetail> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return userDetailRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField,
				joinClause, whereClause);
	}

	@Override
	public List<UserDetail> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams) {
		return userDetailRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField,
				joinClause, whereClause, whereParams);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return userDetailRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams) {
		return userDetailRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause, whereParams);
	}

	@Override
	public UserDetail fetchEntry(String rowKey) {
		return userDetailRepository.findById(rowKey);
	}
}
