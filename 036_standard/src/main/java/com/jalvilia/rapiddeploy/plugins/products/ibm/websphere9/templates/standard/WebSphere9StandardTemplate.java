/*
 * Identifies a WebSphere 9.0 template plugin by a fixed name and version, and serves three Python
 * scripts as classpath streams: the main template, a data-source part and an AEM variant. The
 * three scripts sit in this class's own package directory.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates.standard;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates.WebSphere9Template;

import java.io.InputStream;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Lets JAXB marshal this template as an XML root element.
 */
@XmlRootElement
public class WebSphere9StandardTemplate extends WebSphere9Template implements IPluginTemplate {

	private static final long serialVersionUID = -4500129138463687792L;

	public String getPluginName() {
		return "WebSphere 9.0 Standard Template";
	}

	public String getPluginVersion() {
		return "5.1.0";
	}

	@Override
	public InputStream getTemplateFile() {
		// Returns null when the resource is absent; otherwise the caller owns the stream and must
		// close it.
		return WebSphere9StandardTemplate.class.getClassLoader().getResourceAsStream(
		        "com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/standard/template_nd.py");
	}

	@Override
	protected void setFlags(MvTask task) {
	}

	@Override
	public InputStream getDsFile() {
		// Loaded the same way as the main template, so the same null and closing rules apply.
		return WebSphere9StandardTemplate.class.getClassLoader().getResourceAsStream(
		        "com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/standard/template_dspart.py");
	}

	@Override
	public InputStream getAEMFile() {
		return WebSphere9StandardTemplate.class.getClassLoader().getResourceAsStream(
		        "com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/standard/template_nd_aem.py");
	}
}
