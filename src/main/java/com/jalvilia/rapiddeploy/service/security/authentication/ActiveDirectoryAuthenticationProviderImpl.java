package com.jalvilia.rapiddeploy.service.security.authentication;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;

/**
 * Active Directory login: the user binds as user@domain. The logged-in user is the user of this server's
 * database of that name, as for {@link LdapAuthenticationProviderImpl}.
 */
public class ActiveDirectoryAuthenticationProviderImpl implements AuthenticationProvider {

	private final ActiveDirectoryLdapAuthenticationProvider directory;

	public ActiveDirectoryAuthenticationProviderImpl(String domain, String url, UserDetailsService users) {
		directory = new ActiveDirectoryLdapAuthenticationProvider(domain, url);
		directory.setUserDetailsContextMapper(new LdapAuthenticationProviderImpl.DatabaseUserMapper(users));
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		return directory.authenticate(authentication);
	}

	@Override
	public boolean supports(Class<?> authentication) {
		return directory.supports(authentication);
	}
}
