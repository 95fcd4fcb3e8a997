/*
 * Deletes a file at a given path on a registered remote host. deleteRemoteFile resolves the host's
 * locator and fails when there is none. It then copies the locator's host and port into the
 * inherited fields and calls the inherited deleteFile with the stored remote path.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;

import java.io.File;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;

public class DeleteObjectClient extends AbstractRemotingClient
{
    protected Log log = LogFactory.getLog(this.getClass());
    private String remoteFilePath;

    /**
     * Host, domain, log file and remote path all stay null with this constructor.
     */
    public DeleteObjectClient() throws CommandExecutionException
    {
        super(null, null, null);
    }

    public DeleteObjectClient(String host,
            JBossRemotingTransportDomain dom,
            String remoteFilePath,
            File logFile) throws CommandExecutionException
    {
        super(host, dom, logFile);

        this.remoteFilePath = remoteFilePath;
    }

    public void deleteRemoteFile(boolean isAgentComponent,
            UUID uuid) throws CommandExecutionException
    {
        // The short form always requests a fresh token by passing generateToken true.
        deleteRemoteFile(isAgentComponent, uuid, true);
    }

    public void deleteRemoteFile(boolean isAgentComponent,
            UUID uuid,
            boolean generateToken) throws CommandExecutionException
    {
        InvokerLocator locator = getLocator();
        // A null locator stops the delete before any remote call is made.
        if(locator == null)
        {
            throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
        }
        port = locator.getPort();
        host = locator.getHost();
        deleteFile(locator, isAgentComponent, uuid, generateToken, remoteFilePath);
    }
}
