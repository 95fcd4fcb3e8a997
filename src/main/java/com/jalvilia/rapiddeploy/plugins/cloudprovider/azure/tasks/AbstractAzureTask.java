/*
 * Base for Azure tasks, holding the five credential values that subclasses pass to
 * AzureUtils.buildComputeManager.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

public abstract class AbstractAzureTask extends AbstractDeploymentTask {
    protected String azureProfile;
    protected String subscriptionId;
    protected String applicationId;
    protected String directoryId;
    protected String secretKey;

    /**
     * Must run before those fields are used, because they stay null until then; each key defaults
     * to an empty string, and only azureProfile passes true as the third argument.
     */
    protected void initCredentialAttributes() {
        this.azureProfile = this.getValueFromScope("azureProfile", "", true);
        this.subscriptionId = this.getValueFromScope("subscriptionId", "", false);
        this.applicationId = this.getValueFromScope("applicationId", "", false);
        this.directoryId = this.getValueFromScope("directoryId", "", false);
        this.secretKey = this.getValueFromScope("secretKey", "", false);
    }
}
