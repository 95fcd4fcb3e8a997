/*
 * Configures and controls an in-process remoting agent through static calls. setupAgent checks
 * that the plain and optional SSL ports are free and builds a locator URI for each. It then
 * creates one instance of each agent service, optionally sets up multicast discovery, applies the
 * authentication settings and registers every service on both URIs; doAgentSetup does the same
 * without an advertised host. startAgent, stopAgent and destroyAgent delegate to static methods on
 * AbstractAgentService, handling the detector before the connectors. buildLocatorURI turns the
 * bind host, advertised host and secondary bind ports into a URI string.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.helper;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.core.AbstractRemoting;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.AbstractAgentService;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.Add2ClasspathServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.CommandInvocationServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.CopyCheckServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.CopyObjectServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.DeleteObjectServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.InventoryServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.RetrieveFileListServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.RetrieveStreamChunkServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.RetrieveStreamLastModifiedServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.RetrieveStreamLengthServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.RetrieveStreamMD5ChecksumServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.SecureHandShakeServer;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.SecureServerInvocationHandler;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.ServerDiscoveryService;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.StreamingServer;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentServiceHelper
{
    private static final Log log = LogFactory.getLog(AgentServiceHelper.class);

    /**
     * Build LocatorURI without advertising internal address.
     */
    public static void doAgentSetup(String host,
            String port,
            String bindPorts,
            String sslPort,
            String sslBindPorts,
            String transport,
            String multicastPort,
            String multicastAddress,
            String multicastBindAddress,
            String multicastDefaultIp,
            Boolean agentAutoUpdate,
            String authServers,
            Boolean backwardCompatibility) throws Exception
    {
        // Passing null as advertisedHost makes the URIs use host directly and leaves out the
        // serverBindAddress parameter.
        setupAgent(host, null, port, bindPorts, sslPort, sslBindPorts, transport, multicastPort,
                multicastAddress, multicastBindAddress, multicastDefaultIp, agentAutoUpdate, authServers, backwardCompatibility);
    }

    /**
     * Build the agent.
     *
     * advertisedHost: host the agent advertises in its endpoint instead of the bind host.
     */
    public static void setupAgent(String host,
            String advertisedHost,
            String port,
            String bindPorts,
            String sslPort,
            String sslBindPorts,
            String transport,
            String multicastPort,
            String multicastAddress,
            String multicastBindAddress,
            String multicastDefaultIp,
            Boolean agentAutoUpdate,
            String authServers,
            Boolean backwardCompatibility) throws Exception
    {
        // Checked before any service object exists, so an occupied port aborts setup early; a null
        // or non-numeric port makes Integer.valueOf throw NumberFormatException.
        if (OsUtils.isPortInUse(host, Integer.valueOf(port)))
        {
            throw new Exception("Processing Exception Port: " + port + " is in use.");
        }

        // A blank SSL port disables SSL, so no port check is made and the SSL URI stays empty.
        if (StringUtils.isNotBlank(sslPort))
        {
            if (OsUtils.isPortInUse(host, Integer.valueOf(sslPort)))
            {
                throw new Exception("Processing Exception SSL Port: " + sslPort + " is in use.");
            }
        }

        String locatorURI = buildLocatorURI(transport, host, advertisedHost, port, bindPorts);
        String sslLocatorURI = "";
        // setup SSL port - or disable it
        if (StringUtils.isNotBlank(sslPort))
        {
            // The SSL scheme is the plain transport prefixed with ssl, so bisocket becomes
            // sslbisocket. It uses its own port and bind ports but the same hosts.
            sslLocatorURI = buildLocatorURI("ssl" + transport, host, advertisedHost, sslPort, sslBindPorts);
        }

        log.info("This server's endpoint will be      : " + locatorURI);
        if (StringUtils.isNotBlank(sslLocatorURI))
        {
            log.info("This server's SSL endpoint will be      : " + sslLocatorURI);
        } else
        {
            log.info("This server's SSL endpoint is DISABLED");
        }

        // One instance of each service; all of them are registered with the same pair of URIs
        // further down.
        ServerDiscoveryService serverDiscoveryService = new ServerDiscoveryService();
        StreamingServer streamingServer = new StreamingServer();
        CopyObjectServer copyObjectServer = new CopyObjectServer();
        CopyCheckServer copyCheckServer = new CopyCheckServer();
        CommandInvocationServer commandInvocationServer = new CommandInvocationServer();
        InventoryServer inventoryServer = new InventoryServer();
        RetrieveStreamLengthServer retrieveStreamLengthServer = new RetrieveStreamLengthServer();
        RetrieveStreamLastModifiedServer retrieveStreamLastModifiedServer = new RetrieveStreamLastModifiedServer();
        RetrieveStreamChunkServer retrieveStreamChunkServer = new RetrieveStreamChunkServer();
        RetrieveStreamMD5ChecksumServer retrieveStreamMD5ChecksumServer = new RetrieveStreamMD5ChecksumServer();
        RetrieveFileListServer retrieveFileListServer = new RetrieveFileListServer();
        DeleteObjectServer deleteObjectServer = new DeleteObjectServer();
        Add2ClasspathServer add2ClasspathServer = new Add2ClasspathServer();
        SecureHandShakeServer secureHandShakeServer = new SecureHandShakeServer();

        // setup multicasting
        try
        {
            // Multicast is attempted only when the port is non-blank and all digits. Any failure
            // from setupDetector is logged and setup goes on without multicast, so multicast alone
            // never aborts the agent.
            if (StringUtils.isNotBlank(multicastPort) && StringUtils.isNumeric(multicastPort))
            {
                serverDiscoveryService.setupDetector(multicastAddress, multicastBindAddress, multicastDefaultIp,
                        multicastPort);
            }
        } catch (Exception e)
        {
            log.warn(
                    "\nCould not start multicasting - Skipping multicast detector setup - MULTICASTING FROM THIS " +
                            "AGENT WILL NOT BE AVAILABLE.", e);
            log.error(e.getMessage(), e);
        }

        // Static settings on the invocation handler, applied before any server is set up.
        SecureServerInvocationHandler.setAuthServers(authServers);
        SecureServerInvocationHandler.setBackwardCompatibility(backwardCompatibility);
        // When SSL is disabled, each setupServer receives an empty string as its SSL URI.
        streamingServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        commandInvocationServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        copyObjectServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        // copyCheckServer is the only service that also receives the auto-update flag.
        copyCheckServer.setupServer(locatorURI.toString(), sslLocatorURI.toString(), agentAutoUpdate);
        inventoryServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        retrieveStreamLengthServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        retrieveStreamLastModifiedServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        retrieveStreamChunkServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        retrieveStreamMD5ChecksumServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        retrieveFileListServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        deleteObjectServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        add2ClasspathServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        secureHandShakeServer.setupServer(locatorURI.toString(), sslLocatorURI.toString());
        serverDiscoveryService.setupServer(locatorURI.toString(), sslLocatorURI.toString());
    }

    /**
     * Start the services.
     *
     * @throws Exception
     */
    public static void startAgent() throws Exception
    {
        // start detector
        AbstractAgentService.startDetector();
        // start connectors
        AbstractAgentService.startConnector();
    }

    /**
     * Same order as startAgent: the detector first, then the connectors.
     */
    public static void stopAgent() throws Exception
    {
        // stop detector
        AbstractAgentService.stopDetector();
        // stop connectors
        AbstractAgentService.stopConnector();
    }

    /**
     * Only the connectors are destroyed here.
     */
    public static void destroyAgent() throws Exception
    {
        // destroy connectors
        AbstractAgentService.destroyConnector();
    }

    static String buildLocatorURI(String transport, String bindHost, String advertisedHost, String port, String bindPorts)
    {
        boolean advertise = StringUtils.isNotBlank(advertisedHost);
        StringBuilder uri = new StringBuilder();
        uri.append(transport).append("://")
                .append(advertise ? advertisedHost.trim() : bindHost).append(":")
                .append(port).append("/?");
        List<String> params = new ArrayList<>();
        if (advertise)
        {
            params.add("serverBindAddress=" + bindHost);
        }

        if (StringUtils.isNotBlank(bindPorts))
        {
            // convertToJBossPorts trims each comma-separated port and joins the ports with !, so
            // "5000, 5001" becomes 5000!5001.
            params.add("secondaryBindPorts=" + AbstractRemoting.convertToJBossPorts(bindPorts));
        }
        return uri.append(String.join("&", params)).toString();
    }
}
