/*
 * Serves a remote request for one chunk of a file's bytes. setupServer does the base setup and
 * then registers the nested handler under its SUBSYSTEM_ID. The handler reads the file path, an
 * agentComponent flag, the offset and the read length from the request parameter map, maps agent
 * components to a file of the same name in the agent ext-lib or lib folder, and returns a byte
 * array for the requested range. Every failure is returned as an Exception object rather than
 * thrown, so callers must check the type of the result.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;

/**
 * RetrieveStreamChunkServer server to receive invocation commands from a
 * client and return a chunk of a file.
 */
public class RetrieveStreamChunkServer extends AbstractAgentService {

	private static final Log log = LogFactory.getLog(RetrieveStreamChunkServer.class);

	//
	// Instance Methods
	//
	@Override
	public void setupServer(String locatorURI, String sslLocationURI) throws Exception {
	    // The base setup runs first, and the handler is added only after it.
	    super.setupServer(locatorURI, sslLocationURI);
	    ServerInvocationHandler invocationHandler = new RapidDeployRetrieveStreamChunkHandler();
	    addInvocationHandler(RapidDeployRetrieveStreamChunkHandler.SUBSYSTEM_ID, invocationHandler);
	}

    /*****************************************************************************/
    //
    // Nested Class
    //
    /*****************************************************************************/

    /**
     * Invocation handler for this server.  This handler takes incoming commands and hands them
     * off to a handler that will process those commands
     */
    static public class RapidDeployRetrieveStreamChunkHandler extends SecureServerInvocationHandler {
    	/**
    	 * Key the handler is registered under in setupServer.
    	 */
    	public final static String SUBSYSTEM_ID = "RapidDeployRetrieveStreamChunkHandler";

    	/*****************************************************************************/

    	/*
    	 * Handle file chunk read messages from the server
    	 */
    	public Object secureInvoke(InvocationRequest invocation) throws Throwable {
    		try {
    		    HashMap<String, Object> sendPayload = ((HashMap<String, Object>) invocation.getParameter());

    			// A missing agentComponent unboxes to a NullPointerException at the if below; the
    			// outer catch returns it as the result.
    			Boolean agentComponent = (Boolean)sendPayload.get("agentComponent");
    			String filePath = (String) sendPayload.get("filePath");
    	        File inputFile = new File(filePath);
    	        // Read as Number so any numeric type the client sends is accepted; offset is used
    	        // as a long and the read length as an int.
    	        Number offset = (Number) sendPayload.get("fileOffset");
    	        Number buffer = (Number) sendPayload.get("readLength");
    	        
                if (agentComponent) {
    		    	// Retrieving an agent plugin.  Note the agent plugin is always encoded with the file name in the target folder
                	if (new File(AbstractAgentService.getAgentExtLibPath()).exists() && 
    	    			(!RapidDeployFileServices.isPluginJarFile(inputFile) && !RapidDeployFileServices.isTaskJarFile(inputFile))) {
                		// Only the file name is kept, so "x/y/foo.jar" becomes the ext-lib path
                		// plus "foo.jar". The ext-lib folder is used only when it exists and the
                		// file is neither a plugin jar nor a task jar.
                		inputFile = new File(AbstractAgentService.getAgentExtLibPath() + File.separator + inputFile.getName());
                	} else {
                		// Otherwise the agent lib folder is used, with the same file-name-only
                		// mapping.
                		inputFile = new File(AbstractAgentService.getAgentLibPath() + File.separator + inputFile.getName());
                	}
                    log.debug("Agent component[" + inputFile.getAbsolutePath() + "] Offset[" + offset + " Buffer[" + buffer + "]");
    		    } else {
    		    	log.debug("File Path[" + inputFile.getAbsolutePath() + "] Offset: " + offset + " Buffer[" + buffer + "]");
    		    }

    		    if (inputFile.exists()) {
    		        if (inputFile.canRead()){
    		            FileInputStream fis = null;
    		            long size = inputFile.length();
    		            try {
    		                fis = new FileInputStream(inputFile);
    		                // An offset equal to the size is rejected too: a 10-byte file with
    		                // offset 10 returns the error below.
    		                if(size > offset.longValue()){
        		                long remaining = size - offset.longValue();
        		                // The buffer is the smaller of the bytes left and the requested
        		                // length; for a 1000-byte file, offset 900 and readLength 4096, it
        		                // holds 100 bytes.
        		                byte[] byteBuffer = new byte[(int)Math.min(remaining, buffer.intValue())];
        		                fis.skip(offset.longValue());
        		                // A single read call fills the buffer, which is returned as the
        		                // chunk.
        		                fis.read(byteBuffer);
        		                return byteBuffer;
    		                }
    		                // This error is returned without being logged, unlike the permission
    		                // and missing-file cases.
    		                return new Exception("Error, stream offset is greater then stream lenght!!.");
    		            } finally {
    		                // Runs on both return paths above, so the stream is closed whether a
    		                // chunk or an error is returned.
    		                if(fis != null)
    		                    fis.close();
    		            }
    		        }else{
    		            // The file exists but cannot be read by this process.
    		            Exception e = new Exception("Cannot read stream from: " + inputFile.getAbsolutePath() + ", File doesn't have read permission.");
    		            log.error(e.getMessage());
                        return e;
    		        }
    		    } else {
                    Exception e = new Exception("Cannot read stream from: " + inputFile.getAbsolutePath() + ", File does not exist.");
                    log.error(e.getMessage());
                    return e;
    		    }
    		}
    		catch(Exception ex)
    		{
    		    // Catches anything else, such as a null filePath, which makes new File throw a
    		    // NullPointerException.
    		    log.error("Exception thrown retrieving stream chunk.", ex);
    			return ex;
    		}
    	}
    }

    /*****************************************************************************/
}
