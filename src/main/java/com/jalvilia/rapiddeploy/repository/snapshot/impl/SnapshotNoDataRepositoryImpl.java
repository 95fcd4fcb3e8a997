/*
 * Binds the generic JPA repository operations to SnapshotNoData and registers them as the
 * injectable bean snapshotNoDataRepository, adding no behaviour of its own.
 */
package com.jalvilia.rapiddeploy.repository.snapshot.impl;

import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotNoDataRepository;

import jakarta.inject.Named;

@Named("snapshotNoDataRepository")
public class SnapshotNoDataRepositoryImpl extends JpaBaseImpl<SnapshotNoData> implements SnapshotNoDataRepository {

	private static final long serialVersionUID = -1065013118013277771L;

}
