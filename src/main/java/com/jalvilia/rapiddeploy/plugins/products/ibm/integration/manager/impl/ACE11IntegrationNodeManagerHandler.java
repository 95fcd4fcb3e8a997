/*
 * Integration node handler for ACE 11 that adds no behaviour: its constructor passes both
 * arguments to the parent, so every action runs exactly as the default handler does.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.manager.impl;

import com.jalvilia.rapiddeploy.domain.wmb.BrokerRepository;

import java.util.Properties;

public class ACE11IntegrationNodeManagerHandler  extends DefaultIntegrationNodeManagerHandler {

    /**
     * Class Constructor
     *
     * @param props
     * @param brokerRepository
     */
    public ACE11IntegrationNodeManagerHandler(Properties props , BrokerRepository brokerRepository) {
        super(props, brokerRepository);
    }
}
