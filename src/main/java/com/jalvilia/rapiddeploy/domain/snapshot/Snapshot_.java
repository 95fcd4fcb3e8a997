/*
 * Static JPA metamodel for Snapshot, giving typed handles to its attributes, including the String
 * snapshotData.
 */
package com.jalvilia.rapiddeploy.domain.snapshot;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(Snapshot.class)
public abstract class Snapshot_ {

	public static volatile SingularAttribute<Snapshot, Environment> environment;
	public static volatile SingularAttribute<Snapshot, String> filePath;
	public static volatile SingularAttribute<Snapshot, Integer> id;
	/**
	 * snapshotData is the one attribute that SnapshotNoData_ does not declare.
	 */
	public static volatile SingularAttribute<Snapshot, String> snapshotData;
	public static volatile EntityType<Snapshot> class_;
	public static volatile SingularAttribute<Snapshot, Date> collectionDate;

	/**
	 * Name constants for the same five attributes, usable in string-based criteria paths such as
	 * root.get(Snapshot_.COLLECTION_DATE).
	 */
	public static final String ENVIRONMENT = "environment";
	public static final String FILE_PATH = "filePath";
	public static final String ID = "id";
	public static final String SNAPSHOT_DATA = "snapshotData";
	public static final String COLLECTION_DATE = "collectionDate";

}
