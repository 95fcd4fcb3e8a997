/*
 * Configures the WebSphere 8.5 template for data source setups. It uses template_ds.py as the base
 * script and template_dspart.py as the provider fragment, and it switches on only the JDBC install
 * parameter.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.websphere85.templates.datasource;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.websphere85.templates.WebSphere85Template;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.InputStream;

@XmlRootElement
public class WebSphere85DataSourceTemplate extends
		WebSphere85Template implements IPluginTemplate {

	private static final long serialVersionUID = 7853810938624100692L;

	public String getPluginName() {
		return "WebSphere 8.5 Data Source Template";
	}

	public String getPluginVersion() {
		return "5.2.0";
	}

	@Override
	public InputStream getTemplateFile() {
		return WebSphere85DataSourceTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/datasource/template_ds.py");
	}
	
	@Override
	public InputStream getDsFile() {
		return WebSphere85DataSourceTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/datasource/template_dspart.py");
	}
	
	@Override
	public InputStream getAEMFile() {
		// The AEM fragment is read from this package too, and is appended only for enabled
		// applicationEditionManagement sections.
		return WebSphere85DataSourceTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/datasource/template_nd_aem.py");
	}

	@Override
	protected void setFlags(MvTask websphereDeploymentTask) {
		// Only parameters named installJDBC are set to "true"; the other flags stay as the
		// orchestration template has them.
		for(MvParam mvParam : websphereDeploymentTask.getParameter()){
			if("installJDBC".equals(mvParam.getName())){
				mvParam.setValue("true");
			}
		}
	}
}
