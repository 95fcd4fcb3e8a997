/*
 * Declares the storage operations for property file records: lookup by file and project,
 * per-project listing, counting, purging by age and checksum updates, on top of the shared JPA
 * base contract.
 */
package com.jalvilia.rapiddeploy.repository.file;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.file.PropertyFile;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Exceptions of any kind thrown from these methods do not mark the surrounding transaction for
 * rollback.
 */
@Transactional(noRollbackFor = {Exception.class})
public interface PropertyFileRepository extends JpaBase<PropertyFile>
{
	
	PropertyFile loadPropertyFileByNameAndProject( File file, Project project );

	List<PropertyFile> loadPropertyFilesByProject( Project project );

    @Override
    void deleteById(Object id);

    @Override
    Long countAll();
	
	void purgePropertyFiles( Date retentionDate );

    @Override
    List<PropertyFile> findAll();

    void update( Integer id, String checkSum );
}
