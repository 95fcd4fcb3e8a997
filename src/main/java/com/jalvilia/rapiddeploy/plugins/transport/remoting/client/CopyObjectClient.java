/*
 * Uploads a local file, or several files when the local path calls for a multi-file copy, to a
 * path on a registered remote host. sendStream resolves the host's locator, copies its host and
 * port into the inherited fields, and hands off to the inherited upload methods, returning their
 * success flag. The path setters let one instance be pointed at another transfer before the next
 * sendStream call.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;

import java.io.File;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;

public class CopyObjectClient extends AbstractStreamingClient implements RemoteSendable
{
    protected Log log = LogFactory.getLog(this.getClass());
    private String localFilePath;
    private String remoteFilePath;

    /**
     * Passes null host, domain and log file to the superclass; both paths stay null until their
     * setters are called.
     */
    public CopyObjectClient() throws CommandExecutionException
    {
        super(null, null, null);
    }

    public CopyObjectClient(String host,
            JBossRemotingTransportDomain dom,
            String localFilePath,
            String remoteFilePath,
            File logFile) throws CommandExecutionException
    {
        super(host, dom, logFile);

        this.localFilePath = localFilePath;
        this.remoteFilePath = remoteFilePath;
    }

    @Override
    public boolean sendStream(boolean isAgentComponent,
            UUID uuid) throws CommandExecutionException
    {
        // The short form always requests a fresh token by passing generateToken true.
        return sendStream(isAgentComponent, uuid, true);
    }

    @Override
    public boolean sendStream(boolean isAgentComponent,
            UUID uuid,
            boolean generateToken) throws CommandExecutionException
    {
        InvokerLocator locator = getLocator();
        // Without a locator the host is not registered, so nothing is sent.
        if(locator == null)
        {
            throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
        }
        port = locator.getPort();
        host = locator.getHost();

        // The inherited isMultipleFilesCopy decides the mode from the local path alone; the
        // multi-file upload is called with its final flag set to false.
        if(isMultipleFilesCopy(localFilePath))
        {
            return uploadMultipleFiles(locator, isAgentComponent, uuid, generateToken, localFilePath, remoteFilePath, false);
        }
        else
        {
            return uploadFile(locator, isAgentComponent, uuid, generateToken, localFilePath, remoteFilePath);
        }
    }

    @Override
    public String getLocalFilePath()
    {
        return localFilePath;
    }

    @Override
    public void setLocalFilePath(String localFilePath)
    {
        this.localFilePath = localFilePath;
    }

    @Override
    public String getRemoteFilePath()
    {
        return remoteFilePath;
    }

    @Override
    public void setRemoteFilePath(String remoteFilePath)
    {
        this.remoteFilePath = remoteFilePath;
    }
}
