package com.jalvilia.rapiddeploy.domain.snapshot;

/**
 * An environment snapshot kept on disk.
 */
public interface ISnapshot {

	/**
	 * The snapshot's folder; its archive is this path with ".zip" appended.
	 */
	String getFilePath();
}
