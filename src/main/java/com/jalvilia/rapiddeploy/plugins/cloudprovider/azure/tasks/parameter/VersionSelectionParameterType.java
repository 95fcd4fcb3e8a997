/*
 * Offers autocompletion of image version strings for a task parameter. getVersions reads nine task
 * parameter values: profile, credentials, resource group, publisher, offer and SKU. It compares
 * them with fields inherited from the superclass and reloads from Azure only when nothing is
 * cached or a value differs. Versions are looked up only when the resource group, publisher, offer
 * and SKU are all non-blank; otherwise an empty list is cached for that combination. complete
 * copies the cached list and, for a non-blank query, filters the copy with a StartWithPredicate
 * built from the query.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.parameter;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureResourceGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VersionSelectionParameterType extends AbstractAzureSelectionParameterType {
    private static final long serialVersionUID = 5520281266834125552L;
    private static final Log log = LogFactory.getLog(VersionSelectionParameterType.class);

    /**
     * Versions from the last load; null until the first call to getVersions, which uses null to
     * force a load.
     */
    private List<String> versions;

    @Override
    public List<String> complete(final String query) {
        if ( log.isDebugEnabled() )
            log.debug("complete -> query: " + query);

        // The copy keeps CollectionUtils.filter, which removes in place, from shrinking the cached
        // list for later queries.
        final List<String> versions = new ArrayList<>(getVersions());
        if ( StringUtils.isNotBlank(query) )
            CollectionUtils.filter(versions, new StartWithPredicate(query));
        return versions;
    }

    private List<String> getVersions() {
        final String taskAzureProfile = getTaskParameterValue("azureProfileParameterName");
        final String taskSubscriptionId = getTaskParameterValue("subscriptionIdParameterName");
        final String taskApplicationId = getTaskParameterValue("applicationIdParameterName");
        final String taskDirectoryId = getTaskParameterValue("directoryIdParameterName");
        final String taskSecretKey = getTaskParameterValue("secretKeyParameterName");
        final String taskResourceGroupName = getTaskParameterValue("resourceGroupParameterName");
        final String taskPublisherName = getTaskParameterValue("publisherParameterName");
        final String taskOfferName = getTaskParameterValue("offerParameterName");
        final String taskSkuName = getTaskParameterValue("skuParameterName");

        // The cache key is all nine values compared case-sensitively, with two nulls counting as
        // equal; a change to any one of them, for example the SKU, triggers a fresh lookup.
        if ( versions == null || !Strings.CS.equals(taskAzureProfile, azureProfile) || !Strings.CS.equals(taskSubscriptionId, subscriptionId) || !Strings.CS.equals(taskApplicationId, applicationId) || !Strings.CS.equals(taskDirectoryId, directoryId) || !Strings.CS.equals(taskSecretKey, secretKey) || !Strings.CS.equals(taskResourceGroupName, resourceGroupName) || !Strings.CS.equals(taskPublisherName, publisherName) || !Strings.CS.equals(taskOfferName, offerName) || !Strings.CS.equals(taskSkuName, skuName)) {
            azureProfile = taskAzureProfile;
            subscriptionId = taskSubscriptionId;
            applicationId = taskApplicationId;
            directoryId = taskDirectoryId;
            secretKey = taskSecretKey;
            resourceGroupName = taskResourceGroupName;
            publisherName = taskPublisherName;
            offerName = taskOfferName;
            skuName = taskSkuName;
            // The key fields are updated and the list reset before any remote call, so a failed
            // lookup leaves an empty list cached for these nine values until one of them changes.
            versions = new ArrayList<>();
            try {
                // The manager is built even when the check below will skip the lookup, so a
                // failure to build it is still caught and logged as an error.
                final ComputeManager manager = buildComputeManager();
                // Example: with a resource group, publisher and offer set but a blank SKU, nothing
                // is queried and the empty list is returned and cached.
                if (StringUtils.isNotBlank(resourceGroupName) && StringUtils.isNotBlank(publisherName) && StringUtils.isNotBlank(offerName) && StringUtils.isNotBlank(skuName)) {
                    AzureResourceGroupDao resourceGroup = AzureUtils.getResourceGroup(manager, resourceGroupName);
                    List<String> listVersions = AzureUtils.listVersions(manager, resourceGroup, publisherName, offerName, skuName);
                    for (String version : listVersions)
                        versions.add(version);
                }
            }
            catch (RapidDeployException e) {
            	log.debug(e.getMessage(), e);
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return versions;
    }
}
