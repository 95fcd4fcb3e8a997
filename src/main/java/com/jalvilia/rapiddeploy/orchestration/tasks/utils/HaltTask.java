/*
 * Pauses the job until a lock file disappears or an optional timeout passes. The lock path comes
 * from the taskflowLock job parameter, and the file is created if it is absent. Halted notices go
 * out through sendHaltedEmails, then the task polls once a second. Removing the file resumes the
 * job; on timeout the file is deleted and continueExecution decides whether the job goes on or
 * fails. The finally block deletes the lock file on every exit, failures included.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HaltTask extends AbstractDeploymentTask {


    final static private Log log = LogFactory.getLog(HaltTask.class);

    @Override
    protected Log getLog() {
        return log;
    }


    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        //Check all the required parameters are in place.
        if (!hasRequiredTaskParams()) {
            getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }

        String lockPath = getJobParameter("taskflowLock");
        String timeoutValue = getTaskParameter("timeout");
        String continueExecutionValue = getTaskParameter("continueExecution");
        String notificationMessage = getTaskParameter("notificationMessage");

        if (StringUtils.isBlank(lockPath)) {
            throw new RapidDeployException("Task Lock parameter not found!!");
        }

        File lockFile = new File(lockPath);

        try {
            getLog().info("Lock file path is: " + lockFile.getPath());
            if (!lockFile.exists()) {
                getLog().info("Creating Lock file [" + lockFile.getPath() + "].");
                lockFile.createNewFile();
            } else {
                getLog().warn("Lock File already exist in Creating Lock file [" + lockFile.getPath() + "].");
            }

            Long endTime = null;

            // A timeout of zero, a negative value or no value means waiting with no limit. A
            // non-numeric value makes Integer.valueOf throw before any notice is sent. Example:
            // "30" sets endTime to now plus 30000 ms.
            if ((timeoutValue != null) && (Integer.valueOf(timeoutValue) > 0)) {
                getLog().info("Task halt timeout value is [" + Long.valueOf(timeoutValue) + "] secs.");
                endTime = System.currentTimeMillis() + Long.valueOf(timeoutValue) * 1000;
            }

            //Send the HALTED Email.
            getLog().info("Task HALTED");
            sendHaltedEmails(timeoutValue, continueExecutionValue, notificationMessage);
            //Wait until the lock file is removed or the timeout expires.
            while (lockFile.exists()) {
                Thread.sleep(1000);
                if ((endTime != null) && (System.currentTimeMillis() > endTime)) {
                    getLog().info("Task HALT TIMEOUT.");
                    lockFile.delete();
                    // Only a present value other than "true" (any case) stops the job; no value or
                    // "true" breaks out and continues.
                    if ((continueExecutionValue != null) && (!Boolean.parseBoolean(continueExecutionValue))) {
                        getLog().error("Continue after timeout set in false.");
                        throw new RapidDeployException("Task execution terminated after timeout.");
                    }
                    break;
                }
            }
            getLog().info("Task RESUMED.");
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            getLog().warn(e.getMessage());
            Thread.currentThread().interrupt();
            // The interrupt flag is set again before rethrowing, so callers can still see that the
            // thread was interrupted.
            throw e;
        } finally {
            lockFile.delete();
        }
    }

}
