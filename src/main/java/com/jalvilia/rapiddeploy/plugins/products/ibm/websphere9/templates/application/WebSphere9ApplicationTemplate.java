/*
 * Describes the application variant of a deployment template: it reports a fixed display name and
 * version, opens three Python script resources from its own package on the class path, and in
 * setFlags switches on the installApp task parameter. The resource getters and setFlags do not
 * depend on each other, and each getter opens a new stream every time it is called.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates.application;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates.WebSphere9Template;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.InputStream;

@XmlRootElement
public class WebSphere9ApplicationTemplate extends WebSphere9Template implements IPluginTemplate {

	private static final long serialVersionUID = 695307736958507652L;

	public String getPluginName() {
		return "WebSphere 9.0 Application Template"; //$NON-NLS-1$
	}

	public String getPluginVersion() {
		return "5.2.0"; //$NON-NLS-1$
	}

	@Override
	public InputStream getTemplateFile() {
		// Class-loader lookups take the resource path without a leading slash. A missing resource
		// returns null instead of throwing, and the caller owns the stream and must close it.
		return WebSphere9ApplicationTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/application/template_nd.py"); //$NON-NLS-1$
	}

	@Override
	public InputStream getDsFile() {
		return WebSphere9ApplicationTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/application/template_ndpart.py"); //$NON-NLS-1$
	}

	@Override
	public InputStream getAEMFile() {
		return WebSphere9ApplicationTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/application/template_nd_aem.py"); //$NON-NLS-1$
	}

	@Override
	protected void setFlags(MvTask task) {
		for (MvParam p : task.getParameter()) {
			// Only a parameter whose name is exactly installApp (case-sensitive) is set to "true".
			// All other parameters keep their values, and a task without that name is left
			// unchanged.
			if ("installApp".equals(p.getName())) { //$NON-NLS-1$
				p.setValue("true"); //$NON-NLS-1$
			}
		}
	}

}
