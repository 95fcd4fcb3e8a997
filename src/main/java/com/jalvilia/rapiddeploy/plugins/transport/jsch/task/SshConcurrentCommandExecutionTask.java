/*
 * Runs one command at the same time on every host in a comma-separated list and stores the joined
 * output in a job parameter. runTask turns the task's variables into shell export prefixes, reads
 * the SSH settings from scope, and loads the error and success phrases from an inline value and an
 * optional file under the archive root. It then calls executeConcurrentCommand. That method
 * submits one SshCallableCommand per non-blank host to a pool with one thread per list entry. It
 * waits on each future in host order, collects failures, and after the pool ends throws the first
 * failure or returns the outputs joined by LocalScriptRunner.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SshConcurrentCommandExecutionTask extends AbstractSshTask {

    private static final Log log = LogFactory.getLog(SshConcurrentCommandExecutionTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // add environments variables
        Map<String, String> envMap = getTaskEntries(TYPE_VARIABLE);
        StringBuffer envs = new StringBuffer();
        if (null != envMap && !envMap.isEmpty()) {
            // Each variable becomes a prefix of the command, e.g. A=1 gives "export A=1; " before
            // the command, for the remote server's shell whatever the OS of the local machine.
            for (String key : envMap.keySet()) {
                envs.append("export " + key + "=" + envMap.get(key) + "; ");
            }
        }
        // An empty string when there are no variables, so the command is sent unchanged.
        String envVariablesCommand = envs.toString();

        // REMOTE PROPERTIES
        String targetServerCommand = getValueFromScope("targetServerCommand", (String) null, false);
        String targetServerNames = getValueFromScope("targetServerNames", (String) null, false);
        String targetServerSshUser = getValueFromScope("targetServerSshUser", (String) null, false);
        String targetServerSshPassword = getValueFromScope("targetServerSshPassword", "", true);
        String targetServerSshPassphrase = getValueFromScope("targetServerSshPassphrase", "", true);
        // Port 22 is used when no targetServerSshPort is in scope.
        Integer targetServerSshPort = getValueFromScope("targetServerSshPort", 22, false);
        // The timeout falls back to 1200000 and is passed unchanged to every SshCallableCommand.
        Integer targetServerSshTimeout = getValueFromScope("targetServerSshTimeout", 1200000, false);
        String sshIdentityFile = getValueFromScope("sshIdentityFile", "", true);
        String sshKnownHostsFile = getValueFromScope("sshKnownHostsFile", "", true);

        //check if we have a success and a error message
        List<String> errorMessages = loadMessages("errorMessage", "errorFilePath");
        // The inline success phrase is read from the key "succesMessage" as spelled here, while
        // the file path is read from "successFilePath".
        List<String> successMessages = loadMessages("succesMessage", "successFilePath");

        String outputParameter = getTaskParameterAsString("outputParameter");

        String outputFromCommand = executeConcurrentCommand(getLog(),
                envVariablesCommand, targetServerCommand, targetServerNames,
                targetServerSshUser, targetServerSshPassword, targetServerSshPassphrase,
                targetServerSshPort, targetServerSshTimeout, sshIdentityFile, sshKnownHostsFile,
                errorMessages, successMessages);

        // The result is stored only when it is non-null. If any host failed,
        // executeConcurrentCommand has already thrown and this line is never reached.
        if (null != outputFromCommand) {
            getJobParams().put(outputParameter, outputFromCommand);
        }

    }

    /**
     * Builds the phrase list with the inline value first, when it is not blank, followed by every
     * line of the file when a path is given. The path is resolved under the archive root and read
     * with the platform default charset. Blank lines are kept here and skipped later by
     * SshCallableCommand. A missing file, or one that cannot be read, throws RapidDeployException.
     */
    private List<String> loadMessages(String msgKey, String msgFileKey) {

        List<String> messages = new ArrayList<String>();

        String errorMessage = getValueFromScope(msgKey, "", true);
        if (StringUtils.isNotBlank(errorMessage)) {
            messages.add(errorMessage);
        }

        String messagesFilePath = getValueFromScope(msgFileKey, "", true);
        if (StringUtils.isNotBlank(messagesFilePath)) {
            // The file path is always joined to the archive root, so a path such as
            // "msgs/errors.txt" becomes the archive root, a separator, then "msgs/errors.txt".
            File messageFile = new File(getArchiveRoot() + File.separatorChar + messagesFilePath);


            if (!messageFile.exists()) {
                throw new RapidDeployException("Error file [" + messageFile.getAbsolutePath() + "] does not exist.");
            }

            try {
                messages.addAll(FileUtils.readLines(messageFile, Charset.defaultCharset()));
            } catch (IOException e) {
                throw new RapidDeployException("Error reading file [" + messageFile.getAbsolutePath() + "].", e);
            }
        }

        return messages;
    }


    /**
     * This method takes a command that will be run on the specified servers
     * using ssh and if there is an issue error will be thrown
     *
     * @param envVariables
     * @param targetServerCommand
     * @param targetServerNames
     * @param targetServerSshUser
     * @param targetServerSshPassword
     * @param targetServerSshPassphrase
     * @param targetServerSshPort
     * @param targetServerSshTimeout
     * @param sshIdentityFile
     * @param sshKnownHostsFile
     * @param errorMessages
     * @param successMessages
     * @throws Exception
     * @throws InterruptedException
     */
    public static String executeConcurrentCommand(Log logger, String envVariables, String targetServerCommand,
                                                  String targetServerNames, String targetServerSshUser, String targetServerSshPassword,
                                                  String targetServerSshPassphrase, Integer targetServerSshPort, Integer targetServerSshTimeout,
                                                  String sshIdentityFile, String sshKnownHostsFile, List<String> errorMessages,
                                                  List<String> successMessages) throws Exception, InterruptedException {
        // The comma test only picks singular or plural wording for the log line.
        if (targetServerNames.contains(",")) {
            log.info("Running Remote Executable: " + targetServerCommand + " On Servers: " + targetServerNames);
        } else {
            log.info("Running Remote Executable: " + targetServerCommand + " On Server: " + targetServerNames);
        }

        // Splitting "web1, web2" gives "web1" and " web2", and each is trimmed when its callable
        // is built. split always returns at least one element, so the pool below has at least one
        // thread.
        String[] servers = targetServerNames.split(",");
        // One thread per split entry lets every host run at once. Blank entries such as the middle
        // of "a,,b" still count toward the pool size but get no task.
        ExecutorService executor = Executors.newFixedThreadPool(servers.length);

        // Start the commands
        List<Future<String>> list = new ArrayList<Future<String>>();
        for (String server : servers) {
            if (StringUtils.isNotBlank(server)) {
                // params: targetServerName, targetServerSshUser, targetServerSshPassword, targetServerSshPassphrase, targetServerSshPort, targetServerSshTimeout, identityFile, knownHostsFile, command, errorMessages, successMessages
                Future<String> future = executor.submit(new SshCallableCommand(server.trim(), targetServerSshUser,
                        targetServerSshPassword, targetServerSshPassphrase, targetServerSshPort, targetServerSshTimeout,
                        sshIdentityFile, sshKnownHostsFile, envVariables + targetServerCommand, errorMessages, successMessages));
                list.add(future);
            }
        }

        // Collect the results
        log.info("Thread size: " + list.size());
        List<String> outputLines = new ArrayList<String>();
        List<Exception> exceptions = new ArrayList<Exception>();
        // Futures are read in the order they were submitted, so the outputs and the first reported
        // failure follow the host list's order, not the order of completion.
        for (Future<String> future : list) {
            try {
                String outputLine = future.get();
                outputLines.add(outputLine);
                log.info(outputLine);
            } catch (Exception ee) {
                // Future.get wraps a failure from the callable in another exception, so the cause
                // is logged here to show the callable's own stack trace.
                log.error("SshCallableCommand error: " + ExceptionUtils.getStackTrace(ee.getCause()));
                exceptions.add(ee);
            }
        }

        // Every future has already been waited on above, so the pool is normally idle here and
        // this loop, which polls once a second, ends quickly.
        executor.shutdown();
        while (!executor.isTerminated()) {
            log.debug("Not finished");
            Thread.sleep(1000);
        }

        if (!exceptions.isEmpty()) {
            log.warn("Finished all threads with errors.");
            // The exception thrown is the wrapper caught from Future.get, so a
            // RapidDeployException raised by checkOutput arrives as its cause.
            throw exceptions.get(0);
        }

        log.info("Finished all threads");

        // if there were exceptions then this line will not be reached
        return LocalScriptRunner.getInstance().listToStringEscapeValues(outputLines);
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("outputParameter");
    }

}
