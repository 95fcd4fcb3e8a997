/*
 * Sends a server description to a remote agent for inventory and returns the description the agent
 * sends back. runRemoteCommand serializes the given Server to XML, registers an inner
 * CallbackHandler as a callback listener, and invokes the remote handler. The command, id,
 * credentials and token go in the payload and the XML goes in a separate parameter. The reply is
 * XML parsed back into a Server. Meanwhile the handler logs streamed messages, replaces the stored
 * Server if one is pushed, and disconnects on a Server or a failure marker. Errors during the
 * exchange are only logged unless failOnException is set.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.helper.RemotingHelper;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.Client;
import org.jboss.remoting.InvokerLocator;
import org.jboss.remoting.ServerInvoker;
import org.jboss.remoting.callback.Callback;
import org.jboss.remoting.callback.HandleCallbackException;
import org.jboss.remoting.callback.InvokerCallbackHandler;
import org.jboss.remoting.transport.Connector;
import org.jboss.remoting.transport.socket.SocketServerInvoker;

public class InventoryClient extends AbstractRemotingClient
{
    /**
     * This substring marks a failed inventory in a callback message; when the handler sees it, the
     * handler disconnects but records no failure.
     */
    private static final String FINAL_RESPONSE_VALUE_FAIL = " Failed RapidDeploy Inventory Request";
    protected Log log = LogFactory.getLog(this.getClass());
    private String command;
    private Client remotingClient;
    /**
     * Holds the input server first, then any server pushed by a callback or returned by the agent;
     * the callback thread also writes it.
     */
    private Server server;

    public InventoryClient() throws CommandExecutionException
    {
        super(null, null, null);
    }

    public InventoryClient(String host,
            JBossRemotingTransportDomain dom,
            String command,
            File logFile) throws CommandExecutionException
    {
        super(host, dom, logFile);

        this.command = command;
    }

    public Server runRemoteCommand(String command,
            UUID uuid,
            Server server) throws CommandExecutionException, CommandTerminationException, CommandTimeoutException, CommandInvocationException
    {
        // Defaults are generateToken true and failOnException false, reached through the
        // four-argument form below.
        return runRemoteCommand(command, uuid, server, false);
    }

    public Server runRemoteCommand(String command,
            UUID uuid,
            boolean generateToken,
            Server server) throws CommandExecutionException, CommandTerminationException, CommandTimeoutException, CommandInvocationException
    {
        // Keeps the caller's token flag and does not fail on exceptions.
        return runRemoteCommand(command, uuid, generateToken, server, false);
    }

    public Server runRemoteCommand(String command,
            UUID uuid,
            Server server,
            boolean failOnException) throws CommandExecutionException, CommandTerminationException, CommandTimeoutException, CommandInvocationException
    {
        // Requests a fresh token and leaves failOnException to the caller.
        return runRemoteCommand(command, uuid, true, server, failOnException);
    }

    public Server runRemoteCommand(String command,
            UUID uuid,
            boolean generateToken,
            Server server,
            boolean failOnException) throws CommandExecutionException, CommandTerminationException, CommandTimeoutException, CommandInvocationException
    {
        // The input server is stored first, so it is what gets returned if the exchange fails
        // while failOnException is false.
        this.server = server;
        this.command = command;
        InvokerLocator locator = getLocator();
        if(locator == null)
        {
            throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
        }
        port = locator.getPort();
        host = locator.getHost();

        // Start details go only to the logger here, not to the log file.
        log.info("\nStart Remote Command at:" + new Date() +
                "\n\nCommand: " + this.command +
                "\nHost: " + host +
                "\nPort: " + port + "\n\n");

        // A new handler is created per call and kept local, so only this method's finally block
        // and the handler itself remove it.
        CallbackHandler callbackHandler = new CallbackHandler();

        // now setup callback
        HashMap metadata = new HashMap();
        metadata.put("isCallbackServer", "true");
        // The callback protocol is added only when a transport is configured.
        if(StringUtils.isNotBlank(getTransport())) metadata.put("callbackServerProtocol", getTransport());
        if(StringUtils.isNotBlank(getCallbackPort())) metadata.put("callbackServerPort", getCallbackPort());
        if(StringUtils.isNotBlank(getCallbackBindPorts()))
        {
            metadata.put("secondaryBindPorts", convertToJBossPorts(getCallbackBindPorts()));
        }

        try
        {
            try
            {
                remotingClient = RemotingHelper.createAndConnectClient(locator, "RapidDeployInventoryHandler", keyStorePath, keyStoreType, keyStorePassword,
                        keyAlias, keyPassword, trustStorePath, trustStoreType, trustStorePassword, null);

                remotingClient.addListener(callbackHandler, metadata);

                Set callbackConnectors = remotingClient.getCallbackConnectors(callbackHandler);
                // This block is diagnostic only. With exactly one callback connector using a
                // socket invoker, reflection reads the invoker's private serverSockets list to log
                // its size; any other count is only logged.
                if(callbackConnectors.size() != 1)
                {
                    log.info("There should be one callback Connector");
                }
                else
                {
                    Connector callbackConnector = (Connector) callbackConnectors.iterator().next();
                    ServerInvoker serverInvoker = null;
                    if(isSslBisocketTransport())
                    {
                        serverInvoker = callbackConnector.getServerInvoker();
                    }
                    else
                    {
                        serverInvoker = callbackConnector.getServerInvoker();
                    }

                    if(serverInvoker instanceof SocketServerInvoker)
                    {
                        Field serverSocketsField = SocketServerInvoker.class.getDeclaredField("serverSockets");
                        serverSocketsField.setAccessible(true);
                        List serverSockets = (List) serverSocketsField.get(serverInvoker);
                        log.info("number of ServerSockets held by callback BisocketServerInvoker: " + serverSockets.size());
                    }
                }

                Map<String, Object> objparams = new HashMap<>();

                // The input server travels as XML under the parameter key tserver, separate from
                // the command payload.
                String xml = ObjectToXMLFileWriter.objectToXml(this.server);
                objparams.put("tserver", xml);

                // A missing id is replaced with a random one before it goes into the payload and
                // the token.
                if(uuid == null)
                {
                    uuid = UUID.randomUUID();
                }
                HashMap<String, Object> transferParam = new HashMap<>();
                transferParam.put("command", this.command);
                transferParam.put("uuid", uuid.toString());
                transferParam.put("hostname", getHostname());
                transferParam.put("username", username);
                transferParam.put("password", password);
                transferParam.put("token", getToken(username, generateToken, uuid));

                if(log.isDebugEnabled())
                {
                    log.debug("Calling on remoting server with locator uri of: " + locator.getLocatorURI());
                }
                // The reply is cast to a String of XML; a reply of any other type fails the cast
                // and is handled like any other error.
                xml = (String) remotingClient.invoke(transferParam, objparams); // this is a blocking call

                // The parsed reply replaces the stored server, overriding any server a callback
                // set during the call.
                this.server = XMLFileToObjectReader.xmlToObject(Server.class, xml);

                log.debug("Server returned:" + xml);
                log.debug("Server: " + this.server.getDisplayname() + " Version: " + this.server.getVersion());
            }
            catch(Throwable e)
            {
                log.error("Processing Exception: ", e);

                // Without failOnException the error is only logged, and the method goes on to
                // return whatever server is stored.
                if(failOnException) throw e;
            }
            finally
            {
                // Cleanup runs on every path; errors from removing the listener are logged so that
                // the disconnect still happens.
                if(remotingClient != null)
                {
                    try
                    {
                        if(callbackHandler != null) remotingClient.removeListener(callbackHandler);
                    }
                    catch(Throwable e)
                    {
                        log.error(e.getMessage(), e);
                    }
                    finally
                    {
                        remotingClient.disconnect();
                    }
                }
            }
        }
        catch(Throwable e)
        {
            // Anything that escapes the inner block, such as a rethrow when failOnException is
            // true or a failing disconnect, is rewrapped with only its message.
            throw new CommandInvocationException(e.getMessage());
        }
        // On success this is the parsed reply. After a swallowed error it is the input server, or
        // the one a callback delivered.
        return this.server;
    }

    /**
     * Callback listener that shares server, remotingClient and logFile with the enclosing client.
     */
    public class CallbackHandler implements InvokerCallbackHandler
    {
        /*
        * Method called for every callback issued for this handler.
        */
        @Override
        public void handleCallback(Callback callbackObject) throws HandleCallbackException
        {
            // Non-blank messages are logged as server responses, and the next step logs every
            // message again as raw text.
            if(!"".equals(callbackObject.getCallbackObject().toString().trim()))
            {
                log.debug("Server Response = " + callbackObject.getCallbackObject().toString());
            }
            log.debug(callbackObject.getCallbackObject().toString());
            // A pushed Server replaces the stored one and ends the session; disconnect runs even
            // if removing the listener fails.
            if(callbackObject.getCallbackObject() instanceof Server)
            {
                server = (Server) callbackObject.getCallbackObject();
                log.debug("Closing client-server connection to " + getHost() + " on completion ...");
                try
                {
                    remotingClient.removeListener(this);
                }
                catch(Throwable e)
                {
                    log.error("Processing Exception: ", e);
                }
                finally
                {
                    remotingClient.disconnect();
                }
                log.debug("Closing client-server connection to " + getHost() + " closed.");
            }
            // Only non-blank text is appended to the log file.
            if(!"".equals(callbackObject.getCallbackObject().toString().trim()))
            {
                addContents(logFile, callbackObject.getCallbackObject().toString());
            }
            // A failure marker also ends the session, but no failure flag is set, so the caller
            // sees the failure only in the log file or in the returned server.
            if(callbackObject.getCallbackObject().toString().contains(FINAL_RESPONSE_VALUE_FAIL))
            {
                log.debug("Closing client-server connection to " + getHost() + " on failure ...");
                try
                {
                    remotingClient.removeListener(this);
                }
                catch(Throwable e)
                {
                    log.error("Processing Exception: ", e);
                }
                finally
                {
                    remotingClient.disconnect();
                }
                log.debug("Closing client-server connection to " + getHost() + " closed.");
            }
        }
    }
}
