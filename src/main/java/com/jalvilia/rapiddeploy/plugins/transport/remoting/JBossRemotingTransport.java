/*
 * Lets the plugin framework reach RapidDeploy agents over JBoss Remoting. Each remote operation
 * builds a new client object from the hostname and the shared domain settings, tags the call with
 * a random UUID, and returns the client's result or rethrows its failure as RapidDeployException.
 * One of the init overloads must run first: each one sets the domain field that the operations
 * read, and the Server, Resource and no-argument overloads also create the discovery service used
 * by testConnection and discoverServer. Unsupported agent and binary operations answer with
 * capability flags of false and fixed error messages.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.file.FileInfo;
import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.CommandInvocationClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.CopyObjectClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.DeleteObjectClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveDirectoryClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveFileInfoClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveStreamClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.ServerDiscoveryClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.discovery.RemotingDiscoveryService;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.job.DeploymentRemoteRunner;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.link.JBossRemotingDirResourceLink;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.link.JBossRemotingResourceLink;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;

/**
 * Transport plugin that sends requests to RapidDeploy agents over JBoss
 * Remoting.
 */
public class JBossRemotingTransport extends AbstractTransportHandler<JBossRemotingTransportDomain> implements IPluginFunction {

    /**
     * Generated for serializing.
     */
    private static final long serialVersionUID = 9026385474184444466L;

    /**
     * the logger in use.
     */
    private final static Log log = LogFactory.getLog(JBossRemotingTransport.class);
    
    /**
     * Domain settings read when clients are built and by mappingCriteria, getRemoteJavaPath,
     * validate and the resource links. It stays null until an init overload runs, so those calls
     * throw NullPointerException before then.
     */
    private JBossRemotingTransportDomain jBossRemotingTransportDomain;
    /**
     * Set only by init(Server), init(Resource) and init(). init(JobHandler) leaves it unchanged,
     * so testConnection and discoverServer after only a job init depend on an earlier init call.
     */
    private RemotingDiscoveryService  remotingDiscoveryService;

    public JBossRemotingTransport() throws CommandInvocationException {
        super();
    }

    @Override
    public String getPluginName() {
        // The version is built into the name, giving "Remoting - Agent Transport (v5.2.0)". The
        // same text starts the unsupported-operation messages below.
        return "Remoting - Agent Transport (v" + getPluginVersion() + ")";
    }

    @Override
    public PluginType getPluginType() {
        return PluginType.transport;
    }

    @Override
    public String getPluginVersion() {
        return "5.2.0";
    }

    @Override
    public void init(Server server) {
        // Unlike the Resource and no-argument overloads, this one does not call super.init() after
        // loading the domain.
        jBossRemotingTransportDomain = super.init(server, JBossRemotingTransportDomain.class);
        remotingDiscoveryService = new RemotingDiscoveryService(jBossRemotingTransportDomain);
        // The returned instance is discarded, so this line matters only for what getInstance does
        // when called. getAllLocators and destroy later reach the discovery client through its
        // static methods.
        ServerDiscoveryClient.getInstance();
    }

    @Override
    public void init(Resource resource) {
        jBossRemotingTransportDomain = super.init(resource, JBossRemotingTransportDomain.class);
        remotingDiscoveryService = new RemotingDiscoveryService(jBossRemotingTransportDomain);
        // super.init() runs after both fields are assigned, so anything it triggers sees the new
        // domain and discovery service.
        super.init();
        ServerDiscoveryClient.getInstance();
    }

    @Override
    public void init() {
        jBossRemotingTransportDomain = super.init(JBossRemotingTransportDomain.class);
        remotingDiscoveryService = new RemotingDiscoveryService(jBossRemotingTransportDomain);
        super.init();
        ServerDiscoveryClient.getInstance();
    }

    @Override
    public JobCommand init(final JobHandler<?> job) throws Exception {
        // Only deployment jobs are handled, and any other handler gets null back. For a deployment
        // job the domain is reloaded from the job's server, replacing settings from an earlier
        // init, and the runner receives that same domain object.
        if (job instanceof  DeploymentJobHandler) {
            final DeploymentJobHandler deploymentJobHandler = (DeploymentJobHandler) job;
            jBossRemotingTransportDomain = super.init(deploymentJobHandler.getServer(), JBossRemotingTransportDomain.class);
            return new DeploymentRemoteRunner(deploymentJobHandler, jBossRemotingTransportDomain);
        }
        return null;
    }
    
