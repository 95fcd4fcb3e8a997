/*
 * Adds only a constructor, which forwards the connection details and exclusions. All other
 * behaviour, such as getConfigurationAsObject, is inherited unchanged from AbstractWebLogicJmx.
 */
package com.jalvilia.rapiddeploy.jmx.outbound.wls;

import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

import java.util.AbstractList;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso( {ArrayList.class, AbstractList.class, ConfigurationData.class, EnvironmentProperty.class})
public class WebLogicJmxSnapshot extends AbstractWebLogicJmx {

	public WebLogicJmxSnapshot(String hostname, Integer port, String username, String password, String exclusions) throws Exception {
		super(hostname, port, username, password, exclusions);
	}

}
