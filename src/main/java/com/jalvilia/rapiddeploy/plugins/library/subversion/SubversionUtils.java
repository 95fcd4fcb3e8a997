/*
 * Keeps a local Subversion working copy, whose path, repository URL, credentials and retry
 * settings come from the domain object, in step with its repository through SVNKit. The public
 * methods check out or update that copy, create files and directories in it, schedule entries for
 * addition or deletion, commit, rebuild the copy, create the remote directory, read the working
 * revision and test the connection. Each remote step runs in the same retry loop: up to
 * |retryCount|+1 attempts with a sleep of |retryInterval| milliseconds between them. When the
 * configured URL fails isSvnLocation, the add, delete, checkout and commit paths do nothing
 * instead of contacting a server.
 */
package com.jalvilia.rapiddeploy.plugins.library.subversion;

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
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SubversionUtils {

	/**
	 * Holds every setting this class reads; it is read again on each call, so changes to the
	 * domain object take effect on the next operation.
	 */
	private SubversionLibraryDomain subversionDomain;

	private static final Log log = LogFactory.getLog(SubversionLibraryDomain.class);

	public SubversionUtils(SubversionLibraryDomain subversionDomain) {
		this.subversionDomain = subversionDomain;
	}

	/**
	 * SVNKit must have a factory registered for the URL's protocol before
	 * SVNRepositoryFactory.create can open it. An "http" prefix also matches https URLs, and
	 * anything not starting with "http" or "svn:" gets the local file-system factory.
	 */
	private void setup(String url) {
		// This is important, depending on the protocol we need a different
		// RepositoryFactory
		// to be set up
		if (url.startsWith("http")) {
			DAVRepositoryFactory.setup();
		} else if (url.startsWith("svn:")) {
			SVNRepositoryFactoryImpl.setup();
		} else {
			FSRepositoryFactory.setup();
		}

	}

	/**
	 * Registers the factory and opens a repository handle with basic authentication for the given
	 * URL. With debug logging on, the root and UUID lookups force a round trip to the server, so a
	 * bad URL or bad credentials fail here rather than later.
	 */
	private SVNRepository createConnection(String urlString, String username, String password) throws IOException,
			SVNException {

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

	private boolean isSvnLocation(String path) {
		if (path == null) {
			return false;
		}
		if (path.startsWith("http") || path.startsWith("svn:") || path.startsWith("/svn") || path.startsWith("file:")) {
			return true;
		}

		return false;
	}

	private String getWorkingCopyPath() {
		return subversionDomain.getSvnWorkingDirectory();
	}

	/**
	 * An existing directory is only warned about and reused, and the mkdirs result is not checked,
	 * so checkout may run against a directory that already holds files.
	 */
	private File createWorkingCopy() {
		File wcDir = new File(getWorkingCopyPath());
		if (wcDir.exists()) {
			log.warn("the destination directory '" + wcDir.getAbsolutePath() + "' already exists!", null);
		}
		wcDir.mkdirs();
		
		return wcDir;
	}

	/**
	 * Builds a new client manager on each call, with read-only default options and the domain's
	 * username and password, so no client state is shared between operations.
	 */
	private SVNClientManager createClientManager() {
		if (log.isDebugEnabled()) {
			log.debug("   Creating client manager.");
		}
		ISVNOptions options = SVNWCUtil.createDefaultOptions(true);
		ISVNAuthenticationManager authManager = new BasicAuthenticationManager(subversionDomain.getSvnUsername(),
				subversionDomain.getSvnPassword());
		return SVNClientManager.newInstance(options, authManager);
	}

	/**
	 * Schedules a file and everything beneath it for addition in the working copy, retrying on
	 * failure. With retryCount -2 the loop runs for count 0, 1 and 2; the third failure throws
	 * RapidDeployException.
	 */
	public void addEntry(File file) {

		if (!isSvnLocation(subversionDomain.getSvnRepositoryUrl())) {
			return;
		}
		SVNClientManager ourClientManager = createClientManager();
		Integer count = 0;

		while (count <= Math.abs(subversionDomain.getRetryCount())) {

			if (log.isDebugEnabled()) {
				log.debug("Adding file: " + file.getAbsolutePath() + " Count:" + count);
			}
			try {
				ourClientManager.getWCClient().doAdd(file, false, false, false, SVNDepth.INFINITY, true, true);

				if (log.isDebugEnabled()) {
					log.debug("File: " + file.getAbsolutePath() + " was added.");
				}
				break;
			} catch (Exception e) {
				// A failure on a file that exists on disk is treated as "already added" and ends
				// the loop quietly; only a missing file is retried.
				if (file.exists()) {
					if (log.isDebugEnabled()) {
						log.debug("File: " + file.getAbsolutePath() + " already exists.");
					}
					break;
				}
				log.error("Add failed - retry: " + count);
				try {
					// The last allowed attempt throws instead of sleeping; this throw is outside
					// what the InterruptedException handler catches, so it reaches the caller.
					if (count.equals(Math.abs(subversionDomain.getRetryCount()))) {
						log.error("error while adding file: " + file.getAbsolutePath()
								+ " to a working copy for the location '" + subversionDomain.getSvnRepositoryUrl() + "'",
								e);
						throw new RapidDeployException("Could not checkout files from: "
								+ subversionDomain.getSvnRepositoryUrl(), e);
					}
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					// An interrupted sleep is only logged; the counter still advances, so the
					// retry budget still runs out.
					log.error("Thread timed out.");
				}
				count++;
			}

		}

	}

	/**
	 * Schedules a file for deletion with force and local removal, using the same retry loop as
	 * addEntry. A null or already-missing file returns at once.
	 */
	public void deleteEntry(File file) {
		if (!isSvnLocation(subversionDomain.getSvnRepositoryUrl())) {
			return;
		}

		if (file == null || !file.exists()) {
			return;
		}

		SVNClientManager ourClientManager = createClientManager();
		Integer count = 0;

		while (count <= Math.abs(subversionDomain.getRetryCount())) {

			if (log.isDebugEnabled()) {
				log.debug("Deleting file: " + file.getAbsolutePath() + " Count:" + count);
			}

			try {
				ourClientManager.getWCClient().doDelete(file, true, true, false);

				if (log.isDebugEnabled()) {
					log.debug("File: " + file.getAbsolutePath() + " was deleted.");
				}
				break;
			} catch (Exception e) {

				// If the file has vanished after a failed attempt, the deletion counts as done and
				// no retry follows.
				if (!file.exists()) {
					if (log.isDebugEnabled()) {
						log.debug("File: " + file.getAbsolutePath() + " does not exist.");
					}
					break;
				}

				log.error("Delete failed - retry: " + count);

				try {
					if (count.equals(Math.abs(subversionDomain.getRetryCount()))) {
						log.error("error while removing file: " + file.getAbsolutePath()
								+ " from a working copy for the location '" + subversionDomain.getSvnRepositoryUrl()
								+ "'", e);
						throw new RapidDeployException("Could not delete file from: "
								+ subversionDomain.getSvnRepositoryUrl(), e);
					}
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}

				count++;
			}

		}

	}

	/**
	 * Schedules the whole working-copy root for addition with force on, so items already under
	 * version control do not stop the rest of the tree from being added.
	 */
	private void addProject() {

		if (log.isDebugEnabled()) {
			log.debug("addProject");
		}

		if (!isSvnLocation(subversionDomain.getSvnRepositoryUrl())) {
			return;
		}

		File file = new File(getWorkingCopyPath());
		SVNClientManager ourClientManager = createClientManager();
		Integer count = 0;

		while (count <= Math.abs(subversionDomain.getRetryCount())) {

			if (log.isDebugEnabled()) {
				log.debug("Adding Working copy: " + file.getAbsolutePath() + " Count:" + count);
			}
			try {

				ourClientManager.getWCClient().doAdd(file, true, false, false, SVNDepth.INFINITY, true, true);

				break;

			} catch (Exception e) {

				if (file.exists()) {
					if (log.isDebugEnabled()) {
						log.debug("File: " + file.getAbsolutePath() + " already exists.");
					}
					break;
				}

				log.error("Add failed - retry: " + count);

				try {
					if (count.equals(Math.abs(subversionDomain.getRetryCount()))) {
						log.error("error while adding file: " + file.getAbsolutePath()
								+ " to a working copy for the location '" + subversionDomain.getSvnRepositoryUrl()
								+ "'", e);
						throw new RapidDeployException("Could not checkout files from: "
								+ subversionDomain.getSvnRepositoryUrl(), e);
					}
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}
				count++;
			}

		}

	}

	/**
	 * A readable, versioned directory decides "exists"; the connection is opened only to fail
	 * early, and a failure here is thrown rather than treated as a missing working copy.
	 */
	private boolean workingCopyExists() {

		File wcPath = new File(getWorkingCopyPath());

		// isVersionedDirectory looks for Subversion metadata, so a plain directory at the
		// working-copy path counts as missing and leads to a fresh checkout.
		if (wcPath.canRead() && SVNWCUtil.isVersionedDirectory(wcPath)) {
			try {
				createConnection(subversionDomain.getSvnRepositoryUrl(), subversionDomain.getSvnUsername(),
						subversionDomain.getSvnPassword());
				return true;
			} catch (Exception e) {
				throw new RapidDeployException("Could not update: " + subversionDomain.getSvnWorkingDirectory(), e);
			}
		}
		return false;
	}

	/**
	 * Returns the working copy after bringing it to HEAD: an existing copy is updated, otherwise a
	 * directory is created and a full checkout fills it. A non-repository URL returns null before
	 * any disk or network work.
	 */
	private File checkout() {

		if (log.isDebugEnabled()) {
			log.debug("   Checking out Svn Repository at: " + subversionDomain.getSvnRepositoryUrl()
					+ " to working copy: " + getWorkingCopyPath());
		}

		if (!isSvnLocation(subversionDomain.getSvnRepositoryUrl())) {
			return null;
		}

		try {
			if (workingCopyExists()) {
				update(new File(getWorkingCopyPath()), SVNRevision.HEAD, true);
				return new File(getWorkingCopyPath());
			}
		} catch (Exception e) {
			log.error("Error while updating a working copy for the location '" + getWorkingCopyPath() + "'", e);
			throw new RapidDeployException("Could not update Working Copy: " + getWorkingCopyPath(), e);
		}

		File wcDir;
		wcDir = createWorkingCopy();

		try {
			SVNRepository repository = createConnection(subversionDomain.getSvnRepositoryUrl(),
					subversionDomain.getSvnUsername(), subversionDomain.getSvnPassword());
			checkout(repository.getLocation(), SVNRevision.HEAD, wcDir, true);
			return wcDir;
		} catch (Exception e) {
			log.error("Error while checking out a working copy for the location '"
					+ subversionDomain.getSvnWorkingDirectory() + "'", e);
			throw new RapidDeployException("Could not checkout: " + subversionDomain.getSvnWorkingDirectory(), e);
		}

	}

	/**
	 * Checks out the URL at the given revision, retrying each SVNException. On the final attempt
	 * the original SVNException is rethrown unchanged, which lets checkRemoteProject tell checkout
	 * failures apart.
	 */
	private long checkout(SVNURL url, SVNRevision revision, File destPath, boolean isRecursive) throws SVNException {
		SVNUpdateClient updateClient = getUpdateClient();
		Integer count = 0;
		while (count <= Math.abs(subversionDomain.getRetryCount())) {
			if (log.isDebugEnabled()) {
				log.debug("Checkout: " + destPath.getAbsolutePath());
			}
			try {
				// The trailing true allows unversioned obstructions, so checking out into a
				// directory that already holds plain files does not fail.
				return updateClient.doCheckout(url, destPath, revision, revision, SVNDepth.fromRecurse(isRecursive),
						true);
			} catch (SVNException e) {
				log.error("Checkout failed - retry: " + count);
				try {
					if (count.equals(Math.abs(subversionDomain.getRetryCount()))) {
						throw e;
					}
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}

				count++;
			}
		}

		// Gives the method a closing throw; the loop itself returns or rethrows on its final
		// attempt.
		throw new RapidDeployException("A system error occurred whilst trying to checkout: "
				+ destPath.getAbsolutePath());
	}

	private SVNUpdateClient getUpdateClient() {
		SVNClientManager ourClientManager = createClientManager();
		SVNUpdateClient updateClient = ourClientManager.getUpdateClient();
		// Externals are fetched along with the main tree on both checkout and update.
		updateClient.setIgnoreExternals(false);
		return updateClient;
	}

	/**
	 * Updates the working copy to the given revision with the same retry scheme, rethrowing the
	 * last SVNException to the caller.
	 */
	private long update(File wcPath, SVNRevision updateToRevision, boolean isRecursive) throws SVNException {

		if (log.isDebugEnabled()) {
			log.debug("   Updating: " + wcPath.getAbsolutePath());
		}

		SVNUpdateClient updateClient = getUpdateClient();
		Integer count = 0;

		while (count <= Math.abs(subversionDomain.getRetryCount())) {

			if (log.isDebugEnabled()) {
				log.debug("Update: " + wcPath.getAbsolutePath());
			}
			try {
				return updateClient
						.doUpdate(wcPath, updateToRevision, SVNDepth.fromRecurse(isRecursive), true, true);
			} catch (SVNException e) {

				log.error("Update failed - retry: " + count);
				try {
					if (count.equals(Math.abs(subversionDomain.getRetryCount()))) {
						throw e;
					}
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}

				count++;

			}

		}

		throw new RapidDeployException("A system error occurred whilst trying to update: " + wcPath.getAbsolutePath());
	}

	/**
	 * Commits everything under the path recursively, retrying as in update, and returns SVNKit's
	 * commit info for the caller to read the new revision from.
	 */
	private SVNCommitInfo commit(File wcPath, boolean keepLocks, String commitMessage) throws SVNException {
		SVNClientManager ourClientManager = createClientManager();

		if (log.isDebugEnabled()) {
			log.debug("   Get commit client for: " + subversionDomain.getSvnWorkingDirectory());
		}

		Integer count = 0;

		while (count <= Math.abs(subversionDomain.getRetryCount())) {

			if (log.isDebugEnabled()) {
				log.debug("commit: " + wcPath.getAbsolutePath());
			}
			try {
				return ourClientManager.getCommitClient().doCommit(new File[] { wcPath }, keepLocks, commitMessage,
						null, null, true, true, SVNDepth.fromRecurse(true));
			} catch (SVNException e) {
				log.error("Commit failed - retry: " + count);

				try {
					if (count.equals(Math.abs(subversionDomain.getRetryCount()))) {

						throw e;
					}
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}
				count++;

			}

		}

		throw new RapidDeployException("A system error occurred whilst trying to commit: " + wcPath.getAbsolutePath());
	}
	
	/**
	 * Creates a directory at the given URL in the repository with a fixed log message, retrying
	 * each SVNException and rethrowing the last one.
	 */
	private SVNCommitInfo mkRemoteDir(String stringUrl) throws SVNException {
		
		SVNClientManager ourClientManager = createClientManager();
		
		if (log.isDebugEnabled()) {
			log.debug("   MkDir client for: " + stringUrl);
		}
		
		Integer count = 0;
		
		while (count <= Math.abs(subversionDomain.getRetryCount())) {
			
			if (log.isDebugEnabled()) {
				log.debug("MkDir: " + stringUrl + " Count:" + count);
			}

			try {
				return ourClientManager.getCommitClient().doMkDir(new SVNURL[] { SVNURL.parseURIEncoded(stringUrl) }, "Creating RapidDeploy remote diretory." );
			} catch (SVNException e) {
				log.error("Checkout failed - retry: " + count);

				try {
					if (count.equals(Math.abs(subversionDomain.getRetryCount()))) {

						throw e;
					}
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException e1) {
					log.error("Thread timed out.");
				}
				count++;

			}
		}
				
		throw new RapidDeployException("A system error occurred whilst trying to make remote dir: " + stringUrl);
		
		
	}
	

	/**
	 * Updates the working copy to HEAD before committing so the commit is made against the latest
	 * repository state. Returns the new revision number, or -1 for a non-repository URL.
	 */
	private long checkin() {

		if (log.isDebugEnabled()) {
			log.debug("   Checking in to: " + subversionDomain.getSvnRepositoryUrl() + " using working copy: "
					+ getWorkingCopyPath());
		}

		if (!isSvnLocation(subversionDomain.getSvnRepositoryUrl())) {
			return -1;
		}

		long committedRevision = -1;

		try {
			update(new File(getWorkingCopyPath()), SVNRevision.HEAD, true);

			String commitMsg = "RapidDeploy commit of environment file changes";
			// The logged-in user's name is prefixed to the message when Spring Security holds an
			// authentication; any failure while reading it, for example with no authentication,
			// only logs a warning and keeps the plain message.
			try {
				commitMsg = SecurityContextHolder.getContext().getAuthentication().getName()
						+ " - " + commitMsg;
			} catch (Exception e) {
				log.warn("Error getting logged in users name: ", e);
			}

			committedRevision = commit(new File(getWorkingCopyPath()), false, commitMsg).getNewRevision();

		} catch (Exception e) {
			log.error("error while checking in a working copy for the location '"
					+ subversionDomain.getSvnWorkingDirectory() + "'", e);
			throw new RapidDeployException("Could not checkin: " + subversionDomain.getSvnWorkingDirectory(), e);
		}

		if (log.isDebugEnabled()) {

			log.debug("Committed revision: " + committedRevision);
		}

		
		
		return committedRevision;
	}

	/**
	 * The comment argument is unused; when checkout returns null for a non-repository URL this
	 * returns null.
	 */
	public String checkout(String comment) throws Exception {

		File localFile = checkout();

		if (localFile == null) {
			return null;
		}

		return localFile.getAbsolutePath();
	}

	/**
	 * Adds the working-copy root and then commits it, returning the revision as text, for example
	 * "-1" for a non-repository URL; the comment argument is unused.
	 */
	public String commit(String comment) throws Exception {

		addProject();

		Long checkin = checkin();

		return String.valueOf(checkin);
	}

	/**
	 * Brings the working copy to HEAD and then commits it. Exceptions already of type
	 * RapidDeployException pass through; others are wrapped once.
	 */
	public void commitToScm() throws RapidDeployException {
		try {
			checkout();
			checkin();
		} catch (Exception e) {
			if (e instanceof RapidDeployException) {
				throw (RapidDeployException) e;
			}
			throw new RapidDeployException(e);
		}
	}

	/**
	 * Ensures a working copy exists before writing the file into it. Nothing here schedules the
	 * file for addition; addEntry does that separately.
	 */
	public boolean createFile(File file, String comment) throws Exception {

		checkout(comment);

		try {
			FileServices.createFile(file, true, true, true, false);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * An existing directory returns true without calling FileServices.createDirectory.
	 */
	public boolean makeDirectory(File dir, String comment) throws Exception {
		checkout(comment);
		try {
			if (dir.exists()) {
				return true;
			}
			FileServices.createDirectory(dir);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Deletes the local working copy and checks out again; with the directory gone,
	 * workingCopyExists returns false and checkout does a fresh checkout instead of an update.
	 */
	public void resynchronise() throws RapidDeployException {

		try {
			FileServices.delete(new File(getWorkingCopyPath()), false);
			checkout();
		} catch (Exception e) {
			if (e instanceof RapidDeployException) {
				throw (RapidDeployException) e;
			}
			throw new RapidDeployException(e);
		}
	}

	/**
	 * Makes sure the repository URL exists, creating it remotely if a checkout of it fails.
	 */
	public void createDirectories() throws RapidDeployException {
		checkRemoteProject(true);
	}

	/**
	 * Tries a shallow checkout of the repository URL into the working-copy path. When that fails
	 * after all retries and createIfNotExist is true, any SVNException is taken to mean the remote
	 * directory is missing: it is created and the checkout runs once more.
	 */
	private void checkRemoteProject(boolean createIfNotExist) {

		try {

			File wcPath = new File(subversionDomain.getSvnWorkingDirectory());
			SVNRepository repository = createConnection(subversionDomain.getSvnRepositoryUrl(), subversionDomain.getSvnUsername(), subversionDomain.getSvnPassword());

			try {
				checkout(repository.getLocation(), SVNRevision.HEAD, wcPath, false);
			} catch (SVNException e) {
				if (!createIfNotExist) {
					throw e;
				}
				mkRemoteDir(subversionDomain.getSvnRepositoryUrl());
				checkout(repository.getLocation(), SVNRevision.HEAD, wcPath, false);					
			}

		} catch (Exception e) {
			if (e instanceof RapidDeployException) {
				throw (RapidDeployException) e;
			}
			throw new RapidDeployException(e);
		}
	}

	/**
	 * Asks the status client for the working-copy root's status with remote=true, so the server is
	 * contacted, and returns the root's working revision as text.
	 */
	public String getRevisionNumber() throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("Retrieving commit number of working directory");
		}

		File workingDir = new File(subversionDomain.getSvnWorkingDirectory());

		SVNClientManager clientManager = createClientManager();

		try {
			return String.valueOf(clientManager.getStatusClient().doStatus(workingDir, true).getRevision().getNumber());

		} catch (SVNException e) {
			// The SVNException message is logged only at debug level and is not attached as the
			// cause of the new generic Exception.
			log.debug(e.getMessage());
			throw new Exception("Could not get commit number!");
		}

	}

	/**
	 * Returns true or throws; it never returns false, so callers detect failure through the
	 * IOException or SVNException.
	 */
	public boolean testConnection() throws IOException, SVNException {

		SVNRepository repository = null;

		repository = createConnection(subversionDomain.getSvnRepositoryUrl(), subversionDomain.getSvnUsername(),
				subversionDomain.getSvnPassword());

		repository.testConnection();

		return true;
	}

}
