/*
 * Implements the JPA side of user storage for both RapidDeploy callers and Spring Security's
 * UserDetailsManager contract, left abstract for concrete subclasses. Single-user reads go through
 * loadUserDetailByUsername, which matches usernames case-insensitively and turns an empty result
 * into UsernameNotFoundException. checkUserName, userExists and createDefaultUser depend on that
 * exception, either directly or through findById and insertUser. Inserts pass through the
 * overridden insert, which rejects blank usernames. The Spring-facing methods convert Spring users
 * with UserDetail.createRDUserFromSpringUser before storing them. Deleting a UserDetail first
 * clears its group memberships through the injected GroupRepository.
 */
package com.jalvilia.rapiddeploy.repository.security.impl;

import com.jalvilia.rapiddeploy.domain.security.Group_;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.UserDetail_;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.security.AbstractUserDetailRepository;
import com.jalvilia.rapiddeploy.repository.security.GroupRepository;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.crypto.RapidDeployPasswordEncoder;

import jakarta.inject.Inject;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.Assert;

public abstract class AbstractUserDetailRepositoryImpl extends JpaBaseImpl<UserDetail> implements AbstractUserDetailRepository {

    private static final long serialVersionUID = 3566074211959226706L;

    private static final Log log = LogFactory.getLog(AbstractUserDetailRepositoryImpl.class);

    /**
     * Protected so that subclasses can reach the injected global configuration.
     */
    @Inject
    protected GlobalConfig globalConfig;

    /**
     * In this class it is called only by deleteUser(UserDetail), to drop the user's group
     * memberships.
     */
    @Inject
    private GroupRepository groupRepository;

    @Override
    public void insertUser(UserDetail userDetail) throws UniqueNameException {
        if (log.isDebugEnabled()) {
            log.debug("insertUser");
        }

        // The uniqueness check runs before the insert and ignores letter case, so inserting "Bob"
        // when "bob" is stored throws UniqueNameException.
        checkUserName(userDetail.getUsername());

        // This dispatches to the insert override below, which also asserts that the username has
        // text.
        insert(userDetail);
    }

    @Override
    public void checkUserName(String username) throws UniqueNameException {
        UserDetail userDetail = null;
        try {
            // Groups are not fetched, because only existence matters here. A missing user arrives
            // as UsernameNotFoundException and leaves userDetail null; any other exception
            // propagates.
            userDetail = loadUserDetailByUsername(username, false);
        } catch (UsernameNotFoundException unfe) {
            // this is what we want
        }

        if (userDetail != null) {
            throw new UniqueNameException("The name: " + username + " already exists.");
        }

    }

    @Override
    public void updateUser(UserDetail userDetail) {
        if (log.isDebugEnabled()) {
            log.debug("updateUser");
        }
        // Pending persistence-context changes are written to the database before the user is
        // saved.
        flush();
        save(userDetail);
    }

    @Override
    public void deleteUser(UserDetail userDetail) {
        // Memberships are removed before the user row is deleted by its username.
        groupRepository.deleteUserFromGroups(userDetail);
        super.deleteById(userDetail.getUsername());
    }

    @Override
    public UserDetail findById(Object id) {
        // Only String ids are accepted because the username serves as the id. The result always
        // has its groups and their roles fetched.
        if (id instanceof java.lang.String) {
            return loadUserDetailByUsername((String) id, true);
        } else {
            throw new IllegalArgumentException("UserDetail id was not passed in as a String typed object.");
        }
    }

