package com.jalvilia.rapiddeploy.web.managedbean.help;

import com.jalvilia.rapiddeploy.utilities.spring.AppContext;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opensaml.Configuration;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.util.XMLHelper;
import org.springframework.security.saml.metadata.MetadataManager;
import org.w3c.dom.Element;

/**
 * Loads metadata for SAML service provider and identifier provider.<br/>
 * To be used on the help tab when users must configure third party applications for
 * SAML single sign on.
 */
public class SSOInfoBean extends AbstractBackingBean {

	private static final long serialVersionUID = -4823836671399656859L;
	private static final Log log = LogFactory.getLog(SSOInfoBean.class);

    private String serviceProviderId;
    private String serviceProviderMetadata;
    private String identifierProviderId;
    private String identifierProviderMetadata;

    /**
     * Instantiates this instance.
     */
    public SSOInfoBean() {

    }


    /* (non-Javadoc)
     * @see com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean#init()
     */
    @Override
    protected void init() {

        if (getMetadataManager() != null) {

            // loads metadata of service provider. This is provided by RD for external
            // identifier providers (such as ADFS, Shibboleth)
            this.serviceProviderId = getMetadataManager().getHostedSPName();
            this.serviceProviderMetadata = getMetadataAsString(this.serviceProviderId);

            // loads metadata for third party identifier provider
            // (such as ADFS, Shibboleth)
            try {
                this.identifierProviderId = getMetadataManager().getDefaultIDP();
                this.identifierProviderMetadata = getMetadataAsString(this.identifierProviderId);
            }
            catch (MetadataProviderException e) {

                this.identifierProviderId = "";
                this.identifierProviderMetadata = "";
            }
        }
        else {

            this.serviceProviderId = "";
            this.serviceProviderMetadata = "";
            this.identifierProviderId = "";
            this.identifierProviderMetadata = "";
        }
    }


    /**
     * Obtains the value of field serviceProviderId.
     *
     * @return the serviceProviderId.
     */
    public String getServiceProviderId() {
        return serviceProviderId;
    }


    /**
     * Assigns the value of field serviceProviderId.
     *
     * @param serviceProviderId the serviceProviderId to set.
     */
    public void setServiceProviderId(String serviceProviderId) {
        this.serviceProviderId = serviceProviderId;
    }


    /**
     * Obtains the value of field serviceProviderMetadata.
     *
     * @return the serviceProviderMetadata.
     */
    public String getServiceProviderMetadata() {
        return serviceProviderMetadata;
    }


    /**
     * Assigns the value of field serviceProviderMetadata.
     *
     * @param serviceProviderMetadata the serviceProviderMetadata to set.
     */
    public void setServiceProviderMetadata(String serviceProviderMetadata) {
        this.serviceProviderMetadata = serviceProviderMetadata;
    }


    /**
     * Obtains the value of field identifierProviderId.
     *
     * @return the identifierProviderId.
     */
    public String getIdentifierProviderId() {
        return identifierProviderId;
    }


    /**
     * Assigns the value of field identifierProviderId.
     *
     * @param identifierProviderId the identifierProviderId to set.
     */
    public void setIdentifierProviderId(String identifierProviderId) {
        this.identifierProviderId = identifierProviderId;
    }


    /**
     * Obtains the value of field identifierProviderMetadata.
     *
     * @return the identifierProviderMetadata.
     */
    public String getIdentifierProviderMetadata() {
        return identifierProviderMetadata;
    }


    /**
     * Assigns the value of field identifierProviderMetadata.
     *
     * @param identifierProviderMetadata the identifierProviderMetadata to set.
     */
    public void setIdentifierProviderMetadata(String identifierProviderMetadata) {
        this.identifierProviderMetadata = identifierProviderMetadata;
    }


    /**
     * The SAML metadata of the server's single sign-on set-up; null when none is configured.
     */
    private MetadataManager getMetadataManager() {
        return AppContext.get().getBeanProvider(MetadataManager.class).getIfAvailable();
    }


    /**
     * Obtains metadata for the entity (idp/sp) as a string.<br/>
     * @param entityId Name of entity. {@code getServiceProviderId} and
     * {@code getIdentifierProviderId} are the two providers whose metadata can be obtained.
     * @return Metadata as text.
     */
    protected String getMetadataAsString(String entityId) {
        try {

            EntityDescriptor descriptor = getMetadataManager().getEntityDescriptor(entityId);

            // no descriptor? return empty string
            if (descriptor == null) {
                return "";
            }

            try {

                MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();
                Marshaller marshaller = marshallerFactory.getMarshaller(descriptor);

                // converts metadata descriptor to element & returns as string
                Element element = marshaller.marshall(descriptor);
                return XMLHelper.nodeToString(element);
            }
            catch (MarshallingException e) {

                return "";
            }
        }
        catch (Exception e) {

            log.error(e.getMessage(), e);
            return "";
        }
    }
}
