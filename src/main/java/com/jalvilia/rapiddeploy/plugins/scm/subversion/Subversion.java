/*
 * Keeps a local Subversion working copy of the configured repository URL and uses it for the
 * project's files, through the SVNKit client library. init must run first: it fills
 * subversionDomain, which every other method reads for the URL, credentials, working directory and
 * retry settings. The first file operation checks out or updates the working copy.
 * completeCmOperation then schedules additions, unless a delete happened, and commits. Each SVN
 * call runs inside a retry loop driven by the domain's retry count and interval. Two per-instance
 * flags record whether a checkout and a delete have already happened.
 */
package com.jalvilia.rapiddeploy.plugins.scm.subversion;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.cm.AbstractCmHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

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

public class Subversion extends AbstractCmHandler<SubversionDomain> implements IPluginScm{
	
	private static final long serialVersionUID = 3104476695579325792L;
	private static final String SVN_WORKING_DIRECTORY="svnWorkingDirectory";
	private static final String SVN_WORKING_DIRECTORY_DEFAULT_REGEX = "PROJECT";
	/**
	 * Assigned only in init, so any other method called before init fails with a
	 * NullPointerException.
	 */
	private SubversionDomain subversionDomain;

	@Override
	public String getPluginName() {
		// The version is spliced in, giving "Subversion (v5.1.0)".
		return "Subversion (v"+getPluginVersion()+")";
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.scm;
	}

	@Override
	public String getPluginVersion() {
		return "5.1.0";
	}

	public void init(Project project) {
		// The password check runs right after the domain is loaded, so mismatched settings fail at
		// init and not during a later SVN call.
		subversionDomain = super.init(project, SubversionDomain.class);
		checkPasswordsMatch();
	}

	@Override
	public Map<String, String> getDefaultValuesToOverride() {
		Map<String, String> defaultValuesToOverride = new HashMap<String, String>();
		// By default the working directory is the project's name.
		defaultValuesToOverride.put(SVN_WORKING_DIRECTORY, getProject().getName());
		return defaultValuesToOverride;
	}

	@Override
	public String getRegexForDefaultValueByFieldKey(String fieldKey) {
		// Only the working-directory key has a default-value pattern. Every other key gets null,
		// and a null fieldKey throws.
		return fieldKey.equals(SVN_WORKING_DIRECTORY) ? "PROJECT" : null;
	}

	private static final Log log = LogFactory.getLog(Subversion.class);
	
	/**
	 * Set by the first startCmOperation or updateLocalCopy and never cleared here, so later calls
	 * on this instance skip the checkout.
	 */
	private boolean isCheckedOut = false; 
	/**
	 * Set by a successful delete and never cleared here, so every later completeCmOperation on
	 * this instance commits without adding anything.
	 */
	private boolean isDelete = false;
	
	private void checkPasswordsMatch(){
		// Uses an exact, case-sensitive comparison, and a null password throws a
		// NullPointerException before the RapidDeployException.
		if(!subversionDomain.getSvnPassword().equals(subversionDomain.getSvnPasswordConfirm())){
			throw new RapidDeployException("Svn passwords do not match");
		}
	}
	
	/**
	 * Registers the SVNKit protocol factory that matches the URL prefix. "http" covers both http
	 * and https and uses WebDAV, "svn:" uses the svn protocol, and every other URL falls through
	 * to the local file-system factory.
	 */
	private void setup(String url){
		if (url.startsWith("http")) {
			DAVRepositoryFactory.setup();
		} else if (url.startsWith("svn:")) {
			SVNRepositoryFactoryImpl.setup();
		} else {
			FSRepositoryFactory.setup();
		}
	}
	/**
	 * Builds a repository handle with basic username/password authentication. parseURIEncoded
	 * expects an already percent-encoded URL and throws SVNException if it cannot parse it.
	 */
	private SVNRepository createConnection(String urlString, String username, String password) throws IOException, SVNException{
		setup(urlString);
		SVNRepository repository = null;
		ISVNAuthenticationManager authManager = new BasicAuthenticationManager(
				username, password);
		SVNURL url = SVNURL.parseURIEncoded(urlString);
		repository = SVNRepositoryFactory.create(url, null);
		repository.setAuthenticationManager(authManager);
		
		// With the forcing flag set, these root and UUID lookups contact the server, so debug
		// logging adds a round trip.
		if (log.isDebugEnabled()) {
			log.debug("Repository Root: " + repository.getRepositoryRoot(true));
			log.debug("Repository UUID: " + repository.getRepositoryUUID(true));
		}
		
		return repository;
	}
	
