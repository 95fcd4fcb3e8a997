package com.jalvilia.rapiddeploy.service.plugin.hostname;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.provide.CloudProviderHandlerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The hosts a server stands for. A cloud server stands for its cloud instances: their names, or
 * with resolve the host names the cloud gives them now.
 */
public class ServerHostnameHelper {

	private ServerHostnameHelper() {
	}

	public static List<String> getHostnames(Server server, boolean resolve) {
		if (StringUtils.isBlank(server.getSelectedCloudProviderPluginName())) {
			return server.getHostnames();
		}
		IPluginCloudProvider cloudProvider = server.getCloudProviderHandler() != null ? server.getCloudProviderHandler()
				: CloudProviderHandlerFactory.getCloudProviderImpl(server);
		List<String> hostnames = new ArrayList<String>();
		try {
			for (String instanceName : cloudProvider.getCloudInstanceNames()) {
				hostnames.add(resolve ? cloudProvider.getCloudHostName(instanceName) : instanceName);
			}
		} catch (CloudProviderException e) {
			throw new RapidDeployException("Unable to get the cloud hosts of server [" + server.getDisplayname() + "]: " + e.getMessage(), e);
		}
		return hostnames;
	}
}
