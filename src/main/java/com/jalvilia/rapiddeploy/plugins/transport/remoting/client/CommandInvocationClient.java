/*
 * Runs a command on a remote agent over JBoss Remoting and writes the agent's streamed output into
 * a local log file. runRemoteCommand resolves the host's locator, registers an inner
 * CallbackHandler as a callback listener, and sends one payload holding the command, an id,
 * credentials and a token. The handler runs on the callback thread, appends every non-blank
 * message to the log, and disconnects when it sees a success, failure or not-authorized marker.
 * For failure markers it also records the text in the shared fail field. Once invoke returns and
 * the connection is closed, runRemoteCommand turns a user cancel or a recorded failure into an
 * exception.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.helper.RemotingHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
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

public class CommandInvocationClient extends AbstractRemotingClient
{
    /**
     * These are marker substrings searched for in each callback message; any one of them ends the
     * session, and the last two also mark the run as failed.
     */
    private static final String FINAL_RESPONSE_VALUE_SUCCESS = " Completed RapidDeploy Deployment Request";
    private static final String FINAL_RESPONSE_VALUE_FAIL = " Failed RapidDeploy Deployment Request";
    private static final String RESPONSE_VALUE_NO_AUTH = "NOT AUTHORIZED.";
    protected Log log = LogFactory.getLog(this.getClass());
    private String command;
    private Client remotingClient;
    /**
     * The callback thread writes this field and the invoking thread reads it after invoke, so it
     * is volatile; null means no failure marker was seen.
     */
    private volatile String fail = null;
    /**
     * Kept as a field so that disconnect can remove the same listener that runRemoteCommand
     * registered.
     */
    private CallbackHandler callbackHandler = null;

    public CommandInvocationClient() throws CommandExecutionException
    {
        super(null, null, null);
    }

    public CommandInvocationClient(String host,
            JBossRemotingTransportDomain dom,
            String command,
            File logFile) throws CommandExecutionException
    {
        super(host, dom, logFile);
        // The connection timeout is used only after a failed invoke, where it is compared with
        // elapsed milliseconds to choose between a timeout error and an invocation error.
        timeout = dom.getConnectionTimeout();
        this.command = command;
    }

    public void runRemoteCommand(String command,
            UUID uuid) throws CommandExecutionException, CommandTerminationException, CommandTimeoutException, CommandInvocationException
    {
        // The short form defaults to no fresh token, unlike the short forms of the copy, delete
        // and classpath clients.
        runRemoteCommand(command, uuid, false);
    }

    public void runRemoteCommand(String command,
            UUID uuid,
            boolean generateToken) throws CommandExecutionException, CommandTerminationException, CommandTimeoutException, CommandInvocationException
    {
        // The command argument replaces the one given at construction.
        this.command = command;
        InvokerLocator locator = getLocator();
        if(locator == null)
        {
            throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
        }
        port = locator.getPort();
        host = locator.getHost();

        addContents(logFile,
                "\nStart Remote Command at:" + new Date() +
                        "\n\nCommand: " + this.command +
                        "\nHost: " + host +
                        "\nPort: " + port + "\n\n");

        // Both are reset on every run, so a failure or listener left over from an earlier call on
        // this instance does not carry into this one.
        fail = null;
        callbackHandler = new CallbackHandler();
        // now setup callback
        HashMap metadata = new HashMap();
        // The metadata asks the remoting client to start a local callback server on the domain's
        // transport; the callback port and secondary bind ports are added only when configured.
        metadata.put("isCallbackServer", "true");
        metadata.put("callbackServerProtocol", getTransport());
        if(StringUtils.isNotBlank(getCallbackPort()))
        {
            metadata.put("callbackServerPort", getCallbackPort());
        }
        if(StringUtils.isNotBlank(getCallbackBindPorts()))
        {
            // The configured bind-port setting passes through convertToJBossPorts before it goes
            // into the metadata.
            metadata.put("secondaryBindPorts", convertToJBossPorts(getCallbackBindPorts()));
        }

        // The start time feeds the timeout check in the catch block, so elapsed time there
        // includes connecting and listener setup, not only the invoke.
        long start = System.currentTimeMillis();
        try
        {
            remotingClient = RemotingHelper.createAndConnectClient(locator, "RapidDeployCommandInvocationHandler", keyStorePath, keyStoreType, keyStorePassword,
                    keyAlias, keyPassword, trustStorePath, trustStoreType, trustStorePassword, null);

            // The listener must be added before invoke so that output pushed during execution
            // reaches the handler.
            remotingClient.addListener(callbackHandler, metadata);

            Set callbackConnectors = remotingClient.getCallbackConnectors(callbackHandler);
            // This block is diagnostic only. When exactly one callback connector exists and it
            // uses a socket invoker, reflection reads the invoker's private serverSockets list to
            // log its size, then restores the field's original accessibility flag. More than one
            // connector is only logged.
            if(!CollectionUtils.isEmpty(callbackConnectors))
            {
                if(callbackConnectors.size() > 1)
                {
                    log.info("There should be one callback Connector");
                }
                else
                {
                    Connector callbackConnector = (Connector) callbackConnectors.iterator().next();
                    ServerInvoker serverInvoker = callbackConnector.getServerInvoker();

                    if(serverInvoker instanceof SocketServerInvoker)
                    {
                        Field serverSocketsField = SocketServerInvoker.class.getDeclaredField("serverSockets");
                        boolean accessible = serverSocketsField.isAccessible();
                        serverSocketsField.setAccessible(true);
                        List serverSockets = (List) serverSocketsField.get(serverInvoker);
                        log.info("number of ServerSockets held by callback BisocketServerInvoker: " + serverSockets.size());
                        serverSocketsField.setAccessible(accessible);
                    }
                }
            }

            // A missing id is replaced by a random one, so the payload and the token always carry
            // an id.
            if(uuid == null)
            {
                uuid = UUID.randomUUID();
            }
            HashMap<String, Object> transferPayload = new HashMap<>();
            transferPayload.put("command", this.command);
            transferPayload.put("uuid", uuid.toString());
            transferPayload.put("hostname", getHostname());
            transferPayload.put("username", username);
            transferPayload.put("password", password);
            // The inherited getToken builds the token from the user name, the id and the
            // generateToken flag.
            transferPayload.put("token", getToken(username, generateToken, uuid));

            // While this call is in progress, the callback handler may disconnect the client from
            // its own thread once a final marker arrives.
            remotingClient.invoke(transferPayload);
        }
        catch(Throwable t)
        {
            // Any failure, including connect or reflection errors, is classified in order: user
            // cancel first, then elapsed time beyond the timeout, and otherwise an invocation
            // error carrying the root cause. For example, with a timeout of 30000 and a failure
            // after 45000 ms while still running, a CommandTimeoutException is thrown.
            log.error(t.getMessage(), t);

            if(!getKeepRunning())
            {
                throw new CommandTerminationException("\n\nRemote Command execution terminated by user.");
            }
            long end = System.currentTimeMillis();
            if(end - start > timeout)
            {
                log.debug("Exit due to a timeout");

                throw new CommandTimeoutException("\n\nRemote Command execution terminated after timeout of: " + timeout + ". Error: " + t.getMessage());
            }
            else
            {
                throw new CommandInvocationException(t.getMessage(), ExceptionUtils.getRootCause(t));
            }
        }
        finally
        {
            // Runs on every path, so the listener is removed and the connection is closed even
            // when an exception propagates.
            disconnect();
        }

        // Checked after a normal return, so a cancel during a successful invoke still ends as a
        // termination and takes precedence over a recorded failure.
        if(!getKeepRunning())
        {
            log.debug("Exit due to user cancel");
            throw new CommandTerminationException("\n\nRemote Command execution terminated by user.");
        }

        // A failure or not-authorized message seen by the callback becomes a
        // CommandExecutionException carrying that message text.
        if(fail != null)
        {
            throw new CommandExecutionException(this.fail);
        }

    }

    /**
     * Callback listener for one run; it shares logFile, fail and remotingClient with the enclosing
     * client.
     */
    public class CallbackHandler implements InvokerCallbackHandler
    {
        /*
        * Method called for every callback issued for this handler.
        */
        @Override
        public void handleCallback(Callback callbackObject) throws HandleCallbackException
        {
            String rc = null;
            // A null callback or a null payload is treated the same as a blank message.
            if(callbackObject == null || callbackObject.getCallbackObject() == null)
            {
                rc = null;
            }
            else
            {
                rc = callbackObject.getCallbackObject().toString();
            }

            // Blank messages are skipped without logging, and yielding gives other threads a turn.
            if(StringUtils.isBlank(rc))
            {
                Thread.yield();
                return;
            }

            log.debug("Server Response = " + rc);

            addContents(logFile, rc);

            // The three markers are checked independently, so a message that contains several of
            // them triggers each matching branch. A repeated disconnect does nothing further once
            // the client no longer reports connected.
            if(rc.contains(FINAL_RESPONSE_VALUE_SUCCESS))
            {
                log.debug("Closing client-server connection to " + getHost() + " on completion ...");
                disconnect();
                log.debug("Closing client-server connection to " + getHost() + " closed.");
            }

            if(rc.contains(FINAL_RESPONSE_VALUE_FAIL))
            {
                log.debug("Closing client-server connection to " + getHost() + " on failure ...");
                disconnect();
                log.debug("Closing client-server connection to " + getHost() + " closed.");
                fail = rc;
            }

            if(rc.contains(RESPONSE_VALUE_NO_AUTH))
            {
                log.debug("Closing client-server connection to " + getHost() + " on auth failure ...");
                disconnect();
                log.debug("Closing client-server connection to " + getHost() + " closed.");
                fail = rc;
            }

        }

    }


    /**
     * Removes the callback listener and then disconnects, but only while the client reports
     * connected. The inner finally still disconnects if removing the listener throws. All errors
     * are logged instead of thrown, so the method can be called from finally blocks and from the
     * callback thread.
     */
    public void disconnect()
    {
        try
        {
            if(remotingClient != null && remotingClient.isConnected())
            {
                try
                {
                    if(callbackHandler != null)
                    {
                        // also remove server-side callback handler
                        remotingClient.removeListener(callbackHandler);
                    }
                }
                finally
                {
                    remotingClient.disconnect();
                }
            }
        }
        catch(Throwable t)
        {
            log.error(t.getMessage(), t);
        }
    }

}