    @Override
    public UserDetail loadUserDetailByUsername(String username, boolean fetchGroups) {
        if (log.isDebugEnabled()) {
            log.debug("loadUserDetailByUsername");
        }

        // Both sides of the comparison are lower-cased, here and with criteriaBuilder.lower below.
        // So "ALICE" matches a stored "Alice": both become "alice".
        String usernameLowerCase = username.toLowerCase();

        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();

        CriteriaQuery<UserDetail> criteriaQuery = criteriaBuilder.createQuery(UserDetail.class);
        Root<UserDetail> rootUserDetail = criteriaQuery.from(UserDetail.class);
        if (fetchGroups) {
            // The fetch joins load groups and their roles in the same query, which returns one row
            // per group and role pair. distinct(true) collapses those rows back to a single
            // UserDetail. LEFT joins keep users that have no groups or roles.
            rootUserDetail.fetch(UserDetail_.groups, JoinType.LEFT).fetch(Group_.roles, JoinType.LEFT);
            criteriaQuery.distinct(true);
        }

        if (log.isDebugEnabled()) {
            log.debug("Retriving user with username (lowercase): " + usernameLowerCase);
        }

        criteriaQuery.select(rootUserDetail).where(
                criteriaBuilder.equal(criteriaBuilder.lower(rootUserDetail.get(UserDetail_.username)), usernameLowerCase));

        try {
            // An empty result arrives as EmptyResultDataAccessException and is rethrown as the
            // UsernameNotFoundException that checkUserName and userExists catch.
            return doInJpaForSingleResult(criteriaQuery);
        } catch (EmptyResultDataAccessException e) {
            throw new UsernameNotFoundException("The user [" + username + "] does not exist in the DB.");
        }
    }

    /**
     * Performs a check to ensure this user is valid enough to save (if username is empty for instance)
     * 
     * @param userDetail
     *            user to check
     */
    private void validateUserDetails(UserDetail userDetail) {
        // Assert.hasText throws IllegalArgumentException for a null, empty or whitespace-only
        // username.
        Assert.hasText(userDetail.getUsername(), "Username may not be empty or null");
    }

    @Override
    public UserDetail insert(UserDetail userDetail) {
        validateUserDetails(userDetail);
        return super.insert(userDetail);
    }

    @Override
    public UserDetail save(UserDetail userDetail) {
        // Plain delegation, so unlike insert no username validation is applied on save.
        return super.save(userDetail);
    }

    @Override
    public List<UserDetail> findUserDetailsInUserGroup(String name, boolean checkEnabled) {
        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<UserDetail> criteriaQuery = criteriaBuilder.createQuery(UserDetail.class);
        Root<UserDetail> rootUser = criteriaQuery.from(UserDetail.class);

        Predicate isEnabled = criteriaBuilder.equal(rootUser.get(UserDetail_.enabled), Boolean.TRUE);
        // Requiring the joined group's name to equal the argument keeps only users who belong to
        // that group.
        Predicate predicate = criteriaBuilder.equal(rootUser.join(UserDetail_.groups, JoinType.LEFT).get(Group_.name), name);

        // checkEnabled adds enabled = TRUE to the group condition. When isDB2() is true the raw
        // username is sorted; otherwise the lower-cased username is, giving a case-insensitive
        // order such as alice, Bob, carol.
        criteriaQuery.select(rootUser).where(checkEnabled ? criteriaBuilder.and(isEnabled, predicate) : predicate)
                .orderBy(new Order[]{isDB2() ? criteriaBuilder.asc(rootUser.get(UserDetail_.username)) : criteriaBuilder
                        .asc(criteriaBuilder.lower(rootUser.get(UserDetail_.username)))});

        return doInJpaForList(criteriaQuery);
    }

    @Override
    public List<UserDetail> findUserDetailsBySourceType(SourceType sourceType) {
        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<UserDetail> criteriaQuery = criteriaBuilder.createQuery(UserDetail.class);
        Root<UserDetail> rootUser = criteriaQuery.from(UserDetail.class);

        criteriaQuery.select(rootUser).where(criteriaBuilder.equal(rootUser.get(UserDetail_.sourceType), sourceType));

        return doInJpaForList(criteriaQuery);
    }

    /**
     * Required by the Spring API
     */
    @Override
    public void createUser(UserDetails user) {
        // A Spring user is converted and sent through insert, so a blank username is rejected, but
        // checkUserName is not called on this path.
        insert(UserDetail.createRDUserFromSpringUser(user));
    }

    public void updateUser(UserDetails user) {
        // The converted user goes straight to save, without the flush that updateUser(UserDetail)
        // performs first.
        save(UserDetail.createRDUserFromSpringUser(user));
    }

    public void deleteUser(String username) {
        // This goes directly to deleteById and does not call groupRepository the way
        // deleteUser(UserDetail) does.
        deleteById(username);
    }

