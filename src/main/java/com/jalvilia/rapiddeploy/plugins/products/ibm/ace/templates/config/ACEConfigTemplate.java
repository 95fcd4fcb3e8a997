/*
 * Supplies the plugin's name, version and template resources, each as a stream opened from the
 * classpath. Every resource getter asks this class's own class loader for one fixed resource path
 * and returns the result. Nothing is cached or shared, so each call opens a new stream that the
 * caller must close. The XML root element annotation lets JAXB bind instances of the class.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.ace.templates.config;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.plugins.products.ibm.ace.templates.ACETemplate;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.InputStream;

@XmlRootElement
public class ACEConfigTemplate extends ACETemplate implements IPluginTemplate {
	
	/**
	 * The serial version id is fixed so that serialized instances stay compatible when the class
	 * is recompiled.
	 */
	private static final long serialVersionUID = 5557957693703081784L;

	/**
	 * The name is a constant string, so every instance reports the same plugin name.
	 */
	public String getPluginName() {
		return "IBM App Connect Create/Configure/Deploy Template";
	}

	/**
	 * The version is a fixed literal and does not come from any build or manifest data.
	 */
	public String getPluginVersion() {
		return "5.2.0";
	}
	
	@Override
	public InputStream getTemplateAceFile() {
		
		// ClassLoader resource names are resolved from the classpath root and take no leading
		// slash. If the resource is not on the classpath, the call returns null rather than
		// throwing, so callers must check for null before reading.
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template.ace");
	}
	
	@Override
	public InputStream getAceStartOfBrokerTemplateFile() {
		
		// The start and end fragments are loaded as two separate resources, so a caller has to
		// read both to get the pair.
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
		
		// The three orchestration templates differ only in their resource path and are loaded the
		// same way as the other templates.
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
		
		// Like every getter here, this one opens a new stream on each call; it never returns a
		// shared or rewound stream.
		return ACEConfigTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/ace/templates/config/template.bar.placeholder");
	}
}
