/*
 * Supplies autocomplete suggestions for an SSH public key choice, listing key names within the
 * resource group named in a task parameter or, when that is blank, without one. complete filters a
 * copy of the cached names by the query, and getSshPublicKeyNames reloads them only when no list
 * exists or when one of six task parameter values differs from the copy kept in inherited fields.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.parameter;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSshPublicKeyDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SshPublicKeySelectionParameterType extends AbstractAzureSelectionParameterType {

	
	private static final long serialVersionUID = 5520281266834125552L;
	private static final Log log = LogFactory.getLog(SshPublicKeySelectionParameterType.class);
	/**
	 * Cached key names, null before the first lookup.
	 */
	private List<String> sshPublicKeyNames;

	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}
		// Copying keeps the prefix filter from removing names from the cache; a blank or null
		// query returns them all.
		List<String> sshPublicKeyNames = new ArrayList<>(getSshPublicKeyNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(sshPublicKeyNames, new StartWithPredicate(query));
		}
		return sshPublicKeyNames;
	}

	private List<String> getSshPublicKeyNames() {
		String taskAzureProfile = getTaskParameterValue("azureProfileParameterName");
		String taskSubscriptionId = getTaskParameterValue("subscriptionIdParameterName");
		String taskApplicationId = getTaskParameterValue("applicationIdParameterName");
		String taskDirectoryId = getTaskParameterValue("directoryIdParameterName");
		String taskSecretKey = getTaskParameterValue("secretKeyParameterName");
		String taskResourceGroupName = getTaskParameterValue("resourceGroupParameterName");
		// Case-sensitive, null-safe comparison; setting or clearing the resource group switches
		// which listing call the next reload uses.
		if (sshPublicKeyNames == null
				|| !Strings.CS.equals(taskAzureProfile, azureProfile)
				|| !Strings.CS.equals(taskSubscriptionId, subscriptionId)
				|| !Strings.CS.equals(taskApplicationId, applicationId)
				|| !Strings.CS.equals(taskDirectoryId, directoryId)
				|| !Strings.CS.equals(taskSecretKey, secretKey)
				|| !Strings.CS.equals(taskResourceGroupName, resourceGroupName)
				) {
			azureProfile = taskAzureProfile;
			subscriptionId = taskSubscriptionId;
			applicationId = taskApplicationId;
			directoryId = taskDirectoryId;
			secretKey = taskSecretKey;
			resourceGroupName = taskResourceGroupName;
			// Reset before loading, so a caught exception leaves an empty cached list until a
			// compared value changes.
			sshPublicKeyNames = new ArrayList<>();
			try {
				ComputeManager manager = buildComputeManager();
				Collection<AzureSshPublicKeyDao> keys = new ArrayList<>();
				if(StringUtils.isNotBlank(resourceGroupName)) {
					keys = AzureUtils.listSshPublicKeys(manager, AzureUtils.getResourceGroup(manager, resourceGroupName));
				} else {
					// Blank covers null, empty and whitespace-only group names; the listing call
					// without a resource group is used for all of them.
					keys = AzureUtils.listSshPublicKeys(manager);
				}
				for(AzureSshPublicKeyDao key : keys) {
					sshPublicKeyNames.add(key.getName());
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return sshPublicKeyNames;
	}
	
}
