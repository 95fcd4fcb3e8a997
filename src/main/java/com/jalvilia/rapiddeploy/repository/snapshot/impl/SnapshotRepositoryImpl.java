/*
 * Stores Snapshot entities through the generic JPA base class and adds two operations: listing
 * every snapshot and purging old ones. The purge first queries snapshots collected before a cutoff
 * and deletes each one's directory on disk. It then removes the matching rows with a bulk JPQL
 * delete, so files are handled before records.
 */
package com.jalvilia.rapiddeploy.repository.snapshot.impl;

import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot_;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotRepository;

import jakarta.inject.Named;
import jakarta.persistence.Query;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("snapshotRepository")
public class SnapshotRepositoryImpl extends JpaBaseImpl<Snapshot> implements SnapshotRepository {

	private static final long serialVersionUID = -1065013118013277771L;
	private static final Log log = LogFactory.getLog(SnapshotRepositoryImpl.class);

	@Override
	public List<Snapshot> findAll() {
		CriteriaQuery<Snapshot> query = getCriteriaBuilder().createQuery(Snapshot.class);
		// distinct(false) keeps duplicate rows in the query, and the result of the set-returning
		// helper is copied into a new ArrayList to meet the List return type.
		return new ArrayList<Snapshot>(doInJpaForSet(query.select(query.from(Snapshot.class)).distinct(false)));
	}

	@Override
	public void purgeSnapshots(Date olderThen) {
		if (log.isDebugEnabled()) {
			log.debug("Removing archive records older than: " + olderThen);
		}
		try {
			/*
			 * Here we set the date as the builder criteria
			 */
			CriteriaBuilder builder = getCriteriaBuilder();
			CriteriaQuery<Snapshot> selectQuery = builder.createQuery(Snapshot.class);
			Root<Snapshot> snapShotRoot = selectQuery.from(Snapshot.class);
			// The comparison is strictly less-than, so a snapshot whose collectionDate equals the
			// cutoff keeps its directory, and the bulk delete below uses the same comparison, so
			// it keeps its row too.
			Predicate where = builder.lessThan(snapShotRoot.get(Snapshot_.collectionDate), olderThen);
			selectQuery.select(snapShotRoot).where(where);
			List<Snapshot> snapShots = doInJpaForList(selectQuery);
			/*
			 * Delete the snapshot folders
			 */
			for (Snapshot snapshot : snapShots) {
				String path = snapshot.getFilePath();
				// Null or blank paths are skipped, and the next check also leaves alone a path
				// that no longer exists or that names a plain file.
				if (path != null && !"".equals(path.trim())) {
					File snapShotDir = new File(path);
					if (snapShotDir.exists() && snapShotDir.isDirectory()) {
						// The directory is removed together with its contents; a failure is logged.
						if (FileUtils.deleteQuietly(snapShotDir)) {
							if (log.isDebugEnabled()) {
								log.debug("Deleted purged snapshot directory: " + snapShotDir.getAbsolutePath() + ".");
							}
						} else {
							log.warn("Could not delete purged snapshot directory: " + snapShotDir.getAbsolutePath() + ".");
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure anywhere in the query or the directory loop is only logged here, and the
			// database records are still deleted afterwards.
			log.error("Error deleting purged snapshot directories", e);
		}
		/*
		 * Delete the snapshot db records
		 */
		Query query = super.createQuery("DELETE FROM Snapshot ss WHERE ss.collectionDate < ?1", olderThen);
		// Holds the number of rows removed by the bulk delete, which is logged at debug level.
		int result = doInJpaExecuteUpdate(query);
		if (log.isDebugEnabled()) {
			log.debug("Removed: " + result + " records");
		}
	}
}
