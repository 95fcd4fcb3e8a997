package com.jalvilia.rapiddeploy.plugins.library.git.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Utilities for working with a GIT repository
 *
 */
public class GitUtils {

    /** A collaborator to provide the data for this utility */
    private GitDomain gitDomain;

    /**
     * File pattern "." makes git add stage every file under the working tree.
     */
    private static final String FILEPATTERN_ALLFILES = ".";

    /** The logger for this class */
    private static final Log log = LogFactory.getLog(GitUtils.class);

    /**
     * Constructor given a data object (collaborator).
     * 
     * @param gitDomain the GitDomain to use for this instance of utils
     */
    public GitUtils(GitDomain gitDomain) {
        this.gitDomain = gitDomain;
    }

    private void cloneRemoteProject()
            throws InvalidRemoteException, TransportException, GitAPIException, IOException {
        log.info("Cloning remote git repository...");
        CloneCommand clone = Git.cloneRepository();
        // Every remote operation in this class authenticates with the same username and password
        // pair from the domain.
        clone.setCredentialsProvider(new UsernamePasswordCredentialsProvider(gitDomain.getGitUsername(), gitDomain.getGitPassword()));
        clone.setDirectory(new File(gitDomain.getGitWorkingDirectory()));
        clone.setURI(gitDomain.getGitRepositoryUrl());
        clone.setBranch(gitDomain.getBranch());
        Git git = clone.call();
        // The repository is closed straight away to release its file handles, because callers only
        // need the files on disk.
        git.getRepository().close();
        log.info("Finished cloning remote git repository!");
    }

    /**
     * List Remote repository refs.
     *
     * @return List of found branch references as Strings
     * @throws InvalidRemoteException when remote repository configuration is invalid
     * @throws TransportException when it's not possible to connect to repository (configuration or connectivity issue)
     * @throws GitAPIException thrown by Git API execution
     */
    public List<String> lsRemote() throws InvalidRemoteException, TransportException, GitAPIException {
        List<String> branchReferences = new ArrayList<String>();
        // Git.init on an existing repository opens it, and on a plain directory it creates one;
        // ls-remote needs a repository object even though it only queries the URL.
        InitCommand init = Git.init();
        init.setDirectory(new File(gitDomain.getGitWorkingDirectory()));
        Git git = init.call();
        LsRemoteCommand lsRemote = git.lsRemote();
        lsRemote.setCredentialsProvider(new UsernamePasswordCredentialsProvider(gitDomain.getGitUsername(), gitDomain.getGitPassword()));
        lsRemote.setRemote(gitDomain.getGitRepositoryUrl());
        Collection<Ref> refs = lsRemote.call();
        for (Ref ref : refs) {
            branchReferences.add(ref.getName());
        }
        return branchReferences;
    }

    /**
     * Initialize GIT local working directory from remote repository.
     * 
     * @throws RapidDeployException
     */
    public void initFromGitRepo() {
        log.info("Updating from remote git repository...");
        Git git = null;
        Integer count = 0;
        // The loop makes |retryCount| + 1 attempts in total; for example, a retryCount of 2 gives
        // up to 3 attempts. Math.abs lets a negative setting work like its positive value.
        while (count <= Math.abs(gitDomain.getRetryCount())) {
            try {
                InitCommand init = Git.init();
                init.setDirectory(new File(gitDomain.getGitWorkingDirectory()));
                git = init.call();
                PullCommand pull = git.pull();
                pull = pull.setCredentialsProvider(
                        new UsernamePasswordCredentialsProvider(gitDomain.getGitUsername(), gitDomain.getGitPassword()));
                PullResult result = pull.call();
                log.info("Finished updating from remote git repository!");
                // An unsuccessful pull is turned into an exception, so it goes through the same
                // retry path as a thrown error.
                if (!result.isSuccessful()) {
                    String output = "Fetch result: " + result.getFetchResult() + "\nMerge result: " + result.getMergeResult()
                            + "\nRebase result: " + result.getRebaseResult();
                    throw new RapidDeployException(output);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // The last attempt throws instead of sleeping. That exception leaves the catch
                    // block, so it skips count += 1 and ends the loop.
                    if (count.equals(Math.abs(gitDomain.getRetryCount()))) {
                        throw new RapidDeployException("Git pull failed with error: " + e.getMessage());
                    }
                    Thread.sleep(Math.abs(gitDomain.getRetryInterval()));
                } catch (InterruptedException e1) {
                    log.error("Thread timed out.");
                }
                count += 1;
            } finally {
                // The finally block runs after every attempt, including the one that returns, so
                // the repository from each init is closed.
                if (git != null) {
                    git.getRepository().close();
                }
            }
        }
    }

