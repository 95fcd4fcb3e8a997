package com.jalvilia.rapiddeploy.service.security.authentication;

import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;

/**
 * LDAP login in two steps: the manager account searches the user's entry under the search base with the
 * filter (e.g. (sAMAccountName={0})), then the user binds with that entry's DN. The logged-in user is the
 * user of this server's database of that name, as for {@link LdapAuthenticationProviderImpl}.
 */
public class TwoStepsLdapAuthenticationProviderImpl extends LdapAuthenticationProvider {

	public TwoStepsLdapAuthenticationProviderImpl(String url, String managerDn, String managerPassword, String searchBase,
			String searchFilter, UserDetailsService users) {
		super(userSearchAuthenticator(url, managerDn, managerPassword, searchBase, searchFilter));
		setUserDetailsContextMapper(new LdapAuthenticationProviderImpl.DatabaseUserMapper(users));
	}

	private static BindAuthenticator userSearchAuthenticator(String url, String managerDn, String managerPassword, String searchBase,
			String searchFilter) {
		DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(url);
		contextSource.setUserDn(managerDn);
		contextSource.setPassword(managerPassword);
		BindAuthenticator authenticator = LdapAuthenticationProviderImpl.bindAuthenticator(contextSource, null);
		authenticator.setUserSearch(new FilterBasedLdapUserSearch(searchBase, searchFilter, contextSource));
		return authenticator;
	}
}
