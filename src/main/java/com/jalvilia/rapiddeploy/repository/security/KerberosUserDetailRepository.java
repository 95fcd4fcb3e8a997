package com.jalvilia.rapiddeploy.repository.security;

/**
 * User store for Kerberos (SPNEGO) logins; the principal is reduced to the user name before the
 * lookup.
 */
public interface KerberosUserDetailRepository extends AbstractUserDetailRepository {
}
