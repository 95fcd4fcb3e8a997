/*
 * Declares access to environment properties: loading one by id, listing them by environment id,
 * server display name or property file id, and deleting those of a property file. The methods run
 * in transactions that do not roll back on exceptions.
 */
package com.jalvilia.rapiddeploy.repository.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(noRollbackFor = Exception.class)
public interface EnvironmentPropertyRepository extends JpaBase<EnvironmentProperty> {

	public EnvironmentProperty loadEnvironmentPropertyById(Integer id);
	
	public List<EnvironmentProperty> loadEnvironmentPropertiesByEnvironmentId(Integer environmentId);

	public List<EnvironmentProperty> loadEnvironmentPropertiesByServerDisplayName(String serverDisplayName);

	public List<EnvironmentProperty> loadEnvironmentPropertiesByPropertyFileId(Integer fileId);
	
	public void deleteEnvironmentPropertiesByFileId(Integer fileId);

}
