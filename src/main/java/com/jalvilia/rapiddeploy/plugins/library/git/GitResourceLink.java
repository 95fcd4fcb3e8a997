package com.jalvilia.rapiddeploy.plugins.library.git;

import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.library.git.utils.GitUtils;

import java.io.File;

/**
 * A Git library to fetch where an orchestration runs: a clone of its repository.
 */
public class GitResourceLink implements IResourceLink {

	private static final long serialVersionUID = 1L;

	private final GitLibraryDomain gitDomain;

	public GitResourceLink(GitLibraryDomain gitDomain) {
		this.gitDomain = gitDomain;
	}

	/**
	 * Clones (or updates) the repository into a folder of the given folder named as the library's
	 * working directory, and returns it.
	 */
	@Override
	public File downloadResource(File path) throws RapidDeployException {
		File workingDirectory = new File(path, new File(gitDomain.getGitWorkingDirectory()).getName());
		gitDomain.setGitWorkingDirectory(workingDirectory.getAbsolutePath());
		new GitUtils(gitDomain).cloneFromGitRepo();
		return workingDirectory;
	}

	@Override
	public File checksumResource(File path) throws RapidDeployException {
		return null;
	}
}
