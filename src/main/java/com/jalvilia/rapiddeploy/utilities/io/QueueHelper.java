package com.jalvilia.rapiddeploy.utilities.io;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A first-come first-served queue between processes on one machine, kept as files in a directory named
 * after the criteria: a process enters by adding its entry and may go on when its entry is the oldest.
 */
public class QueueHelper {

	private static final Log log = LogFactory.getLog(QueueHelper.class);

	private File entry;

	/**
	 * Adds this process's entry to the queue for the criteria and waits, checking every interval milliseconds,
	 * until it is first.
	 */
	public void enterQueue(String criteria, int interval, String tmpDir, Object processId) throws InterruptedException {
		File queueDir = new File(tmpDir, "queue_" + criteria.replaceAll("[^A-Za-z0-9._-]", "_"));
		queueDir.mkdirs();
		entry = new File(queueDir, String.format("%015d_%s", System.currentTimeMillis(), processId));
		try {
			if (!entry.createNewFile()) {
				throw new RapidDeployException("Queue entry already exists: " + entry);
			}
		} catch (IOException e) {
			throw new RapidDeployException("Cannot enter the queue " + queueDir + ": " + e.getMessage(), e);
		}
		entry.deleteOnExit();
		log.info("Entered queue [" + criteria + "] as " + entry.getName());
		while (true) {
			String[] names = queueDir.list();
			Arrays.sort(names);
			if (names.length == 0 || names[0].equals(entry.getName())) {
				log.info("First in queue [" + criteria + "], going on.");
				return;
			}
			log.info("Waiting in queue [" + criteria + "] behind " + names[0]);
			Thread.sleep(Math.max(1, interval));
		}
	}

	public void deleteQueueEntry() {
		if (entry != null && entry.exists() && !entry.delete()) {
			throw new RapidDeployException("Cannot leave the queue: " + entry);
		}
	}
}
