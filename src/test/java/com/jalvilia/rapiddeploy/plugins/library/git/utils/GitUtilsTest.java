package com.jalvilia.rapiddeploy.plugins.library.git.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.scm.gitmanual.GitScmDomain;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Git commit(Git git, String file) throws Exception {
		FileUtils.write(new File(git.getRepository().getWorkTree(), file), file, StandardCharsets.UTF_8);
		git.add().addFilepattern(file).call();
		git.commit().setMessage(file).call();
		return git;
	}

	@Test
	public void aCommitWhosePushIsRejectedFails() throws Exception {
		File remote = tmp.newFolder("remote.git");
		Git.init().setBare(true).setDirectory(remote).call().close();
		Git other = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(tmp.newFolder("other")).call();
		commit(other, "a.txt").push().call();
		File work = tmp.newFolder("work");
		Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(work).call().close();
		commit(other, "b.txt").push().call();
		other.close();
		FileUtils.write(new File(work, "c.txt"), "c", StandardCharsets.UTF_8);

		GitScmDomain domain = new GitScmDomain();
		domain.setGitRepositoryUrl(remote.toURI().toString());
		domain.setGitWorkingDirectory(work.getPath());
		domain.setGitUsername("");
		domain.setGitPassword("");
		domain.setCommitComment("c");
		domain.setRetryCount(0);
		domain.setRetryInterval(0);
		try {
			new GitUtils(domain).commit();
			fail("the rejected push was reported as committed");
		} catch (RapidDeployException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("REJECTED_NONFASTFORWARD"));
		}
	}
}
