// Stand-in for the WebLogic deploy API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package weblogic.deploy.api.tools;

import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;

import weblogic.deploy.api.spi.WebLogicDeploymentManager;

public class SessionHelper {

	public static WebLogicDeploymentManager getRemoteDeploymentManager(String protocol, String host, String port, String user,
			String password) throws DeploymentManagerCreationException {
		throw new DeploymentManagerCreationException("The WebLogic deploy API (weblogic.jar) is required");
	}
}
