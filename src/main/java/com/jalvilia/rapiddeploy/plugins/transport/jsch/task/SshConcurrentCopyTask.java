/*
 * Copies a local file or directory to the same remote path on many hosts at once. runTask works
 * out the local source from relativeSource, or else from copySource or sourceDir, optionally
 * placed under the archive root. It reads the remote target and the SSH settings, then calls
 * executeConcurrentCopy. That method starts one SshCopyRunnable per non-blank host on a pool with
 * one thread per list entry and waits for the pool to end. It then collects the exceptions each
 * runnable recorded and throws the first one found.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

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

public class SshConcurrentCopyTask extends AbstractSshTask {
	
    private static final Log log = LogFactory.getLog(SshConcurrentCopyTask.class);
    	
	@Override
	protected Log getLog() {
		return log;
	}
    
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // task parameters
    	String relativeSource = getTaskParameterAsString("relativeSource");
    	String copySource = getTaskParameterAsString("copySource");
    	//fall back to the alternative parameter name
    	if (StringUtils.isEmpty(copySource)) {
    		// The fallback applies only when copySource is null or empty. A copySource made only
    		// of whitespace is kept as it is.
    		copySource = getTaskParameterAsString("sourceDir");
    	}
    	String sourcePath;
    	// relativeSource takes priority over everything else. Only when it is blank does the
    	// sourceRelativeToArchiveRoot flag decide between the two copySource forms.
    	if (StringUtils.isNotBlank(relativeSource)) {
    		sourcePath = getArchiveRoot() + File.separatorChar + getTaskParameterAsString("relativeSource");
    	} else if (Boolean.valueOf(getTaskParameterAsString("sourceRelativeToArchiveRoot"))) {
    		// For example, with archive root "/opt/pkg" and copySource "conf" on a Unix-like
    		// system, the source becomes "/opt/pkg/conf".
    		sourcePath = getArchiveRoot() + File.separatorChar + copySource;
    	} else {
    		sourcePath = copySource;
    	}
    	
    	//REMOTE TARGET
    	String targetPath = getValueFromScope("copyTarget", (String) null, false);
    	//fall back to the alternative parameter name
    	if (StringUtils.isEmpty(targetPath)) {
    		// As with the source, the fallback applies only when copyTarget is null or empty.
    		targetPath = getValueFromScope("targetDir", (String) null, false);
    	}
    	String targetServerNames = getValueFromScope("targetServerNames", (String) null, false);
    	String targetServerSshUser = getValueFromScope("targetServerSshUser", (String) null, false);
    	String targetServerSshPassword = getValueFromScope("targetServerSshPassword", "", true);
        String targetServerSshPassphrase = getValueFromScope("targetServerSshPassphrase", "", true);
        Integer targetServerSshPort = getValueFromScope("targetServerSshPort", 22, false);
        Integer targetServerSshTimeout = getValueFromScope("targetServerSshTimeout", 1200000, false);
        String sshIdentityFile = getValueFromScope("sshIdentityFile", "", true);
        String sshKnownHostsFile = getValueFromScope("sshKnownHostsFile", "", true);

        executeConcurrentCopy(getLog(), sourcePath, targetPath, targetServerNames, targetServerSshUser, targetServerSshPassword,
        		targetServerSshPassphrase, targetServerSshPort, targetServerSshTimeout, sshIdentityFile, sshKnownHostsFile);
    }

    /**
     * This method takes a source and copies it to the specified servers
     * @param logger
     * @param sourcePath
     * @param targetPath
     * @param targetServerNames
     * @param targetServerSshUser
     * @param targetServerSshPassword
     * @param targetServerSshPassphrase
     * @param targetServerSshPort
     * @param targetServerSshTimeout
     * @param sshIdentityFile
     * @param sshKnownHostsFile
     * @throws Exception
     */
    public static void executeConcurrentCopy(Log logger, String sourcePath, String targetPath, String targetServerNames, String targetServerSshUser, String targetServerSshPassword,
            String targetServerSshPassphrase, Integer targetServerSshPort, Integer targetServerSshTimeout, String sshIdentityFile, String sshKnownHostsFile) throws Exception {
        // The comma test only picks singular or plural wording for the log line.
        if (targetServerNames.contains(",")) {
            log.info("Running Remote Copy on Servers: " + targetServerNames);
        } else {
        	log.info("Running Remote Copy on Server: " + targetServerNames);
        }
        log.info("Source: " + sourcePath + ", Target: " + targetPath);

        String[] servers = targetServerNames.split(",");
        List<SshCopyRunnable> commands = new ArrayList<SshCopyRunnable>();
        List<Exception> exceptions = new ArrayList<Exception>();
        ExecutorService executor = Executors.newFixedThreadPool(servers.length);
        for (String server: servers) {
            // If either path is blank, no runnable is created for any host. The method then
            // finishes with no copy made and no exception thrown.
            if (StringUtils.isNotBlank(server) && StringUtils.isNotBlank(sourcePath) && StringUtils.isNotBlank(targetPath)) {
            	// A failure while building or handing a runnable to the pool is recorded directly,
            	// ahead of any failure that happens during a copy.
            	try {
					SshCopyRunnable command = new SshCopyRunnable(server.trim(), targetServerSshUser, targetServerSshPassword,
							targetServerSshPassphrase, targetServerSshPort, targetServerSshTimeout, sshIdentityFile, sshKnownHostsFile, sourcePath, targetPath);
					commands.add(command);
					// execute returns no Future, so a failure inside run cannot reach this thread
					// that way. It is read back later from the runnable's own exception field.
					executor.execute(command);
            	} catch (Exception ee) {
            		log.error("SshCopyRunnable error: " + ExceptionUtils.getStackTrace(ee.getCause()));
            		exceptions.add(ee);
            	}
            }
        }

        executor.shutdown();
        // This waits for every copy to finish, polling once a second. There is no time limit here
        // beyond whatever timeout each SSH connection applies.
        while (!executor.isTerminated()) {
            log.debug("Not finished");
            Thread.sleep(1000);
        }

        // Exceptions are read only after the pool has terminated, when every run has returned.
        for (SshCopyRunnable command : commands) {
        	if (command.hasException()) {
        		exceptions.add(command.getException());
        	}
		}
        
        if (CollectionUtils.isNotEmpty(exceptions)) {
        	log.warn("Finished all threads with errors.");
        	// The first exception thrown is a submission failure if one occurred. Otherwise it is
        	// the failure of the earliest failing host in list order.
        	throw exceptions.get(0);
        }

        log.info("Finished all threads");
    }
    
}