    /**
     * Commit to and push from a GIT repository
     */
    public void commit() throws RapidDeployException {
        log.info("Committing to remote git repository...");
        Git git = null;
        Integer count = 0;
        while (count <= Math.abs(gitDomain.getRetryCount())) {
            try {
                InitCommand init = Git.init();
                init.setDirectory(new File(gitDomain.getGitWorkingDirectory()));
                git = init.call();
                git.add().addFilepattern(FILEPATTERN_ALLFILES).call();
                // setAll(true) also stages changes to tracked files and deletions that git add "."
                // leaves out.
                git.commit().setAll(true).setMessage(gitDomain.getCommitComment()).call();
                PushCommand push = git.push();
                push.setCredentialsProvider(
                        new UsernamePasswordCredentialsProvider(gitDomain.getGitUsername(), gitDomain.getGitPassword()));
                // The push goes straight to the URL instead of a named remote.
                push.setRemote(gitDomain.getGitRepositoryUrl());
                Iterable<PushResult> result = push.call();
                // The push messages are read but not used; any ref update that is not OK or up to
                // date fails the attempt.
                for (PushResult p : result) {
                    p.getMessages();
                    for (RemoteRefUpdate update : p.getRemoteUpdates()) {
                        if (update.getStatus() != RemoteRefUpdate.Status.OK
                                && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                            throw new RapidDeployException("Push of " + update.getRemoteName() + " failed with status "
                                    + update.getStatus() + ": " + update.getMessage());
                        }
                    }
                }
                log.info("Finished committing to remote git repository!");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (count.equals(Math.abs(gitDomain.getRetryCount()))) {
                        throw new RapidDeployException("Git commit/push failed with error: " + e.getMessage());
                    }
                    Thread.sleep(Math.abs(gitDomain.getRetryInterval()));
                } catch (InterruptedException e1) {
                    log.error("Thread timed out.");
                }
                count += 1;
            } finally {
                if (git != null) {
                    git.getRepository().close();
                }
            }
        }
    }

    /**
     * Resets local git repository to remote by cleaning the local directory and then cloning
     * the remote project
     * 
     * @throws RapidDeployException
     */
    public void resynchronise() throws RapidDeployException {
        Integer count = 0;
        while (count <= Math.abs(gitDomain.getRetryCount())) {
            try {
                log.info("Resynchronising with remote git repository...");
                // The directory contents are deleted before each attempt, so a failed clone never
                // leaves a partial checkout for the next try.
                FileServices.deleteDirectoryContents(new File(gitDomain.getGitWorkingDirectory()));
                this.cloneRemoteProject();
                log.info("Finished resynchronising with remote git repository!");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (count.equals(Math.abs(gitDomain.getRetryCount()))) {
                        throw new RapidDeployException("Git resynhcronise failed with error: " + e.getMessage());
                    }
                    Thread.sleep(Math.abs(gitDomain.getRetryInterval()));
                } catch (InterruptedException e1) {
                    log.error("Thread timed out.");
                }
                count += 1;
            }
        }
    }

    /**
     * delete file method
     * 
     * @param file file object to delete
     * @param comment commit message
     * @return true on success
     * @throws Exception If file can't be deleted
     */
    public boolean deleteFile(File file, String comment) throws Exception {
        try {

            FileServices.delete(file);

            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Creates a file with the specified path.
     * 
     * @param file location to file object(path).
     * @param comment commit message
     * @return true on success
     * @throws Exception If file can't be created
     */
    public boolean createFile(File file, String comment) throws Exception {
        boolean success = false;
        try {
            // The comment parameter is not used here, and deleteFile and makeDirectory ignore it
            // too; none of these methods commit.
            FileServices.createFile(file, true, true, true, false);
            success = true;
        } catch (Exception e) {
            throw e;
        }
        return success;
    }

    /**
     * Creates a directory with the specified path.
     * 
     * @param dir location to directory object(path).
     * @param comment commit message.
     * @return true on success
     * @throws Exception If directory can't be created
     */
    public boolean makeDirectory(File dir, String comment) throws Exception {
        try {
            FileServices.createDirectory(dir);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Initialising local repository from remote. If the local directory is empty, cloning is chosen instead.
     * 
     * @throws RapidDeployException If local repository can't be initialised with remote data
     */
    public void cloneFromGitRepo() throws RapidDeployException {
        try {
            File localCopy = new File(gitDomain.getGitWorkingDirectory());
            // mkdirs makes sure the directory exists before the emptiness test, so a missing
            // directory counts as empty and is cloned.
            if (!localCopy.exists()) {
                localCopy.mkdirs();
            }
            if (FileServices.isDirEmpty(localCopy)) {
                this.cloneRemoteProject();
            } else {
                // A non-empty directory is assumed to be a checkout already and is updated with
                // pull instead.
                this.initFromGitRepo();
            }
        } catch (Exception e) {
            // Every failure is wrapped, including RapidDeployException thrown by the pull retries.
            throw new RapidDeployException(e);
        }
    }

    /**
     * Gets the revision number from a .git
     * 
     * @return commit number
     * @throws Exception If revision number can't be retreived
     */
    public String getRevisionNumber() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Retrieving commit number of working directory");
        }
        File workingDir = new File(this.gitDomain.getGitWorkingDirectory());
        String revisionNumber = null;
        Git git = null;
        InitCommand init = Git.init();
        init.setDirectory(workingDir);
        try {
            git = init.call();
            Iterable<RevCommit> commitLogs = git.log().call();

            Iterator<RevCommit> iterator = commitLogs.iterator();
            // git log starts at HEAD, so the first commit is the latest one; its full SHA-1 hex
            // name is returned.
            if (iterator.hasNext()) {
                RevCommit commit = iterator.next();
                revisionNumber = commit.getName();
            }
            // The result is null when the log yields no commits. An empty repository with no HEAD
            // usually makes git log throw instead, which ends in the generic exception below.
            return revisionNumber;
        } catch (GitAPIException e) {
            log.debug(e.getMessage());
            throw new Exception("Could not get commit number!");
        }
    }

}
