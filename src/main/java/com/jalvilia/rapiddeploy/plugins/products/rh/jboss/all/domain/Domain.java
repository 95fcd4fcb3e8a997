package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain;

/**
 * The managed domain that a server belongs to; a ServerInfo with a domain is in domain mode
 * (ServerInfo.isManagement()), one without is a standalone server.
 */
public class Domain {
}
