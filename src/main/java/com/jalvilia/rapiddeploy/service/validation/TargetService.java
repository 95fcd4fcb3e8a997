package com.jalvilia.rapiddeploy.service.validation;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;

import java.util.Collection;
import java.util.List;

public interface TargetService {

	ViewNode buildTargetsTreeView(String title, Collection<JobRequest> latestDeployments, ViewFilter filter);

	List<Message> promoteChanges(PromoteEnvironmentConfig promoteEnvironmentConfig);

	/** Saves the target's dictionary values in the project's data dictionary through its SCM. */
	void saveTargetDataDictionary(String targetName, Project project, List<EnvironmentProperty> dataDictionaryProperties);

	/** Same, into the given dictionary, without an SCM operation (the caller checks it in). */
	void saveTargetDataDictionaryNoSCM(DataDictionary dataDictionary, String targetName, List<EnvironmentProperty> dataDictionaryProperties);
}
