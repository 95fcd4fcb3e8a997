/*
 * Registers the generic JPA repository operations, typed for UserContext, as the injectable bean
 * userContextRepository, with all behaviour coming from JpaBaseImpl.
 */
package com.jalvilia.rapiddeploy.repository.user.impl;

import com.jalvilia.rapiddeploy.domain.user.UserContext;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.user.UserContextRepository;

import jakarta.inject.Named;

@Named("userContextRepository")
public class UserContextRepositoryImpl extends JpaBaseImpl<UserContext> implements UserContextRepository {

    private static final long serialVersionUID = -339623414689035370L;

}
