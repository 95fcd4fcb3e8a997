/*
 * Base for autocomplete parameter types that list Azure resources by name. It holds the keys of
 * the sibling task parameters that carry credentials and resource selectors. It also has protected
 * fields where subclasses store the values they last fetched with. Subclasses compare fresh
 * parameter values against these fields to decide whether to refetch. buildComputeManager
 * authenticates with whatever is stored when it is called.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.parameter;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.domain.task.parameter.AbstractParameterType;
import com.jalvilia.rapiddeploy.domain.task.parameter.AutocompleteParameterType;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.io.IOException;

/**
 * Abstract task parameter definition for Azure resources
 * <p/>
 * Implement specific behavior in inheriting classes.
 */
public abstract class AbstractAzureSelectionParameterType extends AbstractParameterType implements AutocompleteParameterType {

	private static final long serialVersionUID = -4102048279339758451L;

	/**
	 * These constants are keys passed to getTaskParameterValue in subclasses; they name the
	 * parameters that hold each input, not the inputs themselves.
	 */
	protected static final String AZURE_PROFILE_PARAMETER_NAME = "azureProfileParameterName";

	protected static final String SUBSCRIPTION_ID_PARAMETER_NAME = "subscriptionIdParameterName";

	protected static final String APPLICATION_ID_PARAMETER_NAME = "applicationIdParameterName";

	protected static final String DIRECTORY_ID_PARAMETER_NAME = "directoryIdParameterName";

	protected static final String SECRET_KEY_PARAMETER_NAME = "secretKeyParameterName";

	protected static final String PUBLISHER_PARAMETER_NAME = "publisherParameterName";

	protected static final String OFFER_PARAMETER_NAME = "offerParameterName";

	protected static final String SKU_PARAMETER_NAME = "skuParameterName";

	protected static final String RESOURCE_GROUP_PARAMETER_NAME = "resourceGroupParameterName";

	protected static final String GALLERY_PARAMETER_NAME = "galleryParameterName";

	protected static final String GALLERY_IMAGE_PARAMETER_NAME = "galleryImageParameterName";

	/**
	 * Holds the inputs of a subclass's last fetch; a change in any field a subclass compares makes
	 * it discard its cached list.
	 */
	protected String azureProfile;

	protected String subscriptionId;

	protected String applicationId;

	protected String directoryId;

	protected String secretKey;

	protected String publisherName;

	protected String offerName;

	protected String skuName;

	protected String resourceGroupName;

	protected String galleryName;

	protected String galleryImageName;

	/**
	 * {@inheritDoc}
	 */
	public void updateParameters() {
		// Do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConfigurable() {
		return false;
	}

	/**
	 * Builds an Azure compute manager, for the selected subscription id
	 * 
	 * @return A new ComputeManager object
	 * @throws IOException if the compute manager cannot be built
	 */
	protected ComputeManager buildComputeManager() throws IOException {
		// Reads the stored fields, not the task parameters, so subclasses must assign the fields
		// before calling this.
		return AzureUtils.buildComputeManager(this.azureProfile, this.subscriptionId, this.applicationId, this.directoryId, this.secretKey);
	}
}
