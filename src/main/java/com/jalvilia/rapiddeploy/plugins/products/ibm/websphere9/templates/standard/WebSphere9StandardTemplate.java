/*
 * Describes the standard variant of the deployment template: it reports a fixed name and version
 * and opens three Python script resources from the standard package. Unlike the other variants,
 * its setFlags changes nothing, so install flags keep whatever values the task already carries.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates.standard;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.websphere9.templates.WebSphere9Template;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.InputStream;

@XmlRootElement
public class WebSphere9StandardTemplate extends WebSphere9Template implements IPluginTemplate {

	private static final long serialVersionUID = -4500129138463687792L;

	public String getPluginName() {
		return "WebSphere 9.0 Standard Template"; //$NON-NLS-1$
	}

	public String getPluginVersion() {
		return "5.2.0"; //$NON-NLS-1$
	}

	@Override
	public InputStream getTemplateFile() {
		// A missing resource yields null, and the caller owns and must close the returned stream.
		return WebSphere9StandardTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/standard/template_nd.py"); //$NON-NLS-1$
	}

	@Override
	public InputStream getDsFile() {
		// The Ds file is template_dspart.py, following the data source variant's naming rather
		// than the ndpart name used by the application and cluster variants.
		return WebSphere9StandardTemplate.class.getClassLoader().getResourceAsStream(
				"com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/standard/template_dspart.py"); //$NON-NLS-1$
	}
	
    @Override
    public InputStream getAEMFile() {
        return WebSphere9StandardTemplate.class.getClassLoader().getResourceAsStream(
                "com/jalvilia/rapiddeploy/plugins/products/ibm/websphere9/templates/standard/template_nd_aem.py"); //$NON-NLS-1$
    }
    
    @Override
	protected void setFlags(MvTask task) { }
	
}
