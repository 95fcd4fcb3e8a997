/*
 * Returns the byte length of a file to a remote caller, or null when the file is absent.
 * setupServer does the base setup, then registers the nested handler. The inherited invoke runs
 * the handler's secureInvoke only once the caller is authorised.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;

public class RetrieveStreamLengthServer extends AbstractAgentService{
    private static final Log log= LogFactory.getLog(RetrieveStreamLengthServer.class);



    @Override
    public void setupServer(String locatorURI, String sslLocationURI) throws Exception {
        super.setupServer(locatorURI,sslLocationURI);
        ServerInvocationHandler invocationHandler = new RapidDeployRetrieveStreamLengthHandler();
        // Clients reach this handler by naming SUBSYSTEM_ID in their call.
        addInvocationHandler(RapidDeployRetrieveStreamLengthHandler.SUBSYSTEM_ID,invocationHandler);
    }

    public static class RapidDeployRetrieveStreamLengthHandler extends SecureServerInvocationHandler{

        public static final String SUBSYSTEM_ID = "RapidDeployRetrieveStreamLengthHandler";

        @Override
        public Object secureInvoke(InvocationRequest invocation) throws Throwable {
            try{
                // A missing agentComponent flag throws on unboxing, and a missing filePath throws
                // in new File; the catch below returns either exception to the caller.
                HashMap<String,Object> sendPayload = (HashMap<String,Object>) invocation.getParameter();
                Boolean agentComponent = (Boolean) sendPayload.get("agentComponent");
                String filePath =  (String) sendPayload.get("filePath");
                File inputFile = new File(filePath);
                // Agent components are looked up by file name alone. The ext-lib directory is used
                // when it exists and the file is neither a plugin nor a task jar; the agent lib
                // directory is used otherwise.
                if(agentComponent){
                    if(new File(getAgentExtLibPath()).exists() && !RapidDeployFileServices.isPluginJarFile(inputFile) && !RapidDeployFileServices.isTaskJarFile(inputFile))
                        inputFile = new File(getAgentExtLibPath() + File.separator + inputFile.getName());
                    else
                        inputFile = new File(getAgentLibPath() + File.separator + inputFile.getName());
                        log.debug("Agent component: " + inputFile.getAbsolutePath());
                }
                else{
                    log.debug("File Path: "+inputFile.getAbsolutePath());
                }
                if(inputFile.exists()){
                    // Size in bytes, boxed as a Long.
                    return inputFile.length();
                }
                else return null;
            }catch(Exception e){
                log.error("Exception thrown in read." , e);
                // The exception is the reply, not a thrown error.
                return e;
            }
        }
    }
}
