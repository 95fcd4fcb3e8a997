/*
 * Represents a remote directory reachable over JBoss Remoting and fetches either its contents or
 * its checksums into a local folder. The constructor copies every connection and security setting
 * out of a JBossRemotingTransportDomain into fields, passing the four passwords through setters
 * that encrypt them before storing. Both downloadResource and checksumResource rebuild a fresh
 * domain from those fields, decrypting the passwords through the getters. They then hand it to a
 * directory client together with the host, remote path and fileset filters.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.link;

import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveDirectoryChecksumsClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveDirectoryClient;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class JBossRemotingDirResourceLink implements IResourceLink {

    private static final long serialVersionUID = 2007992402068932981L;

    private String hostname;
    /**
     * Remote directory path; its last name component names both the downloaded directory and the
     * checksum file.
     */
    private String sourceFilePath;

    /**
     * Connection settings copied from the domain at construction, so later changes to that domain
     * do not reach this link.
     */
    private Integer port;
    private String bindPorts;
    private Integer securePort;
    private String secureBindPorts;
    private String callbackPort;
    private String callbackBindPorts;
    private Integer connectionTimeout;
    private String socketImplementation;
    private Boolean streamingPreferred;

    private Boolean secureConnection;
    private Boolean customSecurity;

    /**
     * The four password fields hold whatever the matching setter stored, which is the encrypted
     * form unless encryption threw.
     */
    private String userName;
    private String userPassword;
    private String credentialsExchangeMode;
    private String keyStorePath;
    private String keyStoreType;
    private String keyStorePassword;
    private String keyAlias;
    private String keyPassword;
    private String trustStorePath;
    private String trustStoreType;
    private String trustStorePassword;

	/**
	 * Include and exclude patterns passed unchanged to both directory clients.
	 */
	private String filesetIncludes;
	private String filesetExcludes;

    /**
     * Copies each domain setting into its own field rather than keeping the domain, and routes
     * passwords through the setters so they are stored encrypted.
     */
    public JBossRemotingDirResourceLink(String hostname, String sourceFilePath, String filesetIncludes, String filesetExcludes, JBossRemotingTransportDomain domain) {
        this.hostname = hostname;
        this.sourceFilePath = sourceFilePath;

        this.port = domain.getPort();
        this.bindPorts = domain.getBindPorts();
        this.securePort = domain.getSecurePort();
        this.secureBindPorts = domain.getSecureBindPorts();
        this.callbackPort = domain.getCallbackPort();
        this.callbackBindPorts = domain.getCallbackBindPorts();
        this.connectionTimeout = domain.getConnectionTimeout();
        this.socketImplementation = domain.getSocketImplementation();
        this.streamingPreferred = domain.isStreamingPreferred();

        this.secureConnection = domain.isSecureConnection();
        this.customSecurity = domain.getCustomSecurity();

        this.userName = domain.getUsername();
        this.setUserPassword(domain.getPassword());
        this.credentialsExchangeMode = domain.getCredentialsExchangeMode();
        this.keyStorePath = domain.getKeyStorePath();
        this.keyStoreType = domain.getKeyStoreType();
        this.setKeyStorePassword(domain.getKeyStorePassword());
        this.keyAlias = domain.getKeyAlias();
        this.setKeyPassword(domain.getKeyPassword());
        this.trustStorePath = domain.getTrustStorePath();
        this.trustStoreType = domain.getTrustStoreType();
        this.setTrustStorePassword(domain.getTrustStorePassword());
        
        this.filesetIncludes = filesetIncludes;
        this.filesetExcludes = filesetExcludes;
    }

    /**
     * Encrypts under the label "userPassword"; if encryption throws, the value is stored as given,
     * so the field may hold either form.
     */
    public void setUserPassword(String userPassword) {

        try {
            this.userPassword = EncryptionUtils.encryptValue("userPassword", userPassword);
        } catch (Exception e) {
            this.userPassword = userPassword;
        }
    }

    /**
     * Decrypts with the same label the setter used; if decryption throws, the stored string is
     * returned unchanged, which covers a value the setter could not encrypt.
     */
    public String getUserPassword() {

        try {
            return EncryptionUtils.decryptValue("userPassword", this.userPassword);
        } catch (Exception e) {
            return this.userPassword;
        }
    }

    /**
     * Same encrypt-or-store-as-given pattern as setUserPassword, under the label
     * "keyStorePassword".
     */
    public void setKeyStorePassword(String keyStorePassword) {

        try {
            this.keyStorePassword = EncryptionUtils.encryptValue("keyStorePassword", keyStorePassword);
        } catch (Exception e) {
            this.keyStorePassword = keyStorePassword;
        }
    }

    public String getKeyStorePassword() {

        try {
            return EncryptionUtils.decryptValue("keyStorePassword", this.keyStorePassword);
        } catch (Exception e) {
            return keyStorePassword;
        }
    }

    /**
     * Same pattern under the label "keyPassword"; the getter must use the identical label to
     * decrypt.
     */
    public void setKeyPassword(String keyPassword) {

        try {
            this.keyPassword = EncryptionUtils.encryptValue("keyPassword", keyPassword);
        } catch (Exception e) {
            this.keyPassword = keyPassword;
        }
    }

    public String getKeyPassword() {

        try {
            return EncryptionUtils.decryptValue("keyPassword", this.keyPassword);
        } catch (Exception e) {
            return keyPassword;
        }
    }

    /**
     * Same pattern under the label "trustStorePassword".
     */
    public void setTrustStorePassword(String trustStorePassword) {

        try {
            this.trustStorePassword = EncryptionUtils.encryptValue("trustStorePassword", trustStorePassword);
        } catch (Exception e) {
            this.trustStorePassword = trustStorePassword;
        }
    }

    public String getTrustStorePassword() {

        try {
            return EncryptionUtils.decryptValue("trustStorePassword", this.trustStorePassword);
        } catch (Exception e) {
            return this.trustStorePassword;
        }
    }

    /**
     * Copies the remote directory into a child of path named after the source directory and
     * returns that child, without checking what the client wrote.
     */
    @Override
    public File downloadResource(File path) throws RapidDeployException {
        // The domain is rebuilt on every call, and the getters supply decrypted passwords, so the
        // client receives usable credentials.
        JBossRemotingTransportDomain domain = new JBossRemotingTransportDomain();
        domain.setPort(this.port);
        domain.setBindPorts(this.bindPorts);
        domain.setSecurePort(this.securePort);
        domain.setSecureBindPorts(this.secureBindPorts);
        domain.setCallbackPort(this.callbackPort);
        domain.setCallbackBindPorts(this.callbackBindPorts);
        domain.setConnectionTimeout(this.connectionTimeout);
        domain.setSocketImplementation(this.socketImplementation);
        domain.setStreamingPreferred(this.streamingPreferred);
        domain.setSecureConnection(this.secureConnection);
        domain.setCustomSecurity(this.customSecurity);
        domain.setUsername(this.userName);
        domain.setPassword(this.getUserPassword());
        domain.setCredentialsExchangeMode(this.credentialsExchangeMode);
        domain.setKeyStorePath(this.keyStorePath);
        domain.setKeyStoreType(this.keyStoreType);
        domain.setKeyStorePassword(getKeyStorePassword());
        domain.setKeyAlias(this.keyAlias);
        domain.setKeyPassword(this.getKeyPassword());
        domain.setTrustStorePath(this.trustStorePath);
        domain.setTrustStoreType(this.trustStoreType);
        domain.setTrustStorePassword(this.getTrustStorePassword());

        File targetFile;
        try {
            File sourceFile = new File(this.sourceFilePath);
            // For example, path /tmp/work and source /opt/app/conf give the target /tmp/work/conf.
            targetFile = new File(path.getAbsolutePath() + File.separator + sourceFile.getName());
            RetrieveDirectoryClient retrieveDirectoryClient = new RetrieveDirectoryClient(this.hostname, domain, targetFile.getAbsolutePath(), this.sourceFilePath, this.filesetIncludes, this.filesetExcludes, null);
            // A new random UUID is generated for every download.
            retrieveDirectoryClient.retrieveDirectory(false, UUID.randomUUID());
            return targetFile;
        } catch (Exception e) {
            // Any failure, including a bad path or a client error, surfaces as
            // RapidDeployException carrying the original message and cause.
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    /**
     * Asks the remote side for per-file checksums and writes them in md5sum text layout to
     * <path>/<source name>.md5, returning that file, or null when no checksums come back.
     */
    @Override
    public File checksumResource(File path) throws RapidDeployException {
        JBossRemotingTransportDomain domain = new JBossRemotingTransportDomain();
        domain.setPort(this.port);
        domain.setBindPorts(this.bindPorts);
        domain.setSecurePort(this.securePort);
        domain.setSecureBindPorts(this.secureBindPorts);
        domain.setCallbackPort(this.callbackPort);
        domain.setCallbackBindPorts(this.callbackBindPorts);
        domain.setConnectionTimeout(this.connectionTimeout);
        domain.setSocketImplementation(this.socketImplementation);
        domain.setStreamingPreferred(this.streamingPreferred);
        domain.setSecureConnection(this.secureConnection);
        domain.setCustomSecurity(this.customSecurity);
        domain.setUsername(this.userName);
        domain.setPassword(this.getUserPassword());
        domain.setCredentialsExchangeMode(this.credentialsExchangeMode);
        domain.setKeyStorePath(this.keyStorePath);
        domain.setKeyStoreType(this.keyStoreType);
        domain.setKeyStorePassword(getKeyStorePassword());
        domain.setKeyAlias(this.keyAlias);
        domain.setKeyPassword(this.getKeyPassword());
        domain.setTrustStorePath(this.trustStorePath);
        domain.setTrustStoreType(this.trustStoreType);
        domain.setTrustStorePassword(this.getTrustStorePassword());

        try {
            // Unlike downloadResource there is no local target here; only the remote path and
            // filters are sent.
            RetrieveDirectoryChecksumsClient retrieveDirectoryChecksumsClient = new RetrieveDirectoryChecksumsClient(this.hostname, domain, this.sourceFilePath, this.filesetIncludes, this.filesetExcludes, null);
            Map<String, String> checksums = retrieveDirectoryChecksumsClient.retrieveChecksums(false, UUID.randomUUID());
            // MapUtils.isNotEmpty treats a null map like an empty one, so both lead to the null
            // return and no file is written.
            if (MapUtils.isNotEmpty(checksums)) {
                // FilenameUtils.getName accepts either separator style, so /opt/app/conf gives
                // conf.md5; path is used as given, not made absolute.
                File checksumFile = new File(path + File.separator + FilenameUtils.getName(this.sourceFilePath) + ".md5");
                List<String> lines = new ArrayList<>();
                for (Map.Entry<String, String> entry : checksums.entrySet()) {
                    // Each line is checksum, two spaces, then the map key, the md5sum layout; line
                    // order follows the map's iteration order.
                    lines.add(entry.getValue() + "  " + entry.getKey());
                }
                // Writes through Commons IO, replacing any existing file of that name.
                FileUtils.writeLines(checksumFile, lines);
                return checksumFile;
            }
            return null;
        } catch (Exception e) {
            // Failures while fetching or writing are wrapped the same way as in downloadResource.
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

}