    @Override
    public String executeCommandOnTarget(final String hostname, final List<Message> messages, final String command) throws Exception {
        // The client writes the command's output into this temp file, which is then read back as
        // the return value. The finally block deletes the file whether the command succeeds or
        // throws.
        final File logFile = File.createTempFile("commandOutput", null);
        try {
            final CommandInvocationClient invocationExecutor = new CommandInvocationClient(hostname, jBossRemotingTransportDomain, null, logFile);
            // A new UUID is generated for each invocation, so repeated commands to the same host
            // never share an id.
            invocationExecutor.runRemoteCommand(command, UUID.randomUUID());
            return FileServices.readFileAsString(logFile);
        } finally {
            logFile.delete();
        }
    }

    @Override
    public boolean canTestConnection() {
        return true;
    }

    @Override
    public List<Message> testConnection(final String hostname) throws RapidDeployException {
        final List<Message> msgs = new ArrayList<Message>();

        try {
            // A null, empty or whitespace-only hostname produces an error message and never
            // reaches the discovery service.
            if (StringUtils.isBlank(hostname)) {
                msgs.add(new Message(Severity.ERROR, "The test connection failed", "Server hostname is NOT set."));
            } else {
                // Success is signalled only by returning without an exception; the INFO message is
                // added after the call completes.
                remotingDiscoveryService.testConnection(hostname, getServer());
                msgs.add(new Message(Severity.INFO, "Test Connection on [" + hostname + "].", "The test ran successfully."));
            }
        } catch (Exception e) {
            // Exceptions never leave this method; each one becomes ERROR messages in the returned
            // list. For a wrapped exception, a second message carries ExceptionUtils' root-cause
            // text in the form "ClassName: message", prefixed with "Cause: ".
            msgs.add(new Message(Severity.ERROR, "Test Connection failed on [" + hostname + "].", e.getMessage()));
            if (e.getCause() != null) {
                msgs.add(new Message(Severity.ERROR, "Test Connection failed on [" + hostname + "].", "Cause: "
                        + ExceptionUtils.getRootCauseMessage(e)));
            }
            log.error(e.getMessage(), e);
        }

        return msgs;
    }

    @Override
    public boolean canStartAgent() {
        // Callers can check this flag first; startAgent itself returns a single ERROR message
        // rather than throwing.
        return false;
    }

    @Override
    public List<com.jalvilia.rapiddeploy.domain.Message> startAgent(final String hostname) throws RapidDeployException {
        final List<com.jalvilia.rapiddeploy.domain.Message> msgs = new ArrayList<com.jalvilia.rapiddeploy.domain.Message>();
        final Message msg = new Message(Severity.ERROR, getPluginName() + " does not support start agent functionality.");
        msgs.add(msg);
        return msgs;
    }

    @Override
    public boolean canDeployBinaries() {
        // Both deployAgent and deployJava follow the same pattern: one ERROR message naming this
        // plugin, and no exception.
        return false;
    }

    @Override
    public List<com.jalvilia.rapiddeploy.domain.Message> deployAgent(final String hostname) throws RapidDeployException {
        final List<com.jalvilia.rapiddeploy.domain.Message> msgs = new ArrayList<com.jalvilia.rapiddeploy.domain.Message>();
        final Message msg = new Message(Severity.ERROR, getPluginName() + " does not support deployment of agent binaries.");
        msgs.add(msg);
        return msgs;
    }

    @Override
    public List<com.jalvilia.rapiddeploy.domain.Message> deployJava(final String hostname) throws RapidDeployException {
        final List<com.jalvilia.rapiddeploy.domain.Message> msgs = new ArrayList<com.jalvilia.rapiddeploy.domain.Message>();
        final Message msg = new Message(Severity.ERROR, getPluginName() + " does not support deployment of java binaries.");
        msgs.add(msg);
        return msgs;
    }

    @Override
    public boolean supportsArchitecture(final OsType osType) throws RapidDeployException {
        // Only OsType.OTHER is rejected and every other value is accepted. A null osType throws
        // NullPointerException from equals.
        if (osType.equals(OsType.OTHER)) {
            return false;
        } else {
            return true; 
        }
    }

    @Override
    public List<Message> upload(String hostname, String sourcePath, String targetPath, boolean checkIdentical,
            boolean overwrite, String filesetIncludes, String filesetExcludes, String libraryIncludes,
            String libraryExcludes, boolean downloadBinaries, File logFile) throws Exception {
        throw new RapidDeployException("upload functionality not implemented yet.");
    }

