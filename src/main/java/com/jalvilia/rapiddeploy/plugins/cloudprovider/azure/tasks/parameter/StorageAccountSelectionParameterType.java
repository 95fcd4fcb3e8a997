/*
 * Offers autocompletion of storage account names for a task parameter. getStorageAccountNames
 * reads five task parameter values and compares them with the profile and credential fields
 * inherited from the superclass. It reloads the names from Azure only when nothing is cached yet
 * or one of those values has changed, and otherwise reuses the cached list. complete copies that
 * list and, for a non-blank query, filters the copy with a StartWithPredicate built from the
 * query.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.parameter;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureStorageAccountDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageAccountSelectionParameterType extends AbstractAzureSelectionParameterType {
    private static final long serialVersionUID = 5520281266834125552L;
    private static final Log log = LogFactory.getLog(StorageAccountSelectionParameterType.class);

    /**
     * Names from the last load, reused until the inputs change; null before the first load, and
     * getStorageAccountNames treats null as "must load".
     */
    private List<String> storageAccountNames;

    @Override
    public List<String> complete(final String query) {
        if ( log.isDebugEnabled() )
            log.debug("complete -> query: " + query);

        // Copying matters because CollectionUtils.filter removes entries in place; filtering the
        // cached list directly would leave later queries seeing only what an earlier query kept.
        final List<String> storageAccountNames = new ArrayList<>(getStorageAccountNames());
        // A null or blank query returns every cached name.
        if ( StringUtils.isNotBlank(query) )
            CollectionUtils.filter(storageAccountNames, new StartWithPredicate(query));
        return storageAccountNames;
    }

    private List<String> getStorageAccountNames() {
        final String taskAzureProfile = getTaskParameterValue("azureProfileParameterName");
        final String taskSubscriptionId = getTaskParameterValue("subscriptionIdParameterName");
        final String taskApplicationId = getTaskParameterValue("applicationIdParameterName");
        final String taskDirectoryId = getTaskParameterValue("directoryIdParameterName");
        final String taskSecretKey = getTaskParameterValue("secretKeyParameterName");

        // The cache key is the five values compared case-sensitively; Strings.CS.equals treats two
        // nulls as equal, so unset parameters do not force a reload on every call.
        if ( storageAccountNames == null || !Strings.CS.equals(taskAzureProfile, azureProfile) || !Strings.CS.equals(taskSubscriptionId, subscriptionId) || !Strings.CS.equals(taskApplicationId, applicationId) || !Strings.CS.equals(taskDirectoryId, directoryId) || !Strings.CS.equals(taskSecretKey, secretKey) ) {
            azureProfile = taskAzureProfile;
            subscriptionId = taskSubscriptionId;
            applicationId = taskApplicationId;
            directoryId = taskDirectoryId;
            secretKey = taskSecretKey;
            // The key fields and the empty list are set before calling Azure, so if the listing
            // fails the empty result stays cached until one of the five values changes.
            storageAccountNames = new ArrayList<>();
            try {
                final List<AzureStorageAccountDao> storageAccounts = AzureUtils.listStorageAccounts(buildComputeManager());
                for (AzureStorageAccountDao storageAccount : storageAccounts) {
                    storageAccountNames.add(storageAccount.getName());
                }
            } catch (Exception e) {
                // Failures are logged rather than thrown; the caller gets only the names added
                // before the error, possibly none.
                log.error(e.getMessage(), e);
            }
        }
        return storageAccountNames;
    }
}
