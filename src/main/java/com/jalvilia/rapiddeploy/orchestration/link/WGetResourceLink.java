/*
 * Describes a file fetched over HTTP by the wget helper, with optional HTTP credentials and proxy
 * settings, and downloads it into a given directory. Both passwords are stored through private
 * setters that call EncryptionUtils and are recovered by matching getters only at download time.
 * downloadResource builds a Proxy when the host and port are usable, hands everything to wget.get,
 * and returns the expected path of the saved file.
 */
package com.jalvilia.rapiddeploy.orchestration.link;

import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;
import com.jalvilia.rapiddeploy.utilities.io.UrlHelper;
import com.jalvilia.rapiddeploy.utilities.io.wget;

import java.io.File;
import java.net.Proxy;

import org.apache.commons.lang3.StringUtils;

/**
 * Resource relying on HTTP and WGET implementation.
 */
public class WGetResourceLink implements IResourceLink {
    
    private final static long serialVersionUID = 5633106804103976017L;
    
    private String httpFileUrl;
    private String fileName;
    private String httpUsername;
    private String httpPassword;
    private String proxyHostname;
    private String proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    
    public WGetResourceLink(String httpFileUrl, String fileName,
            String httpUsername, String httpPassword, String proxyHostname,
            String proxyPort, String proxyUsername, String proxyPassword) {
        
        this.httpFileUrl = httpFileUrl;
        this.fileName = fileName;
        this.httpUsername = httpUsername;
        setHttpPassword(httpPassword);
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        setProxyPassword(proxyPassword);
    }
    
    /*
     * setHttpPassword() - Takes the string and encrypts it. If failure, unencrypted.
     */
    private void setHttpPassword(String httpPassword) {
        try {
            // The key string matches the one in getHttpPassword; any exception keeps the raw
            // value, which the getter's fallback then returns.
            this.httpPassword = EncryptionUtils.encryptValue("httpPassword", httpPassword);
        } catch (Exception e) {
            this.httpPassword = httpPassword;
        }
    }
    
    /*
     * getHttpPassword() - returns clear text password. If unencrypted value is there, return it.
     */
    private String getHttpPassword() {
        
        try {
            return EncryptionUtils.decryptValue("httpPassword", httpPassword);
        } catch (Exception e) {
            return httpPassword;
        }
    }
    
    /*
     * setProxyPassword() - Takes the string and encrypts it. If failure, unencrypted.
     */
    private void setProxyPassword(String proxyPassword) {
        try {
            // Same fallback as the HTTP password, keyed by "proxyPassword" in both setter and
            // getter.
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
        try {
            // Stays null when no usable proxy is configured, and that null is passed straight to
            // wget.get.
            Proxy proxy = null;
            // A port such as "3128" qualifies, while blank or non-digit text drops the proxy
            // without error.
            if (StringUtils.isNotBlank(proxyHostname)
                    && StringUtils.isNotBlank(proxyPort)
                    && StringUtils.isNumeric(proxyPort)) {
                proxy = UrlHelper.getProxy(proxyHostname,
                        Integer.valueOf(proxyPort));
            }
            // Proxy credentials are passed even when proxy is null, and the HTTP username may be
            // blank.
            wget.get(path.getAbsolutePath(), httpFileUrl, false, true,
                    httpUsername,
                    getHttpPassword(), fileName, proxy,
                    proxyUsername, getProxyPassword());
            
            // The returned File is built from path and fileName rather than from anything wget
            // reports, for example /tmp/work/app.war for fileName app.war.
            return new File(path.getAbsolutePath() + File.separator
                    + fileName);
            
        } catch (Exception e) {
            // Every failure, including a digit-only port outside int range, surfaces as
            // RapidDeployException.
            throw new RapidDeployException(e.getMessage(), e);
        }
    }
    
    @Override
    public File checksumResource(File path) throws RapidDeployException {
        return null;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WGET resource:\n")
            .append("URL: ").append(httpFileUrl).append("\n")
            .append("File name: ").append(fileName).append("\n");
        // The HTTP username is shown only when non-blank; the password never appears.
        if (StringUtils.isNotBlank(httpUsername)) {
            sb.append("HTTP username: ").append(httpUsername).append("\n");
        }
        if (StringUtils.isNotBlank(proxyHostname)) {
            sb.append("Proxy hostname: ").append(proxyHostname).append("\n");
            sb.append("Proxy port: ").append(proxyPort).append("\n");
            sb.append("Proxy username: ").append(proxyUsername).append("\n");
        }
        return sb.toString();
    }
}
