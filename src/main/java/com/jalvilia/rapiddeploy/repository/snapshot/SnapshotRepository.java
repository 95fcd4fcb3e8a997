/*
 * Declares the persistence contract for Snapshot entities: the inherited insert, delete, save and
 * find-all operations, plus a purge of snapshots collected before a given date, with exceptions
 * not rolling back transactions.
 */
package com.jalvilia.rapiddeploy.repository.snapshot;

import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * @see Snapshot
 * 
 */
@Transactional(noRollbackFor = Exception.class)
public interface SnapshotRepository extends JpaBase<Snapshot> {
	@Override
	public Snapshot insert(Snapshot enitity);

	@Override
	public void deleteById(Object id);

	@Override
	public Snapshot save(Snapshot entity);

	@Override
	public List<Snapshot> findAll();

	public void purgeSnapshots(Date olderThan);
}
