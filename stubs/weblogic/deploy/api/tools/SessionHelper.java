// Stand-in for the WebLogic deploy API (not on Maven Central): hands out the deployment manager of the stand-in
// domain (DomainDeploymentManager) named by DOMAIN_HOME.
package weblogic.deploy.api.tools;

import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;

import weblogic.deploy.api.spi.WebLogicDeploymentManager;

public class SessionHelper {

	public static WebLogicDeploymentManager getRemoteDeploymentManager(String protocol, String host, String port, String user,
			String password) throws DeploymentManagerCreationException {
		return DomainDeploymentManager.connect(protocol + "://" + host + ":" + port);
	}
}
