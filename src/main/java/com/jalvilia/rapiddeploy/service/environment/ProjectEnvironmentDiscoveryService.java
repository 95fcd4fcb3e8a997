package com.jalvilia.rapiddeploy.service.environment;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;

import java.util.List;

public interface ProjectEnvironmentDiscoveryService {

	/** Adds what it finds to the messages. */
	void discoverSingleTarget(String targetName, Project project, List<Message> msgs);
}