	private boolean isSvnLocation(String path){
		if(path == null){
			return false;
		}
		if (path.startsWith("http") || path.startsWith("svn:") || path.startsWith("/svn") || path.startsWith("file:")) {
			return true;
		} 
		return false;
	}

	private String getWorkingCopyPath(){
		return subversionDomain.getSvnWorkingDirectory();
	}
	
	/**
	 * An existing directory is reused as is and never emptied, so stale files stay in place for
	 * the checkout.
	 */
	private File createWorkingCopy(){
		File wcDir = new File(getWorkingCopyPath());
		if (wcDir.exists()) {
			log.warn("the destination directory '" + wcDir.getAbsolutePath() + "' already exists!");
		}
		wcDir.mkdirs();
		return wcDir;
	}
	
	/**
	 * Each call builds a fresh client manager with the domain's credentials, so a credential
	 * change in the domain applies to the next SVN call.
	 */
	private SVNClientManager createClientManager(){
		if (log.isDebugEnabled()) {
			log.debug("   Creating client manager.");
		}
		ISVNOptions options = SVNWCUtil.createDefaultOptions(true);
		ISVNAuthenticationManager authManager =
				new BasicAuthenticationManager(subversionDomain.getSvnUsername(), subversionDomain.getSvnPassword());

		SVNClientManager ourClientManager =
				SVNClientManager.newInstance(options, authManager);
		return ourClientManager;
	}
	
