// Stand-in for the WebLogic deploy API (not on Maven Central); DomainDeploymentManager implements it.
package weblogic.deploy.api.spi;

import java.io.File;

import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.ProgressObject;

public interface WebLogicDeploymentManager extends DeploymentManager {

	String getDomain();

	ProgressObject distribute(Target[] targets, File archive, File plan, DeploymentOptions options);

	ProgressObject deploy(Target[] targets, File archive, File plan, DeploymentOptions options);

	ProgressObject activate(TargetModuleID[] modules, File archive, File plan, DeploymentOptions options);
}
