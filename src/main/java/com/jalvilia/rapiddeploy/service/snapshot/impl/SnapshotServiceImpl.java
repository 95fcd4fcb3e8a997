package com.jalvilia.rapiddeploy.service.snapshot.impl;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.snapshot.ISnapshot;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotNoDataRepository;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotRepository;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotService;
import com.jalvilia.rapiddeploy.utilities.compress.JarArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.compress.ZipArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Snapshots on disk: a snapshot's file path names its folder, and its archive is that path with ".zip".
 * The record keeps the snapshot's configuration data, the metadata.xml that the snapshot task writes in
 * the archive.
 */
@Named("snapshotService")
public class SnapshotServiceImpl implements SnapshotService {

	private static final Log log = LogFactory.getLog(SnapshotServiceImpl.class);

	private static final String METADATA_ENTRY = "metadata.xml";

	@Inject
	private SnapshotRepository snapshotRepository;

	@Inject
	private SnapshotNoDataRepository snapshotNoDataRepository;

	@Override
	public ISnapshot findById(Integer snapshotId, boolean withData) {
		return withData ? snapshotRepository.findById(snapshotId) : snapshotNoDataRepository.findById(snapshotId);
	}

	@Override
	public Snapshot insertSnapshot(Environment environment, String archivePath) {
		Snapshot snapshot = new Snapshot();
		snapshot.setEnvironment(environment);
		snapshot.setFilePath(StringUtils.removeEnd(archivePath, ".zip"));
		snapshot.setCollectionDate(new Date());
		try {
			if (ZipArchiveFileHelper.checkEntryFromZipFile(archivePath, METADATA_ENTRY)) {
				snapshot.setSnapshotData(ZipArchiveFileHelper.readEntryContent(archivePath, METADATA_ENTRY));
			}
		} catch (Exception e) {
			throw new RapidDeployException("The snapshot archive [" + archivePath + "] could not be read: " + e.getMessage(), e);
		}
		return snapshotRepository.insert(snapshot);
	}

	@Override
	public void expandSnapshot(Snapshot snapshot, boolean deleteArchive) {
		File archive = new File(snapshot.getFilePath() + ".zip");
		if (!archive.isFile()) {
			throw new RapidDeployException("The snapshot archive [" + archive + "] does not exist.");
		}
		File folder = new File(snapshot.getFilePath());
		FileServices.expandFile(archive, folder, "zip");
		log.debug("Expanded snapshot [" + archive + "] into [" + folder + "]");
		if (deleteArchive) {
			FileServices.delete(archive);
		}
	}

	@Override
	public void compactSnapshot(Snapshot snapshot, boolean deleteSource) {
		File folder = new File(snapshot.getFilePath());
		if (!folder.isDirectory()) {
			throw new RapidDeployException("The snapshot folder [" + folder + "] does not exist.");
		}
		File archive = new File(snapshot.getFilePath() + ".zip");
		// Packed anew as the snapshot task packs it (its files, no folder entries), so files removed from the folder
		// leave the archive too.
		FileServices.delete(archive);
		try {
			JarArchiveFileHelper.createNewJar(archive, Arrays.asList(FileServices.listFiles(folder, "**/*", null)), folder);
		} catch (IOException e) {
			throw new RapidDeployException("The snapshot folder [" + folder + "] could not be packed: " + e.getMessage(), e);
		}
		log.debug("Compacted snapshot [" + folder + "] into [" + archive + "]");
		if (deleteSource) {
			FileServices.delete(folder);
		}
	}
}