	/**
	 * The loop makes up to abs(retryCount)+1 attempts: with a retry count of 2 there are at most
	 * 3, with abs(retryInterval) milliseconds of sleep between them. The flags passed to doAdd
	 * mean no force, no mkdir and no climbing of unversioned parents, infinite depth, ignored
	 * files included and missing parents made.
	 */
	private void addEntry(File file) {
		if(!isSvnLocation(subversionDomain.getSvnRepositoryUrl())){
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
				// If the file still exists after a failed add, the failure counts as already added
				// and ends the loop without error. Retries therefore happen only when the file is
				// missing.
				if(file.exists()){
					if (log.isDebugEnabled()) {
						log.debug("File: " + file.getAbsolutePath() + " already exists.");
					}
					break;
				}
				log.error("Delete failed - retry: " + count);
				try {
					// The RapidDeployException thrown on the last attempt is outside the
					// InterruptedException handler, so it leaves the method. An interrupted sleep
					// is only logged, and the loop still counts that attempt.
					if (count.equals(Math.abs(subversionDomain.getRetryCount()))){
						log.error("error while adding file: "+file.getAbsolutePath()+" to a working copy for the location '" + subversionDomain.getSvnRepositoryUrl() + "'", e);
						throw new RapidDeployException("Could not checkout files from: " + subversionDomain.getSvnRepositoryUrl(), e);
					}
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException ex) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
	}
	
	/**
	 * Uses the same retry scheme as addEntry. doDelete is called with force and delete-files on
	 * and no dry run, so the local file is removed along with scheduling the deletion.
	 */
	private void deleteEntry(File file) {
		if(!isSvnLocation(subversionDomain.getSvnRepositoryUrl())){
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
				// A file that no longer exists counts as already deleted, which ends the loop
				// without error.
				if(!file.exists()){
					if (log.isDebugEnabled()) {
						log.debug("File: " + file.getAbsolutePath() + " does not exist.");
					}
					break;
				}
				log.error("Delete failed - retry: " + count);
				try {
					if (count.equals(Math.abs(subversionDomain.getRetryCount()))){
						log.error("error while removing file: "+file.getAbsolutePath()+" from a working copy for the location '" + subversionDomain.getSvnRepositoryUrl() + "'", e);
						throw new RapidDeployException("Could not delete file from: " + subversionDomain.getSvnRepositoryUrl(), e);
					}
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException ex) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
	}

	/**
	 * Adds the whole working-copy root with force set, so an already versioned root is walked and
	 * any unversioned children under it are scheduled for addition.
	 */
	private void addProject() {
		if (log.isDebugEnabled()) {
			log.debug("addProject");	
		}		
		if(!isSvnLocation(subversionDomain.getSvnRepositoryUrl())){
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
				ourClientManager.getWCClient().doAdd(file, true,false, false, SVNDepth.INFINITY, true, true);
				break;
			} catch (Exception e) {
				// The working-copy directory normally exists, so here almost any failure ends the
				// loop at once without retrying or raising an error.
				if (file.exists()) {
					if (log.isDebugEnabled()) {
						log.debug("File: " + file.getAbsolutePath() + " already exists.");
					}
					break;
				}
				log.error("Add failed - retry: " + count);
				try {
					if (count.equals(Math.abs(subversionDomain.getRetryCount()))){
						log.error("error while adding file: "+file.getAbsolutePath()+" to a working copy for the location '" + subversionDomain.getSvnRepositoryUrl() + "'", e);
						throw new RapidDeployException("Could not checkout files from: " + subversionDomain.getSvnRepositoryUrl(), e);
					}
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException ex) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
	}

	/**
	 * A readable, versioned local directory counts as an existing working copy. The repository
	 * connection only checks that the server is reachable, and any failure there is thrown rather
	 * than reported as false.
	 */
	private boolean workingCopyExists(){
		File wcPath = new File(getWorkingCopyPath());
		if(wcPath.canRead() && SVNWCUtil.isVersionedDirectory(wcPath)){
			try {
				createConnection(subversionDomain.getSvnRepositoryUrl(), subversionDomain.getSvnUsername(), subversionDomain.getSvnPassword());
				return true;
			} catch (Exception ex){
				throw new RapidDeployException("Could not update: "+subversionDomain.getSvnWorkingDirectory(), ex);
			}
		}
		return false;
	}
	
	/**
	 * Returns null for a URL that isn't an SVN location. An existing working copy is updated to
	 * HEAD. Otherwise the directory is created and the configured URL is checked out into it at
	 * HEAD with full depth.
	 */
	private File checkout() {
		if (log.isDebugEnabled()) {
			log.debug("   Checking out Svn Repository at: " + subversionDomain.getSvnRepositoryUrl() + " to working copy: " + getWorkingCopyPath());
		}
		if(!isSvnLocation(subversionDomain.getSvnRepositoryUrl())){
			return null;
		}
		
		try {
			if (workingCopyExists()){
				update(new File(getWorkingCopyPath()), SVNRevision.HEAD, true);
				return new File(getWorkingCopyPath());
			}
		} catch (Exception e) {
			log.error("Error while updating a working copy for the location '" + getWorkingCopyPath() + "'", e);
			throw new RapidDeployException("Could not update Working Copy: " + getWorkingCopyPath(), e);
		}		
		File wcDir = createWorkingCopy();
		
		try {
			SVNRepository repository = createConnection(subversionDomain.getSvnRepositoryUrl(), subversionDomain.getSvnUsername(), subversionDomain.getSvnPassword());

			// getLocation is the configured URL, so the checkout always starts from the repository
			// URL itself.
			checkout(repository.getLocation(), SVNRevision.HEAD, wcDir, true);

			return wcDir;
		} catch (Exception e) {
			log.error("Error while checking out a working copy for the location '" + subversionDomain.getSvnWorkingDirectory() + "'", e);
			throw new RapidDeployException("Could not checkout: "+subversionDomain.getSvnWorkingDirectory(), e);
		}
	}

	/**
	 * Returns the checked-out revision number. doCheckout gets the same revision as peg and
	 * operative revision and allows unversioned obstructions, so files already in a reused
	 * directory do not block it. fromRecurse(false) maps to files-only depth.
	 */
	private long checkout(SVNURL url, SVNRevision revision, File destPath, boolean isRecursive) throws SVNException {
		SVNUpdateClient updateClient = getUpdateClient();
		Integer count = 0;
		while (count <= Math.abs(subversionDomain.getRetryCount())) {
			if (log.isDebugEnabled()) {
				log.debug("Checkout: " + destPath.getAbsolutePath());
			}
			try {
				return updateClient.doCheckout(url, destPath, revision, revision, SVNDepth.fromRecurse(isRecursive), true);
			} catch (SVNException e) {
				log.error("Checkout failed - retry: "+ count);
				try {
					// On the last attempt the original SVNException is rethrown to the caller
					// unchanged.
					if (count.equals(Math.abs(subversionDomain.getRetryCount())))
						throw e;
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException ex) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
		// Reached only if the loop body never runs, because the last attempt either returns or
		// rethrows.
		throw new RapidDeployException("A system error occurred whilst trying to checkout: " + destPath.getAbsolutePath());
	}
	
	/**
	 * External definitions are followed during updates and checkouts made with this client.
	 */
	private SVNUpdateClient getUpdateClient(){
		SVNClientManager ourClientManager = createClientManager();
		SVNUpdateClient updateClient = ourClientManager.getUpdateClient();
		/*
		 * sets externals not to be ignored during the update 
		 */
		updateClient.setIgnoreExternals(false);
		return updateClient;
	}
	
	/**
	 * Updates to the given revision and returns the revision reached. Unversioned obstructions are
	 * allowed, and the depth is made sticky, so the working copy keeps the requested depth for
	 * later updates.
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
				return updateClient.doUpdate(wcPath, updateToRevision, SVNDepth.fromRecurse(isRecursive), true, true);
			} catch (SVNException e) {
				log.error("Update failed - retry: " + count);
				try {
					if (count.equals(Math.abs(subversionDomain.getRetryCount())))
						throw e;
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException ex) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
		throw new RapidDeployException("A system error occurred whilst trying to update: " + wcPath.getAbsolutePath());
	}
	/*
	 * Committing is done by SVNCommitClient that provides several routines to 
	 * handle commit operations. Here we'll commit changes of a local tree that 
	 * includes directories and files added (our working copy).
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
				// Commits the whole tree at infinite depth with force set, no revision properties
				// and no changelists, and returns the commit info. The caller reads the new
				// revision from it.
				return ourClientManager.getCommitClient().doCommit(new File[]{wcPath}, keepLocks, commitMessage, null, null, true, true, SVNDepth.fromRecurse(true));
			} catch (SVNException e) {
				log.error("Commit failed - retry: " + count);
				try {
					if (count.equals(Math.abs(subversionDomain.getRetryCount())))
						throw e;
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException ex) {
					log.error("Thread timed out.");
				}
				count++;
			}
		}
		throw new RapidDeployException("A system error occurred whilst trying to commit: " + wcPath.getAbsolutePath());
	}
	/**
	 * Creates the directory straight in the repository as its own commit, with a fixed log message
	 * and no local working copy. It uses the same retry and rethrow scheme as the other loops.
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
				return ourClientManager.getCommitClient().doMkDir(new SVNURL[]{ SVNURL.parseURIEncoded(stringUrl) },"Creating RapidDeploy remote diretory.");
			} catch (SVNException e) {
				log.error("Checkout failed - retry: " + count);
				try {
					if (count.equals(Math.abs(subversionDomain.getRetryCount())))
						throw e;
					Thread.currentThread().sleep(Math.abs(subversionDomain.getRetryInterval()));
				} catch (InterruptedException ex){
					log.error("Thread timed out.");
				}
				count++;
			}
		}
		throw new RapidDeployException("A system error occurred whilst trying to make remote dir: " + stringUrl);
	}
	
	/**
	 * Returns -1 when the URL isn't an SVN location, and otherwise the new revision. The working
	 * copy is brought up to HEAD first, so a commit from an out-of-date copy is not rejected.
	 */
	private long checkin() {
		if (log.isDebugEnabled()) {
			log.debug("   Checking in to: " +subversionDomain.getSvnRepositoryUrl()+" using working copy: "+ getWorkingCopyPath());
		}
		if(!isSvnLocation(subversionDomain.getSvnRepositoryUrl())){
			return -1;
		}
		long committedRevision=-1;
		try {
			update(new File(getWorkingCopyPath()), SVNRevision.HEAD, true);
			String commitMsg = "RapidDeploy commit of environment file changes";
			try {
				// Prefixes the message with the authenticated user's name, giving "<user> -
				// RapidDeploy commit of environment file changes". With no authentication present
				// the lookup throws, the warning is logged, and the plain message is used.
				commitMsg = SecurityContextHolder.getContext().getAuthentication().getName() + " - " + commitMsg;
			} catch (Exception e){
				log.warn("Error getting logged in users name: ", e);
			}
			committedRevision = commit(new File(getWorkingCopyPath()), false, commitMsg).getNewRevision();
		} catch (Exception e) {
			log.error("error while checking in a working copy for the location '" + subversionDomain.getSvnWorkingDirectory() + "'", e);
			throw new RapidDeployException("Could not checkin: "+subversionDomain.getSvnWorkingDirectory(), e);
		}
		if (log.isDebugEnabled())
			log.debug("Committed revision: "+committedRevision);
		return committedRevision;
	}
	
	
	@Override
	public String startCmOperation(File file, String comment) throws Exception {
		File localFile = null;
		// The flag is set even when checkout returned null. If checkout throws, the flag stays
		// false, so the next call tries again.
		if(isCheckedOut == false){
			localFile = checkout();
			isCheckedOut = true;
			return localFile == null ? null : localFile.getAbsolutePath();
		}else{
			//Do nothing as file is already checked out
			return null;
		}
	}
	
	@Override
	public String completeCmOperation(File file, String comment) throws Exception {
		// Close the operation and return the commit number
		// add/update/delete files before commiting to the repository
		String response = null;
		// An existing plain file is added on its own. Otherwise (a directory, a missing file or
		// none) the whole working copy is added with force. After any delete on this instance,
		// adding is skipped and only the checkin runs.
		if(isDelete == false && file != null &&  file.isFile()){
			addEntry(file);
		}else if(isDelete == false){
			addProject();
		}
		
		// The revision becomes a string such as "42", or "-1" when the URL isn't an SVN location.
		Long checkin = checkin();
		response = String.valueOf(checkin);
		
		return response;
	}
	@Override
	public String updateLocalCopy(File file, String comment) throws Exception {
		// This method updates the local copy and returns the path to it
		File localFile = null;
		// Shares isCheckedOut with startCmOperation, so whichever of the two runs first does the
		// only checkout for this instance.
		if(isCheckedOut == false){
			localFile = checkout();
			isCheckedOut = true;
			return localFile == null ? null : localFile.getAbsolutePath();
		}else{
			// Do nothing as the whole project has already been checked out
			return null;
		}		
	}

	/**
	 * Commits happen only in completeCmOperation, so this call touches neither the repository nor
	 * the working copy.
	 */
	public String checkin(File file, String comment) throws Exception {
		// This operation does nothing
		return null;
	}

	@Override
	public String checkout(File file, String comment) throws Exception {
		//Do nothing as operation is performed on local file
		return null;
	}

	@Override
	public boolean delete(File file, String comment) throws Exception {
		// A null or missing file returns false and leaves isDelete unset, so later additions still
		// happen.
		if(file != null && file.exists()){
			deleteEntry(file);
			isDelete = true;
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean createFile(File file, String comment) throws Exception {
		// Makes sure the working copy is present before the file is written inside it. The new
		// file is only scheduled for addition later, by completeCmOperation.
		updateLocalCopy(file, comment);
		try {
			FileServices.createFile(file, true, true, true, false);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public boolean makeDirectory(File dir, String comment) throws Exception {
		updateLocalCopy(dir, comment);
		try {
			//override make directory to delegate call to local file system
			if(dir.exists()){
				return true;
			}
			FileServices.createDirectory(dir);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public boolean rename(File oldFile, File newFile, String comment)
			throws Exception {
		// Renames only on the local disk. The repository learns of the change only through a later
		// add and commit.
		updateLocalCopy(oldFile, comment);
		try {
			//override rename to delegate call to local file system
			FileServices.renameFile(oldFile, newFile);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public String getRoot() {
		// Returns the working-directory setting exactly as configured, so it may be a relative
		// path.
		return subversionDomain.getSvnWorkingDirectory();
	}

	@Override
	public boolean canCopyProject() {
		return true;
	}
	
	@Override
	public boolean canManuallyUpdateFromScm(){
		return true;
	}
	
	@Override
	public void updateFromScm() throws RapidDeployException {
		try {
			// Ignores isCheckedOut, so every call checks out or updates to HEAD. Errors other than
			// RapidDeployException are wrapped in one.
			checkout();
		} catch (Exception e){
			if(e instanceof RapidDeployException){
				throw (RapidDeployException)e;
			}
			throw new RapidDeployException(e);
		}
	}
	
	@Override
	public boolean canManuallyCommitToScm(){
		return true;
	}
	
	@Override
	public void commitToScm() throws RapidDeployException {
		try {
			// Updates before committing, so the commit works from an up-to-date working copy.
			updateFromScm();
			checkin();
		} catch (Exception e){
			if(e instanceof RapidDeployException){
				throw (RapidDeployException)e;
			}
			throw new RapidDeployException(e);
		}
	}
		
	@Override
	public boolean canManuallyResynchronise(){
		return true;
	}
	
	@Override
	public void resynchronise() throws RapidDeployException {
		try {
			// Deleting the working copy first makes workingCopyExists return false, so checkout
			// takes the fresh-checkout path instead of updating.
			FileServices.delete(new File(getWorkingCopyPath()), false);
			checkout();
		} catch (Exception e){
			if(e instanceof RapidDeployException){
				throw (RapidDeployException)e;
			}
			throw new RapidDeployException(e);
		}
	}

	@Override
	public String getIconResourceName() {
		return "image/scm/svn_64.png";
	}

	@Override
	public String getThumbnailResourceName() {
		return "image/scm/svn_24.png";
	}

	@Override
	public void createDirectories() throws RapidDeployException {
		// The remote directory is made sure of, and a shallow working copy is created, before the
		// base class creates the project's directories.
		checkRemoteProject(true);
		super.createDirectories();
	}
	
	/**
	 * Checks out the configured URL at HEAD with files-only depth. If that still fails after its
	 * retries and creation is allowed, the directory is created in the repository and the shallow
	 * checkout runs again. Any other exception is wrapped in a RapidDeployException.
	 */
	private void checkRemoteProject(boolean createIfNotExist){
		try {
			File wcPath = new File(subversionDomain.getSvnWorkingDirectory());
			SVNRepository repository = createConnection(subversionDomain.getSvnRepositoryUrl(), 
					subversionDomain.getSvnUsername(), subversionDomain.getSvnPassword());
			try {
				checkout(repository.getLocation(), SVNRevision.HEAD, wcPath, false);
			} catch (SVNException e){
				if(!createIfNotExist){
					throw e;
				}
				mkRemoteDir(subversionDomain.getSvnRepositoryUrl());
				checkout(repository.getLocation(), SVNRevision.HEAD, wcPath, false);
			}
		} catch (Exception e){
			if(e instanceof RapidDeployException){
				throw (RapidDeployException)e;
			}
			throw new RapidDeployException(e);
		}
	}
	
	@Override
	public String getMetaFilesSetExcludes(){
		return subversionDomain.getMetaFileSetExcludes();
	}

	public String getRevisionNumber() throws Exception {
		if(log.isDebugEnabled()){
			log.debug("Retrieving commit number of working directory");
		}
		File workingDir = new File(subversionDomain.getSvnWorkingDirectory());
		SVNClientManager clientManager = this.createClientManager();
		try {
			// Passing true to doStatus asks for remote status as well, so this contacts the
			// repository. The working directory's own revision comes back as a string such as
			// "42".
			return String.valueOf(clientManager.getStatusClient().doStatus(workingDir, true).getRevision().getNumber());
		} catch (SVNException e) {
			log.debug(e.getMessage());
			// The SVNException is logged only at debug level, and the new exception does not carry
			// it as its cause.
			throw new Exception("Could not get commit number!");
		}
	}
}
