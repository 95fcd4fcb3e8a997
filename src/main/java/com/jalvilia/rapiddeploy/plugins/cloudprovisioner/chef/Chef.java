/*
 * Implements the Chef integration plug-in: the init methods fill the shared chefDomain settings
 * object through the base handler, the save path persists plug-in data and re-maps it into
 * chefDomain, and the build methods hand those settings to ChefUtils to produce cookbooks. Every
 * build method and both isBuild*Enabled checks read chefDomain, so one of the init methods must
 * run before them. Only dependency and recipe building can report themselves enabled, and both
 * follow the chefIntegration flag. Integrate, deploy and integrate-all report disabled.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.chef;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginIntegration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.chef.utils.ChefUtils;
import com.jalvilia.rapiddeploy.service.integration.AbstractIntegrationHandler;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Chef extends AbstractIntegrationHandler<ChefDomain> implements IPluginIntegration {

    private static final long serialVersionUID = 3774397163457078326L;
    private static final Log log = LogFactory.getLog(Chef.class);

    // Local resources
    private ChefDomain chefDomain;

    //~--- Methods --------------------------------------------------------------------------------

    @Override
    public String getPluginName() {
        // Yields for example "Chef (v5.1.0)". init() also uses this name and the version to look
        // up stored plug-in data, so changing the version changes which stored record is found.
        return "Chef" + " (v" + getPluginVersion() + ")";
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
    public void init(
            Server server) {

        // This overload gets chefDomain only from the base handler for the given server and makes
        // no loadPluginData call of its own.
        chefDomain = super.init(server, ChefDomain.class);

        if (log.isDebugEnabled()) {

            log.debug("Chef integration enabled: " + chefDomain.getChefIntegration());

        }

    }

    @Override
    public String getIconResourceName() {

        return "image/cloud/opscode_64.png";
    }

    @Override
    public String getThumbnailResourceName() {

        return "image/cloud/opscode_24.png";
    }

    @Override
    public void init() {

        // Load any stored plug-in data into the domain object
        chefDomain = super.init(ChefDomain.class);
        // The lookup is keyed by plug-in name and version. If it returns null, nothing is stored
        // yet and chefDomain keeps what super.init produced.
        PluginData pd = getIntegrationService().loadPluginData(getPluginName(), getPluginVersion());

        if (pd != null) {

            // The data must be set on the handler first: mapPluginDataToObject takes no data
            // argument, so it copies from what is stored here.
            setPluginData(pd);
            mapPluginDataToObject(ChefDomain.class, chefDomain);

        }

    }

    @Override
    public List<Message> integrate() throws RapidDeployException {

        return null;
    }

    @Override
    public Boolean isIntegrateEnabled() {

        return false;
    }


	@Override
	public List<Message> saveIntegrationConfiguration() throws RapidDeployException {

		List<Message> msgs = new ArrayList<Message>();

		// Save plug-in data
		getIntegrationService().savePluginData(getPluginData());

		// Map values from data to java object
		mapPluginDataToObject(ChefDomain.class, chefDomain);

        // This INFO message is added only after the save and the mapping return. If either throws,
        // the caller gets the exception instead of a message list.
        msgs.add(new Message(Severity.INFO, "Successfully Saved Configuration",
                "Chef configuration has been saved."));

        return msgs;
    }

	@Override
	public Boolean isSaveEnabled() {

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

        log.info("Building Chef cookbook for RapidDeploy dependencies...");

        String[] libsDirs;
        // Both library-directory constants of RapidDeployFileServices are handed to ChefUtils as
        // the sources for the dependency cookbook.
        libsDirs = new String[]{RapidDeployFileServices.LIB_DIR_PROP,RapidDeployFileServices.EXT_LIB_DIR_PROP};

        // workOffline is a Boolean that is unboxed here, so it must be set before building, or a
        // NullPointerException is thrown.
        log.info(chefDomain.getWorkOffline() ? "Working offline, building the cookbook locally...": "Building the recipe and uploading to Chef server...");


        // Cookbook name, version and workspace path all come from the saved settings. The result
        // string from ChefUtils is logged and returned unchanged.
        String result = ChefUtils.generateDependencyRecipe(chefDomain.getDependencyCookbookName(), libsDirs,
                chefDomain.getVersion(), chefDomain.getChefWorkspacePath(), "Contains the necessary libraries for rapiddeploy tasks", chefDomain.getWorkOffline(), log);

        log.info("Cookbook building finished with the following result: "+ result);

        return result;
    }


	@Override
	public Boolean isBuildDependenciesEnabled() {
		// Follows the saved chefIntegration flag. It returns null if that flag was never set, and
		// fails if chefDomain has not been initialized.
		return this.chefDomain.getChefIntegration();

	}

    @Override
    public String buildRecipes(Project project, List<String> environments, Integer version, String environmentToExtract, String recipeName, String cookbookName) {

        log.info("Building Chef cookbook for RapidDeploy project "+project.getName()+" ...");

        log.info(chefDomain.getWorkOffline() ? "Working offline, building the cookbook locally...": "Building the recipe and uploading to Chef server...");

        // Only the workspace path, the dependency cookbook name and the offline flag come from the
        // settings. Project, environments, version and naming are supplied by the caller.
        String result = ChefUtils.generateProjectRecipes(project, environments, version, chefDomain.getChefWorkspacePath(), chefDomain.getDependencyCookbookName(), chefDomain.getWorkOffline(),
                environmentToExtract, recipeName, cookbookName, log);

        log.info("Cookbook building finished with the following result: "+ result);

        return result;
    }



    @Override
    public Boolean isBuildRecipesEnabled() {
        return this.chefDomain.getChefIntegration();

    }

    @Override
    public Boolean isRafIntegration() {
        return false;
    }

    /**
     * These three flags identify which kind of integration this plug-in is. Only the Chef flag
     * returns true.
     */
    @Override
    public Boolean isChefIntegration() {
        return true;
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

    public ChefDomain getChefDomain() {
        return chefDomain;
    }

    /**
     * Replacing the domain changes the settings that every later build and enabled check reads.
     */
    public void setChefDomain(ChefDomain chefDomain) {
        this.chefDomain = chefDomain;
    }
}
