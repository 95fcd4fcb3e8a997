/*
 * Configures the generic integration deployment task for ACE. loadResources copies the operation,
 * data root path, configuration file path and search-replace file path from task parameters.
 * loadConfiguration reads a properties file and republishes the ACE broker-name and template-file
 * values under generic integration keys before returning the same Properties object.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.ace;

import com.jalvilia.rapiddeploy.plugins.products.ibm.integration.tasks.DeploymentTask;
import com.jalvilia.rapiddeploy.utilities.config.ConfigurationLoader;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ACEDeploymentTask extends DeploymentTask {
	
	private static final Log log = LogFactory.getLog(ACEDeploymentTask.class);
	
	public ACEDeploymentTask() {
		super();
		this.getRequiredTaskParams().add("aceMaintainOperation");
		this.getRequiredTaskParams().add("aceMaintainDataRootRelativePath");
		this.getRequiredTaskParams().add("configurationPropertyFilePath");
	}
	@Override
	protected void loadResources() throws Exception{
		if (hasRequiredTaskParams()) {
			this.setMaintainOperation(getTaskParameterAsString("aceMaintainOperation"));
			this.setMaintainDataRootRelativePath(getTaskParameterAsString("aceMaintainDataRootRelativePath"));
			this.setConfigurationPropertyFilePath(getTaskParameterAsString("configurationPropertyFilePath"));
			// searchReplacePropertyFilePath is read but not added to the required set, so its
			// absence does not trigger the exception below.
			this.setSearchReplacePropertyFilePath(getTaskParameterAsString("searchReplacePropertyFilePath"));
		} else {
			log.error("Task [ " + this.getTaskName() + " ] ...FAILED... With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}
	}
	@Override
	public void runTask(Map<String,Object> jobParameterMap) throws Throwable
	{
		super.runTask(jobParameterMap);
	}
	@Override
	protected Properties loadConfiguration(File confFile){
		
		Properties configuration = ConfigurationLoader.getCustomProperties(confFile);
		
		// Map the ACE-specific keys onto the generic integration keys
		String inNames = PropertyUtils.getString("ace.broker.names", null, configuration);
		// When ace.broker.names is present, its value is copied verbatim to
		// integration.broker.names and INTEGRATION_PREFIX_KEY is set to "ace.broker.", so
		// per-broker keys keep their ace.broker.<name> form. The original keys stay in place.
		if(inNames != null){
			configuration.put("integration.broker.names", inNames);
			configuration.put("INTEGRATION_PREFIX_KEY", "ace.broker.");
		}
		
		String templateFile = PropertyUtils.getString("ace.template.file", null, configuration);
		// Without either ACE key, the loaded properties are returned unchanged.
		if(templateFile != null){
			configuration.put("integration.template.file", templateFile);
		}
		
		return configuration;
	}
	
}
