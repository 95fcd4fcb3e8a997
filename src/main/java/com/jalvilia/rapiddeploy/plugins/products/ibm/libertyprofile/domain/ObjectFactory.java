package com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.domain;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in this package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. Factory methods for each of these are
 * provided in this class.
 * 
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of the classes in this package.
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Server}
     * 
     */
    public Server createServer() {
        return new Server();
    }

    /**
     * Create an instance of {@link Application }
     * 
     */
    public Application createApplication() {
        return new Application();
    }

    /**
     * Create an instance of {@link HttpEndpoint}
     * 
     */
    public HttpEndpoint createHttpEndpoint() {
        return new HttpEndpoint();
    }

    /**
     * Create an instance of {@link FeatureManager}
     * 
     */
    public FeatureManager createFeatureManager() {
        return new FeatureManager();
    }
}
