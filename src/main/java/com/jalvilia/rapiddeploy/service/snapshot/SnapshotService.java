package com.jalvilia.rapiddeploy.service.snapshot;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.snapshot.ISnapshot;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;

public interface SnapshotService {

	/** The snapshot with its configuration data (withData) or without; a missing id throws EmptyResultDataAccessException. */
	ISnapshot findById(Integer snapshotId, boolean withData);

	/** Records the snapshot archive that was stored for the environment (the environment may be null). */
	Snapshot insertSnapshot(Environment environment, String archivePath);

	/** Unpacks the snapshot's archive into its folder; with deleteArchive the archive is removed then. */
	void expandSnapshot(Snapshot snapshot, boolean deleteArchive);

	/** Packs the snapshot's folder into its archive anew; with deleteSource the folder is removed then. */
	void compactSnapshot(Snapshot snapshot, boolean deleteSource);
}
