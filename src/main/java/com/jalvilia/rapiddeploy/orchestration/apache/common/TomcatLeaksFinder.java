/*
 * Asks a running Tomcat to run its leak check, through the catalina Ant FindLeaksTask and the
 * manager at the given URL. The request covers the whole server, so no context path is set. A new
 * Ant project is initialised for each call. If execution throws, the error is logged, archiveRoot
 * is deleted when lbooleanFail is true, and the exception is rethrown; archiveRoot is used only
 * for that cleanup.
 */
package com.jalvilia.rapiddeploy.orchestration.apache.common;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TomcatLeaksFinder {

    private static final Log log = LogFactory.getLog(TomcatLeaksFinder.class);

    public void findTomcatLeaks(final String username, final String url, final boolean lbooleanFail, final String password, final String archiveRoot) throws Exception {

        if (log.isDebugEnabled()) log.debug("Set values for: Username: " + username);
        if (log.isDebugEnabled()) log.debug(" Password: ******");
        if (log.isDebugEnabled()) log.debug(" Url: " + url);

        final String errorProperty = new String();
        final org.apache.tools.ant.Project antProject = new org.apache.tools.ant.Project();
        antProject.init();
        org.apache.catalina.ant.FindLeaksTask task = null;

        task = new org.apache.catalina.ant.FindLeaksTask();
        task.setProject(antProject);
        // lbooleanFail drives both the task's own failure handling and the archive deletion below.
        task.setFailonerror(lbooleanFail);
        task.setUsername(username);
        task.setPassword(password);
        task.setCreateEmptyFiles(false);
        task.setUrl(url);
        task.setStatusLine(true);
        task.setLogError(true);
        task.setErrorProperty(errorProperty);
        task.setAppend(true);
        log.info("Performing Tomcat FindLeaks...");
        try {
            task.execute();
        } catch (final Exception e) {
            log.error("Please check that your Tomcat server is running and the admin service is available at the specified url", e);
            log.error("Task Error: " + errorProperty);
            if (lbooleanFail) {
                FileServices.delete(new File(archiveRoot));
            }
            throw e;
        }
    }

}
