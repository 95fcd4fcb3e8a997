/*
 * Imports every EC2 instance in the configured region as a server, using the stored access key,
 * secret key and endpoint from the plugin's domain object. integrate and integrateAll both check
 * the credentials, resolve the region id and hand off to importFromAws. That method builds one Aws
 * cloud-provider plugin and one shared map of plugin values, then fills a Server for each instance
 * and registers it through the server service. Either init method must run first, because it fills
 * awsImporterDomain, which every later call reads.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.importer;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginIntegration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.Aws;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.dao.Ec2Instance;
import com.jalvilia.rapiddeploy.service.integration.AbstractIntegrationHandler;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AwsImporter extends AbstractIntegrationHandler<AwsImporterDomain> implements IPluginIntegration {

    private static final long serialVersionUID = 3414860768799203086L;
    private static final Log log = LogFactory.getLog(AwsImporter.class);

    /**
     * Filled by either init method and refilled by saveIntegrationConfiguration. Every import
     * reads its credentials, endpoint and naming pattern from here, so it is null until init runs.
     */
    private AwsImporterDomain awsImporterDomain;

    public String getPluginName() {
        // Gives "AWS Importer (v5.1.1)". init passes this together with the version to
        // loadPluginData, so changing either string changes which stored configuration is found.
        return "AWS Importer" + " (v" + getPluginVersion() + ")";
    }

    @Override
    public PluginType getPluginType() {
        return PluginType.integration;
    }

    @Override
    public String getPluginVersion() {
        return "5.1.1";
    }

    public void init(Server server) {
        // Binds the domain object to the given server through the base class. No stored plugin
        // data is loaded here, unlike the no-argument init.
        awsImporterDomain = super.init(server, AwsImporterDomain.class);
    }

    public void init() {
        awsImporterDomain = super.init(AwsImporterDomain.class);
        // Stored data is looked up by plugin name and version. When nothing is stored, the domain
        // object keeps whatever the base init produced.
        final PluginData pd = getIntegrationService().loadPluginData(getPluginName(), getPluginVersion());
        if (pd != null) {
            setPluginData(pd);
            mapPluginDataToObject(AwsImporterDomain.class, awsImporterDomain);
        }
    }

    @Override
    public String getIconResourceName() {
        return "image/cloud/aws_64.png";
    }

    @Override
    public String getThumbnailResourceName() {
        return "image/cloud/aws_24.png";
    }

    @Override
    public Boolean isAwsIntegration() {
        return true;
    }

    @Override
    public Boolean isChefIntegration() {
        return false;
    }

    @Override
    public Boolean isRafIntegration() {
        return false;
    }

    @Override
    public Boolean isIntegrateEnabled() {
        return true;
    }

    @Override
    public List<Message> integrate() throws RapidDeployException {
        final String accessKey = awsImporterDomain.getAccessKey();
        // The domain holds the secret key in encrypted form and it is decrypted only here. The
        // blank check below runs on the decrypted value.
        final String secretKey = PluginServiceHelper.decryptValue("secretKey", awsImporterDomain.getSecretKey());
        if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
            throw new RapidDeployException("AWS account's Access Key and Secret Key are required to perform this action!");
        }

        // Turns the configured endpoint name into a region id. The id is used only to list
        // instances, while the endpoint name itself is copied into each server's plugin data.
        final String regionId = AWSUtils.getRegionIdByName(awsImporterDomain.getClientEndpoint());

        try {
            return importFromAws(accessKey, secretKey, regionId);
        } catch (CloudProviderException e) {
            throw new RapidDeployException(e);
        }
    }

    @Override
    public Boolean isIntegrateAllEnabled() {
        return true;
    }

    @Override
    public List<Message> integrateAll() throws RapidDeployException {
        // Same checks and import as integrate, but the messages are copied into a fresh list
        // before returning.
        final List<Message> msgs = new ArrayList<>();

        final String accessKey = awsImporterDomain.getAccessKey();
        final String secretKey = PluginServiceHelper.decryptValue("secretKey", awsImporterDomain.getSecretKey());
        if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
            throw new RapidDeployException("AWS account's Access Key and Secret Key are required to perform this action!");
        }

        final String regionId = AWSUtils.getRegionIdByName(awsImporterDomain.getClientEndpoint());

        try {
            msgs.addAll(importFromAws(accessKey, secretKey, regionId));
        } catch (CloudProviderException e) {
            throw new RapidDeployException(e);
        }

        return msgs;
    }

    /**
     * Returns the messages from createServer for each imported instance. The list is empty when
     * the region has no instances. One Aws plugin, one value map and one default transport handler
     * are shared by all servers. Each pass overwrites the per-instance keys and then takes the XML
     * snapshot, so the order of steps inside the loop matters.
     */
    private List<Message> importFromAws(final String accessKey, final String secretKey, final String regionId) throws CloudProviderException {
        final List<Message> messages = new ArrayList<>();

        log.debug("Getting an instance of the AWS plugin and populate the basic plugin fields.");
        final Aws awsPlugin = new Aws();
        awsPlugin.init();
        Map<String, String> pluginDataValues = new HashMap<String, String>();
        pluginDataValues.put("accessKey", accessKey);
        // The secret key is stored in its undecrypted form from the domain. The decrypted key is
        // used only for the listing call below.
        pluginDataValues.put("secretKey", awsImporterDomain.getSecretKey());
        pluginDataValues.put("clientEndpoint", awsImporterDomain.getClientEndpoint());

        final IPluginService pluginService = PluginServiceFactory.createPluginService();
        // Looked up once and assigned to every imported server as its transport.
        final AbstractTransportHandler<?> defaultTransportHandler = (AbstractTransportHandler<?>) pluginService.getDefaultPluginByType(PluginType.transport);

        log.debug("Listing all EC2 instances from region [" + regionId + "]");
        final Map<String, Ec2Instance> instances = AWSUtils.listEc2InstancesExtendedData(accessKey, secretKey, regionId);
        for (String instanceId : instances.keySet()) {
            log.info("Populate RapidDeploy server with EC2 instance [" + instanceId + "] details.");
            final Ec2Instance instanceData = instances.get(instanceId);
            Server server = new Server();

            // Populate server fields from EC2 instance
            log.debug("Generating the server displayname by the pattern provided: " + awsImporterDomain.getServerNamingPattern());
            String serverDisplayName = generateServerName(awsImporterDomain.getServerNamingPattern(), instanceData);
            server.setDisplayname(serverDisplayName);
            // A server with no public IP gets the literal hostname "host".
            server.setHostname(StringUtils.isNotBlank(instanceData.getPublicIp()) ? instanceData.getPublicIp() : "host");
            server.setProduct(instanceData.getPlatform().toUpperCase());
            server.setSelectedCloudProviderPluginName(new Aws().getPluginName());
            // The check is not case-sensitive because the platform is lowercased first. For
            // example, "Windows" contains "win" and gives C:\temp, while "Linux/UNIX" gives /tmp.
            server.setBuildStore(instanceData.getPlatform().toLowerCase().contains("win") ? "C:\\temp" : "/tmp");

            // Populate AWS unique plugin fields from EC2 instance
            log.debug("Setting unique AWS plugin data for the server [" + server.getDisplayname() + "]");
            // The instance's display name is stored under instanceId. These three keys change on
            // every pass, while the account keys set above stay the same.
            pluginDataValues.put("instanceId", instanceData.getInstanceDisplayName());
            pluginDataValues.put("keyName", instanceData.getKeyName());
            pluginDataValues.put("securityGroup", instanceData.getSecurityGroup());
            // The map is applied to the shared plugin right before updateXmlfromPlugin. That way
            // each server's XML captures this instance's values and not those of the next one.
            awsPlugin.getPluginData().setPluginDataValues(pluginDataValues, true);

            // Set the plugin handlers for the server
            log.debug("Setting Cloud Provider plugin [" + awsPlugin.getPluginName() + "]");
            server.setCloudProviderHandler(awsPlugin);
            server.setSelectedCloudProviderPluginName(awsPlugin.getPluginName());
            log.debug("Setting default Transport plugin [" + defaultTransportHandler.getPluginName() + "]");
            server.setTransportHandler(defaultTransportHandler);
            server.setSelectedTransportPluginName(defaultTransportHandler.getPluginName());

            // Convert to XML and add to the list
            log.debug("Updating the server plugin XML information.");
            // Captures both plugins' current data into the server, so later changes to the shared
            // plugin do not affect a server that has already been created.
            server.updateXmlfromPlugin(awsPlugin);
            server.updateXmlfromPlugin(defaultTransportHandler);
            messages.addAll(getServerService().createServer(server));
        }

        return messages;
    }

    /**
     * Generate a server name by pattern, given an instance's details.
     * @param serverNamePattern The naming pattern; a default name is used when blank.
     * @param instanceData The EC2 instance's details.
     * @return The generated server name.
     */
    private String generateServerName(String serverNamePattern, Ec2Instance instanceData) {
        // With a pattern, each placeholder is replaced wherever it appears. For example,
        // "web-@@name@@-@@id@@" with name "api" and id "i-123" gives "web-api-i-123". A blank
        // pattern gives "AWS_EC2_i-123".
        if (StringUtils.isNotBlank(serverNamePattern)) {
            serverNamePattern = serverNamePattern.replaceAll("@@id@@", instanceData.getInstanceId());
            serverNamePattern = serverNamePattern.replaceAll("@@name@@", instanceData.getInstanceName());
            // @@region@@ is filled from the instance's availability zone, not from the configured
            // region.
            serverNamePattern = serverNamePattern.replaceAll("@@region@@", instanceData.getAvailabilityZone());
        } else {
            serverNamePattern = "AWS_EC2_" + instanceData.getInstanceId();
        }
        return serverNamePattern;
    }

    @Override
    public Boolean isSaveEnabled() {
        return true;
    }

    @Override
    public List<Message> saveIntegrationConfiguration() throws RapidDeployException {
        final List<Message> msgs = new ArrayList<>();

        // The configuration is saved first and then mapped back into the domain object. This way
        // the next integrate call uses the values that were just saved.
        this.getIntegrationService().savePluginData(this.getPluginData());
        mapPluginDataToObject(AwsImporterDomain.class, awsImporterDomain);

        msgs.add(new Message(Severity.INFO, "Successfully Saved Configuration", "AWS configuration has been saved."));

        return msgs;
    }

    @Override
    public List<Message> createOrUpdateProject(final String userName, final Project rdProject, final List<Message> msgs) throws RapidDeployException {
        // Not implemented
        return null;
    }

    @Override
    public Boolean isDeployEnabled() {
        return false;
    }

    @Override
    public List<Message> deployActions() throws RapidDeployException {
        // Not implemented
        return null;
    }

    @Override
    public Boolean isBuildDependenciesEnabled() {
        return false;
    }

    @Override
    public String buildDependencies() {
        // not implemented
        return null;
    }

    @Override
    public String buildRecipes(Project project, final List<String> environments, final Integer version, final String environmentToExtract, final String recipeName, final String cookbookName) {
        return null;
    }

    @Override
    public Boolean isBuildRecipesEnabled() {
        return false;
    }
}
