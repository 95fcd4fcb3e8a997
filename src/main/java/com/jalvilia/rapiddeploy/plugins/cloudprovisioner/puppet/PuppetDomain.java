package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.puppet;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * The Puppet integration's type argument; it has no settings.
 */
@XmlRootElement
public class PuppetDomain implements Serializable {

	private static final long serialVersionUID = 1L;
}
