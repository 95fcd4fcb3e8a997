// Stand-in for the metadata manager of the Spring Security SAML 1.x extension (javax era, its dependencies not on Maven
// Central): the members the SSO information screen calls, answered from the entity descriptors it is given.
package org.springframework.security.saml.metadata;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;

public class MetadataManager {

	private final Map<String, EntityDescriptor> descriptors = new LinkedHashMap<String, EntityDescriptor>();
	private String hostedSPName;
	private String defaultIDP;

	public MetadataManager(List<EntityDescriptor> descriptors) {
		for (EntityDescriptor descriptor : descriptors) {
			this.descriptors.put(descriptor.getEntityID(), descriptor);
		}
	}

	public String getHostedSPName() {
		return hostedSPName;
	}

	public void setHostedSPName(String hostedSPName) {
		this.hostedSPName = hostedSPName;
	}

	public String getDefaultIDP() throws MetadataProviderException {
		if (defaultIDP == null) {
			throw new MetadataProviderException("No IDP was configured");
		}
		return defaultIDP;
	}

	public void setDefaultIDP(String defaultIDP) {
		this.defaultIDP = defaultIDP;
	}

	public EntityDescriptor getEntityDescriptor(String entityID) throws MetadataProviderException {
		return descriptors.get(entityID);
	}
}
