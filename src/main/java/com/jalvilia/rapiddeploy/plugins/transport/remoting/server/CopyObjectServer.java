package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;

public class CopyObjectServer extends AbstractAgentService {

    private static final Log log = LogFactory.getLog(CopyObjectServer.class);

    public void setupServer(String locatorURI, String sslLocationURI) throws Exception {
        super.setupServer(locatorURI, sslLocationURI);
        ServerInvocationHandler invocationHandler = new RapidDeployCopyObjectHandler();
        addInvocationHandler("RapidDeployCopyHandler", invocationHandler);
    }

    public static class RapidDeployCopyObjectHandler extends SecureServerInvocationHandler {
        public static final String SUBSYSTEM_ID = "RapidDeployCopyHandler";

        @Override
		public Object secureInvoke(InvocationRequest invocation) throws Throwable {
            FileOutputStream fos = null;
            long currentSize = 0;
            try {

            	HashMap<String, Object> sendPayload = (HashMap<String, Object>) invocation.getParameter();
				String filePath = (String)sendPayload.get("filePath");
				byte[] fileContents = (byte[])sendPayload.get("fileContents");
                Boolean agentComponent = (Boolean) sendPayload.get("agentComponent");
				Long finalSize = (Long)sendPayload.get("finalSize");
				Boolean append = (Boolean)sendPayload.get("append");
				String uuid = (String)sendPayload.get("uuid");
				if (uuid == null || uuid.trim().isEmpty()) {
					uuid = "temp";
				}
				File outputFile = new File(filePath);
                if (agentComponent) {
                    if ((new File(getAgentExtLibPath())).exists() && !RapidDeployFileServices.isPluginJarFile(outputFile)
                            && !RapidDeployFileServices.isTaskJarFile(outputFile)) {
                        outputFile = new File(getAgentExtLibPath() + File.separator + outputFile.getName());
                    } else {
                        outputFile = new File(getAgentLibPath() + File.separator + outputFile.getName());
                    }
                    log.debug("Agent component: " + outputFile.getAbsolutePath());
                }
				if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
					log.debug("Creating directory: " + outputFile.getParentFile().getAbsolutePath());
					outputFile.getParentFile().mkdirs();
				}
				File tempFile = new File(outputFile.getAbsolutePath() + "." + uuid);

	            log.debug("Copy request to (target file path): " + tempFile.getAbsolutePath());

				if (fileContents.length > 0) {

					if (tempFile.exists() && !tempFile.canWrite()) {
		                Exception exception = new Exception("Temp File [" + tempFile.getAbsolutePath() + "] can't be written!!");   
		                log.error(exception.getMessage());
		    			return exception;
					}

					try {
						fos = new FileOutputStream(tempFile, ((append != null) ? append.booleanValue() : false));	 
						fos.write(fileContents);
						fos.flush();	
					} finally {
						if (fos != null) {
							fos.close();
						}
					}

					currentSize = tempFile.length();

					if (finalSize == null || currentSize == finalSize.longValue()) {

						if (outputFile.exists()) {
							log.debug("File [" + outputFile.getAbsolutePath() + "] already exists.");
							String outputFileMD5 = FileServices.getMD5CheckSum(outputFile.getAbsolutePath());
							log.debug("Existing file [" + outputFile.getAbsolutePath() + "] MD5: " + outputFileMD5);
							String tempFileMD5 = FileServices.getMD5CheckSum(tempFile.getAbsolutePath());
							log.debug("Temp file [" + tempFile.getAbsolutePath() + "] MD5: " + tempFileMD5);
							log.debug("Checking MD5 Files.");							
							if (!outputFileMD5.equals(tempFileMD5)) {
								log.debug("Existing file is NOT the same as the temp file.");									
								if (!outputFile.delete()) {
				                    Exception exception = new Exception("File [" + outputFile.getAbsolutePath() + "] can not be deleted!!!");   
				                    log.error(exception.getMessage());
				        			return exception;
								}
								log.debug("Renaming temp file [" + tempFile.getAbsolutePath() + "] to [" + outputFile.getAbsolutePath() + "]");
								tempFile.renameTo(outputFile);
							} else {
							    log.debug("Existing file is the same as the temp file.");
							    log.debug("Deleting Temp file. [" + tempFile.getAbsolutePath() + "]");
							    tempFile.delete();
							}
						} else {
							log.debug("Renaming temp file [" + tempFile.getAbsolutePath() + "] to [" + outputFile.getAbsolutePath() + "]");
							if (!tempFile.renameTo(outputFile)) {
								tempFile.delete();
							}
						}

					}

				} else if (append == null || !append) {
					if (outputFile.exists()) {
						log.debug("File [" + outputFile.getAbsolutePath() + "] already exists and will be deleted!!.");	
						if (!outputFile.delete()) {
		                    Exception exception = new Exception("File [" + outputFile.getAbsolutePath() + "] can not be deleted!!!");   
		                    log.error(exception.getMessage());
		        			return exception;							
						}
					}
					if (!outputFile.createNewFile()) {
	                    Exception exception = new Exception("File [" + tempFile.getAbsolutePath() + "] can't be written!!");   
	                    log.error(exception.getMessage());
	        			return exception;						
					}
				}

				return Long.valueOf(currentSize);

            }
            catch (Exception e) {
                log.error("Exception thrown in copy.", e);
    			return e;
            }
        }
    }
}
