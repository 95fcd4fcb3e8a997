package com.jalvilia.rapiddeploy.repository.snapshot;

import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import org.springframework.transaction.annotation.Transactional;

/**
 * @see SnapshotNoData
 */
@Transactional(noRollbackFor = Exception.class)
public interface SnapshotNoDataRepository extends JpaBase<SnapshotNoData> {

}
