package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.server;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Starts a JBoss AS 6 instance with its run script and reaches its server MBean over the JMX
 * invoker that the server binds in its naming service (jnp://host:port, "jmx/invoker/RMIAdaptor").
 * The naming and login classes come from the server's client jar (jbossall-client.jar), which the
 * tasks load onto the class path first.
 */
public class JbossJmxHelper {

	private static final String SERVER_MBEAN = "jboss.system:type=Server";

	/**
	 * e.g. "/opt/jboss/bin/run.sh -c all -b 0.0.0.0 -Djboss.service.binding.set=ports-default".
	 */
	public String getStartJbossCommand(String installPath, String instance, String bindings, String serviceBindingSet) {
		return new File(new File(installPath, "bin"), "run." + OsUtils.getScriptExtension()).getAbsolutePath() + " -c "
				+ instance + " -b " + bindings + " -Djboss.service.binding.set=" + serviceBindingSet;
	}

	public boolean isStarted(String host, Integer port, String username, String password) throws Exception {
		return Boolean.TRUE.equals(connect(host, port, username, password).getAttribute(new ObjectName(SERVER_MBEAN), "Started"));
	}

	public boolean isInShutdown(String host, Integer port, String username, String password) throws Exception {
		return Boolean.TRUE.equals(connect(host, port, username, password).getAttribute(new ObjectName(SERVER_MBEAN), "InShutdown"));
	}

	public void shutdown(String host, Integer port, String username, String password) throws Exception {
		connect(host, port, username, password).invoke(new ObjectName(SERVER_MBEAN), "shutdown", null, null);
	}

	private MBeanServerConnection connect(String host, Integer port, String username, String password) throws Exception {
		Hashtable<String, String> environment = new Hashtable<String, String>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.security.jndi.JndiLoginInitialContextFactory");
		environment.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
		environment.put(Context.PROVIDER_URL, "jnp://" + host + ":" + port);
		environment.put(Context.SECURITY_PRINCIPAL, username);
		environment.put(Context.SECURITY_CREDENTIALS, password);
		InitialContext context = new InitialContext(environment);
		try {
			return (MBeanServerConnection) context.lookup("jmx/invoker/RMIAdaptor");
		} finally {
			context.close();
		}
	}
}
