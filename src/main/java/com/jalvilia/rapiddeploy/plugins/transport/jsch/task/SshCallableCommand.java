/*
 * Runs one shell command on one remote host over SSH as a Callable, so that an executor can run
 * many hosts at once, and checks the returned text against error and success phrases. call()
 * passes the stored connection settings and command to the SshExec made for this instance. It then
 * hands the output, with " \n" appended, to checkOutput. checkOutput throws RapidDeployException
 * if any error phrase appears in the output, or if success phrases were given and none of them
 * appears.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SshCallableCommand implements Callable<String> {

    final String targetServerName;
    final String targetServerSshUser;
    final String targetServerSshPassword;
    final String targetServerSshPassphrase;
    final Integer targetServerSshPort;
    final Integer targetServerSshTimeout;
    final String sshIdentityFile;
    final String sshKnownHostsFile;
    final String command;
    final SshExec sshExec;
    /**
     * The error and success lists are stored as given, not copied, so the concurrent task passes
     * the same two lists to every host's instance.
     */
    final List<String> errorMessages;
    final List<String> successMessages;

    private final static Log log = LogFactory.getLog(SshCallableCommand.class);

    public SshCallableCommand(String targetServerName, String targetServerSshUser, String targetServerSshPassword,
                              String targetServerSshPassphrase, Integer targetServerSshPort, Integer targetServerSshTimeout,
                              String sshIdentityFile, String sshKnownHostsFile, String command,
                              List<String> errorMessages, List<String> successMessages) {
        this.targetServerName = targetServerName;
        this.targetServerSshUser = targetServerSshUser;
        this.targetServerSshPassword = targetServerSshPassword;
        this.targetServerSshPassphrase = targetServerSshPassphrase;
        this.targetServerSshPort = targetServerSshPort;
        this.targetServerSshTimeout = targetServerSshTimeout;
        this.sshIdentityFile = sshIdentityFile;
        this.sshKnownHostsFile = sshKnownHostsFile;
        this.command = command;
        // A new SshExec is made for each instance, so instances running on different pool threads
        // never share one.
        this.sshExec = new SshExec();
        this.errorMessages = errorMessages;
        this.successMessages = successMessages;
    }

    @Override
    public String call() throws Exception {
        // Locks only this instance, so repeated calls on the same object run one after another,
        // while different instances in a pool still run in parallel.
        synchronized (this) {
            StringBuffer output =
                    sshExec.exec(targetServerSshUser, targetServerSshPassword, targetServerSshPassphrase, sshIdentityFile, sshKnownHostsFile, targetServerName,
                            targetServerSshPort, targetServerSshTimeout, command);
            // If the command prints nothing, the checked text is just " \n". isNotBlank treats
            // that as blank, so checkOutput runs no error or success checks and returns it
            // unchanged.
            return "[" + targetServerName + "] command output: " + checkOutput(output.toString() + " \n");
        }
    }

    /**
     * Returns the output unchanged when it passes, and throws on the first failed rule. Error
     * phrases are checked before success phrases, and matching is a case-insensitive substring
     * test.
     */
    private String checkOutput(String processOutput) {
        if (StringUtils.isNotBlank(processOutput)) {
            // A null or empty error list skips the error check entirely.
            if (null != errorMessages && !errorMessages.isEmpty()) {
                for (String errorMessage : errorMessages) {
                    // Blank entries, such as empty lines read from a message file, are skipped
                    // rather than matched, because an empty phrase would be found in any text.
                    if (StringUtils.isNotBlank(errorMessage)) {
                        if (log != null) {
                            log.info("Checking process output with the error message from file: " + errorMessage);
                        }
                        // Both sides are lowercased, so the phrase "FAILED" matches output such as
                        // "Build failed at step 3".
                        if (processOutput.toLowerCase().contains(errorMessage.toLowerCase())) {
                            if (log != null) {
                                log.error("Error message [" + errorMessage + "] found in output, throwing an exception.\n" + processOutput);
                            }
                            // The first matching error phrase throws, and phrases later in the
                            // list are not checked.
                            throw new RapidDeployException("Error message [" + errorMessage + "] found in the process output.");
                        }
                    }
                }
            }
            // When success phrases are given, at least one of them must appear in the output. If
            // every entry is blank, none can match, so success stays false and the check throws.
            if (null != successMessages && !successMessages.isEmpty()) {
                boolean success = false;
                for (String successMessage : successMessages) {
                    if (!StringUtils.isNotBlank(successMessage)) {
                        continue;
                    }
                    if (log != null) {
                        log.info("Checking process output with the success message from file: " + successMessage);
                    }
                    if (!processOutput.toLowerCase().contains(successMessage.toLowerCase())) {
                        continue;
                    }
                    if (log != null) {
                        log.info("Success process output contains success message: " + successMessage);
                    }
                    success = true;
                    // Stops at the first success phrase found, since one match is enough.
                    break;
                }

                if (!success) {
                    if (log != null) {
                        log.error("No Success message not found in output, throwing an exception.\n" + processOutput);
                    }
                    throw new RapidDeployException("No Success message found in the process output.");
                }

                // Reached only when a success phrase matched.
                return processOutput;
            }
        }
        // Reached when the output is blank, or when no success phrases were given and no error
        // phrase matched.
        return processOutput;
    }
}
