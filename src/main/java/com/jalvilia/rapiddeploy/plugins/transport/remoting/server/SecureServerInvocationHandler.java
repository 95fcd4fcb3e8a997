/*
 * Base class for remoting handlers that puts an authorisation check in front of every call. The
 * final invoke reads the caller's uuid, hostname, username, password and token from the payload
 * map and tests them with isAuthorised. If the check passes, it delegates to the subclass's
 * secureInvoke. If it fails, it clears the deployment for that uuid, sends a "NOT AUTHORIZED."
 * callback to the caller's session listener, and returns an exception. The list of permitted hosts
 * and users is static and filled by setAuthServers, so every handler instance shares it. Callback
 * listeners belong to each instance.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;
import org.jboss.remoting.ServerInvoker;
import org.jboss.remoting.callback.Callback;
import org.jboss.remoting.callback.HandleCallbackException;
import org.jboss.remoting.callback.InvokerCallbackHandler;
import org.jboss.remoting.callback.ServerInvokerCallbackHandler;

public abstract class SecureServerInvocationHandler implements ServerInvocationHandler{

    private static final Log log= LogFactory.getLog(SecureServerInvocationHandler.class);
    private final static String RESPONSE_VALUE_NO_AUTH="NOT AUTHORIZED.";
    /**
     * Callback listeners are added and removed through addListener and removeListener. invoke
     * looks one up by session id.
     */
    private final List<InvokerCallbackHandler> listeners = new ArrayList<InvokerCallbackHandler>();  
    @SuppressWarnings("unchecked")
	private static List<AuthServer> authServers = new ArrayList();
    
    /**
     * When true, a caller that sends neither a hostname nor a username is admitted before any
     * other check.
     */
    private static boolean backwardCompatibility = false;
    
    /**
     * One permitted entry: a host alone, a host with a user, or a host with a user and password.
     */
    private static class AuthServer{
        private final String hostname;
        private final String username;
        private String password;
        public AuthServer(String hostname){
        	this(hostname, null);
        }
    	public AuthServer(String hostname, String username){
    		this(hostname, username, null);
    	}
    	public AuthServer(String hostname, String username, String password){
			super();
			this.hostname=hostname;
			this.username = username;
			// The password is stored only when both username and password are given, as the value
			// EnvironmentProperty derives from the pair. isAuthorised derives the caller's
			// password the same way before comparing.
			if (password!=null && username!=null){
				EnvironmentProperty ep = new EnvironmentProperty(username, password);
				this.password = ep.getValue();
			}
		}
		/**
		 * Hostnames must match exactly, usernames match ignoring case, and passwords match
		 * exactly. A null field matches only another null field.
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (! (obj instanceof AuthServer) )
				return false;
			AuthServer other = (AuthServer) obj;
			if (hostname == null) {
				if (other.hostname != null)
					return false;
			} else if (!hostname.equals(other.hostname))
				return false;
			if (username == null) {
				if (other.username != null)
					return false;
			} else if (!username.equalsIgnoreCase(other.username))
				return false;
			if (password == null) {
				if (other.password != null)
					return false;
			} else if (!password.equals(other.password))
				return false;
			return true;
		}
        
    }

    public final Object invoke(InvocationRequest invocation) throws Throwable {
        HashMap<String, Object> sendPayload = (HashMap<String, Object>) invocation.getParameter();
        String uuid  = (String) sendPayload.get("uuid");
        String server = (String) sendPayload.get("hostname");
        String username = (String) sendPayload.get("username");
        String password =(String) sendPayload.get("password");
        String guitoken = (String) sendPayload.get("token");
    	// The uuid is passed to isAuthorised as well, since it forms part of the expected GUI
    	// token.
    	if(!isAuthorised(server,username, password, guitoken, uuid)){
            log.debug("Session not authorized: "+invocation.getSessionId());
            try{
            	// Each rejected call is delayed by 200 ms before any reply is sent.
            	Thread.sleep(200);
            }catch(InterruptedException e){
            	log.error(e.getMessage(), e);
            }
            
            // The rejected uuid's deployment is dropped from CommandInvocationServer.
            CommandInvocationServer.removeDeployment(uuid);
        	if(listeners!=null && listeners.size()>0){
                Callback callback = new Callback("["+username+"@"+server+"] "+RESPONSE_VALUE_NO_AUTH);
                // Only the listener whose client session id matches this invocation is notified.
                InvokerCallbackHandler listener = findSessionListener(invocation.getSessionId());
                if(listener!=null){
                try{
                	listener.handleCallback(callback);
                }catch (HandleCallbackException e){
                	log.error(e.getMessage(), e);
                	// If the callback fails, that exception is returned, and the listener stays
                	// registered.
                	return e;
                }
                
                // After notification the listener is removed, so the rejected session gets no
                // further callbacks.
                removeListener(listener);
                }
        	}
        	
            // The rejection is returned as the result, not thrown, and carries the user@host
            // prefix.
            return new RapidDeployException("["+username+"@"+server+"] "+RESPONSE_VALUE_NO_AUTH);
        }
        // Only authorised calls reach the subclass.
        return secureInvoke(invocation);
    }

    protected static boolean isAuthorised(String server,String username,String password, String guitoken, String uuid){

    	//When No user configuration, accept invocation (backward compatability)
    	if((backwardCompatibility && username==null) && server==null){
    		log.debug("Authorisation granted for backward compatibility.");
    		return true;
    	}

    	log.debug("Access from User: "+username+" Server: "+server);
    	// Expected GUI token: username + uuid + hostname joined without separators. For example,
    	// bob, 42 and hostA give bob42hostA.
    	String rdGuiToken = username+uuid+server;
    	log.debug("rdGuiToken: "+rdGuiToken+" guiToken: "+guitoken);
    	
    	if (authServers.isEmpty()) return true;
    	EnvironmentProperty passwordProperty = new EnvironmentProperty(username, password);
    	// The caller is allowed if any one of these matches: a host-only entry for the server; a
    	// gui entry for the server plus a matching token; an entry for server and user with no
    	// password; or an entry whose stored password equals the one derived from the caller's.
    	if(!authServers.contains(new AuthServer(server)) 
    			&&
    			!(authServers.contains(new AuthServer(server , "gui")) && guitoken!=null && guitoken.equals(rdGuiToken))
    			&& 
    			!((authServers.contains(new AuthServer(server,username))) ||
    					(authServers.contains(new AuthServer(server,username,passwordProperty.getValue()))))
    	  ) return false;
    	
    	return true;
    }

    private InvokerCallbackHandler findSessionListener(String sessionId){
        for(InvokerCallbackHandler l : listeners){
            // A null session id matches nothing. Only ServerInvokerCallbackHandler listeners carry
            // a client session id to compare.
            if(sessionId!=null && l instanceof ServerInvokerCallbackHandler
                    && sessionId.equals(((ServerInvokerCallbackHandler) l).getClientSessionId())){
                return l;
            }
        }
        return null;
    }

    public abstract Object secureInvoke(InvocationRequest invocation)  throws Throwable;

    public static void setAuthServers(String servers){
    	// A blank setting keeps whatever list is already in place.
    	if (StringUtils.isBlank(servers)){
    		log.info("Authorised Server NOT DEFINED.");
    		return;
    	}
    	authServers = new ArrayList();
    	// Entries are separated by commas with any spaces around them. For example,
    	// "deploy/pw@hostA, hostB" gives user deploy with password pw on hostA, and hostB on its
    	// own.
    	String[] authServerStrings = servers.trim().split("\\s*,\\s*");
    	for(String authServerString: authServerStrings){
    		log.info("Authorised Server: "+authServerString);
    		String hostname = null;
    		String username = null;
    		String password = null;
    		int slashIndex = authServerString.indexOf('/');
    		// The last '@' separates the host, and the first '/' splits the user part into
    		// username and password. An entry with no '@' is taken as a hostname alone.
    		int atIndex = authServerString.lastIndexOf('@');
    		if (atIndex!=-1){
    			if (slashIndex!=-1){
    				username = authServerString.substring(0, slashIndex);
    				password = authServerString.substring(slashIndex+1, atIndex);
    			}else{
    				username = authServerString.substring(0, atIndex);
    			}
    			hostname = authServerString.substring(atIndex+1);
    		}else{
    			hostname = authServerString.trim();
    		}
    		authServers.add(new AuthServer(hostname,username,password));
    	}
    }

    public static void setBackwardCompatibility(boolean backwardCompatibility) {
		SecureServerInvocationHandler.backwardCompatibility = backwardCompatibility;
	}
    
    public void addListener(InvokerCallbackHandler callbackHandler){
        log.debug("Adding callback listener.");
        listeners.add(callbackHandler);        
    }

    public void removeListener(InvokerCallbackHandler callbackHandler){
        log.debug("Removing callback listener.");
        listeners.remove(callbackHandler);        
    }

    public List<InvokerCallbackHandler> getListeners(){
        // Returns the live list, not a copy.
        return listeners;
    }

	@Override
	public void setMBeanServer(MBeanServer server) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setInvoker(ServerInvoker invoker) {
	}
}
