package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.util.FileUtils;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;

/**
 * RetrieveFileListServer server to receive invocation commands from a
 * client to return a string array of relative file paths.
 */
public class RetrieveFileListServer extends AbstractAgentService {

	/*****************************************************************************/

	private static final Log log = LogFactory.getLog(RetrieveFileListServer.class);

	/*****************************************************************************/

	//
	// Instance Methods
	//

	/*****************************************************************************/

	public void setupServer(String locatorURI, String sslLocationURI) throws Exception {
		super.setupServer(locatorURI, sslLocationURI);
		ServerInvocationHandler invocationHandler = new RapidDeployRetrieveFileListHandler();
		addInvocationHandler(RapidDeployRetrieveFileListHandler.SUBSYSTEM_ID, invocationHandler);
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
	static public class RapidDeployRetrieveFileListHandler extends SecureServerInvocationHandler {
		public final static String SUBSYSTEM_ID = "RapidDeployRetrieveFileListHandler";

		/*****************************************************************************/

		/*
		 * Handle file list retrieve messages from the server
		 */
		@Override
		public Object secureInvoke(InvocationRequest invocation) throws Throwable {
			try {
			    // We will use a std Java Map to pass values
			    HashMap<String, Object> sendPayload = ((HashMap<String, Object>) invocation.getParameter());

				// The payload holds "agentComponent", "dirPath", "filesetIncludes" and
				// "filesetExcludes". A missing "agentComponent" causes a NullPointerException on
				// unboxing, which the outer catch returns.
				Boolean agentComponent = (Boolean)sendPayload.get("agentComponent");
				String dirPath = (String) sendPayload.get("dirPath");
				String filesetIncludes = (String) sendPayload.get("filesetIncludes");
				String filesetExcludes = (String) sendPayload.get("filesetExcludes");

				List<File> dirFiles = new ArrayList<File>();
			    if (agentComponent) {
			    	// Retrieving an agent plugin from the lib folder and, if readable, the ext lib folder
			    	File libFile = new File(AbstractAgentService.getAgentLibPath() + File.separator + new File(dirPath).getName());
			    	log.debug("Agent component[" + libFile.getAbsolutePath() + "]");
			        dirFiles.add(libFile);

			    	File extLibFile = new File(AbstractAgentService.getAgentExtLibPath() + File.separator + new File(dirPath).getName());
			        // Ext lib is added only when readable, so an absent ext lib never triggers the
			        // error return below.
			        if (extLibFile.canRead()) {
				    	log.debug("External Agent component[" + extLibFile.getAbsolutePath() + "]");
			            dirFiles.add(extLibFile);
			        }
			    } else {
			        File dirFile = new File(dirPath);
			    	log.debug("File Path[" + dirFile.getAbsolutePath() + "]");
			        dirFiles.add(dirFile);
			    }
				
			    List<String> relativePaths = new ArrayList<String>();
			    // Retrieving a list of files from the directory
			    for(File dirFile : dirFiles){
			        // One unreadable entry aborts the whole request and returns an Exception,
			        // discarding paths already gathered. A readable entry that is not a directory
			        // adds nothing.
			        if(dirFile.canRead()) {
						if (dirFile.isDirectory()) {
    			    		File[]files = FileServices.listFiles(dirFile, filesetIncludes, filesetExcludes);
    			    		for(int i = 0; i < files.length; i++){
    			    		    // Paths are relative to the folder searched. The same file in lib
    			    		    // and ext lib therefore gives the same string twice.
    			    		    relativePaths.add(FileUtils.getRelativePath(dirFile, files[i]));
    			    		}
				    	}
					} else {
						Exception e = new Exception("Error, directory path [" + dirPath + "] doesn't exist or can't be read.");
						log.error(e.getMessage());
						return e;
					}
			    }
			    // Success returns a String array, which is empty when nothing matches. Failure
			    // returns an Exception object.
			    return relativePaths.toArray(new String[relativePaths.size()]);
			}
			catch(Exception ex)
			{
			    log.error("Exception thrown retrieving file list.", ex);
				return ex;
			}
		}
	}

	/*****************************************************************************/

}
