package com.jalvilia.rapiddeploy.domain.deploy.lib;

import java.util.List;

/**
 * Resource data that holds a list of resources (data sources, queues, topics, URL endpoints).
 */
public interface ResourceLibrary {

	List<?> getResources();
}
