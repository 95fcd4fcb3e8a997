package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.repository.plugin.PluginDataSetRepository;
import com.jalvilia.rapiddeploy.service.admin.IntegrationService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.springframework.transaction.annotation.Transactional;

/**
 * The configuration of each integration plugin, kept as a plugin data row of its name and version.
 */
@Named("integrationService")
@Transactional
public class IntegrationServiceImpl implements IntegrationService {

	@Inject
	private PluginDataSetRepository pluginDataSetRepository;

	@Override
	public PluginData loadPluginData(String pluginName, String pluginVersion) {
		PluginDataSet dataSet = pluginDataSetRepository.findPluginDataSetByNameAndVersion(pluginName, pluginVersion);
		return dataSet != null ? dataSet.getPluginData(pluginName, PluginType.integration, null, false) : null;
	}

	@Override
	public void savePluginData(PluginData pluginData) {
		PluginDataSet dataSet = pluginDataSetRepository.findPluginDataSetByNameAndVersion(pluginData.getName(), pluginData.getVersion());
		ProjectPlugins plugins = new ProjectPlugins();
		plugins.getProjectPlugins().add(new ProjectPlugin(pluginData.getName(), PluginType.integration, true, pluginData));
		if (dataSet == null) {
			dataSet = new PluginDataSet();
			dataSet.setPluginName(pluginData.getName());
			dataSet.setPluginVersion(pluginData.getVersion());
			dataSet.setProjectPlugins(plugins);
			pluginDataSetRepository.insert(dataSet);
		} else {
			dataSet.setProjectPlugins(plugins);
			pluginDataSetRepository.save(dataSet);
		}
	}
}
