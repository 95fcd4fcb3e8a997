package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;

import java.io.InputStream;
import java.util.List;

/**
 * What every plugin handler offers, whatever its type.
 */
public interface IPluginFunction {

	String getPluginName();

	PluginType getPluginType();

	String getPluginVersion();

	void init();

	void init(Server server);

	void init(Project project);

	void init(Environment environment);

	void init(Project project, Environment environment);

	void init(Resource resource);

	PluginData getPluginData();

	void setPluginData(PluginData pluginData);

	List<Message> validate();

	InputStream getIcon();

	InputStream getThumbnail();

	boolean hasDynamicData();

	Object getDynamicDataByKey(String key);

	boolean isDefaultSelected();
}
