/*
 * Discovers what a remote server holds over the remoting transport. getTargetServer reloads the
 * server record by display name and hands it to runCommand. runCommand pushes the default
 * classpath jars plus the orchestration and log4j files to the target, then runs an inventory
 * command built by createDiscoveryCommand. One random UUID ties every copy and the remote run of a
 * single discovery together, and transport failures are logged and turned into a null result
 * instead of propagating. testConnection is a separate probe that only lists the server's build
 * store.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.discovery;

import com.jalvilia.rapiddeploy.domain.deploy.Classpath;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.CopyObjectClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.InventoryClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveDirectoryClient;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentCommandHelper;
import com.jalvilia.rapiddeploy.service.environment.RemoteDiscoveryService;
import com.jalvilia.rapiddeploy.service.environment.impl.AbstractDiscoveryService;

import java.io.File;
import java.util.UUID;

public class RemotingDiscoveryService extends AbstractDiscoveryService implements RemoteDiscoveryService
{

    /**
     * May be null, in which case getTargetServer skips discovery entirely.
     */
    private final JBossRemotingTransportDomain jBossRemotingTransportDomain;
    
    public RemotingDiscoveryService(final JBossRemotingTransportDomain jBossRemotingTransportDomain)
    {
        this.jBossRemotingTransportDomain = jBossRemotingTransportDomain;

    }
    
    /**
     * 
     * @param hostname
     * @param server
     * @throws CommandInvocationException
     * @throws CommandExecutionException
     * @throws CommandTerminationException
     * @throws CommandTimeoutException
     */
    public void testConnection(String hostname, Server server) throws CommandInvocationException, CommandExecutionException, CommandTerminationException, CommandTimeoutException
    {
        // Only the host, the transport and the build store are given; the other arguments are
        // null. Any exception from the listing reaches the caller, so a normal return means the
        // target answered.
        final RetrieveDirectoryClient directoryClient = new RetrieveDirectoryClient(hostname, jBossRemotingTransportDomain, null, server.getBuildStore(), null, null, null);
        directoryClient.listRemoteDirectory(false, UUID.randomUUID());
    }

    /**
     * 
     * 
     * @param server
     * @return
     * @throws CommandInvocationException 
     */
    protected String createDiscoveryCommand(final Server server) throws CommandInvocationException
    {
        StringBuffer discoveryCommand = new StringBuffer();
        // Uses the same getRemoteFilePath arguments as the copies in runCommand, so definition and
        // log4j name the exact remote paths those files were sent to. The result reads
        // definition="<orchestration path>" log4j="<log4j path>"
        // name=jalvilia-discovery-orchestration, with no trailing space.
        discoveryCommand.append("definition").append("=").append("\"").append(DeploymentCommandHelper.getRemoteFilePath(server, this.orchestrationFile.getName(), true, this)).append("\"").append(" ");
        discoveryCommand.append("log4j").append("=").append("\"").append(DeploymentCommandHelper.getRemoteFilePath(server, this.log4jFile.getName(), true, this)).append("\"").append(" ");
        discoveryCommand.append("name").append("=").append("jalvilia-discovery-orchestration");
        return discoveryCommand.toString(); 
    }
    
    /**
     * 
     * @param hostname
     * @param server
     * @throws CommandInvocationException 
     */
    @Override
    protected Server runCommand(final String hostname, final Server server) throws CommandInvocationException
    {
        // Shared by every sendStream call and by the final runRemoteCommand of this discovery.
        final UUID uuid = UUID.randomUUID();
        
        try
        {
            // One copy client is reused for all transfers by resetting its local and remote paths
            // before each sendStream.
            CopyObjectClient copyObjectClient = new CopyObjectClient(
                    hostname, 
                    jBossRemotingTransportDomain, 
                    null, 
                    null, 
                    null);

            InventoryClient inventoryClient = new InventoryClient(
                    hostname, 
                    jBossRemotingTransportDomain, 
                    null, 
                    null);
            
            /**
             * Discovery uses the default classpath jars
             */
            for (ClasspathEntry classpathEntry : Classpath.getDefaultClasspathJars())
            {
                File file = classpathEntry.getFile();

                if (log.isDebugEnabled())
                {
                    log.debug("Copy jar to target: " + file.getAbsolutePath());
                }

                copyObjectClient.setLocalFilePath(file.getAbsolutePath());
                // Each jar lands directly in the build store under its own file name, joined with
                // a forward slash whatever the target OS.
                copyObjectClient.setRemoteFilePath(server.getBuildStore() + "/" + file.getName());
                // Jars are sent with true, and the two configuration files below are sent with
                // false.
                copyObjectClient.sendStream(true, uuid);

                if (log.isDebugEnabled())
                {
                    log.debug("Copy jar to target done: " + file);
                }
            }

            copyObjectClient.setLocalFilePath(this.orchestrationFile.getAbsolutePath());
            copyObjectClient.setRemoteFilePath(DeploymentCommandHelper.getRemoteFilePath(server, this.orchestrationFile.getName(), true, this));
            copyObjectClient.sendStream(false, uuid);

            copyObjectClient.setLocalFilePath(this.log4jFile.getAbsolutePath());
            copyObjectClient.setRemoteFilePath(DeploymentCommandHelper.getRemoteFilePath(server, this.log4jFile.getName(), true, this));
            copyObjectClient.sendStream(false, uuid);
            
            if(log.isDebugEnabled())
            {
                log.debug("Run remote exec.");
            }
            
            // createDiscoveryCommand runs only here, after all copies have finished; the server
            // returned by the inventory client is the discovery result.
            return inventoryClient.runRemoteCommand(createDiscoveryCommand(server), uuid, server, true);
        }
        catch (CommandInvocationException e)
        {
            // Each of the four catches logs and falls through to return null: with debug on it
            // logs the full stack trace, otherwise a one-line message naming the host.
            if (log.isDebugEnabled())
            {
                log.error("Processing Exception: ", e);
            }
            else
            {
                log.error("Command Invocation failed for target: " + hostname);
            }
        }
        catch (CommandExecutionException e)
        {
            if (log.isDebugEnabled())
            {
                log.error("Processing Exception: ", e);
            }
            else
            {
                log.error("Command Execution failed for target: " + hostname);
            }
        }
        catch (CommandTerminationException e)
        {
            if (log.isDebugEnabled())
            {
                log.error("Processing Exception: ", e);
            }
            else
            {
                log.error("Command Termination for target: " + hostname);
            }
        }
        catch (CommandTimeoutException e)
        {
            if (log.isDebugEnabled())
            {
                log.error("Processing Exception: ", e);
            }
            else
            {
                log.error("Command Timeout for target: " + hostname);
            }
        }
        
        // Reached only after a caught failure, so callers get null for any of the four transport
        // errors.
        return null;
    }

    /**
     * 
     * @param hostname
     * @param server
     * @return
     * @throws CommandInvocationException 
     */
    protected Server getTargetServer(final String hostname, final Server server) throws CommandInvocationException
    {
        /**
         * Without a remoting transport there is nothing to discover.
         */
        if(jBossRemotingTransportDomain == null)
        {
            // No remote call is made when there is no transport.
            return null;
        }
        
        try 
        {
            // The server is reloaded by display name so runCommand works on the stored object tree
            // rather than on the passed-in instance.
            return runCommand(hostname, serverRepository.loadServerObjectTreeByDisplayName(server.getDisplayname()));
        }
        catch (CommandInvocationException e) 
        {
            log.error("Processing Exception: ", e);
            // Logged and then rethrown unchanged so the caller still sees the failure.
            throw e;
        }        
    }
}
