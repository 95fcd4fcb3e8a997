package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;

public class CommandInvocationServer extends AbstractAgentService {

    private static final Log log = LogFactory.getLog(CommandInvocationServer.class);

    private static final String RESPONSE_VALUE = "Server recieved invocation request: ";

    public void setupServer(String locatorURI, String sslLocationURI) throws Exception {
        super.setupServer(locatorURI, sslLocationURI);
        ServerInvocationHandler invocationHandler = new RapidDeployCommandInvocationHandler();
        addInvocationHandler("RapidDeployCommandInvocationHandler", invocationHandler);
    }

    public static class RapidDeployCommandInvocationHandler extends SecureServerInvocationHandler implements Runnable {
        public static final String SUBSYSTEM_ID = "RapidDeployCommandInvocationHandler";


		@Override
		public Object secureInvoke(InvocationRequest invocation) {

			HashMap<String, Object> sendPayload = (HashMap<String, Object>) invocation.getParameter();
			String commandString = (String) sendPayload.get("command");

            log.info("Invocation request is: " + commandString);

			String[] args = separateArgs(commandString);
			String uuid = (String) sendPayload.get("uuid");

			log.debug("Session is: " + invocation.getSessionId());

			try {
				for (String arg : args) {
					log.debug("Arg: " + arg);
				}

				log.debug("Args: " + args.length);

				// The most recently registered listener receives the command output.
				RemoteInvocationHandler remoteInvocationHandler = new RemoteInvocationHandler(getListeners().get(getListeners().size() - 1), args);

				remoteInvocationHandler.start();

				// Give the remoteInvocationHandler thread time to start
				// on the server.
				Thread.sleep(200);

			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				CommandInvocationServer.removeDeployment(uuid);
			}

			return RESPONSE_VALUE + invocation.getParameter();
		}

    	private String[] separateArgs(String commandString) {
    		
            List<String> args = new ArrayList();
            StringBuilder sb = new StringBuilder();
            char quote = 0;
            for (int i = 0; i < commandString.length(); i++) {
                char val = commandString.charAt(i);
                if (quote == 0) {
                    if (val == ' ') {
                        if (sb.length() > 0) {
                            args.add(sb.toString());
                            sb.setLength(0);
                        }                	
                    } else if (val == '\'') {
                        quote = val;
                    } else if (val == '"') {
                        quote = val;
                    } else {
                        sb.append(val);
                    }
                } else if (val == quote) {
                    quote = 0;
                } else {
                    sb.append(val);
                }
            }
            if (sb.length() > 0) {
                args.add(sb.toString());
            }
            return args.toArray(new String[args.size()]);
    	
    	}

        public void run() {
        }

    }

}
