/*
 * Configures the WebSphere 8.5 template for application installs. It points the base class at the
 * script resources in its own package and, once the orchestration task is built, marks the
 * install-application parameter as true. The base class drives the order of calls; these methods
 * only supply inputs.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.websphere85.templates.application;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.websphere85.templates.WebSphere85Template;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.InputStream;

@XmlRootElement
public class WebSphere85ApplicationTemplate extends
		WebSphere85Template implements IPluginTemplate {

	private static final long serialVersionUID = 695307736958507652L;

	public String getPluginName() {
		return "WebSphere 8.5 Application Template";
	}

	public String getPluginVersion() {
		return "5.2.0";
	}

	@Override
	public InputStream getTemplateFile() {
		// getResourceAsStream returns null when this path is not on the classpath, so the resource
		// must be packaged alongside this class.
		return WebSphere85ApplicationTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/application/template_nd.py");
	}
	
	@Override
	public InputStream getDsFile() {
		return WebSphere85ApplicationTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/application/template_ndpart.py");
	}
	
	@Override
	public InputStream getAEMFile() {
		return WebSphere85ApplicationTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/application/template_nd_aem.py");
	}
	
	@Override
	protected void setFlags(MvTask websphereDeploymentTask) {
		// Every parameter named installApp is set to the string "true"; all other parameters keep
		// their values from the orchestration template.
		for(MvParam mvParam : websphereDeploymentTask.getParameter()){
			if("installApp".equals(mvParam.getName())){
				mvParam.setValue("true");
			}
		}
	}
}
