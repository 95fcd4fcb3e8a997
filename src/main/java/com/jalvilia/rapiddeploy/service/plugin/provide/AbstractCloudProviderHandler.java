/*
 * Base class for cloud provider plugins. It holds the string keys that subclasses use to store
 * instance, image, volume, public IP and running-instance values in plugin data, along with
 * startup timing constants. Only the no-argument init is allowed, and it simply defers to the
 * parent. Every init variant that binds an environment, a project or both throws a
 * RuntimeException, so this kind of plugin can never be tied to a deployment target.
 */
package com.jalvilia.rapiddeploy.service.plugin.provide;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;

import jakarta.inject.Named;

@Named("abstractCloudProviderHandler")
public abstract class AbstractCloudProviderHandler <T> extends AbstractPluginHandler<T> implements IPluginCloudProvider{
	public static final String PLUGINDATA_INSTANCEID = "instanceId";
	public static final String PLUGINDATA_IMAGENAME = "imageName";
	public static final String PLUGINDATA_IMAGEDESCRIPTION = "imageDescription";
	public static final String PLUGINDATA_VOLUMESIZE = "volumeSize";
	public static final String PLUGINDATA_PUBLICIP = "publicIp";
	public static final String PLUGINDATA_RUNNINGINSTANCES = "runningInstances";
	public static final String PLUGINDATA_FILTER_RUNNINGINSTANCES = "runningInstancesFilter";
	public static final String PLUGINDATA_SINGLE_ID_INSTANCES = "singleIdInstances";
	public static final String PLUGINDATA_SINGLE_ID_INSTANCES_FILTER = "singleIdInstancesFilter";
	
	/**
	 * This counts iterations. Paired with the 30000 ms check period, 20 iterations add up to
	 * 600000 ms, or 10 minutes.
	 */
	public static final Integer CLOUD_STARTUP_TIMEOUT_ITERATIONS = 20;
	public static final Integer CLOUD_STARTUP_CHECK_PERIOD = 30000;  //30 seconds
	public static final Integer CLOUD_STARTUP_INIT_PERIOD = 120000;  //2 minutes
	
	private static final long serialVersionUID = 8613872462324158694L;
	/**
	 * Platform line separator, read once when the class loads and visible to subclasses for
	 * building multi-line text.
	 */
	protected static final String newline = System.getProperty("line.separator");
	
	@Override
	public void init() {
		super.init();
	}

	/**
	 * Throws unconditionally, so any caller that tries to scope a cloud provider to an environment
	 * fails at once instead of running with a target it ignores.
	 */
	@Override
	public void init(Environment environment) {
		throw new RuntimeException("Cannot specify an environment for cloud provider plugins");
	}

	@Override
	public void init(Project project) {
		throw new RuntimeException("Cannot specify a project for cloud provider plugins");
	}

	@Override
	public void init(Project project, Environment environment) {
		throw new RuntimeException("Cannot specify a project and environment for cloud provider plugins");
	}
	
}
