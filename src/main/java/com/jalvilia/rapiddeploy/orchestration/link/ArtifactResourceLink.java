/*
 * Holds the coordinates and credentials needed to fetch one artifact from a remote Maven
 * repository and copy it into a target directory. The constructor stores most fields directly but
 * routes both passwords through private setters that pass them to EncryptionUtils. The matching
 * private getters recover them only when downloadResource configures repository authentication or
 * a proxy. downloadResource resolves the artifact into the user's local .m2 repository first, then
 * copies the file out. toString lists the identifying fields and usernames but never a password.
 */
package com.jalvilia.rapiddeploy.orchestration.link;

import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;
import com.jalvilia.rapiddeploy.utilities.maven.MavenUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Resource belonging to an Artifact repository e.g. Maven, Nexus...
 */
public class ArtifactResourceLink implements IResourceLink {
    
    private final static long serialVersionUID = -5857603152728704626L;
    
    private String artifactIdentifier;
    private String remoteRepositoryUrl;
    private String repoUsername;
    private String repoPassword;
    private String proxyHostname;
    private String proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    
    public ArtifactResourceLink(String artifactIdentifier, String remoteRepositoryUrl, String repoUsername,
            String repoPassword, String proxyHostname, String proxyPort, String proxyUsername, String proxyPassword) {
        
        this.artifactIdentifier = artifactIdentifier;
        this.remoteRepositoryUrl = remoteRepositoryUrl;
        this.repoUsername = repoUsername;
        // Passwords go through the setters so the field holds the encryptValue result rather than
        // the argument.
        setRepoPassword(repoPassword);
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        setProxyPassword(proxyPassword);
    }
    
    /*
     * setRepoPassword() - Takes the string and encrypts it. If failure, unencrypted.
     */
    private void setRepoPassword(String repoPassword) {
        try {
            // The field name is the first argument here and in decryptValue in the getter, so the
            // two strings must stay identical. Any exception leaves the plain value stored in the
            // field.
            this.repoPassword = EncryptionUtils.encryptValue("repoPassword", repoPassword);
        } catch (Exception e) {
            this.repoPassword = repoPassword;
        }
    }
    
    /*
     * getRepoPassword() - returns clear text password. If unencrypted value is there, return it.
     */
    private String getRepoPassword() {
        
        try {
            // If decryption throws, the stored value is returned unchanged, which matches the
            // setter's fallback of storing it unencrypted.
            return EncryptionUtils.decryptValue("repoPassword", repoPassword);
        } catch (Exception e) {
            return repoPassword;
        }
    }
    
    /*
     * setProxyPassword() - Takes the string and encrypts it. If failure, unencrypted.
     */
    private void setProxyPassword(String proxyPassword) {
        try {
            this.proxyPassword = EncryptionUtils.encryptValue("proxyPassword", proxyPassword);
        } catch (Exception e) {
            this.proxyPassword = proxyPassword;
        }
    }
    
    /*
     * getProxyPassword() - returns clear text password. If unencrypted value is there, return it.
     */
    private String getProxyPassword() {
        
        try {
            return EncryptionUtils.decryptValue("proxyPassword", proxyPassword);
        } catch (Exception e) {
            return proxyPassword;
        }
    }
    
    @Override
    public File downloadResource(File path) throws RapidDeployException {
        // The local repository is always the .m2/repository folder under the user home, for
        // example /home/build/.m2/repository on a Unix host.
        String localRepository = OsUtils.getUserHome() + File.separator + ".m2"
                + File.separator + "repository";
        MavenUtils mavenUtils = new MavenUtils(localRepository,
                remoteRepositoryUrl);
        // Authentication is set only when a username is present; a password without a username is
        // ignored.
        if (StringUtils.isNotBlank(repoUsername)) {
            mavenUtils.setRemoteRepositoryAuthentication(repoUsername,
                    getRepoPassword());
        }
        
        // The proxy is used only when hostname and port are non-blank and the port is all digits,
        // so "8080" applies while "80a" or " 8080" silently skips the proxy. A digit string beyond
        // int range still passes and makes Integer.valueOf throw here.
        if (StringUtils.isNotBlank(proxyHostname)
                && StringUtils.isNotBlank(proxyPort)
                && StringUtils.isNumeric(proxyPort)) {
            mavenUtils.setProxy(proxyHostname, Integer.valueOf(proxyPort),
                    proxyUsername,
                    getProxyPassword());
        }
        // resolve returns a path string for the resolved artifact, and its file name becomes the
        // name of the copy.
        File artifactFile = new File(
                mavenUtils.resolve(artifactIdentifier));
        
        // The copy keeps the artifact's own file name inside path, so an existing file of that
        // name there is overwritten by FileUtils.copyFile.
        File destFile = new File(path.getAbsolutePath() + File.separator
                + artifactFile.getName());
        try {
            FileUtils.copyFile(artifactFile, destFile);
        } catch (IOException e) {
            // IO failures are wrapped so callers only have to handle RapidDeployException.
            throw new RapidDeployException(e.getMessage(), e);
        }
        
        return destFile;
    }
    
    @Override
    public File checksumResource(File path) throws RapidDeployException {
        return null;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Artifact resource:\n")
            .append("Artifact ID: ").append(artifactIdentifier).append("\n")
            .append("Repository URL: ").append(remoteRepositoryUrl).append("\n");
        // Optional lines appear only when set; all three proxy lines are written together whenever
        // a hostname is present, even if port or username is null.
        if (StringUtils.isNotBlank(repoUsername)) {
            sb.append("Repository username: ").append(repoUsername).append("\n");
        }
        if (StringUtils.isNotBlank(proxyHostname)) {
            sb.append("Proxy hostname: ").append(proxyHostname).append("\n");
            sb.append("Proxy port: ").append(proxyPort).append("\n");
            sb.append("Proxy username: ").append(proxyUsername).append("\n");
        }
        return sb.toString();
    }
    
}
