/*
 * Runs a command on a daemon worker thread and streams that thread's log output back to a remote
 * client through an InvokerCallbackHandler. The constructor picks a JobRunner from the arguments;
 * start names the worker, attaches a masking appender to the com.jalvilia and Ant loggers that
 * accepts only events from that thread name, starts the worker, and then blocks in monitor on the
 * caller's thread. run sets retCode and clears keepRunning when it finishes; monitor drains the
 * buffer once more, sends a final success or failure message, and start detaches the appender and
 * sets additivity back to true.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.jboss.remoting.callback.Callback;
import org.jboss.remoting.callback.HandleCallbackException;
import org.jboss.remoting.callback.InvokerCallbackHandler;

/**
 * Callback handler to Send a message to the client during execution 
 * of an agent side script on the same connection.
 */
public class RemoteInvocationHandler implements Runnable {
    private static final Log log = LogFactory.getLog(RemoteInvocationHandler.class);
    /**
     * Final callback text when retCode is 0; the leading space is part of the message.
     */
    private final static String FINAL_RESPONSE_VALUE_SUCCESS = " Completed RapidDeploy Deployment Request";
    /**
     * Final callback text for a non-zero retCode, followed by " Code: " and the number.
     */
    private final static String FINAL_RESPONSE_VALUE_FAIL = " Failed RapidDeploy Deployment Request";

    /*****************************************************************************/
    //
    // Instance variables
    //
    private final InvokerCallbackHandler callbackHandler;

    private final String[] commandArguments;

    /***************************************************************************/
    //
    // Instance variables for the thread(s)
    //
    private Long threadId;

    private String threadName;

    /**
     * Written false by the worker at the end of run and read by monitor on the other thread, hence
     * volatile.
     */
    private volatile boolean keepRunning = true;

    /**
     * Set by run on the worker thread and read by monitor after the worker has cleared
     * keepRunning.
     */
    private int retCode = 0;

    /**
     * Never null after the constructor unless setBatch(null) is called; getLogging then falls back
     * to DEBUG.
     */
    private JobRunner batch = null;

    /**
     * Kept as a field so the finally block in start can detach the same appender from both
     * loggers.
     */
    private Appender appender = null;

    private Category jalviliaLogger = null;

    private Category antLogger = null;

    /*****************************************************************************/

    public RemoteInvocationHandler(InvokerCallbackHandler callbackHandler, String[] commandArguments) {
        this.callbackHandler = callbackHandler;
        this.commandArguments = commandArguments;
        if (commandArguments != null) {
            HashMap<String, String> argumentMap = new HashMap<String, String>(commandArguments.length);
            for (String commandArgument : commandArguments) {
                String[] argument = commandArgument.split("=");
                if (argument != null && argument.length > 1) {
                    argumentMap.put(argument[0], argument[1]);
                }
            }
            // A named JobRunner is built only when both name and log4j are given; otherwise the
            // default JobRunner below is used, as it is when commandArguments is null.
            if (argumentMap.containsKey("name") && argumentMap.containsKey("log4j")) {
                batch = new JobRunner(argumentMap.get("name"), argumentMap.get("log4j"));
            }
        }
        if (batch == null) {
            batch = new JobRunner();
        }
    }

    /*****************************************************************************/

    public void start() {
        ByteArrayOutputStream outputOutStream = null;
        PrintStream printOutStream = null;
        try {
            Thread thread = new Thread(this, "RemoteInvocationHandler_" + Thread.currentThread().getId());
            // threadName must be captured before getLogging so the ThreadFilter can match events
            // from the worker as soon as it starts.
            threadId = thread.getId();
            threadName = thread.getName();
            // Daemon, so a worker that never finishes does not keep the JVM alive.
            thread.setDaemon(true);
            outputOutStream = new ByteArrayOutputStream();
            printOutStream = getLogging(outputOutStream);

            // Started only after the appender is attached, so the worker's first log messages are
            // captured.
            thread.start();

            // Blocks here until the worker finishes or callbacks fail too often.
            monitor(printOutStream, outputOutStream);
        } finally {
            IOUtils.closeQuietly(printOutStream);
            IOUtils.closeQuietly(outputOutStream);
            if (jalviliaLogger != null && appender != null) {
                jalviliaLogger.removeAppender(appender);
                // Additivity is set back to true, sending those loggers' events to parent
                // appenders again.
                jalviliaLogger.setAdditivity(true);
            }
            if (antLogger != null && appender != null) {
                antLogger.removeAppender(appender);
                antLogger.setAdditivity(true);
            }
        }
    }

    /*****************************************************************************/

    public PrintStream getLogging(OutputStream os) {
        try {
            // Each event is formatted with the pattern and then passed through LogMasker before it
            // reaches the buffer.
            appender = new org.apache.log4j.WriterAppender(new MaskingPatternLayout("%d [%t] %-5p %c - %m%n"), os);
            ThreadFilter filter = new ThreadFilter();
            appender.addFilter(filter);

            jalviliaLogger = Logger.getLogger("com.jalvilia");
            // Both loggers take the batch's log4j level, so the client sees the same detail the
            // job is configured for.
            Level logLevel = batch != null ? batch.getLog4JLevel() : Level.DEBUG;
            if (jalviliaLogger != null) {
                jalviliaLogger.addAppender(appender);
                jalviliaLogger.setLevel(logLevel);
                // With additivity off, events from these loggers go only to their own appenders
                // while attached, not to parent appenders.
                jalviliaLogger.setAdditivity(false);
            }

            antLogger = Logger.getLogger("org.apache.tools.ant");
            if (antLogger != null) {
                antLogger.addAppender(appender);
                antLogger.setLevel(logLevel);
                antLogger.setAdditivity(false);
            }
        } catch (Exception e) {
            // A failure here is only logged; the caller still gets a PrintStream over the same
            // buffer.
            log.error(e.getMessage(), e);
        }

        // Capture anything that a script calls on System.out
        return (new PrintStream(os));
    }

