/*
 * Removes a web application from a running Tomcat through the catalina Ant UndeployTask and the
 * manager at the given URL. Unlike the other manager calls, the caller passes the WAR file name
 * itself rather than a path under archiveRoot, and the context path is that name without its
 * extension. Each call initialises its own Ant project. When execution throws, the error is
 * logged, archiveRoot is deleted if lbooleanFail is true, and the exception is rethrown.
 */
package com.jalvilia.rapiddeploy.orchestration.apache.common;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TomcatUndeployer {

    private static final Log log = LogFactory.getLog(TomcatUndeployer.class);

    public void undeployTomcatApp(final String warFileName, final String username, final String url, final boolean lbooleanFail, final String password, final String archiveRoot) throws Exception {

         // orders.war becomes orders and the path /orders; a name with no dot throws before the
         // manager is contacted.
         final String warName = warFileName.substring(0, warFileName.lastIndexOf("."));

        if (log.isDebugEnabled()) log.debug("Set values for: Username: " + username);
        if (log.isDebugEnabled()) log.debug(" Password: ******");
        if (log.isDebugEnabled()) log.debug(" Url: " + url);
        if (log.isDebugEnabled()) log.debug(" Name: " + warName);

        final String errorProperty = new String();
        final org.apache.tools.ant.Project antProject = new org.apache.tools.ant.Project();
        antProject.init();
        org.apache.catalina.ant.UndeployTask task = null;

        task = new org.apache.catalina.ant.UndeployTask();
        task.setProject(antProject);
        task.setFailonerror(lbooleanFail);
        task.setUsername(username);
        task.setPassword(password);
        task.setCreateEmptyFiles(false);
        task.setUrl(url);
        task.setPath("/" + warName);
        task.setLogError(true);
        task.setErrorProperty(errorProperty);
        task.setAppend(true);
        log.info("Performing Tomcat Deployment...");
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
