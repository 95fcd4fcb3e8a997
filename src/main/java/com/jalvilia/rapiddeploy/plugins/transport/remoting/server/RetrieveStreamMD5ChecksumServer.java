/*
 * Computes an MD5 checksum of a file on this agent for a remote caller. setupServer registers the
 * nested handler after the base setup, and secureInvoke runs only after the base class authorises
 * the call. Unlike the length and last-modified handlers, a missing or unreadable file is reported
 * as a returned Exception with a message, not as null.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;

public class RetrieveStreamMD5ChecksumServer extends AbstractAgentService{
    private static final Log log= LogFactory.getLog(RetrieveStreamMD5ChecksumServer.class);

    @Override
    public void setupServer(String locatorURI, String sslLocationURI) throws Exception {
        super.setupServer(locatorURI,sslLocationURI);
        ServerInvocationHandler invocationHandler = new RapidDeployRetrieveStreamMD5ChecksumHandler();
        // SUBSYSTEM_ID is the name clients use to reach this handler.
        addInvocationHandler(RapidDeployRetrieveStreamMD5ChecksumHandler.SUBSYSTEM_ID,invocationHandler);
    }

    public static class RapidDeployRetrieveStreamMD5ChecksumHandler extends SecureServerInvocationHandler{

        public static final String SUBSYSTEM_ID = "RapidDeployRetrieveStreamMD5ChecksumHandler";

        public Object secureInvoke(InvocationRequest invocation) throws Throwable {
            try{
                // The payload keys are agentComponent (Boolean) and filePath (String). If either
                // is absent, the call fails, and the catch returns the exception.
                HashMap<String,Object> sendPayload = (HashMap<String,Object>) invocation.getParameter();
                Boolean agentComponent = (Boolean) sendPayload.get("agentComponent");
                String filePath = (String)sendPayload.get("filePath");
                File inputFile = new File(filePath);
                // Only the file name of filePath is kept. For example, a/b/app.jar resolves to
                // <ext-lib>/app.jar when that directory exists and app.jar is not a plugin or task
                // jar, and to <lib>/app.jar otherwise.
                if(agentComponent){
                    if(new File(getAgentExtLibPath()).exists() && !RapidDeployFileServices.isPluginJarFile(inputFile) && !RapidDeployFileServices.isTaskJarFile(inputFile))
                        inputFile = new File(getAgentExtLibPath() + File.separator + inputFile.getName());
                    else
                        inputFile = new File(getAgentLibPath() + File.separator + inputFile.getName());
                        log.debug("Agent component[" + inputFile.getAbsolutePath()+"]");
                }
                else{
                    log.debug("File Path["+inputFile.getAbsolutePath()+"]");
                }
                if(inputFile.exists()){
                    // Read permission is checked before hashing, so a permission problem yields a
                    // specific message instead of a generic read failure.
                    if(inputFile.canRead()){
                        // The result is whatever FileServices.getMD5CheckSum yields for the
                        // resolved absolute path.
                        return FileServices.getMD5CheckSum(inputFile.getAbsolutePath());
                    }
                    else{
                        Exception e = new Exception("Cannot read stream from: "+inputFile.getAbsolutePath()+", File doesn't have read permission.");
                        log.error(e.getMessage());
                        return e;
                    }
                }
                else{
                    // The Exception is built, logged and returned rather than thrown, so the
                    // remote side receives the message as the result.
                    Exception e = new Exception("Cannot read stream from: "+inputFile.getAbsolutePath()+", File does not exist.");
                    log.error(e.getMessage());
                    return e;
                }
            }catch(Exception e){
                log.error("Exception thrown retrieving stream chunk.", e);
                // The error is returned as the result so the client can inspect it.
                return e;
            }
        }
    }
}
