/*
 * Registers the repository under the name userDetailRepository; its behaviour comes from
 * AbstractUserDetailRepositoryImpl, adding only a serial version UID.
 */
package com.jalvilia.rapiddeploy.repository.security.impl;

import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;

import jakarta.inject.Named;

@Named("userDetailRepository")
public class UserDetailRepositoryImpl extends AbstractUserDetailRepositoryImpl implements UserDetailRepository {


	/** Serial Version UID. */
	private static final long serialVersionUID = -7756413976606379793L;
	
	
}
