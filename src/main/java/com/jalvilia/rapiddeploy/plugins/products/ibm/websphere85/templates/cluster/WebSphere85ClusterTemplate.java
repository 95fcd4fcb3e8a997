/*
 * Configures the WebSphere 8.5 template for cluster installs. It supplies the cluster scripts from
 * its own package and switches on both the cluster and the server install parameters of the
 * deployment task. The base class reads these resources and calls setFlags once the script is in
 * place.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.websphere85.templates.cluster;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.websphere85.templates.WebSphere85Template;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.InputStream;

@XmlRootElement
public class WebSphere85ClusterTemplate extends
		WebSphere85Template implements IPluginTemplate {

	private static final long serialVersionUID = 7961165502397890072L;

	public String getPluginName() {
		return "WebSphere 8.5 Cluster Template";
	}

	public String getPluginVersion() {
		return "5.2.0";
	}

	@Override
	public InputStream getTemplateFile() {
		return WebSphere85ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/cluster/template_nd.py");
	}
	
	@Override
	public InputStream getDsFile() {
		// For each database provider section, the base class appends this fragment after
		// renumbering its "_1" text to that section's suffix.
		return WebSphere85ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/cluster/template_ndpart.py");
	}
	
	@Override
	public InputStream getAEMFile() {
		return WebSphere85ClusterTemplate.class.getClassLoader().getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/cluster/template_nd_aem.py");
	}

	@Override
	protected void setFlags(MvTask websphereDeploymentTask) {
		// Both installCluster and installServer become "true", so a cluster run sets the server
		// flag as well; any other parameter keeps its template value.
		for(MvParam mvParam : websphereDeploymentTask.getParameter()){
			if("installCluster".equals(mvParam.getName())){
				mvParam.setValue("true");
			}else if("installServer".equals(mvParam.getName())){
				mvParam.setValue("true");
			}
		}
	}
}
