/*
 * Runs a deployment step that fetches one Maven artifact from a remote repository into a local
 * repository path. The constructor registers the parameter names the task requires. runTask then
 * reads those parameters and the optional credential and proxy ones, and builds a MavenUtils for
 * the local and remote locations. It applies authentication and proxy settings before resolving,
 * so they are in effect for the download. It optionally resolves dependencies afterwards and logs
 * the resolved local path.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.maven.task;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.maven.MavenUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadFromMavenTask extends AbstractDeploymentTask
{
    private static final Log log = LogFactory.getLog(DownloadFromMavenTask.class);

    @Override
    protected Log getLog()
    {
        return log;
    }

    /**
     * Default constructor for this task.
     */
    public DownloadFromMavenTask()
    {
        // The optional parameters username, password and the proxy ones are read in runTask but
        // are not listed here.
        getRequiredTaskParams().add("remoteRepositoryUrl");
        getRequiredTaskParams().add("localRepositoryPath");
        getRequiredTaskParams().add("mavenArtifactId");
        getRequiredTaskParams().add("artifactVersion");
        getRequiredTaskParams().add("resolveDependencies");
    }

    /**
     * @see com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask#runTask(java.util.Map<String,Object>) DownloadFromMavenTask
     */
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable
    {
        String remoteRepositoryUrl = getTaskParameterAsString("remoteRepositoryUrl");
        String localRepositoryPath = getTaskParameterAsString("localRepositoryPath");
        String mavenArtifactId = getTaskParameterAsString("mavenArtifactId");
        String artifactVersion = getTaskParameterAsString("artifactVersion");
        String username = getTaskParameterAsString("username");
        String password = getTaskParameterAsString("password");
        String proxyUsername = getTaskParameterAsString("proxyUsername");
        String proxyPassword = getTaskParameterAsString("proxyPassword");
        String proxyHost = getTaskParameterAsString("proxyHost");
        String proxyPort = getTaskParameterAsString("proxyPort");
        // Boolean.valueOf gives true only for "true" in any letter case, so a null or any other
        // text turns dependency resolution off; the result is never null, so the unboxing at the
        // if below cannot fail.
        Boolean resolveDependencies = Boolean.valueOf(getTaskParameterAsString("resolveDependencies"));

        getLog().info("Task [ " + getTaskName() + " ]...Initiating download from           : " + remoteRepositoryUrl + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating download to             : " + localRepositoryPath + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating download of artifact    : " + mavenArtifactId + "...");
        MavenUtils mavenUtils = new MavenUtils(localRepositoryPath, remoteRepositoryUrl);

        // Credentials are applied only when both are non-blank; a username without a password, or
        // the reverse, is ignored.
        if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password)) {
            mavenUtils.setRemoteRepositoryAuthentication(username, password);
        }
        // Proxy credentials are passed as read, even if blank or null. A port that is not a
        // decimal integer, such as "80a", makes Integer.valueOf throw NumberFormatException out of
        // runTask.
        if (!StringUtils.isBlank(proxyHost) && !StringUtils.isBlank(proxyPort)) {
            mavenUtils.setProxy(proxyHost, Integer.valueOf(proxyPort), proxyUsername, proxyPassword);
        }
        String localPath = mavenUtils.resolve(mavenArtifactId, artifactVersion);
        if (resolveDependencies) {
            mavenUtils.resolveDependencies(mavenArtifactId, artifactVersion);
        }

        getLog().info("Task [ " + getTaskName() + " ]... Artifact resolved to              : " + localPath + "...");
    }
}
