package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvoker;
import org.jboss.remoting.callback.InvokerCallbackHandler;
import org.jboss.remoting.stream.StreamInvocationHandler;

public class StreamingServer extends AbstractAgentService {

	private final static Log log = LogFactory.getLog(StreamingServer.class);
	
	/**
	 * Registers a new {@code org.jboss.remoting.InvocationHandler}, setting it's 
	 * subsystem to RapidDeployStreamHandler which is the same subsystem that's used
	 * when creating an InvokerLocator object for sending a stream from a client
	 */
	@Override
	public void setupServer (String locatorURI, String sslLocatorURI) throws Exception {
		
		// Always call super
		super.setupServer(locatorURI, sslLocatorURI);
		StreamInvocationHandler invocationHandler = new RapidDeployStreamHandler();
    	super.addInvocationHandler(RapidDeployStreamHandler.SUBSYSTEM_ID, invocationHandler);		
	
	}

	public static class RapidDeployStreamHandler implements StreamInvocationHandler {

		private long streamSize = 0L;
		public static final String SUBSYSTEM_ID = "RapidDeployStreamHandler";
		private static List<InvokerCallbackHandler> listeners = new ArrayList<InvokerCallbackHandler>();

		/**
		 * This is the method that is called when a client sends a stream to the Agent. The Agent will write out the stream
		 * to a file and will return the size of the written file as a way of telling the client that the stream has been
		 * received.
		 * 
		 * @param stream to be sent
		 * @param param metadata about the stream, holding the target file name
		 * @return size of the written file as a way of telling the client that the stream has been received
		 */
		@SuppressWarnings("resource")
		public Object handleStream(InputStream stream, InvocationRequest param) {
			try {
				String fileName = (String)param.getParameter();
				log.debug("Received input stream from client to write out to file " + fileName);
				
				File newFile = new File(fileName);
				if (newFile.getParentFile()!=null && !newFile.getParentFile().exists()) newFile.getParentFile().mkdirs();
				if (!newFile.exists()) newFile.createNewFile();
				FileOutputStream out = new FileOutputStream(newFile, false);  // false = existing content is overwritten
				try {
					byte[] buf = new byte[4096];
					while (true) {
						int c = stream.read(buf);
						if (c<0){ 
							out.flush();
							break;
						}
						out.write(buf, 0, c);
					}
				} finally {
					if (out != null) out.close();
				}
				streamSize = newFile.length();
				log.debug("New file "+fileName+" has been written out to " + newFile.getAbsolutePath());
				log.debug("Size of "+newFile.getAbsolutePath()+" is "+streamSize);
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
				throw new RuntimeException(e);
			} finally {
				if (stream!=null) try {
					stream.close(); 
				} catch (IOException e) {
					// swallow
				}
			}
			return streamSize;
		}
		
		
		
		// Methods required by the interface but only needed for non-stream remoting
		
		
		

		/**
		 * Will be called whenever a regular (non-streamed) invocation occurs.
		 * Only logs the invocation parameter.
		 * 
		 * @param invocation Object containing the metadata about the invocation.
		 * @return the size of the last written stream
		 * @throws Throwable
		 */
		public Object invoke(InvocationRequest invocation) throws Throwable {
			log.debug("Invocation request is: " + invocation.getParameter());
			return streamSize;
		}

		/**
		 * Stores the callback listener in the shared list of listeners.
		 */
		public void addListener(InvokerCallbackHandler callbackHandler) {
			log.debug("Adding callback listener.");
			listeners.add(callbackHandler);
		}

		public void removeListener(InvokerCallbackHandler callbackHandler) {
			log.debug("Removing callback listener.");
			listeners.remove(callbackHandler);
		}

		public void setMBeanServer(MBeanServer server) {
			// do nothing
		}

		public void setInvoker(ServerInvoker invoker) {
			// do nothing
		}

	}
	
	
}
