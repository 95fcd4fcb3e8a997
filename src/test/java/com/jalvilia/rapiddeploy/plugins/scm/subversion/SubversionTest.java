package com.jalvilia.rapiddeploy.plugins.scm.subversion;

import static org.junit.Assert.assertEquals;

import com.jalvilia.rapiddeploy.domain.deploy.Project;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

public class SubversionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aRenamedFileAndANewDirectoryAreCommitted() throws Exception {
		SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
		File workingCopy = tmp.newFolder("wc");
		Project project = new Project();
		project.setName("shop");
		Subversion svn = new Subversion();
		try {
			svn.init(project);
		} catch (NullPointerException noPasswordYet) {
			// the default data has no password; it is given below
		}
		svn.getPluginData().setPluginDataValues(Map.of("svnRepositoryUrl", url.toString(), "svnWorkingDirectory", workingCopy.getPath(),
				"svnUsername", "dev", "svnPassword", "pw", "svnPasswordConfirm", "pw", "retryCount", "0", "retryInterval", "0"), true);
		project.updateXmlfromPlugin(svn);

		File first = new File(workingCopy, "a.txt");
		svn.init(project);
		svn.createFile(first, "add");
		svn.completeCmOperation(first, "add");

		svn = new Subversion();
		svn.init(project);
		svn.rename(first, new File(workingCopy, "b.txt"), "rename");
		svn.completeCmOperation(first, "rename");

		svn = new Subversion();
		svn.init(project);
		svn.makeDirectory(new File(workingCopy, "conf"), "mkdir");
		svn.completeCmOperation(workingCopy, "mkdir");

		SVNRepository repository = SVNRepositoryFactory.create(url);
		assertEquals(SVNNodeKind.FILE, repository.checkPath("b.txt", -1));
		assertEquals(SVNNodeKind.DIR, repository.checkPath("conf", -1));
	}
}
