/*
 * Declares three lookups for EnvConfigPendingChange records, two by id and one by project name, on
 * top of JpaBase; Spring does not roll back their transactions when an Exception is thrown.
 */
package com.jalvilia.rapiddeploy.repository.deploy.environment;

import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(noRollbackFor = Exception.class)
public interface EnvConfigPendingChangeRepository extends JpaBase<EnvConfigPendingChange> {
	public EnvConfigPendingChange findByIdWithProjectAndDC(Long id);
	public List<EnvConfigPendingChange> findByProjectName(String projectName);
	public EnvConfigPendingChange findByIdWithProjectAndEI(Long id);

}
