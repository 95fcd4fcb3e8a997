/*
 * Starts a web application already deployed on Tomcat by running the catalina Ant StartTask
 * against the manager at the given URL. The context path comes from the WAR file name with its
 * extension removed, and the file itself is never opened. A fresh Ant project is created and
 * initialised for each call so the task has one to run in. On any exception the cause is logged,
 * the whole archiveRoot directory is deleted when failOnError is set, and the exception is
 * rethrown.
 */
package com.jalvilia.rapiddeploy.orchestration.apache.common;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TomcatApplicationStarter {

    private static final Log log = LogFactory.getLog(TomcatApplicationStarter.class);

    public void startTomcatApplicationTask(final boolean failOnError, final String username, final String password, final String url, final String warFileRelativePath, final String archiveRoot) throws Exception {
        final File warFile = new File(archiveRoot + File.separatorChar + warFileRelativePath);
        // For deploy/myapp.war this yields myapp and later the path /myapp; a name with no dot
        // makes substring throw before anything is sent.
        final String warName = warFile.getName().substring(0, warFile.getName().lastIndexOf("."));

        if (log.isDebugEnabled()) log.debug("Set values for: Username: " + username);
        if (log.isDebugEnabled()) log.debug(" Password: ******");
        if (log.isDebugEnabled()) log.debug(" Url: " + url);
        if (log.isDebugEnabled()) log.debug(" War: " + archiveRoot + File.separatorChar + warFileRelativePath);

        final String errorProperty = new String();
        final org.apache.tools.ant.Project antProject = new org.apache.tools.ant.Project();
        antProject.init();
        org.apache.catalina.ant.StartTask task = null;

        task = new org.apache.catalina.ant.StartTask();
        task.setProject(antProject);
        task.setFailonerror(failOnError);
        task.setUsername(username);
        task.setPassword(password);
        task.setUrl(url);
        task.setCreateEmptyFiles(false);
        task.setLogError(true);
        task.setPath("/" + warName);
        task.setErrorProperty(errorProperty);
        task.setAppend(true);
        log.info("Performing Tomcat Deployment...");
        try {
            task.execute();
        } catch (final Exception e) {
            log.error("Please check that your Tomcat server is running and the admin service is available at the specified url", e);
            log.error("Task Error: " + errorProperty);
            if (failOnError) {
                FileServices.delete(new File(archiveRoot));
            }
            throw e;
        }
    }
}