    /*****************************************************************************/

    public void monitor(PrintStream printOutStream, ByteArrayOutputStream outputOutStream) {
        log.debug("Start Monitor on thread: " + threadId);
        String callbackValue = null;
        int callbackExceptionCounter = 0;
        Callback callback = null;
        while (true) {
            // Read once more after the command has stopped, so its last output is sent too.
            boolean stopping = !keepRunning;
            printOutStream.flush();
            try {
                outputOutStream.flush();
            } catch (IOException ioException) {
                log.error(ioException.getMessage(), ioException);
            }
            try {
                callbackValue = outputOutStream.toString();
                // Resetting right after reading means each piece of output is sent in only one
                // callback.
                outputOutStream.reset();

                if (StringUtils.isNotEmpty(callbackValue)) {
                    callback = new Callback(callbackValue);

                    // Forward messages back to the client
                    try {
                        // Add into the log message list
                        this.callbackHandler.handleCallback(callback);
                    } catch (org.jboss.remoting.callback.HandleCallbackException e) {
                        log.error(e.getMessage(), e);
                        // The counter is never reset, so the fifth failed callback over the whole
                        // run ends the loop: failures one to four raise it from 0 to 4, and the
                        // fifth sees 4 > 3.
                        if (callbackExceptionCounter > 3) {
                            log.error("Thread: " + threadId + " too many callback exceptions, exiting.");
                            break;
                        } else {
                            callbackExceptionCounter++;
                        }
                    }
                } else {
                    // Nothing new was logged; wait 100 ms before polling again.
                    Thread.sleep(100);
                }
            } catch (Exception exception) {
                log.error(exception.getMessage(), exception);
                if (callbackExceptionCounter > 3) {
                    log.error("Thread: " + threadId + " too many callback exceptions, exiting.");
                    break;
                } else {
                    callbackExceptionCounter++;
                }
            }
            if (stopping) {
                log.debug("Thread: " + threadId + " has stopped running.");
                break;
            }
        }

        // Send back the final result of success or not to the client
        if (retCode == 0) {
            callback = new Callback(FINAL_RESPONSE_VALUE_SUCCESS);
        } else {
            // For example, a job that failed in _main sends " Failed RapidDeploy Deployment
            // Request Code: 255".
            callback = new Callback(FINAL_RESPONSE_VALUE_FAIL + " Code: " + retCode);
        }

        try {
            // Add in the final status message value
            this.callbackHandler.handleCallback(callback);
        } catch (org.jboss.remoting.callback.HandleCallbackException e) {
            log.error("Expected callback failure after connection close.");
        }

        log.debug("End Monitor on thread: " + threadId);
    }

    /*****************************************************************************/

    /**
     * If there is a definition=, it executes mv-orchestration. If there isn't
     * then it executes the code on the local script runner by default.
     * 
     */
    public void run() {
        log.debug("Run the batch command in thread: " + threadId);

        try {
            // The joined text looks like "[definition=a.xml, log4j=b.properties]", so
            // "definition=" matches anywhere in it, even inside another argument.
            if (arrayToString(commandArguments, ",").contains("definition=")) {
                retCode = batch.main(commandArguments);
            } else {
                LocalScriptRunner.getInstance(log).run(commandArguments, true, new HashMap<String, String>(), ".");
                // LocalScriptRunner gives no code here, so any run that returns without throwing
                // counts as success.
                retCode = 0;
            }

            // Give the thread enough time to process a few log messages
            Thread.sleep(200);
        } catch (Exception e) {
            retCode = 200;
            log.error(e.getMessage(), e);
        }

        // Make sure to stop the Callback Thread
        this.keepRunning = false;
        log.debug("Return Code = " + retCode);
        log.debug("Batch command completed in thread: " + threadId);
    }

    /*****************************************************************************/
    //
    // Nested Class to filter so that only log events from the batch thread are captured
    //

    private class ThreadFilter extends Filter {
        public ThreadFilter() {
        }

        public int decide(LoggingEvent event) {
            // Only events from the worker thread pass; events logged on the monitor thread,
            // including monitor's own, are denied and so never echo back to the client.
            if (event.getThreadName().equals(RemoteInvocationHandler.this.threadName))
                return Filter.ACCEPT;
            return Filter.DENY;
        }
    }

    /*****************************************************************************/

    private static String arrayToString(String[] stringArray, String separator) {
        // Returns the Arrays.toString form, for example "[a=1, b]", or "null" for a null array.
        return Arrays.toString(stringArray);
    }

    /*****************************************************************************/

    public JobRunner getBatch() {
        return batch;
    }

    /*****************************************************************************/

    public void setBatch(JobRunner batch) {
        // Must be called before start to affect both the log level set in getLogging and the job
        // that run executes.
        this.batch = batch;
    }

}
