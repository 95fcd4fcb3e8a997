package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.annotation.PreDestroy;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.Client;
import org.jboss.remoting.InvokerLocator;
import org.jboss.remoting.detection.multicast.MulticastDetector;
import org.jboss.remoting.ident.Identity;
import org.jboss.remoting.network.NetworkInstance;
import org.jboss.remoting.network.NetworkNotification;
import org.jboss.remoting.network.NetworkRegistry;
import org.w3c.dom.Document;

/**
 * Singleton that discovers remoting servers by multicast, sends each new non-SSL locator a welcome
 * invocation, and keeps the locators that answered.
 */
public class ServerDiscoveryClient implements NotificationListener 
{
	private static final Log log = LogFactory.getLog(ServerDiscoveryClient.class);

	/**
	 * The multicast detector (aka discovery)
	 */
	private static MulticastDetector detector = new MulticastDetector();

	/**
	 * The network registry that we can utilize to send a remote invocation upon newly discovered servers
	 */
	private static NetworkRegistry registry;

	/**
	 * Read once at class load. setConfiguration splits it on commas, so it must not be null when
	 * that runs.
	 */
	private static final String multicastDomains = PropertyCache.getProperty("multicast.domains");

	/**
	 * The default multicast IP host.
	 */
	private static final String multicastDefaultIp = PropertyCache.getProperty("multicast.default.ip");

	/**
	 * The multicast port
	 */
	private static Integer multicastPort;

	/**
	 * The multicast address
	 */
	private static final String multicastAddress = PropertyCache.getProperty("multicast.address");

	/**
	 * The multicast bind address
	 */
	private static final String multicastBindAddress = PropertyCache.getProperty("multicast.bind.address");

	/**
	 * The registered RapidDeploy Node Agents invokation locators.
	 */
	private static List<InvokerLocator> registeredAgents = new ArrayList<InvokerLocator>();

	/**
	 * The singleton instance
	 */
	private static ServerDiscoveryClient instance = null;

	/*
	 * Initialise properties
	 */
	static
	{
		log.info("ServerDiscoveryClient: Initialise properties...");
		// A missing property set or an unparsable port leaves multicastPort null instead of
		// failing class initialisation. The detector then keeps its own port.
		if (PropertyCache.getProperties() != null)
		{
			try {
				multicastPort = PropertyUtils.getInt("multicast.port", PropertyCache.getProperties());
			} catch (Exception e) {
				multicastPort = null;
			}
		}
		else
		{
			multicastPort = null;
		}
	}

	/**
	 * Constructor
	 */
	protected ServerDiscoveryClient()
	{
	}

	/**
	 * Singleton instance
	 * @return the instance, created and with its detector set up on first call
	 */
	public static ServerDiscoveryClient getInstance()
	{
		if (log.isDebugEnabled()) log.debug("ServerDiscoveryClient: Get instance...");

		if (instance == null)
		{
			log.info("ServerDiscoveryClient: Instantiate ServerDiscoveryClient...");
			instance = new ServerDiscoveryClient();
			// The detector is set up only once, when the instance is first created.
			instance.setupDetector();
		}
		return instance;
	}