    @Override
    public void changePassword(String oldPassword, String newPassword) {
        if (log.isDebugEnabled()) {
            log.debug("changePassword");
        }

        String username = null;

        // The username comes from the current Spring Security principal, and only when that
        // principal is a UserDetails. The oldPassword argument is not read.
        if (SecurityContextHolder.getContext().getAuthentication() != null) {
            Object principle = SecurityContextHolder.getContext().getAuthentication().getPrincipal();

            if (principle instanceof UserDetails) {
                username = ((UserDetails) principle).getUsername();
            }
        }

        log.debug("Changing password for user '" + username + "'");

        // The user is loaded with groups and roles, as loadUserByUsername does.
        UserDetail loadedUser = loadUserDetailByUsername(username, true);
        // The new password is encoded through encodePassword before the save.
        loadedUser.setPassword(encodePassword(newPassword, loadedUser));
        save(loadedUser);

        // The security context is replaced with a new token for the updated user, carrying the raw
        // new password as credentials and the user's authorities. Details from the previous
        // authentication are copied onto it.
        UsernamePasswordAuthenticationToken newAuthentication = new UsernamePasswordAuthenticationToken(loadedUser, newPassword, loadedUser.getAuthorities());

        newAuthentication.setDetails(SecurityContextHolder.getContext().getAuthentication().getDetails());

        SecurityContextHolder.getContext().setAuthentication(newAuthentication);
    }

    @Override
    public String encodePassword(String rawPassword, UserDetails userDetails) {
        if (log.isDebugEnabled()) {
            log.debug("encodePassword");
        }

        // Delegates to the static RapidDeployPasswordEncoder.encode, passing both the user and the
        // raw password.
        return RapidDeployPasswordEncoder.encode(userDetails, rawPassword);
    }

    @Override
    public boolean userExists(String username) {
        try {
            // findById also fetches groups and roles. A missing user surfaces as
            // UsernameNotFoundException and maps to false.
            return findById(username) != null;
        } catch (UsernameNotFoundException unfe) {
            return false;
        }
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException, AuthenticationException {
        // Spring Security callers always receive the user with groups and roles fetched.
        return loadUserDetailByUsername(username, true);
    }

    @Override
    public List<String> findAllUserNames() {
        // Passing false means disabled users are included.
        return findAllUserNames(false);
    }

    @Override
    public List<String> findAllUserNames(boolean checkIsEnabled) {

        CriteriaBuilder criteriaBuilder = getCriteriaBuilder();
        CriteriaQuery<String> criteriaQuery = criteriaBuilder.createQuery(String.class);
        Root<UserDetail> rootUser = criteriaQuery.from(UserDetail.class);

        criteriaQuery.select(rootUser.get(UserDetail_.username));
        if (checkIsEnabled) {
            // When the flag is set, only enabled users' names are returned.
            criteriaQuery.where(criteriaBuilder.equal(rootUser.get(UserDetail_.enabled), Boolean.valueOf(true)));
        }
        // Same ordering rule as findUserDetailsInUserGroup: raw usernames when isDB2() is true,
        // lower-cased ones otherwise.
        criteriaQuery
                .orderBy(new Order[]{isDB2() ? criteriaBuilder.asc(rootUser.get(UserDetail_.username)) : criteriaBuilder
                        .asc(criteriaBuilder.lower(rootUser.get(UserDetail_.username)))});

        return doInJpaForStringList(criteriaQuery);
    }

    @Override
    public void createDefaultUser(UserDetail user) {
        try {
            // insertUser rejects a name already present in any letter case.
            insertUser(user);
        } catch (UniqueNameException e) {
            // A name clash is reported as BadCredentialsException, naming the source type in which
            // authentication succeeded.
            throw new BadCredentialsException("Authentication for user (" + user.getUsername() + ") was successful in " + user.getSourceType().name()
                    + ", however the username already exists in the RapidDeploy database.");
        }
    }

    /**
     * Sends a native SQL query
     */
    @Override
    public int deleteAllUserRoles(String username) {
        try {
            // Runs raw SQL against USER_ROLES with the username bound to positional parameter 1,
            // and returns the number of rows affected.
            return doInJpaExecuteUpdate(createNativeQuery("DELETE FROM USER_ROLES WHERE USER_NAME = ?1", username));
        } catch (Exception e) {
            // A specified security management adapter may not support this table
            log.warn(e.getMessage());
            // Any failure is logged as a warning and reported as zero deleted rows instead of
            // being thrown.
            return 0;
        }
    }
}
