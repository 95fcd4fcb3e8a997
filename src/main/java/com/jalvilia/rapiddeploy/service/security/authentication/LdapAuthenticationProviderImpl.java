package com.jalvilia.rapiddeploy.service.security.authentication;

import java.util.Collection;

import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * LDAP login: the user binds to the directory with the DN that the pattern gives (e.g.
 * uid={0},ou=people,dc=example,dc=com). The logged-in user is then the user of this server's database of
 * that name, as the user service gives it (kerberosUserDetailRepository creates it on a first login when
 * rapiddeploy.authentication.add.new.user is set).
 */
public class LdapAuthenticationProviderImpl extends LdapAuthenticationProvider {

	public LdapAuthenticationProviderImpl(String url, String userDnPattern, UserDetailsService users) {
		super(bindAuthenticator(new DefaultSpringSecurityContextSource(url), userDnPattern));
		setUserDetailsContextMapper(new DatabaseUserMapper(users));
	}

	static BindAuthenticator bindAuthenticator(DefaultSpringSecurityContextSource contextSource, String userDnPattern) {
		contextSource.afterPropertiesSet();
		BindAuthenticator authenticator = new BindAuthenticator(contextSource);
		if (userDnPattern != null) {
			authenticator.setUserDnPatterns(new String[] { userDnPattern });
		}
		return authenticator;
	}

	/**
	 * The user of this server's database for a user that the directory authenticated.
	 */
	static class DatabaseUserMapper implements UserDetailsContextMapper {

		private final UserDetailsService users;

		DatabaseUserMapper(UserDetailsService users) {
			this.users = users;
		}

		@Override
		public UserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) {
			return users.loadUserByUsername(username);
		}

		@Override
		public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
			throw new UnsupportedOperationException("Users are not written to the directory.");
		}
	}
}
