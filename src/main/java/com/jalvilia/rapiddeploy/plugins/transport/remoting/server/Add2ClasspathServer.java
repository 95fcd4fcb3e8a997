package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.lang.ClasspathUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;

public class Add2ClasspathServer extends AbstractAgentService {
    private static final Log log = LogFactory.getLog(Add2ClasspathServer.class);

    public void setupServer(String locatorURI, String sslLocationURI) throws Exception {
        super.setupServer(locatorURI, sslLocationURI);
        ServerInvocationHandler invocationHandler = new RapidDeployAdd2ClasspathHandler();
        addInvocationHandler("RapidDeployAdd2ClasspathHandler", invocationHandler);
    }

    public static class RapidDeployAdd2ClasspathHandler extends SecureServerInvocationHandler {
        public static final String SUBSYSTEM_ID = "RapidDeployAdd2ClasspathHandler";

        @Override
		public Object secureInvoke(InvocationRequest invocation) throws Throwable {
			try {

				HashMap<String, Object> sendPayload = (HashMap<String, Object>) invocation.getParameter();
				String filePath = (String)sendPayload.get("filePath");
                Boolean agentComponent = (Boolean) sendPayload.get("agentComponent");

                File libFile = new File(filePath);
                if (agentComponent) {
                    if ((new File(AbstractAgentService.getAgentExtLibPath())).exists()
                            && !RapidDeployFileServices.isPluginJarFile(libFile) && !RapidDeployFileServices.isTaskJarFile(libFile)) {
                        libFile = new File(AbstractAgentService.getAgentExtLibPath() + File.separator + libFile.getName());
                    } else {
                        libFile = new File(AbstractAgentService.getAgentLibPath() + File.separator + libFile.getName());
                    }
                    log.debug("Agent component: " + libFile.getAbsolutePath());
                }

                if (!libFile.exists()) {
                    Exception exception = new Exception("Lib File [" + libFile.getAbsolutePath() + "] does not exist!!");					
                    log.error(exception.getMessage());
                    return exception;
                }

				try {
                    log.debug("Adding file [" + libFile.getAbsolutePath() + "] to classpath.");					
					ClassLoader classloader = getClass().getClassLoader();
					if (!ClasspathUtils.isAlreadyAdded(libFile, classloader)) {
						ClasspathUtils.addFile(libFile, classloader);
                        log.debug("File [" + libFile.getAbsolutePath() + "] was added to classpath.");
					} else {
						log.debug("File [" + libFile.getAbsolutePath() + "] already added to classpath.");
					}
				} catch (Exception ex) {
					log.error(ex.getMessage());
					return ex;
				}

				return 0;
			} catch (Exception e) {
				log.error("Exception thrown in copy.", e);
				return e;
			}

		}

    }

}
