/*
 * Describes the data source variant of the deployment template: it reports a fixed name and
 * version and opens Python script resources from the datasource package. Its template file is
 * template_ds.py and its Ds file is template_dspart.py, while getAEMFile uses the same file name
 * as the other variants. Its setFlags switches on only the installJDBC task parameter.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates.datasource;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates.WebSphere9Template;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.InputStream;

@XmlRootElement
public class WebSphere9DataSourceTemplate extends WebSphere9Template implements IPluginTemplate {

	private static final long serialVersionUID = 7853810938624100692L;

	public String getPluginName() {
		return "WebSphere 9.0 Data Source Template"; //$NON-NLS-1$
	}

	public String getPluginVersion() {
		return "5.2.0"; //$NON-NLS-1$
	}
	
	@Override
	public InputStream getTemplateFile() {
		// Returns null if the script is not on the class path. Each call opens a new stream, which
		// the caller must close.
		return WebSphere9DataSourceTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/datasource/template_ds.py"); //$NON-NLS-1$
	}

	@Override
	public InputStream getDsFile() {
		return WebSphere9DataSourceTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/datasource/template_dspart.py"); //$NON-NLS-1$
	}

	@Override
	public InputStream getAEMFile() {
		return WebSphere9DataSourceTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/datasource/template_nd_aem.py"); //$NON-NLS-1$
	}
	
	@Override
	protected void setFlags(MvTask task) {
		for (MvParam p : task.getParameter()) {
			// Only an exact installJDBC match becomes "true". Every other parameter, including
			// other install flags, is left as the task supplied it.
			if ("installJDBC".equals(p.getName())) { //$NON-NLS-1$
				p.setValue("true"); //$NON-NLS-1$
			}
		}

	}

}