	/**
	 * Get the remoting locator valid for the host name specified
	 * 
	 * @param hostname the host name to match against the discovered servers
	 * @return the locators of the matching server, or null if none matches
	 */
	public InvokerLocator[] getLocatorForServer(String hostname)
	{
		// Any failure, including an unset registry, is logged and reported as null, the same as no
		// match.
		try {
			// get the set of network registry instances known to this network registry end point
			NetworkInstance [] instances = registry.getServers();
			for (NetworkInstance instance : instances)
			{
				String canonicalHostName = instance.getIdentity().getAddress().getCanonicalHostName();
				String hostName = instance.getIdentity().getAddress().getHostName();
				if (log.isDebugEnabled()) log.debug("Try to match: " + hostname + " with located: " + canonicalHostName + " or " + hostName);
				// The requested name goes through OsUtils before comparison. It is then matched
				// case-insensitively against both the short and the canonical name, and the first
				// matching server wins.
				String localHostName = OsUtils.getLocalHostName(hostname);
				if (localHostName.equalsIgnoreCase(hostName) || localHostName.equalsIgnoreCase(canonicalHostName))
				{
					if (log.isDebugEnabled()) log.debug("Got match: " + hostname + " with located: " + canonicalHostName + " or " + hostName);
					return instance.getLocators();
				}
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Initialise the detector and activate it
	 */
	private void setupDetector()
	{
		log.info("setupDetector");

		// registry is static, so a second call neither creates another MBean server nor starts the
		// detector again.
		if (registry != null) return;

		// get the mbean server...we use the plain vanilla one that comes with the vm
		MBeanServer server = null;

		// Creates a new MBean server, and MBeanServerFactory keeps a reference to it.
		server = MBeanServerFactory.createMBeanServer();

		// get access to the network registry...this is where we register the discovered
		// servers so this client can be notified
		registry = NetworkRegistry.getInstance();
		try 
		{
			// registry was assigned before this try block, so a failure from here on still makes
			// later calls return at the guard above without retrying.
			server.registerMBean(registry, new ObjectName("remoting:type=NetworkRegistry"));
			log.info("NetworkRegistry has been created");
	
			// The listener is added before the detector starts, so no server-added notification is
			// missed.
			registry.addNotificationListener(this, null, null);
			log.info("NetworkRegistry has added the client as a listener");
	
			// Each multicast setting overrides the detector default only when it is configured.
			// All of them must be applied before start.
			if (StringUtils.isNotBlank(multicastAddress)) detector.setAddress(InetAddress.getByName(multicastAddress));
	
			if (multicastPort != null) detector.setPort(multicastPort);
	
			if (StringUtils.isNotBlank(multicastDefaultIp)) detector.setDefaultIP(multicastDefaultIp);
	
			if (StringUtils.isNotBlank(multicastBindAddress)) detector.setBindAddress(InetAddress.getByName(multicastBindAddress));

			// The detector is registered with the server before Identity.get and start use that
			// server.
			server.registerMBean(detector, new ObjectName("remoting:type=MulticastDetector"));
			log.info("Starting MulticastDetector ... ");
	
	
			log.info(server.getDefaultDomain());
	
			Identity myself = Identity.get(server);
			log.info(myself.getDomain());

			// the detector is called directly through the local instance rather than via JMX
			detector.start();
			log.info("MulticastDetector has been created and is listening for new NetworkRegistries to come online");
	
	
			log.info("Address: "+detector.getAddress()+" Port: "+detector.getPort()+" BindAddress: "+detector.getBindAddress()+" IP: "+detector.getDefaultIP());
	
			if (detector.getConfiguration() != null)
			{
				log.info("Configuration: "+detector.getConfiguration());
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * detector is static, so this stops discovery for every user of the class.
	 */
	@PreDestroy
	public void shutdownDetector()
	{
		try {
			log.info("@PreDestroy: " + this.getClass().getSimpleName() + " Shutting down the multicast detector.");
			detector.stop();
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
	}

	private void setConfiguration(String defaultDomain) throws Exception
	{
		// Values are not trimmed: "a, b" yields the domains "a" and " b".
		String[] domains = multicastDomains.split(",");

		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\"?>\n");
		buf.append("<config>");
		buf.append("<domains>");
		for (String domain : domains)
		{ 
			// Each domain is inserted without escaping, so a value containing < or & makes the
			// parse below throw.
			buf.append("<domain>"+domain+"</domain>");
		}
		// With "A,B" configured and default "D", the list is A, B, D, JBOSS.
		buf.append("<domain>"+defaultDomain+"</domain>");
		buf.append("<domain>JBOSS</domain>");// this should really be in one of the properties files
		buf.append("</domains>");
		buf.append("</config>");

		ByteArrayInputStream bais = new ByteArrayInputStream(buf.toString().getBytes());
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bais);
		detector.setConfiguration(xml.getDocumentElement());
	}

	/**
	 * We will get a handleNotification upon the addition or removal of a server
	 */
	@Override
	public void handleNotification(Notification notification, Object handback)
	{
	    try
	    {
	        // Notifications of any other type are ignored.
	        if (notification instanceof NetworkNotification)
	        {
	            log.debug("GOT A NETWORK-REGISTRY NOTIFICATION: " + notification.getType());
	
	            NetworkNotification networkNotification = (NetworkNotification) notification;
	
	            // if a server is added to the registry, let's give it the
	            // 'Welcome Aboard' message
	            if ("jboss.network.server.added".equals(networkNotification.getType()))
	            {
	                log.debug("New server(s) have been detected - getting locators and sending welcome messages");
	                // Each locator has its own try block, so one failed welcome does not stop the
	                // others.
	                InvokerLocator[] locators = networkNotification.getLocator();
	                for (int x = 0; x < locators.length; x++) 
	                {
		                try
		            	{
			                InvokerLocator newServerLocator = locators[x];
	
			                // Locators using the SSL protocol are skipped for discovery
			                if (! newServerLocator.getProtocol().startsWith("ssl"))
			                {
				                // A locator is added only after its welcome invocation returns.
				                // SSL locators and failed ones never enter the list.
				                makeInvocation(newServerLocator.getLocatorURI());
				                registeredAgents.add(locators[x]);
		                	}
		                }
		                catch (InvocationTargetException e)
		                {
		                	// The target exception is unwrapped so the log shows the server-side
		                	// cause. The stack trace is logged only at debug level.
		                	if (log.isDebugEnabled())
		                		log.debug(e.getTargetException().getMessage(), e.getTargetException());
		                	else
		                		log.warn(e.getTargetException().getMessage());
		                }
		                catch (Throwable t)
		                {
		                	if (log.isDebugEnabled())
		                		log.debug(t.getMessage(), t);
		                	else
		                		log.warn(t.getMessage());
		                }
	                }
	            }
	            else if ("jboss.network.server.removed".equals(networkNotification.getType()))
	            {
	                // let's remove the discovered server from the remoting server registry
	                // since it is no longer available
	                InvokerLocator[] locators = networkNotification.getLocator();
	                for (int x = 0; x < locators.length; x++)
	                {
	                    log.debug("It has been detected that a server has gone down with a locator of: " + locators[x]);
	                    // Removal relies on InvokerLocator equality and drops only the first
	                    // matching entry. The same locator announced twice is held twice.
	                    registeredAgents.remove(locators[x]);
	                }
	            }
	        }
	    }
	    catch (Throwable e)
	    {
	    	log.error(e.getMessage(), e);
	    }
	}

	/**
	 * Connect and make a remoting invocation on the detected invokerlocator
	 * @param locatorURI the URI of the detected server's locator
	 * @throws Throwable
	 */
	public void makeInvocation(String locatorURI) throws Throwable
	{
		InvokerLocator locator = new InvokerLocator(locatorURI);
		log.debug("Sending welcome message to remoting server with locator uri of: " + locatorURI);

		// The subsystem name selects the handler on the discovered server and must match the name
		// it registers.
		Client remotingClient = new Client(locator, "RapidDeployDiscoveryHandler");
		remotingClient.connect();

		Object response = remotingClient.invoke("Welcome Aboard!", null);
		log.debug("The newly discovered server sent this response to our welcome message: " + response);
	}

	/**
	 * Get a list of all the Node-Agents detected and registered / connected.
	 * @return the registered agents' locators
	 */
	public static List<InvokerLocator> getRegisteredAgents() {
		if (log.isDebugEnabled()) log.debug("getRegisteredAgents");
		// Returns the shared live list, not a copy, so later notifications change what callers
		// hold.
		return registeredAgents;
	}

	/**
	 * Replaces the static list for every instance. Notifications then update the supplied list.
	 */
	public void setRegisteredAgents(List<InvokerLocator> registeredAgents) {
		ServerDiscoveryClient.registeredAgents = registeredAgents;
	}
}
