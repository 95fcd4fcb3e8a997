/*
 * Asks a registered remote host to add a file that is already on that host to its classpath. The
 * caller builds the client with host, transport domain, remote path and log file, then calls
 * addRemoteFile2Classpath. That method resolves the host's locator, copies the locator's host and
 * port into the inherited fields, and hands the stored remote path to the inherited
 * addFile2Classpath.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;

import java.io.File;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;

public class Add2ClasspathClient extends AbstractRemotingClient
{
    protected Log log = LogFactory.getLog(this.getClass());
    private String remoteFilePath;

    /**
     * Passes null host, domain and log file to the superclass; remoteFilePath also stays null.
     */
    public Add2ClasspathClient() throws CommandExecutionException
    {
        super(null, null, null);
    }

    public Add2ClasspathClient(String host,
            JBossRemotingTransportDomain dom,
            String remoteFilePath,
            File logFile) throws CommandExecutionException
    {
        super(host, dom, logFile);
        this.remoteFilePath = remoteFilePath;
    }

    public void addRemoteFile2Classpath(boolean isAgentComponent,
            UUID uuid) throws CommandExecutionException
    {
        // The short form always requests a fresh token by passing generateToken true.
        addRemoteFile2Classpath(isAgentComponent, uuid, true);
    }

    public void addRemoteFile2Classpath(boolean isAgentComponent,
            UUID uuid,
            boolean generateToken) throws CommandExecutionException
    {
        InvokerLocator locator = getLocator();
        // A null locator means the host could not be resolved, so the method fails before any
        // remote call is made.
        if(locator == null)
        {
            throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
        }
        // Host and port are replaced with the locator's values, so later calls and messages use
        // the resolved endpoint.
        port = locator.getPort();
        host = locator.getHost();
        addFile2Classpath(locator, isAgentComponent, uuid, generateToken, remoteFilePath);
    }
}
