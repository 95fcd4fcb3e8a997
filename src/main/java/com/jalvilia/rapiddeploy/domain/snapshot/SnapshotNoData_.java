/*
 * Static JPA metamodel for SnapshotNoData, which has the same attributes as Snapshot_ apart from
 * snapshotData.
 */
package com.jalvilia.rapiddeploy.domain.snapshot;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(SnapshotNoData.class)
public abstract class SnapshotNoData_ {

	/**
	 * environment refers to the Environment entity in the deploy package, so queries can join or
	 * filter snapshots by environment.
	 */
	public static volatile SingularAttribute<SnapshotNoData, Environment> environment;
	public static volatile SingularAttribute<SnapshotNoData, String> filePath;
	public static volatile SingularAttribute<SnapshotNoData, Integer> id;
	public static volatile EntityType<SnapshotNoData> class_;
	/**
	 * collectionDate is a java.util.Date attribute.
	 */
	public static volatile SingularAttribute<SnapshotNoData, Date> collectionDate;

	public static final String ENVIRONMENT = "environment";
	public static final String FILE_PATH = "filePath";
	public static final String ID = "id";
	public static final String COLLECTION_DATE = "collectionDate";

}
