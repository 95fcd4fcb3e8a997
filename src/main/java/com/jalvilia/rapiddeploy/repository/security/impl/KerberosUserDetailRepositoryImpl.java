/*
 * Maps an incoming principal name to a stored user for Spring Security. The name is first cut down
 * to the first match of the configured username regex, and that user is then loaded. A missing
 * user is either created with defaults and reloaded, when configuration allows new users, or
 * rejected. Disabled users, missing users and repository errors all surface as
 * AuthenticationServiceException.
 */
package com.jalvilia.rapiddeploy.repository.security.impl;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.repository.security.KerberosUserDetailRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

@Named("kerberosUserDetailRepository")
public class KerberosUserDetailRepositoryImpl extends AbstractUserDetailRepositoryImpl implements KerberosUserDetailRepository {
	private static final Log log = LogFactory.getLog(KerberosUserDetailRepositoryImpl.class);
	private static final long serialVersionUID = -4745114637084016699L;

	/**
	 * Locates the user by the part of the supplied name that matches the configured username regex,
	 * creating a default user when new users may be added.
	 */
	@Override
	public UserDetails loadUserByUsername(final String username) throws UsernameNotFoundException,
			DataAccessException, AuthenticationException {

		String realUsername = getRealUsername(username);
		UserDetail loadedUser = null;
		try {
			// Let's Load the User
			loadedUser = this.loadUserDetailByUsername(realUsername, true);
			// The AuthenticationServiceException thrown here is not a UsernameNotFoundException,
			// so it leaves the method rather than reaching the user-creation branch below.
			if (!loadedUser.isEnabled()) {
				log.warn("User [" + loadedUser.getUsername() + "] is disabled.");
				throw new AuthenticationServiceException("User Disabled.");
			}
		} catch (UsernameNotFoundException ex) {
			// After creation the user is loaded again, so the caller gets the stored record rather
			// than the in-memory default.
			if (globalConfig.isAuthenticationAddNewUser()) {
				// Let's add the User
				loadedUser = UserDetail.createUserDetailFromSSONameID(realUsername);
				this.createDefaultUser(loadedUser);

				// Let's Load the User
				loadedUser = this.loadUserDetailByUsername(realUsername, true);
			} else {
				log.warn("User [" + realUsername + "] not found.");
				throw new AuthenticationServiceException("Invalid User.");
			}
		} catch (DataAccessException repositoryProblem) {
			// Wrapping keeps callers dealing only with authentication exceptions.
			throw new AuthenticationServiceException(repositoryProblem.getMessage(), repositoryProblem);
		}

		// Guards against the loading helper returning null instead of throwing.
		if (loadedUser == null) {
			log.warn("UserDetailsService returned null, which is an interface contract violation");
			throw new AuthenticationServiceException("Authentication failed.");
		}

		return loadedUser;
	} // End loadUserByUsername(...)

	private String getRealUsername(final String username) {
		if (log.isDebugEnabled()) {
			log.debug("getRealUsername(" + username + ")");
		}
		// The pattern is compiled from configuration on every call.
		Pattern pattern = Pattern.compile(globalConfig.getAuthenticationUsernameRegex());
		Matcher matcher = pattern.matcher(username);
		if (matcher.find()) {
			String realUserName = matcher.group();
			if (log.isDebugEnabled()) {
				log.debug("Matched String: ["+realUserName+"]");
			}
			if (StringUtils.isNotBlank(realUserName)) {
				return realUserName;
			}
			if (log.isDebugEnabled()) {
				log.debug("Matched String is Blank!");
			}
		} else if (log.isDebugEnabled()) {
			log.debug("String not match!");
		}
		// Falls back to the untouched input when nothing matches or the match is blank.
		return username;
	}
}
