/*
 * Deploys a WAR from an unpacked archive to a running Tomcat through the catalina Ant DeployTask
 * and the manager at the given URL. The context path and the tag both come from the WAR file name
 * without its extension, and update mode lets the deployment replace an application already at
 * that path. The task runs in its own freshly initialised Ant project. On failure the error is
 * logged, archiveRoot is deleted when failOnError is set, and the exception is rethrown.
 */
package com.jalvilia.rapiddeploy.orchestration.apache.common;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TomcatDeployer {

    private static final Log log = LogFactory.getLog(TomcatDeployer.class);

    public void deployTomcatApp(final boolean failOnError, final String username, final String password, final String url, final String warFileRelativePath, final String archiveRoot) throws Exception {
        final File warFile = new File(archiveRoot + File.separatorChar + warFileRelativePath);
        // For app.war this gives app, which is used as the path /app and the tag app; a file name
        // lacking a dot throws here.
        final String warName = warFile.getName().substring(0, warFile.getName().lastIndexOf("."));

        if (log.isDebugEnabled()) log.debug("Set values for: Username: " + username);
        if (log.isDebugEnabled()) log.debug(" Password: ******");
        if (log.isDebugEnabled()) log.debug(" Url: " + url);
        if (log.isDebugEnabled()) log.debug(" Name: " + warName);
        if (log.isDebugEnabled()) log.debug(" War: " + archiveRoot + File.separatorChar + warFileRelativePath);


        final String errorProperty = new String();
        final org.apache.tools.ant.Project antProject = new org.apache.tools.ant.Project();
        antProject.init();
        org.apache.catalina.ant.DeployTask task = null;

        task = new org.apache.catalina.ant.DeployTask();
        task.setProject(antProject);
        task.setFailonerror(failOnError);
        task.setUsername(username);
        task.setPassword(password);
        task.setCreateEmptyFiles(false);
        task.setUpdate(true);
        task.setUrl(url);
        task.setWar(archiveRoot + File.separatorChar + warFileRelativePath);
        task.setLocalWar("file://" + archiveRoot + File.separatorChar + warFileRelativePath);
        task.setPath("/" + warName);
        task.setTag(warName);
        task.setLogError(true);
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
