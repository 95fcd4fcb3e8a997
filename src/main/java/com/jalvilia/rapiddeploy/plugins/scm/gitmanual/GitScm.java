/*
 * Connects a deployment project to one Git working directory through JGit, acting as the SCM
 * plugin that clones, pulls, commits and pushes on demand. init must run first, because every
 * other method reads its settings (directory, URL, branch, credentials, retry count and interval)
 * from the domain object that init stores. createDirectories and resynchronise fill the directory
 * by cloning, updateFromScm pulls into it, and commitToScm stages everything, commits and pushes.
 * updateFromScm, commitToScm and resynchronise retry on failure, sleeping between attempts, and
 * throw only after the last attempt. The per-file hooks return null, while the file operations
 * delegate to FileServices.
 */
package com.jalvilia.rapiddeploy.plugins.scm.gitmanual;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.cm.AbstractCmHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitScm extends AbstractCmHandler<GitScmDomain> implements IPluginScm {

	private static final long serialVersionUID = -6042373689325752184L;
	/**
	 * Set only by init; every method that reads the settings dereferences it, so calling them
	 * before init fails with a NullPointerException.
	 */
	private GitScmDomain gitDomain;

	@Override
	public String getPluginName() {
		return "Git Manual Sync (v" + getPluginVersion() + ")";
	}

	@Override
	public PluginType getPluginType() {
		return (PluginType.scm);
	}

	@Override
	public String getPluginVersion() {
		return "5.2.0";
	}

	@Override
	public void init(Project project) {
		this.gitDomain = super.init(project, GitScmDomain.class);
	}

	/**
	 * Used as the add pattern, "." matches the whole tree from the repository root, so new and
	 * modified files are both staged.
	 */
	private static final String FILEPATTERN_ALLFILES = ".";
	private static final Log log = LogFactory.getLog(GitScm.class);

	@Override
    public String getIconResourceName(){
		return("image/scm/git_64.png");
	}

	@Override
	public String getThumbnailResourceName(){
		return("image/scm/git_24.png");
	}
	@Override
	public String getRevisionNumber() throws Exception {

		if(log.isDebugEnabled()){
			log.debug("Retrieving commit number of working directory");
		}
		File workingDir = new File(gitDomain.getGitWorkingDirectory());
		String revisionNumber = null;
		Git git = null;
		// Init is used here only to obtain a Git handle on the configured working directory before
		// reading its log.
		InitCommand init = Git.init();
		init.setDirectory(workingDir);

		try {
			git = init.call();

			Iterable<RevCommit> commitLogs = git.log().call();

			Iterator<RevCommit> iterator = commitLogs.iterator();
			// The log walks from HEAD newest-first, so the first entry is the HEAD commit and its
			// name is the full hex SHA-1; if the iterator is empty the result stays null.
			if(iterator.hasNext()){
				RevCommit commit = iterator.next();
				revisionNumber = commit.getName();
			}
		} catch (GitAPIException e) {
			log.debug(e.getMessage());
			// The original cause is only logged at debug level; the thrown Exception carries just
			// the fixed message.
			throw new Exception("Could not get commit number!");
		}

		return revisionNumber;
	}
	

	private void cloneRemoteProject() throws InvalidRemoteException, TransportException, GitAPIException, IOException{
		log.info("Cloning remote git repository...");
		
		CloneCommand clone = Git.cloneRepository();
		clone.setCredentialsProvider(new UsernamePasswordCredentialsProvider(gitDomain.getGitUsername(), gitDomain.getGitPassword()));
		clone.setDirectory(new File(gitDomain.getGitWorkingDirectory()));
		clone.setURI(gitDomain.getGitRepositoryUrl());
		// Clones only the configured branch as the checked-out branch, using the same credentials
		// as pull and push.
		clone.setBranch(gitDomain.getBranch());
		Git git = clone.call();
		// Releases the repository's file handles; the cloned working tree stays on disk.
		git.getRepository().close();
		
		log.info("Finished cloning remote git repository!");
	}

	@Override
	public boolean canManuallyUpdateFromScm() {
		
		return true;
	}

	@Override
	public void updateFromScm() {
		log.info("Updating from remote git repository...");
		Git git = null;
		Integer count = 0;
		// count starts at 0 and the bound is inclusive, so there are retryCount + 1 attempts: a
		// retry count of 2 (or -2, through Math.abs) gives attempts 0, 1 and 2.
		while(count <= Math.abs(gitDomain.getRetryCount())){
			try{
				InitCommand init = Git.init();
				init.setDirectory(new File(gitDomain.getGitWorkingDirectory()));
				git = init.call();
				PullCommand pull = git.pull();
				pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(gitDomain.getGitUsername(), gitDomain.getGitPassword()));
				PullResult result = pull.call();
				log.info("Finished updating from remote git repository!");
				// An unsuccessful pull is thrown inside the try so that it takes the same retry
				// path as any other failure.
				if (!result.isSuccessful()){
					String output = "Fetch result: " + result.getFetchResult() + "\nMerge result: " + result.getMergeResult() + "\nRebase result: " + result.getRebaseResult();
					throw (new RapidDeployException(output));
				}
				break;
			}catch (Exception e) {
				e.printStackTrace();
				try{
					// Only on the final attempt is the error wrapped and thrown; it is not an
					// InterruptedException, so it leaves the method after the finally block runs.
					if (count.equals(Math.abs(gitDomain.getRetryCount()))){
						throw new RapidDeployException("Git pull failed with error: " + e.getMessage());
					}
					// Waits retryInterval milliseconds; an interrupted sleep is only logged and
					// the next attempt still runs.
					Thread.sleep(Math.abs(gitDomain.getRetryInterval()));
				}catch(InterruptedException e1){
					log.error("Thread timed out.");
				}
				count += 1;
			} finally{
				// Runs after every attempt, including the successful one ended by break, so each
				// handle opened by init is closed.
				if(git != null){
					git.getRepository().close();
				}
			}
		}
	}

	@Override
	public boolean canManuallyCommitToScm() {
		return true;
	}

	@Override
	public void commitToScm() throws RapidDeployException {
		log.info("Committing to remote git repository...");
		Git git = null;
		Integer count = 0;
		while(count <= Math.abs(gitDomain.getRetryCount())){
			try{
				InitCommand init = Git.init();
				init.setDirectory(new File(gitDomain.getGitWorkingDirectory()));
				git = init.call();
				git.add().addFilepattern(FILEPATTERN_ALLFILES).call();

				// setAll(true) also records changes to tracked files that the add above does not
				// stage, such as deletions.
				git.commit().setAll(true).setMessage(gitDomain.getCommitComment()).call();
				PushCommand push = git.push();
				push.setCredentialsProvider(new UsernamePasswordCredentialsProvider(gitDomain.getGitUsername(), gitDomain.getGitPassword()));
				// Pushes straight to the repository URL instead of a named remote.
				push.setRemote(gitDomain.getGitRepositoryUrl());
				Iterable<PushResult> result = push.call();
				for(PushResult p : result){
					p.getMessages();
					for(RemoteRefUpdate update : p.getRemoteUpdates()){
						// Any ref update status other than OK or UP_TO_DATE, for example a
						// rejected non-fast-forward, counts as a failure and enters the retry
						// path.
						if(update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE){
							throw new RapidDeployException("Push of " + update.getRemoteName() + " failed with status "
									+ update.getStatus() + ": " + update.getMessage());
						}
					}
				}
				log.info("Finished committing to remote git repository!");
				break;
			}catch (Exception e) {
				e.printStackTrace();
				try{
					if (count.equals(Math.abs(gitDomain.getRetryCount()))){
						throw new RapidDeployException("Git commit/push failed with error: " + e.getMessage());
					}
					Thread.sleep(Math.abs(gitDomain.getRetryInterval()));
				}catch(InterruptedException e1){
					log.error("Thread timed out.");
				}
				count += 1;
			} finally{
				if(git != null){
					git.getRepository().close();
				}
			}
		}
	}

	@Override
	public boolean canManuallyResynchronise() {
		return true;
	}

	@Override
	public void resynchronise() throws RapidDeployException {
		Integer count = 0;
		while(count <= Math.abs(gitDomain.getRetryCount())){
			try{
				log.info("Resynchronising with remote git repository...");
				// Clears the directory before each attempt, so a clone never runs into files left
				// by an earlier checkout or by a failed try.
				FileServices.deleteDirectoryContents(new File(gitDomain.getGitWorkingDirectory()));
				cloneRemoteProject();
				log.info("Finished resynchronising with remote git repository!");
				break;
			}catch(Exception e){
				e.printStackTrace();
				//try cm-operation a given number of times but rethrow when retry count reached
				try {
					if (count.equals(Math.abs(gitDomain.getRetryCount()))){
						throw new RapidDeployException("Git resynhcronise failed with error: " + e.getMessage());
					}
					Thread.sleep(Math.abs(gitDomain.getRetryInterval()));
				}catch(InterruptedException e2){
					log.error("Thread timed out.");
				}
				count += 1;
			}
		}
	}

	@Override
	public String startCmOperation(File file, String comment) throws Exception {
		// The per-file hooks from here to checkout do nothing; synchronisation happens only
		// through the whole-tree methods above.
		return null;
	}

	@Override
	public String completeCmOperation(File file, String comment) throws Exception {
		return null;
	}

	@Override
	public String updateLocalCopy(File file, String comment) throws Exception {
		return null;
	}

	@Override
	public String checkin(File file, String comment) throws Exception {
		return null;
	}

	@Override
	public String checkout(File file, String comment) throws Exception {
		return null;
	}

	@Override
	public boolean delete(File file, String comment) throws Exception {
		// The file operations touch only the local tree and return true on success; any exception
		// is rethrown unchanged, and the changes reach the remote at the next commitToScm.
		try{
			FileServices.delete(file);
			return true;
		}catch(Exception e){
			throw e;
		}
	}

	@Override
	public boolean createFile(File file, String comment) throws Exception {
		try{
			// The four boolean flags are passed through to FileServices unchanged.
			FileServices.createFile(file, true, true, true, false);
			return true;
		}catch(Exception e){
			throw e;
		}
	}

	@Override
	public boolean makeDirectory(File dir, String comment) throws Exception {
		try{
			FileServices.createDirectory(dir);
			return true;
		}catch(Exception e){
			throw e;
		}
	}

	@Override
	public boolean rename(File oldFile, File newFile, String comment) throws Exception {
		try{
			FileServices.renameFile(oldFile, newFile);
			return true;
		}catch(Exception e){
			throw e;
		}
	}

	@Override
	public String getRoot(){
		return gitDomain.getGitWorkingDirectory();
	}
	
	@Override
	public String getMetaFilesSetExcludes(){
		return gitDomain.getMetaFileSetExcludes();
	}

	@Override
	public void createDirectories() throws RapidDeployException {
		try{
			File localCopy = new File(gitDomain.getGitWorkingDirectory());
			// mkdirs runs only when the path is absent, so a fresh clone gets an empty existing
			// directory; if the directory already holds files the clone can fail and is wrapped
			// below.
			if(!localCopy.exists()) {
				localCopy.mkdirs();	
			}
			cloneRemoteProject();
		}catch(Exception e){
			throw new RapidDeployException(e);
		}
		// Runs only after a successful clone, because any failure above is wrapped and thrown
		// first.
		super.createDirectories();
	}
}
