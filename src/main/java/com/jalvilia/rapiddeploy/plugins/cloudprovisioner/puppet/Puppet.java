/*
 * Registers Puppet as an integration plugin whose only working operation is saving its
 * configuration. init obtains a PuppetDomain from the base handler, then loads any stored plugin
 * data for this name and version and copies it onto that domain. saveIntegrationConfiguration
 * persists the current plugin data and copies it onto the domain again, so the two stay in step.
 * The integrate, deploy, build and integrate-all hooks report themselves disabled and return null,
 * as does createOrUpdateProject.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.puppet;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginIntegration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.integration.AbstractIntegrationHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Puppet extends AbstractIntegrationHandler<PuppetDomain> implements IPluginIntegration{

	private static final long serialVersionUID = 7739419322135618099L;
	private static final Log log = LogFactory.getLog(Puppet.class);
	/**
	 * Configuration object filled from plugin data; it is null until init assigns it, and it is
	 * refreshed after each save.
	 */
	private PuppetDomain puppetDomain;

	@Override
	public String getPluginName() {
		// The version is part of the name, giving "Puppet (v5.1.0)". init passes this name
		// together with the version to loadPluginData, so changing getPluginVersion changes which
		// saved data is found.
		return "Puppet (v" + getPluginVersion() + ")";
	}

	@Override
	public PluginType getPluginType() {
		return PluginType.integration;
	}

	@Override
	public String getPluginVersion() {
		return "5.1.0";
	}

	@Override
	public String getIconResourceName() {
		return "image/cloud/puppet_64.png";
	}

	@Override
	public String getThumbnailResourceName() {
		return "image/cloud/puppet_24.png";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init() {
		// The base handler supplies the domain instance first, so stored values are copied onto an
		// object that already exists.
		puppetDomain = super.init(PuppetDomain.class);
		
		PluginData pd = this.getIntegrationService().loadPluginData(this.getPluginName(),this.getPluginVersion());
		// When nothing is stored for this name and version, pd is null and the domain keeps the
		// values super.init gave it.
		if (pd != null){
			setPluginData(pd);
			mapPluginDataToObject(PuppetDomain.class, puppetDomain);
		}
		log.debug("Puppet plugin initialized.");
	}

	@Override
	public List<Message> integrate() throws RapidDeployException {
		// Disabled through isIntegrateEnabled, so no messages are produced.
		return null;
	}

	@Override
	public Boolean isIntegrateEnabled() {
		return false;
	}

	@Override
	public List<Message> saveIntegrationConfiguration() throws RapidDeployException {
		List<Message> msgs = new ArrayList<>();
		// Persisting first and then re-mapping keeps puppetDomain in line with exactly what was
		// stored.
		this.getIntegrationService().savePluginData(getPluginData());
		mapPluginDataToObject(PuppetDomain.class, puppetDomain);
		msgs.add(new Message(Severity.INFO,"Configuration saved successfully","Puppet configuration has been saved."));
		return msgs;
	}

	@Override
	public Boolean isSaveEnabled() {
		// The only enabled-flag in this class that returns true.
		return true;
	}

	@Override
	public List<Message> deployActions() throws RapidDeployException {
		return null;
	}

	@Override
	public Boolean isDeployEnabled() {
		return false;
	}

	@Override
	public List<Message> createOrUpdateProject(String userName, Project rdProject, List<Message> msgs) throws RapidDeployException {
		return null;
	}

	@Override
	public String buildDependencies() {	
		return null;
	}

	@Override
	public Boolean isBuildDependenciesEnabled() {
		return false;
	}

	@Override
	public String buildRecipes(Project project,
			List<String> environments, Integer version, String environmentToExtract, String recipeName, String cookbookName) {
		return null;
	}

	@Override
	public Boolean isBuildRecipesEnabled() {
		return false;
	}
	
	@Override
	public Boolean isRafIntegration() {
		return false;
	}
	
	@Override
	public Boolean isChefIntegration() {
		return false;
	}

	@Override
	public Boolean isAwsIntegration() {
		return false;
	}

	@Override
	public List<Message> integrateAll() throws RapidDeployException {
		return null;
	}

	@Override
	public Boolean isIntegrateAllEnabled() {
		return false;
	}	

}
