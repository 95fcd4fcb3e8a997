package com.jalvilia.rapiddeploy.domain.link;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.io.Serializable;

/**
 * A link to a file held elsewhere (a repository, a remote host) that an orchestration fetches.
 */
public interface IResourceLink extends Serializable {

	/**
	 * Fetches the linked file into the folder and returns it.
	 */
	File downloadResource(File path) throws RapidDeployException;

	/**
	 * Fetches the checksum file of the linked file into the folder and returns it.
	 */
	File checksumResource(File path) throws RapidDeployException;
}