    @Override
    public void download(String hostname, String sourcePath, String targetPath, boolean checkIdentical,
            boolean overwrite, String filesetIncludes, String filesetExcludes, File logFile) throws Exception {
        log.debug("download via JBoss Remoting");
        // The client constructor takes the target path before the source path, so the argument
        // order here differs from this method's parameters.
        final RetrieveDirectoryClient retrieveDirectoryClient = new RetrieveDirectoryClient(hostname, jBossRemotingTransportDomain, targetPath, 
                sourcePath, filesetIncludes, filesetExcludes, logFile); 
        retrieveDirectoryClient.retrieveDirectory(false, UUID.randomUUID());
    }
    
    /* 
     * Handles the discovery of a single physical server. 
    */
   public void discoverServer(final String hostname) throws RapidDeployException {
       // Same precondition as testConnection: remotingDiscoveryService is set by
       // init(Server), init(Resource) and init().
       remotingDiscoveryService.discoverSinglePysicalServer(hostname, getServer());
   }

   /**
    * The locator list comes from a static call on ServerDiscoveryClient and does not depend on
    * this object's domain or on which init ran.
    */
   @Override
   public List<InvokerLocator> getAllLocators() {
       if( log.isDebugEnabled()) {
           log.debug("getAllLocators for : " + this.getClass().getName());
       }

       return ServerDiscoveryClient.getRegisteredAgents();
   }

    @Override
    public Map<String, String> mappingCriteria() {
        final Map<String, String> mappings = new HashMap<String, String>();
        // Only the port is exposed as a mapping criterion. For example, a domain port of 4447
        // yields the map {"PORT": "4447"}.
        mappings.put("PORT", String.valueOf(jBossRemotingTransportDomain.getPort()));
        return mappings;
    }

    @Override
    public String getRemoteJavaPath() {
        return jBossRemotingTransportDomain.getRemoteJavaPath();
    }

    @Override
    public boolean canSetEnvironmentVariables() {
        return false;
    }

    @Override
    public void destroy() {
        // getInstance is called again here, so the detector shut down is the one that static
        // accessor returns, not one held by this object.
        ServerDiscoveryClient.getInstance().shutdownDetector();
    }
    
    @Override
    public String getIconResourceName() {
        return "image/remoting_64.png";
    }

    @Override
    public String getThumbnailResourceName() {
        return "image/remoting_24.png";
    }

    @Override
    public TransportCredentials getTransportCredentials() {
        return null; // no agent credentials are used
    }
    
