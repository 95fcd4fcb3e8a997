package com.jalvilia.rapiddeploy.repository.user;

import com.jalvilia.rapiddeploy.domain.user.UserContext;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import org.springframework.transaction.annotation.Transactional;

/**
 * @see UserContext
 * 
 */
@Transactional(noRollbackFor = Exception.class)
public interface UserContextRepository extends JpaBase<UserContext> {

}
