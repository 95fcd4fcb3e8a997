package com.jalvilia.rapiddeploy.service.integration;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginIntegration;
import com.jalvilia.rapiddeploy.service.admin.IntegrationService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

/**
 * Base of the integration plugins: they keep their configuration through the integration service
 * and create servers through the server service.
 */
public abstract class AbstractIntegrationHandler<T> extends AbstractPluginHandler<T> implements IPluginIntegration {

	private static final long serialVersionUID = 1L;

	protected IntegrationService getIntegrationService() {
		return AppContext.get().getBean("integrationService", IntegrationService.class);
	}

	protected ServerService getServerService() {
		return AppContext.get().getBean("serverService", ServerService.class);
	}
}