    @Override
    public List<String> listFiles(String hostname, String directoryPath, String fileNamePattern) throws RapidDeployException {
        try {
            // The name pattern is wrapped in wildcards: "log" becomes "*log*", and a blank pattern
            // becomes "*.*". Excludes and the log file are passed as null.
            RetrieveDirectoryClient directoryClient = new RetrieveDirectoryClient(hostname, jBossRemotingTransportDomain, null, directoryPath, "*"+(StringUtils.isNotBlank(fileNamePattern) ? fileNamePattern : ".")+"*", null, null);
            return directoryClient.listRemoteDirectory(false, UUID.randomUUID());
            
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The error is logged, then wrapped with the original message so callers see one
            // exception type.
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    @Override
    public List<String> listFiles(String hostname, String directoryPath, String filesetIncludes, String filesetExcludes) throws RapidDeployException {
        try {
            // Includes and excludes are passed through unchanged, and the log file and target path
            // are null, since this call only lists names.
            RetrieveDirectoryClient directoryClient = new RetrieveDirectoryClient(hostname, jBossRemotingTransportDomain, null, directoryPath, filesetIncludes, filesetExcludes, null);
            return directoryClient.listRemoteDirectory(false, UUID.randomUUID());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    @Override
    public void downloadFile(final String hostname, final String sourceFile, final String targetFile) throws RapidDeployException {
        try {
            final RetrieveStreamClient retrieveStreamClient = new RetrieveStreamClient(hostname, jBossRemotingTransportDomain, targetFile, sourceFile, null);
            // Unlike the listFiles methods, this method and the upload and delete methods below
            // wrap failures without logging them.
            retrieveStreamClient.getStream(false, UUID.randomUUID());
        } catch (Exception e) {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    @Override
    public void uploadFile(final String hostname, final String sourceFile, final String targetFile) throws RapidDeployException {
        try {
            final CopyObjectClient copyObjectClient = new CopyObjectClient(hostname, jBossRemotingTransportDomain, sourceFile, targetFile, null);
            // The source file is local and the target is on the agent, which is the reverse of the
            // argument roles in downloadFile.
            copyObjectClient.sendStream(false, UUID.randomUUID());
        } catch (Exception e) {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteFile(final String hostname, final String remoteFile) throws RapidDeployException {
        try {
            final DeleteObjectClient deleteObjectClient = new DeleteObjectClient(hostname, jBossRemotingTransportDomain, remoteFile, null);
            deleteObjectClient.deleteRemoteFile(false, UUID.randomUUID());
        } catch (Exception e) {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    @Override
    public String getRemoteAgentPath() {
        // Returns null, so callers must handle a missing agent path for this transport.
        return null;
    }

    @Override
    public boolean isDefaultSelected() {
        // Reports true for isDefaultSelected.
        return true;
    }

    @Override
    public List<Message> validate() {
        // The password checks below append to the list returned by super.validate, so its errors
        // and these ones come back together.
        final List<Message> messages = super.validate();
        
        // Each pair is compared only when the first password is non-blank. For example, "a" with
        // "b" adds an error, but an empty password with a confirmation of "x" adds nothing. The
        // same rule applies to the keystore, key and truststore pairs.
        if (!StringUtils.isBlank(jBossRemotingTransportDomain.getPassword()) && !jBossRemotingTransportDomain.getPassword().equals(jBossRemotingTransportDomain.getConfirmPassword())) {
            messages.add(new Message(Severity.ERROR, "Authentication Passwords do not match!", "Please check the passwords entered."));
        }

        if (!StringUtils.isBlank(jBossRemotingTransportDomain.getKeyStorePassword()) && !jBossRemotingTransportDomain.getKeyStorePassword().equals(jBossRemotingTransportDomain.getKeyStoreConfirmPassword())) {
            messages.add(new Message(Severity.ERROR, "KeyStore Passwords do not match!", "Please check the passwords entered."));
        }

        if (!StringUtils.isBlank(jBossRemotingTransportDomain.getKeyPassword()) && !jBossRemotingTransportDomain.getKeyPassword().equals(jBossRemotingTransportDomain.getKeyConfirmPassword())) {
            messages.add(new Message(Severity.ERROR, "Key Passwords do not match!", "Please check the passwords entered."));
        }

        if (!StringUtils.isBlank(jBossRemotingTransportDomain.getTrustStorePassword()) && !jBossRemotingTransportDomain.getTrustStorePassword().equals(jBossRemotingTransportDomain.getTrustStoreConfirmPassword())) {
            messages.add(new Message(Severity.ERROR, "TrustStore Passwords do not match!", "Please check the passwords entered."));
        }

        return messages;
    }
    
    @Override
    public IResourceLink createFileResourceLink(String hostname, String sourceFile) throws RapidDeployException {
        // The link keeps a reference to the current domain object, so a later init that assigns a
        // new domain does not change links created earlier.
        return new JBossRemotingResourceLink(hostname, sourceFile, jBossRemotingTransportDomain); 
    }

    @Override
    public IResourceLink createDirResourceLink(String hostname, String sourcePath, String filesetIncludes, String filesetExcludes) throws RapidDeployException {
        // The fileset filters are handed to the link as given; no wildcard wrapping is applied,
        // unlike in the single-pattern listFiles.
        return new JBossRemotingDirResourceLink(hostname, sourcePath, filesetIncludes, filesetExcludes, jBossRemotingTransportDomain);
    }

    @Override
    public FileInfo retrieveFileInformation(String hostname, String targetPath, boolean fetchSize, boolean fetchLastModified, boolean fetchChecksum) throws RapidDeployException {
        try {
            RetrieveFileInfoClient retrieveDirectoryClient = new RetrieveFileInfoClient(hostname, jBossRemotingTransportDomain, targetPath, null);
            // The three fetch flags pass straight through, so a caller can request only the size,
            // the timestamp or the checksum. Any failure is rethrown as RapidDeployException with
            // the original as its cause.
            return retrieveDirectoryClient.getFileInfo(false, UUID.randomUUID(), fetchSize, fetchLastModified, fetchChecksum);
        } catch (Exception e) {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }
}
