package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.lang.ClasspathUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;

public class CopyCheckServer extends AbstractAgentService {

    private static final Log log = LogFactory.getLog(CopyCheckServer.class);

    private static Boolean agentAutoUpdate;

    private static Boolean agentIsUpdated = false;

    public static Boolean getAgentIsUpdated() {
        return agentIsUpdated;
    }

    public static void setAgentIsUpdated(Boolean agentIsUpdated) {
        CopyCheckServer.agentIsUpdated = agentIsUpdated;
    }

    public void setupServer(String locatorURI, String sslLocationURI, Boolean agentAutoUpdate) throws Exception {
        super.setupServer(locatorURI, sslLocationURI);
        ServerInvocationHandler invocationHandler = new RapidDeployCopyCheckHandler();
        addInvocationHandler("RapidDeployCopyCheckHandler", invocationHandler);
        log.info("Setting agent auto update status to: " + agentAutoUpdate);
        CopyCheckServer.agentAutoUpdate = agentAutoUpdate;
    }

    public static class RapidDeployCopyCheckHandler extends SecureServerInvocationHandler {
    	public static final String SUBSYSTEM_ID = "RapidDeployCopyCheckHandler";

        @Override
		public Object secureInvoke(InvocationRequest invocation) throws Throwable {
			try {

				HashMap<String, Object> sendPayload = (HashMap<String, Object>) invocation.getParameter();
				String filePath = (String)sendPayload.get("filePath");
				String sourceCkSum = (String)sendPayload.get("ckSum");
                Boolean agentComponent = (Boolean) sendPayload.get("agentComponent");
                String uuid = (String) sendPayload.get("uuid");
				addDeployment(uuid);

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

				log.debug("CopyCheck request for (target file path): " + outputFile.getAbsolutePath()
                        + ", source ckSum: " + sourceCkSum);

				if (agentComponent && !agentAutoUpdate && ClasspathUtils.isAlreadyAdded(outputFile, getClass().getClassLoader())) {
					log.info("Agent component already installed and agentAutoUpdate is false, not copying: "
							+ outputFile.getAbsolutePath());
					return new String("FileNotCopy");
				}

				// if the file is installed and autoUpdate = false = don't update
				// return a new "FileNotCopy" string
				if (agentComponent && !agentAutoUpdate && outputFile.exists()) {
					log.info("Agent component and agentAutoUpdate is false, not copying: " + outputFile.getAbsolutePath());
					return new String("FileNotCopy");
				}

				if (outputFile.exists()) {

					String targetCheckSum = FileServices.getMD5CheckSum(outputFile.getAbsolutePath());

					if (sourceCkSum.equals(targetCheckSum)) {
						log.debug("Source and target files complete MD5 match, file will not be copied:"
								+ outputFile.getAbsolutePath() + ", sourceCkSum: " + sourceCkSum + ", targetCkSum: "
								+ targetCheckSum);
					}

					if (!sourceCkSum.equals(targetCheckSum) && agentComponent && agentAutoUpdate) {

						log.info("Agent component file changed and agentAutoUpdate is true, setting agent update flag to true");
						agentIsUpdated = true;
					}

					return targetCheckSum;
				}

				// If the file does not exist - return FileNotExists
				return new String("FileNotExists");

			} catch (Exception e) {
				log.error("Exception thrown in copy check.", e);
				return e;
			}

    	}
    	
    }

}
