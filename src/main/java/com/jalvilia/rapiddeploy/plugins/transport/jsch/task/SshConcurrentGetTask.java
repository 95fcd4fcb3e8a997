/*
 * Fetches a remote file or directory from each host in a comma-separated list into a local target
 * path, with all hosts running at once. runTask works out the local target from relativeTarget, or
 * else from copyTarget or targetDir, optionally placed under the archive root. It reads the remote
 * source, a source type and the source-side SSH settings, then calls executeConcurrentCopy. That
 * method starts one SshGetRunnable per non-blank host on a pool with one thread per list entry. It
 * waits for the pool to end, collects the exceptions the runnables recorded, and throws the first.
 * Every host is given the same local targetPath.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SshConcurrentGetTask extends AbstractSshTask {

	private static final Log log = LogFactory.getLog(SshConcurrentGetTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		
		// task parameters  
    	String relativeTarget = getTaskParameterAsString("relativeTarget");
    	String copyTarget = getTaskParameterAsString("copyTarget");
    	//fall back to the alternative parameter name
    	if (StringUtils.isEmpty(copyTarget)) {
    		// The fallback applies only when copyTarget is null or empty, not when it is only
    		// whitespace.
    		copyTarget = getTaskParameterAsString("targetDir");
    	}
    	String targetPath;
    	// relativeTarget takes priority. It is joined with OsUtils.getFileSep(), while the flag
    	// branch below joins with File.separatorChar.
    	if (StringUtils.isNotBlank(relativeTarget)) {
    		targetPath = getArchiveRoot() + OsUtils.getFileSep() + relativeTarget;
    	} else if (Boolean.valueOf(getTaskParameterAsString("targetRelativeToArchiveRoot"))) {
    		targetPath = getArchiveRoot() + File.separatorChar + copyTarget;
    	} else {
    		targetPath = copyTarget;
    	}

    	//REMOTE SOURCE
    	String sourcePath = getValueFromScope("copySource", (String) null, false);
    	//fall back to the alternative parameter name
    	if (StringUtils.isEmpty(sourcePath)) {
    		// The fallback applies only when copySource is null or empty.
    		sourcePath = getValueFromScope("sourceDir", (String) null, false);
    	}
    	// sourceType is read only as a task parameter, not from scope, and is passed unchanged to
    	// every SshGetRunnable.
    	String sourceType = getTaskParameterAsString("sourceType");
    	String sourceServerNames = getValueFromScope("sourceServerNames", (String) null, false);
    	String sourceServerSshUser = getValueFromScope("sourceServerSshUser", (String) null, false);
    	String sourceServerSshPassword = getValueFromScope("sourceServerSshPassword", "", true);
        String sourceServerSshPassphrase = getValueFromScope("sourceServerSshPassphrase", "", true);
        Integer sourceServerSshPort = getValueFromScope("sourceServerSshPort", 22, false);
        Integer sourceServerSshTimeout = getValueFromScope("sourceServerSshTimeout", 1200000, false);
        String sshIdentityFile = getValueFromScope("sshIdentityFile", "", true);
        String sshKnownHostsFile = getValueFromScope("sshKnownHostsFile", "", true);
        
        // In this signature the local target comes before the remote source, which is the reverse
        // of SshConcurrentCopyTask.executeConcurrentCopy.
        executeConcurrentCopy(getLog(), targetPath, sourcePath, sourceType, sourceServerNames, sourceServerSshUser, sourceServerSshPassword,
        		sourceServerSshPassphrase, sourceServerSshPort, sourceServerSshTimeout, sshIdentityFile, sshKnownHostsFile);
	}
	
    /**
     * This method copies a source from the specified servers to the local target
     * @param logger
     * @param targetPath
     * @param sourcePath
     * @param sourceType 
     * @param sourceServerNames
     * @param sourceServerSshUser
     * @param sourceServerSshPassword
     * @param sourceServerSshPassphrase
     * @param sourceServerSshPort
     * @param sourceServerSshTimeout
     * @param sshIdentityFile
     * @param sshKnownHostsFile
     * @throws Exception
     */
    public static void executeConcurrentCopy(Log logger, String targetPath, String sourcePath, 
    		String sourceType, String sourceServerNames, String sourceServerSshUser, String sourceServerSshPassword,
            String sourceServerSshPassphrase, Integer sourceServerSshPort, Integer sourceServerSshTimeout, 
            String sshIdentityFile, String sshKnownHostsFile) throws Exception {
        // The comma test only picks singular or plural wording for the log line.
        if (sourceServerNames.contains(",")) {
            log.info("Running Remote Get on Servers: " + sourceServerNames);
        } else {
        	log.info("Running Remote Get on Server: " + sourceServerNames);
        }
        log.info("Target: " + targetPath + ", Source: " + sourcePath);
        
        // Entries are trimmed when each runnable is built. Blank entries still count toward the
        // pool size but get no runnable.
        String[] servers = sourceServerNames.split(",");
        List<SshGetRunnable> commands = new ArrayList<SshGetRunnable>();
        List<Exception> exceptions = new ArrayList<Exception>();
        ExecutorService executor = Executors.newFixedThreadPool(servers.length);
        for (String server: servers) {
            // If the source or target path is blank, no host is fetched and the method returns
            // without an error.
            if (StringUtils.isNotBlank(server) && StringUtils.isNotBlank(sourcePath) && StringUtils.isNotBlank(targetPath)) {
            	try {
					SshGetRunnable command = new SshGetRunnable(server.trim(), sourceServerSshUser, sourceServerSshPassword,
							sourceServerSshPassphrase, sourceServerSshPort, sourceServerSshTimeout, sshIdentityFile, sshKnownHostsFile,
							sourcePath, sourceType, targetPath);
					commands.add(command);
					// execute returns no Future, so each runnable's failure is read back later
					// through hasException and getException.
					executor.execute(command);
            	} catch (Exception ee) {
            		log.error("SshGetRunnable error: " + ExceptionUtils.getStackTrace(ee.getCause()));
            		exceptions.add(ee);
            	}
            }
        }

        executor.shutdown();
        // This waits for every fetch to finish, polling once a second, with no time limit of its
        // own.
        while (!executor.isTerminated()) {
            log.debug("Not finished");
            Thread.sleep(1000);
        }

        // Exceptions are read only after the pool has terminated, so every run has already
        // returned.
        for (SshGetRunnable command : commands) {
        	if (command.hasException()) {
        		exceptions.add(command.getException());
        	}
		}
        
        if (CollectionUtils.isNotEmpty(exceptions)) {
        	log.warn("Finished all threads with errors.");
        	// Failures from building or submitting a runnable come first in the list, followed by
        	// fetch failures in host order, and only the first is thrown.
        	throw exceptions.get(0);
        }
        
        log.info("Finished all threads");
    }
	
}
