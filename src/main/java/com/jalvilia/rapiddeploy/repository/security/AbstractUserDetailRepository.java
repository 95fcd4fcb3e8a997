package com.jalvilia.rapiddeploy.repository.security;

import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.provisioning.UserDetailsManager;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for UserDetail-derived classes.
 */
@Transactional(noRollbackFor = Exception.class)
public interface AbstractUserDetailRepository extends JpaBase<UserDetail>, UserDetailsManager {

	/**
	 * Insert a user into the RapidDeploy database after checking that the
	 * user name is not already taken.
	 * 
	 * @param userDetail
	 *            - contains information that is available to the security
	 *            framework
	 * @throws UniqueNameException
	 */
	public abstract void insertUser(UserDetail userDetail) throws UniqueNameException;

	/**
	 * Integrity check helper method. Ensures that a user does not get inserted
	 * into the database if they already exist.
	 * 
	 * @param username
	 *            - name of user to check if exists
	 * @throws UniqueNameException
	 */
	public abstract void checkUserName(String username) throws UniqueNameException;

	/**
	 * Scalar updates are written directly to the database.
	 * 
	 * @param userDetail
	 *            - contains RapidDeploy information to change
	 */
	public abstract void updateUser(UserDetail userDetail);

	/**
	 * Delete the given user from the database
	 * 
	 * @param userDetail
	 *            - contains RapidDeploy information to remove
	 */
	public abstract void deleteUser(UserDetail userDetail);

	/**
	 * Method to retrieve and return a user detail object.
	 * 
	 * @param username
	 *            - user name to search for (not case sensitive)
	 * @param fetchGroups
	 *            - whether to fetch the user's groups and their roles
	 * @return returns UserDetails object from DB
	 * @throws UsernameNotFoundException
	 *             - if the user cannot be found in the database
	 */
	public abstract UserDetail loadUserDetailByUsername(String username, boolean fetchGroups);

	/**
	 * Retrieve all users in a group. If groups gets deleted or renamed, look
	 * here.
	 * 
	 * @param groupName
	 *            - group to search on
	 * @return returns all user details by group name
	 */
	public abstract List<UserDetail> findUserDetailsInUserGroup(String groupName, boolean checkEnabled);

	/**
	 * The id is expected to be the username String; implementations may reject other types.
	 */
	@Override
	public abstract UserDetail findById(Object id);

	/**
	 * Returns every user whose source type equals the given value.
	 */
	public abstract List<UserDetail> findUserDetailsBySourceType(SourceType sourceType);

	/**
	 * @return - List of User names only, no detail information
	 */
	public abstract List<String> findAllUserNames();
	
	/**
	 * When checkIsEnabled is true, only enabled users are listed; false lists every user.
	 */
	public abstract List<String> findAllUserNames(boolean checkIsEnabled);

	/**
	 * Helper method used when changing passwords (user/admin) to translate a
	 * new password into the encoded version to be persisted in the DB.
	 * 
	 * @param rawPassword
	 * @param userDetails
	 * @return
	 */
	public abstract String encodePassword(String rawPassword, UserDetails userDetails);

	/**
	 * Implementation of Spring User Detail's set password method.
	 * 
	 * @param oldPassword
	 *            - old password
	 * @param newPassword
	 *            - new clear password
	 */
	public abstract void changePassword(String oldPassword, String newPassword) throws AuthenticationException;

	/**
	 * Lookup used by Spring Security during authentication; the match on username ignores case.
	 */
	public abstract UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException, AuthenticationException;

	/**
	 * Insert a new spring user into the RapidDeploy database
	 * 
	 * @param user
	 */
	public abstract void createUser(UserDetails user);

	/**
	 * Check whether the user exists in the RD database.
	 * 
	 * @param username
	 *            - to check for database existance
	 * @return whether the user exists in the rapiddeploy database
	 */
	public abstract boolean userExists(String username);

	/**
	 * Call this only if you are sure the user should be put into the database.
	 * 
	 * @param user
	 *            - to insert into the database
	 * @throws BadCredentialsException
	 *             - if user already exists
	 */
	public abstract void createDefaultUser(UserDetail user);

	/**
	 * Delete all the roles stored in the database for the given user.
	 * @param username
	 * @return the number of deleted rows
	 */
	public int deleteAllUserRoles(String username);

}
