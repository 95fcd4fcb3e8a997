/*
 * Serves as a JAXB root-element plugin template that reports a fixed plugin name and version and
 * opens bundled template resources. Each getter opens a fresh stream on a classpath resource
 * through this class's class loader. Callers own each returned stream and must close it.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.templates.config;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.templates.WmqTemplate;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.InputStream;

/**
 * With no name given, JAXB derives the root element name from the class name.
 */
@XmlRootElement
public class WmqConfigTemplate extends WmqTemplate implements IPluginTemplate {

	// ********************************************************************************
	// VARIABLES
	// ********************************************************************************

	private static final long serialVersionUID = 9187757997169960509L;

	// ********************************************************************************
	// INHERITED METHODS
	// ********************************************************************************

	public String getPluginName() {
		// This is a constant literal, so changing the display name requires editing it here.
		return "IBM MQ Create/Configure/Deploy Template";
	}

	public String getPluginVersion() {
		// This is hard-coded and not read from build metadata.
		return "5.2.0";
	}

	@Override
	public InputStream getTemplateFile() {
		// ClassLoader paths are absolute from the classpath root and take no leading slash. A
		// missing resource yields null rather than an exception.
		InputStream file = WmqConfigTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/wmq/templates/config/template.wmq");
		return file;
	}

	@Override
	public InputStream getWmqCreateQmgrFile() {
		// Like every getter below, this returns a new stream on each call, so two calls give two
		// independent streams to close.
		InputStream file = WmqConfigTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/wmq/templates/config/template_createqmgr.wmq");
		return file;
	}

	@Override
	public InputStream getWmqDeployQmgrFile() {
		InputStream file = WmqConfigTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/wmq/templates/config/template_deployqmgr.wmq");
		return file;
	}

	@Override
	public InputStream getCreateQueueManagerOnlyOrchestrationTemplateFile() {
		InputStream file = WmqConfigTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/wmq/templates/config/template_createqmonlyorchestration.xml");
		return file;
	}

	@Override
	public InputStream getDeployQueueManagerOnlyOrchestrationTemplateFile() {
		// The path differs from the create-only orchestration only in its file name.
		InputStream file = WmqConfigTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/wmq/templates/config/template_deployqmonlyorchestration.xml");
		return file;
	}

	@Override
	public InputStream getCreateAndDeployOrchestrationTemplateFile() {
		InputStream file = WmqConfigTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/wmq/templates/config/template_createanddeployqmorchestration.xml");
		return file;
	}

	@Override
	public InputStream getWmqTemplateMqscFile() {
		// This reads the MQSC-format script template through the same class-loader lookup.
		InputStream file = WmqConfigTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/wmq/templates/config/template_mqscfile.mqsc");
		return file;
	}
	
}
