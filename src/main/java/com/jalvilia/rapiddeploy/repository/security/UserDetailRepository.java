package com.jalvilia.rapiddeploy.repository.security;

/**
 * Specifies database interaction and method validation methods needed for the Java security framework.
 */
public interface UserDetailRepository extends AbstractUserDetailRepository {

}
