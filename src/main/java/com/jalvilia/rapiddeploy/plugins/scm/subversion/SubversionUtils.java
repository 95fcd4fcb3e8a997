/*
 * Uses SVNKit to keep a local working copy, configured by one SubversionDomain, in step with a
 * remote repository. Public operations first bring the working copy current by updating it or
 * checking it out fresh, then create files or schedule adds and deletes, and finally check in by
 * updating to HEAD and committing. Most repository and working-copy calls run in the same retry
 * loop: up to |retryCount|+1 attempts with |retryInterval| ms sleeps between them, ending in a
 * thrown exception on the last failure. Each call builds a new client manager from the domain's
 * current credentials, so no SVNKit session is kept between operations.
 */
package com.jalvilia.rapiddeploy.plugins.scm.subversion;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SubversionUtils {

	/**
	 * The domain is read on every call, so setting changes made after construction affect later
	 * operations.
	 */
	private SubversionDomain subversionDomain;

	private static final Log log = LogFactory.getLog(Subversion.class);

	public SubversionUtils(SubversionDomain subversionDomain) {
		this.subversionDomain = subversionDomain;
	}

	/**
	 * Registers the SVNKit access factory for the URL's scheme; it must run before
	 * SVNRepositoryFactory.create. An http prefix covers both http and https and selects DAV, svn:
	 * selects the svn protocol, and anything else falls to file-system access.
	 */
	private void setup(String url) {
		if (url.startsWith("http")) {
			DAVRepositoryFactory.setup();
		} else if (url.startsWith("svn:")) {
			SVNRepositoryFactoryImpl.setup();
		} else{
			//assume local
			FSRepositoryFactory.setup();
		}
	}

	/**
	 * Passing true to getRepositoryRoot and getRepositoryUUID makes SVNKit ask the server rather
	 * than use cached values, so the debug lines need a working connection.
	 */
	private SVNRepository createConnection(String urlString, String username, String password)
			throws IOException, SVNException {
		setup(urlString);
		SVNRepository repository = null;
		ISVNAuthenticationManager authManager = new BasicAuthenticationManager(username, password);
		SVNURL url = SVNURL.parseURIEncoded(urlString);
		repository = SVNRepositoryFactory.create(url, null);
		repository.setAuthenticationManager(authManager);
		if (log.isDebugEnabled()) {
			log.debug("Repository Root: " + repository.getRepositoryRoot(true));
			log.debug("Repository UUID: " + repository.getRepositoryUUID(true));
		}
		return repository;
	}
	
	private boolean isSvnLocation(String path){
		if(path ==null){
			return false;
		}
		if(!path.startsWith("http") && !path.startsWith("svn:") && !path.startsWith("/svn") && !path.startsWith("file:")){
			return false;
		}
		return true;
	}

	private String getWorkingCopyPath() {
		return this.subversionDomain.getSvnWorkingDirectory();
	}

	/**
	 * An existing directory only logs a warning and is reused; mkdirs also creates missing
	 * parents, and its boolean result is not checked, so a failure shows up later at checkout.
	 */
	private File createWorkingCopy() {
		File wcDir = new File(getWorkingCopyPath());
		if (wcDir.exists()) {
			log.warn("the destination directory '" + wcDir.getAbsolutePath() + "' already exists!", null);
		}
		wcDir.mkdirs();
		return wcDir;
	}

	private SVNClientManager createClientManager() {
		if (log.isDebugEnabled()) {
			log.debug("   Creating client manager.");
		}
		// Read-only default options, so SVNKit does not write back to its configuration directory.
		ISVNOptions options = SVNWCUtil.createDefaultOptions(true);
		ISVNAuthenticationManager authManager = new BasicAuthenticationManager(this.subversionDomain.getSvnUsername(),
				this.subversionDomain.getSvnPassword());
		return SVNClientManager.newInstance(options, authManager);
	}

	public void addEntry(File file) {
		if(!isSvnLocation(this.subversionDomain.getSvnRepositoryUrl())){
			return;
		}
		SVNClientManager ourClientManager = createClientManager();
		Integer count = new Integer(0);
		while (count <= Math.abs(this.subversionDomain.getRetryCount())) {
			if (log.isDebugEnabled()) {
				log.debug("Adding file: " + file.getAbsolutePath() + " Count:" + count);
			}
			try {
				// makeParents is true, so unversioned parent directories are scheduled along with
				// the file.
				ourClientManager.getWCClient().doAdd(file, false, false, false, SVNDepth.INFINITY, true, true);
				if (log.isDebugEnabled()) {
					log.debug("File: " + file.getAbsolutePath() + " was added.");
				}
				return;
			} catch (Exception e) {
				// Any failure on a file that exists on disk ends the call quietly, so only a
				// missing file goes on to retry and finally throw.
				if (file.exists()) {
					if (log.isDebugEnabled()) {
						log.debug("File: " + file.getAbsolutePath() + " already exists.");
					}
					return;
				}
				log.error("Add failed - retry: " + count);
				try {
					// On the last attempt the RapidDeployException is not caught by the
					// InterruptedException handler, so it leaves both the try and the loop.
					if (count.equals(Math.abs(this.subversionDomain.getRetryCount()))) {
						log.error("error while adding file: " + file.getAbsolutePath()
								+ " to a working copy for the location '" + this.subversionDomain.getSvnRepositoryUrl() + "'", e);
						throw new RapidDeployException(
								"Could not checkout files from: " + this.subversionDomain.getSvnRepositoryUrl(), e);
					}
					Thread.currentThread().sleep(Math.abs(this.subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
	}

	public void deleteEntry(File file) {
		if(!isSvnLocation(this.subversionDomain.getSvnRepositoryUrl())){
			return;
		}
		// A missing file has nothing to delete, so the call returns without contacting Subversion.
		if (file == null || !file.exists()) {
			return;
		}
		SVNClientManager ourClientManager = createClientManager();
		Integer count = new Integer(0);
		while (count <= Math.abs(this.subversionDomain.getRetryCount())) {
			if (log.isDebugEnabled()) {
				log.debug("Deleting file: " + file.getAbsolutePath() + " Count:" + count);
			}
			try {
				// force and deleteFiles are true, so the entry is scheduled for deletion even with
				// local changes and is removed from disk.
				ourClientManager.getWCClient().doDelete(file, true, true, false);
				if (log.isDebugEnabled()) {
					log.debug("File: " + file.getAbsolutePath() + " was deleted.");
				}
				return;
			} catch (Exception e) {
				// If the file is gone after a failure the delete is taken as done, so only a file
				// still on disk is retried.
				if (!file.exists()) {
					if (log.isDebugEnabled()) {
						log.debug("File: " + file.getAbsolutePath() + " does not exist.");
					}
					return;
				}
				log.error("Delete failed - retry: " + count);
				try {
					if (count.equals(Math.abs(this.subversionDomain.getRetryCount()))) {
						log.error("error while removing file: " + file.getAbsolutePath()
								+ " from a working copy for the location '" + this.subversionDomain.getSvnRepositoryUrl() + "'", e);
						throw new RapidDeployException(
								"Could not delete file from: " + this.subversionDomain.getSvnRepositoryUrl(), e);
					}
					Thread.currentThread().sleep(Math.abs(this.subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
	}

	private void addProject() {
		if (log.isDebugEnabled()) {
			log.debug("addProject");
		}
		if(!isSvnLocation(this.subversionDomain.getSvnRepositoryUrl())){
			return;
		}
		File file = new File(getWorkingCopyPath());
		SVNClientManager ourClientManager = createClientManager();
		Integer count = new Integer(0);
		while (count <= Math.abs(this.subversionDomain.getRetryCount())) {
			if (log.isDebugEnabled()) {
				log.debug("Adding Working copy: " + file.getAbsolutePath() + " Count:" + count);
			}
			try {
				// Adds the whole working-copy directory with force set, so already versioned items
				// do not fail the call and new files inside it are scheduled.
				ourClientManager.getWCClient().doAdd(file, true, false, false, SVNDepth.INFINITY, true, true);
				return;
			} catch (Exception e) {
				if (file.exists()) {
					if (log.isDebugEnabled()) {
						log.debug("File: " + file.getAbsolutePath() + " already exists.");
					}
					return;
				}
				log.error("Add failed - retry: " + count);
				try {
					if (count.equals(Math.abs(this.subversionDomain.getRetryCount()))) {
						log.error("error while adding file: " + file.getAbsolutePath()
								+ " to a working copy for the location '" + this.subversionDomain.getSvnRepositoryUrl() + "'", e);
						throw new RapidDeployException(
								"Could not checkout files from: " + this.subversionDomain.getSvnRepositoryUrl(), e);
					}
					Thread.currentThread().sleep(Math.abs(this.subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
	}
	
	private boolean workingCopyExists() {
		File wcPath = new File(getWorkingCopyPath());
		// An unreadable, absent or unversioned directory means a fresh checkout; for a working
		// copy the repository is also checked to be reachable.
		if (wcPath.canRead() && SVNWCUtil.isVersionedDirectory(wcPath)) {
			try {
				createConnection(this.subversionDomain.getSvnRepositoryUrl(), this.subversionDomain.getSvnUsername(),
						this.subversionDomain.getSvnPassword());
				return true;
			} catch (Exception e) {
				// A reachable-check failure is thrown rather than returning false, so checkout
				// never falls back to a fresh checkout over an existing working copy.
				throw new RapidDeployException("Could not update: " + this.subversionDomain.getSvnWorkingDirectory(), e);
			}
		}
		return false;
	}

	private File checkout() {
		if (log.isDebugEnabled()) {
			log.debug("   Checking out Svn Repository at: " + this.subversionDomain.getSvnRepositoryUrl()
					+ " to working copy: " + getWorkingCopyPath());
		}
		if(!isSvnLocation(this.subversionDomain.getSvnRepositoryUrl())){
			return null;
		}
		// Kept in its own try, so a failed update is reported as an update error and does not fall
		// through to creating a new checkout.
		try {
			if (workingCopyExists()) {
				update(new File(getWorkingCopyPath()), SVNRevision.HEAD, true);
				return new File(getWorkingCopyPath());
			}
		} catch (Exception e) {
			log.error("Error while updating a working copy for the location '" + getWorkingCopyPath() + "'", e);
			throw new RapidDeployException("Could not update Working Copy: " + getWorkingCopyPath(), e);
		}
		File wcDir = createWorkingCopy();
		try {
			SVNRepository repository = createConnection(this.subversionDomain.getSvnRepositoryUrl(),
					this.subversionDomain.getSvnUsername(), this.subversionDomain.getSvnPassword());
			// repository.getLocation() is the configured URL as parsed, so the working copy is
			// checked out from exactly that location at HEAD.
			checkout(repository.getLocation(), SVNRevision.HEAD, wcDir, true);
		} catch (Exception e) {
			log.error("Error while checking out a working copy for the location '"
					+ this.subversionDomain.getSvnWorkingDirectory() + "'", e);
			throw new RapidDeployException("Could not checkout: " + this.subversionDomain.getSvnWorkingDirectory(), e);
		}
		return wcDir;
	}

	/**
	 * Uses one revision as both peg and target; isRecursive false gives SVNDepth.FILES, so only
	 * the top directory's files come down. Only SVNException is retried, and on the last attempt
	 * the original exception is rethrown to the caller.
	 */
	private long checkout(SVNURL url, SVNRevision revision, File destPath, boolean isRecursive) throws SVNException {
		SVNUpdateClient updateClient = getUpdateClient();
		Integer count = new Integer(0);
		while (count <= Math.abs(this.subversionDomain.getRetryCount())) {
			if (log.isDebugEnabled()) {
				log.debug("Checkout: " + destPath.getAbsolutePath());
			}
			try {
				return updateClient.doCheckout(url, destPath, revision, revision, SVNDepth.fromRecurse(isRecursive), true);
			} catch (SVNException e) {
				log.error("Checkout failed - retry: " + count);
				try {
					if (count.equals(Math.abs(this.subversionDomain.getRetryCount()))) {
						throw e;
					}
					Thread.currentThread().sleep(Math.abs(this.subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
		throw new RapidDeployException("A system error occurred whilst trying to checkout: " + destPath.getAbsolutePath());
	}

	private SVNUpdateClient getUpdateClient() {
		SVNClientManager ourClientManager = createClientManager();
		SVNUpdateClient updateClient = ourClientManager.getUpdateClient();
		// Externals are processed, so externally defined directories are fetched along with
		// checkouts and updates.
		updateClient.setIgnoreExternals(false);
		return updateClient;
	}

	private long update(File wcPath, SVNRevision updateToRevision, boolean isRecursive) throws SVNException {
		if (log.isDebugEnabled()) {
			log.debug("   Updating: " + wcPath.getAbsolutePath());
		}
		SVNUpdateClient updateClient = getUpdateClient();
		Integer count = new Integer(0);
		while (count <= Math.abs(this.subversionDomain.getRetryCount())) {
			if (log.isDebugEnabled()) {
				log.debug("Update: " + wcPath.getAbsolutePath());
			}
			try {
				// Unversioned obstructions are allowed and the depth is made sticky; the returned
				// long is the revision the working copy now has.
				return updateClient.doUpdate(wcPath, updateToRevision, SVNDepth.fromRecurse(isRecursive), true, true);
			} catch (SVNException e) {
				log.error("Update failed - retry: " + count);
				try {
					if (count.equals(Math.abs(this.subversionDomain.getRetryCount()))) {
						throw e;
					}
					Thread.currentThread().sleep(Math.abs(this.subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
		throw new RapidDeployException("A system error occurred whilst trying to update: " + wcPath.getAbsolutePath());
	}

	private SVNCommitInfo commit(File wcPath, boolean keepLocks, String commitMessage) throws SVNException {
		SVNClientManager ourClientManager = createClientManager();
		if (log.isDebugEnabled()) {
			log.debug("   Get commit client for: " + this.subversionDomain.getSvnWorkingDirectory());
		}
		Integer count = new Integer(0);
		while (count <= Math.abs(this.subversionDomain.getRetryCount())) {
			if (log.isDebugEnabled()) {
				log.debug("commit: " + wcPath.getAbsolutePath());
			}
			try {
				// Commits the whole tree under wcPath at infinite depth with force set; no
				// revision properties or changelists are passed.
				return ourClientManager.getCommitClient().doCommit(new File[] { wcPath }, keepLocks, commitMessage, null, null,
						true, true, SVNDepth.fromRecurse(true));
			} catch (SVNException e) {
				log.error("Commit failed - retry: " + count);
				try {
					if (count.equals(Math.abs(this.subversionDomain.getRetryCount()))) {
						throw e;
					}
					Thread.currentThread().sleep(Math.abs(this.subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
		throw new RapidDeployException("A system error occurred whilst trying to commit: " + wcPath.getAbsolutePath());
	}

	private SVNCommitInfo mkRemoteDir(String stringUrl) throws SVNException {
		SVNClientManager ourClientManager = createClientManager();
		if (log.isDebugEnabled()) {
			log.debug("   MkDir client for: " + stringUrl);
		}
		Integer count = new Integer(0);
		while (count <= Math.abs(this.subversionDomain.getRetryCount())) {
			if (log.isDebugEnabled()) {
				log.debug("MkDir: " + stringUrl + " Count:" + count);
			}
			try {
				// Creates the directory straight in the repository as its own commit; no working
				// copy is involved.
				return ourClientManager.getCommitClient().doMkDir(new SVNURL[] { SVNURL.parseURIEncoded(stringUrl) },
						"Creating RapidDeploy remote diretory.");
			} catch (SVNException e) {
				log.error("Checkout failed - retry: " + count);
				try {
					if (count.equals(Math.abs(this.subversionDomain.getRetryCount()))) {
						throw e;
					}
					Thread.currentThread().sleep(Math.abs(this.subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
		throw new RapidDeployException("A system error occurred whilst trying to make remote dir: " + stringUrl);
	}

	private long checkin() {
		if (log.isDebugEnabled()) {
			log.debug("   Checking in to: " + this.subversionDomain.getSvnRepositoryUrl() + " using working copy: " + getWorkingCopyPath());
		}
		// Returns -1 without touching the repository when the URL prefix is not recognised.
		if(!isSvnLocation(this.subversionDomain.getSvnRepositoryUrl())){
			return -1L;
		}
		long committedRevision = -1L;
		try {
			// Updating to HEAD first keeps the commit from failing because the working copy is out
			// of date.
			update(new File(getWorkingCopyPath()), SVNRevision.HEAD, true);
			String commitMsg = "RapidDeploy commit of environment file changes";
			try {
				// Any failure here, including a missing authentication, keeps the plain message;
				// with user name ops the message becomes ops - RapidDeploy commit of environment
				// file changes.
				commitMsg = SecurityContextHolder.getContext().getAuthentication().getName() + " - " + commitMsg;
			} catch (Exception e) {
				log.warn("Error getting logged in users name: ", e);
			}
			committedRevision = commit(new File(getWorkingCopyPath()), false, commitMsg).getNewRevision();
		} catch (Exception e) {
			log.error("error while checking in a working copy for the location '" + this.subversionDomain.getSvnWorkingDirectory() + "'", e);
			throw new RapidDeployException("Could not checkin: " + this.subversionDomain.getSvnWorkingDirectory(), e);
		}
		if (log.isDebugEnabled()) {
			log.debug("Committed revision: " + committedRevision);
		}
		return committedRevision;
	}

	public String checkout(String comment) throws Exception {
		File localFile = checkout();
		// Returns null when the repository URL is not recognised, since checkout then returns
		// null.
		return localFile == null ? null : localFile.getAbsolutePath();
	}

	public String commit(String comment) throws Exception {
		// Schedules new files under the working copy before checking in, then returns the new
		// revision as text, or -1 when the URL is not recognised.
		addProject();
		Long checkin = checkin();
		return String.valueOf(checkin);
	}

	public void commitToScm() throws RapidDeployException {
		try {
			// Checkout first so a missing working copy is created and an existing one updated
			// before the commit.
			checkout();
			checkin();
		} catch (Exception e) {
			// RapidDeployException passes through unchanged; any other exception is wrapped.
			if (e instanceof RapidDeployException)
				throw (RapidDeployException) e;
			else
				throw new RapidDeployException(e);
		}
	}

	public boolean createFile(File file, String comment) throws Exception {
		// The working copy is brought current before the file is created; the file is not
		// scheduled for add here, which addEntry or commit do.
		checkout(comment);
		try {
			FileServices.createFile(file, true, true, true, false);
		} catch (Exception e) {
			throw e;
		}
		return true;
	}

	public boolean makeDirectory(File dir, String comment) throws Exception {
		checkout(comment);
		try {
			// An existing directory counts as success and is left unchanged.
			if (dir.exists()) {
				return true;
			}
			FileServices.createDirectory(dir);
		} catch (Exception e) {
			throw e;
		}
		return true;
	}

	public void resynchronise() throws RapidDeployException {
		try {
			// Deleting the local directory makes workingCopyExists false, so the checkout that
			// follows is a fresh one.
			FileServices.delete(new File(getWorkingCopyPath()), false);
			checkout();
		} catch (Exception e) {
			if (e instanceof RapidDeployException) {
				throw (RapidDeployException) e;
			} else {
				throw new RapidDeployException(e);
			}
		}
	}

	public void createDirectories() throws RapidDeployException {
		checkRemoteProject(true);
	}

	/**
	 * Checks out only the top directory's files; any SVNException that survives the retries, not
	 * only a missing path, leads to creating the remote directory and checking out again when
	 * createIfNotExist is set. Unlike checkout(), the URL prefix is not checked first.
	 */
	private void checkRemoteProject(boolean createIfNotExist) {
		try {
			File wcPath = new File(this.subversionDomain.getSvnWorkingDirectory());
			SVNRepository repository = createConnection(this.subversionDomain.getSvnRepositoryUrl(),
					this.subversionDomain.getSvnUsername(), this.subversionDomain.getSvnPassword());
			try {
				checkout(repository.getLocation(), SVNRevision.HEAD, wcPath, false);
			} catch (SVNException e) {
				if (createIfNotExist) {
					mkRemoteDir(this.subversionDomain.getSvnRepositoryUrl());
					checkout(repository.getLocation(), SVNRevision.HEAD, wcPath, false);
				} else {
					throw e;
				}
			}
		} catch (Exception e) {
			if (e instanceof RapidDeployException) {
				throw (RapidDeployException) e;
			} else {
				throw new RapidDeployException(e);
			}
		}
	}

	public String getRevisionNumber() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Retrieving commit number of working directory");
		}
		File workingDir = new File(subversionDomain.getSvnWorkingDirectory());

		SVNClientManager clientManager = createClientManager();
		SVNStatusClient statusClient = clientManager.getStatusClient();

		try {
			// The second argument asks the repository for remote status, so this needs a
			// connection; the revision returned is the working revision of the directory itself.
			SVNStatus status = statusClient.doStatus(workingDir, true);
			SVNRevision rev = status.getRevision();
			return String.valueOf(rev.getNumber());
		} catch (SVNException e) {
			log.debug(e.getMessage());
			// The SVNKit message goes only to the debug log; the thrown exception carries no
			// cause.
			throw new Exception("Could not get commit number!");
		}
	}
}
