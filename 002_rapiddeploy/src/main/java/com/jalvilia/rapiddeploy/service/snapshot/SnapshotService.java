package com.jalvilia.rapiddeploy.service.snapshot;

import com.jalvilia.rapiddeploy.domain.snapshot.ISnapshot;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;

public interface SnapshotService {

	ISnapshot findById(Integer snapshotId, boolean withData);

	/** Unpacks the stored snapshot data to its file path. */
	void expandSnapshot(Snapshot snapshot, boolean persist);

	/** Packs the snapshot's files back into its stored data. */
	void compactSnapshot(Snapshot snapshot, boolean persist);
}
