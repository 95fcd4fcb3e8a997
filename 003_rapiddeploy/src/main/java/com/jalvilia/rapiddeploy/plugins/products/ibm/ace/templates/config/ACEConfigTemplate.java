/*
 * Exposes a fixed set of classpath resources as the templates for an App Connect create, configure
 * and deploy plugin. Each getter overrides a method of ACETemplate and opens a new stream on one
 * resource through this class's class loader, so every call yields a separate stream that the
 * caller must read and close. The plugin name and version are constant strings, and the
 * XmlRootElement annotation lets JAXB marshal the class as a root element.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.ace.templates.config;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.plugins.products.ibm.ace.templates.ACETemplate;

import java.io.InputStream;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement()
public class ACEConfigTemplate extends ACETemplate implements IPluginTemplate {

	private static final long serialVersionUID = 5557957693703081784L;

	/**
	 * Returns the same constant display name on every call for this template plugin.
	 */
	public String getPluginName() {
		return "IBM App Connect Create/Configure/Deploy Template";
	}

	/**
	 * The version is a string literal held in the code itself.
	 */
	public String getPluginVersion() {
		return "5.1.0";
	}

	@Override
	public InputStream getTemplateAceFile() {
		// getResourceAsStream returns null rather than throwing when the resource is absent from
		// the classpath, so callers should check for null before reading.
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template.ace");
	}

	@Override
	public InputStream getAceStartOfBrokerTemplateFile() {
		// The path is absolute on the classpath with no leading slash, as ClassLoader lookups
		// require, because a leading slash would not resolve.
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template_start.xmlfrag");
	}

	@Override
	public InputStream getAceExecutionGroupTemplateFile() {
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template_executiongroup.xml");
	}

	@Override
	public InputStream getAceBarOverrideTemplateFile() {
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template_baroverride.xml");
	}

	@Override
	public InputStream getAceHttpPropertyTemplateFile() {
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template_httpproperty.xml");
	}
	
	@Override
	public InputStream getAceConfigServiceTemplateFile() {
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template_configservice.xml");
	}

	@Override
	public InputStream getAceEndOfBrokerTemplateFile() {
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template_end.xmlfrag");
	}

	@Override
	public InputStream getAceDeployBrokerFile() {
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/wmq/templates/config/template_deployqmgr.wmq");
	}

	@Override
	public InputStream getCreateBrokerOnlyOrchestrationTemplateFile() {
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template_createbrokeronlyorchestration.xml");
	}

	@Override
	public InputStream getDeployBrokerOnlyOrchestrationTemplateFile() {
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template_deploybrokeronlyorchestration.xml");
	}

	@Override
	public InputStream getCreateAndDeployOrchestrationTemplateFile() {
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template_createanddeploybrokerorchestration.xml");
	}

	@Override
	public InputStream getAceTemplateBarFilePlaceHolderFile() {
		// Uses the same lookup as the other getters, and nothing is cached, so the placeholder is
		// opened afresh on each call.
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template.bar.placeholder");
	}

}
