package com.jalvilia.rapiddeploy.service.deploy;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ArcNode;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import java.util.Collection;
import java.util.List;

public interface DeploymentPackageService {

	/** A null deployment package makes a new one from the project's current state. */
	List<Message> createDeploymentPackage(String projectName, DeploymentPackage deploymentPackage);

	DeploymentPackage createNewDeploymentPackage(String projectName, UserDetail user, MessageListLog messageLog, boolean waitForCompletion);

	List<Message> updateDeploymentPackageInfo(String projectName, DeploymentPackage deploymentPackage);

	List<Message> deleteDeploymentPackage(String projectName, DeploymentPackage deploymentPackage);

	/** Server and environment may be null. */
	List<Message> fetchDeploymentPackages(String projectName, String serverName, String environmentName);

	List<String> listDeploymentPackageNames(String projectName, boolean liveOnly);

	List<EnvironmentProperty> loadLateProperties(String projectName, String targetName, String packageName);

	List<EnvironmentProperty> loadLatePropertiesFromLatestPackage(String projectName, String targetName);

	ViewNode buildVersionsTreeView(String title, Collection<JobRequest> latestDeployments, ViewFilter filter);

	ArcNode[] buildExpectedDependenciesArcView();
}
