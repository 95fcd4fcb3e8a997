/*
 * Stops a web application on Tomcat through the catalina Ant StopTask sent to the manager at the
 * given URL. Only the WAR file's name is used, to derive the context path, so the file need not
 * exist. Each call builds and initialises its own Ant project for the task. When execution throws,
 * the error is logged, archiveRoot is deleted recursively if failOnError is true, and the
 * exception propagates to the caller.
 */
package com.jalvilia.rapiddeploy.orchestration.apache.common;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TomcatApplicationStopper {

    private static final Log log = LogFactory.getLog(TomcatApplicationStopper.class);

    public void stopTomcatApplication(final boolean failOnError, final String username, final String password, final String url, final String warFileRelativePath, final String archiveRoot) throws Exception {
        final File warFile = new File(archiveRoot + File.separatorChar + warFileRelativePath);
        // Strips from the last dot, so shop.v2.war becomes shop.v2 and is stopped at /shop.v2; a
        // name without a dot throws StringIndexOutOfBoundsException here.
        final String warName = warFile.getName().substring(0, warFile.getName().lastIndexOf("."));

        if (log.isDebugEnabled()) log.debug("Set values for: Username: " + username);
        if (log.isDebugEnabled()) log.debug(" Password: ******");
        if (log.isDebugEnabled()) log.debug(" Url: " + url);
        if (log.isDebugEnabled()) log.debug(" War: " + archiveRoot + File.separatorChar + warFileRelativePath);


        final String errorProperty = new String();
        final org.apache.tools.ant.Project antProject = new org.apache.tools.ant.Project();
        antProject.init();
        org.apache.catalina.ant.StopTask task = null;

        task = new org.apache.catalina.ant.StopTask();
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
