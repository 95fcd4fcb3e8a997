package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import java.net.InetAddress;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;
import org.jboss.remoting.ServerInvoker;
import org.jboss.remoting.callback.InvokerCallbackHandler;
import org.jboss.remoting.detection.multicast.MulticastDetector;

public class ServerDiscoveryService extends AbstractAgentService {
	
	private final static Log log = LogFactory.getLog(ServerDiscoveryService.class);

	/**
	 * Useful to auto-detect Server locations via
	 * {@code NetworkRegistry}'s. If multiple servers are registering with a 
	 * single {@code NetworkRegistry}, the client can lookup all of them to receive a 
	 * list of {@code InvokerLocator}s to call. 
	 */
	public void setupDetector(String multicastAddress, String multicastBindAddress, String multicastDefaultIp, String multicastPort) throws Exception {
		// A new MBeanServer is created on every call, so repeated calls each register their own
		// detector under the same name.
		MBeanServer server = MBeanServerFactory.createMBeanServer();
		MulticastDetector detector = createMulticastDetector();
		
		if (StringUtils.isNotBlank(multicastAddress)) {
			detector.setAddress(InetAddress.getByName(multicastAddress));
		}
		// Only plain digit strings are applied, so "-1" or " 4446" leave the detector's own port
		// in place; a digit string too large for an int still throws NumberFormatException.
		if (StringUtils.isNotBlank(multicastPort) && StringUtils.isNumeric(multicastPort)) {
			detector.setPort(Integer.parseInt(multicastPort));
		}
		if (StringUtils.isNotBlank(multicastDefaultIp)) {
			detector.setDefaultIP(multicastDefaultIp);
		}
		if (StringUtils.isNotBlank(multicastBindAddress)) {
			detector.setBindAddress(InetAddress.getByName(multicastBindAddress));
		}
		
		// All settings are applied before registration, so the registered detector already carries
		// them.
		server.registerMBean(detector, new ObjectName("remoting:type=MulticastDetector"));
        log.debug("MulticastDetector has been created and is listening for new NetworkRegistries to come online");
	}
	
	
	@Override
	public void setupServer (String locatorURI, String sslLocatorURI) throws Exception {
		
		// Always call super
		super.setupServer(locatorURI, sslLocatorURI);
						
    	/********************
    	 * Invocation Handler - Client Pusher
    	 * this is the invocation handler that will handle any client push requests
    	 * Create an instance of the discovery InvocationHandler and attach it to the server
    	 */
    	DiscoveryInvocationHandler invocationHandler = new DiscoveryInvocationHandler();
    	// Registered only after super.setupServer has run, under SUBSYSTEM_ID, which clients must
    	// use to reach this handler.
    	super.addInvocationHandler(DiscoveryInvocationHandler.SUBSYSTEM_ID, invocationHandler);
    	
	
	}
	
	public static class DiscoveryInvocationHandler implements ServerInvocationHandler {

		public static final String SUBSYSTEM_ID = "RapidDeployDiscoveryHandler";
		public Object invoke(InvocationRequest invocation) throws Throwable {
			// A null invocation parameter throws NullPointerException here.
			String msg = invocation.getParameter().toString();
			log.debug("RECEIVED A CLIENT MESSAGE: " + msg);
			String response = "Server received your message that said [" + msg+"]";
			// A case-sensitive substring match, so "Welcome back" matches but "welcome" does not.
			if (msg.indexOf("Welcome")>-1) {
				response = "Received your welcome message.  Thank you!";
			}
			log.debug("Returning the following message back to the client: " + response);
			return response;
		}

		public void addListener(InvokerCallbackHandler callbackHandler) {
			/* do nothing */
		}

		public void removeListener(InvokerCallbackHandler callbackHandler) {
			/* do nothing */
		}

		public void setMBeanServer(MBeanServer server) {
			/* do nothing */
		}

		public void setInvoker(ServerInvoker invoker) {
			/* do nothing */
		}
	
	}
	
}
